/*
 * Receives the result of a load step once it is ready.
 */
package cn.alletia.nga.shell.loader.trace;

public interface LoadCallback<T> {
    void onResult(T result);
}
