package cn.alletia.nga.shell.natives;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import cn.alletia.nga.shell.loader.trace.LoadResult;

/**
 * Checks once that soft links can be made in the app's files folder; the plugin folder in use is
 * one.
 */
public class SoftLinkHelper {

    private LoadResult<Boolean> result;

    private SoftLinkHelper() {
    }

    public static SoftLinkHelper getInstance() {
        return Holder.instance;
    }

    /**
     * @return a result whose data is true, or false with an error code and message; never null
     */
    public synchronized LoadResult<Boolean> init(Context context) {
        if (result != null) return result;
        long startTime = System.currentTimeMillis();
        result = new LoadResult<>(false);
        result.setStartTime(startTime);
        try {
            File filesDir = context.getFilesDir();
            Path link = new File(filesDir, ".soft_link_check").toPath();
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, filesDir.toPath());
            result.setData(Files.isSymbolicLink(link));
            Files.delete(link);
        } catch (Throwable e) {
            result.setThrowable(e);
        }
        if (!result.getData()) result.setError(101, "soft link not supported");
        return result;
    }

    private static class Holder {
        private static final SoftLinkHelper instance = new SoftLinkHelper();
    }
}
