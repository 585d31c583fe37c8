package cn.alletia.nga.shell.loader.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one load step: its data, or an error code, message and throwable, with the
 * events it passed and the results of its sub-steps.
 */
public class LoadResult<T> {
    private T data;
    private long startTime;
    private int code;
    private String message;
    private Throwable throwable;
    private final List<LoadEvent> events = new ArrayList<>();
    private final List<LoadResult<?>> subResults = new ArrayList<>();

    public LoadResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @return the error code, or when this result has none, that of its first failed sub-result
     */
    public int getCode() {
        LoadResult<?> failed = failed();
        return failed == this ? code : failed.getCode();
    }

    public String getMessage() {
        LoadResult<?> failed = failed();
        return failed == this ? message : failed.getMessage();
    }

    private LoadResult<?> failed() {
        if (code != 0) return this;
        for (LoadResult<?> subResult : subResults) {
            if (subResult.getCode() != 0) return subResult;
        }
        return this;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void addEvent(LoadEvent event) {
        events.add(event);
    }

    public List<LoadEvent> getEvents() {
        return events;
    }

    public void addSubResult(LoadResult<?> subResult) {
        subResults.add(subResult);
    }

    public List<LoadResult<?>> getSubResults() {
        return subResults;
    }

    @Override
    public String toString() {
        // Only the throwable's class is told: its message may name the plugin's hidden entry.
        return "{code:" + code + ",msg:" + message + ",throwable:"
                + (throwable == null ? null : throwable.getClass().getName()) + ",events:" + events + "}";
    }
}
