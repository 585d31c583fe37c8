package cn.alletia.nga.shell;

/**
 * The plugin's entry. The plugin implements it; the shell only calls it.
 */
public interface Invoker {
    Object invoke(String api, Object... args);
}
