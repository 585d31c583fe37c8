/*
 * Writes a plugin load's start and end to the shell log. The end lines give the milliseconds since
 * the given start time, the events passed and the sub-results, which print through
 * LoadResult.toString.
 */
package cn.alletia.nga.shell.loader.trace;

import java.util.List;

import cn.alletia.nga.shell.log.ShellLog;

/**
 * Reports a plugin load: one log line for its start and one for its end.
 */
public class LoadTrace {

    public static void reportStart() {
        ShellLog.debug("plugin load start");
    }

    public static void reportSuccess(long startTime, List<LoadEvent> events, List<LoadResult<?>> subResults) {
        ShellLog.debug("plugin load success, cost:%sms, events:%s, subResults:%s",
                System.currentTimeMillis() - startTime, events, subResults);
    }

    /**
     * Logged at error level, unlike the other two lines.
     */
    public static void reportFailure(long startTime, List<LoadEvent> events, List<LoadResult<?>> subResults) {
        ShellLog.error("plugin load failure, cost:%sms, events:%s, subResults:%s",
                System.currentTimeMillis() - startTime, events, subResults);
    }
}
