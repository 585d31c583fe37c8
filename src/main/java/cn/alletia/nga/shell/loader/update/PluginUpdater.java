package cn.alletia.nga.shell.loader.update;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import cn.alletia.nga.shell.loader.dir.PluginDirHelper;
import cn.alletia.nga.shell.util.PluginVersionUtils;

/**
 * Applies an update that waits in the module folder's update folder.
 */
public class PluginUpdater {
    private final String modulePath;

    public PluginUpdater(String modulePath) {
        this.modulePath = modulePath;
    }

    /**
     * @return true when the waiting update is newer than the installed plugin
     */
    public boolean hasUpdate(Context context) {
        File update = getUpdateInfo();
        if (!update.isDirectory()) return false;
        PluginDirHelper dirHelper = new PluginDirHelper(context);
        String installed = PluginVersionUtils.readVersion(dirHelper.getPluginDir(), dirHelper.getVersionFileName());
        if (installed.isEmpty()) {
            installed = PluginVersionUtils.readVersion(dirHelper.getPluginDir(), dirHelper.getLegacyVersionFileName());
        }
        String waiting = PluginVersionUtils.readVersion(update.getPath(), dirHelper.getVersionFileName());
        return PluginVersionUtils.compareVersion(waiting, installed) > 0;
    }

    public File getUpdateInfo() {
        return new File(modulePath, PluginDirHelper.UPDATE_DIR);
    }

    /**
     * Points the plugin link at the prepared folder.
     */
    public void apply(File prepared) throws IOException {
        PluginDirHelper.relink(modulePath, prepared);
    }
}
