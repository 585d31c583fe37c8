package cn.alletia.nga.shell.log;

import android.util.Log;

/**
 * The shell's log, written to android.util.Log under one tag.
 */
public class ShellLog {
    public static final String TAG = "NgaShell";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * The text is formatted only when arguments are given, so a ready message may hold '%'.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
