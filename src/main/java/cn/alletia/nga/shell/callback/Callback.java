/*
 * Delivers an outcome: a result on success, or a code and message.
 */
package cn.alletia.nga.shell.callback;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(int code, String msg);
}
