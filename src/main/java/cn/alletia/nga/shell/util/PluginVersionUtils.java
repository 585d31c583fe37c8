package cn.alletia.nga.shell.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import cn.alletia.nga.shell.loader.dir.PluginDirHelper;

public class PluginVersionUtils {

    /**
     * @return the bundled plugin's version from assets, empty when it has none
     */
    public static String readAssetsVersion(Context context, String assetsPluginPath) {
        try (InputStream in = context.getAssets().open(assetsPluginPath + "/" + PluginDirHelper.VERSION_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * @return the version in the plugin folder's version file, empty when there is none
     */
    public static String readVersion(String pluginDir, String fileName) {
        File file = new File(pluginDir, fileName);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers (1.10.0 &gt; 1.9.2); a missing part counts
     * as 0, and an empty or null version is below any other.
     */
    public static int compareVersion(String a, String b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty) return aEmpty == bEmpty ? 0 : (aEmpty ? -1 : 1);
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
            long aPart = i < aParts.length ? Long.parseLong(aParts[i].trim()) : 0;
            long bPart = i < bParts.length ? Long.parseLong(bParts[i].trim()) : 0;
            if (aPart != bPart) return aPart > bPart ? 1 : -1;
        }
        return 0;
    }

    /**
     * Copies the waiting update into the unverified folder, checks that it holds the loader APK and
     * the version file, moves it into a version folder and removes the waiting update.
     *
     * @return the version folder, for PluginUpdater.apply
     */
    public static File prepareUpdate(Context context, String modulePath, File updateInfo) throws IOException {
        File unverified = new File(modulePath, PluginDirHelper.UNVERIFIED_DIR);
        PluginDirHelper.delete(unverified);
        copy(updateInfo, unverified);
        String version = readVersion(unverified.getPath(), PluginDirHelper.VERSION_FILE);
        if (!new File(unverified, PluginDirHelper.LOADER_APK).isFile() || version.isEmpty()) {
            throw new IOException("update incomplete: " + updateInfo);
        }
        File versions = new File(modulePath, PluginDirHelper.VERSIONS_DIR);
        Files.createDirectories(versions.toPath());
        File prepared = new File(versions, version + "_" + System.currentTimeMillis());
        Files.move(unverified.toPath(), prepared.toPath());
        PluginDirHelper.delete(updateInfo);
        return prepared;
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            Files.createDirectories(target.toPath());
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) copy(child, new File(target, child.getName()));
            }
        } else {
            Files.copy(source.toPath(), target.toPath());
        }
    }
}
