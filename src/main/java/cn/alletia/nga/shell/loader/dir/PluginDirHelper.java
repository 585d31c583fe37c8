package cn.alletia.nga.shell.loader.dir;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * The plugin's folders under the app's files folder:
 * <pre>
 * module/plugin       soft link to the folder of the installed version
 * module/versions/*   installed versions
 * module/update       an update waiting to be applied
 * module/unverified   an update being prepared
 * </pre>
 */
public class PluginDirHelper {
    public static final String MODULE_DIR = "nga_shell";
    public static final String PLUGIN_LINK = "plugin";
    public static final String VERSIONS_DIR = "versions";
    public static final String UPDATE_DIR = "update";
    public static final String UNVERIFIED_DIR = "unverified";
    public static final String VERSION_FILE = "plugin.version";
    public static final String LEGACY_VERSION_FILE = "version";
    public static final String LOADER_APK = "loader.apk";
    public static final String ASSETS_PLUGIN_PATH = "nga_plugin";

    private final Context context;
    private final File moduleDir;

    public PluginDirHelper(Context context) {
        this.context = context;
        this.moduleDir = new File(context.getFilesDir(), MODULE_DIR);
    }

    public String getModulePath() {
        return moduleDir.getAbsolutePath();
    }

    public String getPluginDir() {
        return new File(moduleDir, PLUGIN_LINK).getAbsolutePath();
    }

    public String getVersionFileName() {
        return VERSION_FILE;
    }

    public String getLegacyVersionFileName() {
        return LEGACY_VERSION_FILE;
    }

    public String getAssetsPluginPath() {
        return ASSETS_PLUGIN_PATH;
    }

    public String getLoaderApkPath() {
        return getPluginDir() + File.separator + LOADER_APK;
    }

    /**
     * Makes the plugin link, pointing at an empty version folder, and its target when missing.
     */
    public void createSoftLink() throws IOException {
        Path link = new File(getPluginDir()).toPath();
        if (Files.isSymbolicLink(link)) {
            Files.createDirectories(Files.readSymbolicLink(link));
        } else {
            File target = new File(new File(moduleDir, VERSIONS_DIR), "initial");
            Files.createDirectories(target.toPath());
            Files.createSymbolicLink(link, target.toPath());
        }
    }

    /**
     * Deletes what an interrupted update preparation left behind.
     */
    public void cleanUnverifiedDir() throws IOException {
        delete(new File(moduleDir, UNVERIFIED_DIR));
    }

    /**
     * Installs the bundled plugin: copies its assets folder into a fresh version folder and points
     * the plugin link at it.
     */
    public void reset() throws IOException {
        File target = new File(new File(moduleDir, VERSIONS_DIR), "assets_" + System.currentTimeMillis());
        copyAssets(context.getAssets(), ASSETS_PLUGIN_PATH, target);
        relink(moduleDir.getAbsolutePath(), target);
    }

    /**
     * Points the plugin link of the module folder at the given folder.
     */
    public static void relink(String modulePath, File target) throws IOException {
        Path link = new File(modulePath, PLUGIN_LINK).toPath();
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, target.getAbsoluteFile().toPath());
    }

    /**
     * Deletes a file, or a folder with all it holds; a soft link is deleted, not followed.
     */
    public static void delete(File file) throws IOException {
        Path path = file.toPath();
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) delete(child);
            }
        }
        Files.deleteIfExists(path);
    }

    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            Files.createDirectories(target.toPath());
            for (String name : names) copyAssets(assets, path + "/" + name, new File(target, name));
        } else {
            try (InputStream in = assets.open(path)) {
                Files.copy(in, target.toPath());
            }
        }
    }
}
