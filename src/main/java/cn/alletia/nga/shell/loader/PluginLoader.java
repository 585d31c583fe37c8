package cn.alletia.nga.shell.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.alletia.nga.shell.Invoker;
import cn.alletia.nga.shell.callback.Callback;
import cn.alletia.nga.shell.log.ShellLog;
import cn.alletia.nga.shell.util.MapUtils;
import cn.alletia.nga.shell.util.PluginVersionUtils;
import cn.alletia.nga.shell.loader.dir.PluginDirHelper;
import cn.alletia.nga.shell.loader.trace.LoadCallback;
import cn.alletia.nga.shell.loader.trace.LoadEvent;
import cn.alletia.nga.shell.loader.trace.LoadResult;
import cn.alletia.nga.shell.loader.trace.LoadTrace;
import cn.alletia.nga.shell.loader.update.PluginUpdater;
import cn.alletia.nga.shell.natives.SoftLinkHelper;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the plugin entry through a DexClassLoader on one background thread and queues callers
 * until the load finishes.
 */
public class PluginLoader {
    private volatile boolean loading = false;

    private final List<Callback<Invoker>> callbacks = new CopyOnWriteArrayList<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new PluginThreadFactory());

    private String pluginPath;
    private volatile Invoker plugin;

    private PluginLoader() {
    }

    public static PluginLoader getInstance() {
        return PluginLoaderHolder.instance;
    }

    /**
     * While the plugin is not loaded, this returns null at once and the eventual invoke result is
     * dropped. Only the timing log reads apiArgs[0], which must be a Map holding
     * "init_start_time".
     */
    public Object invoke2(final String api, final Context context, final Object... apiArgs) {
        if (plugin == null) {
            loadAsync(context, new Callback<Invoker>() {
                @Override
                public void onSuccess(Invoker result) {
                    ShellLog.debug("loadPluginAsync onSuccess costTime:%s",
                            System.currentTimeMillis() - MapUtils.getLong((Map) apiArgs[0], "init_start_time"));
                    invokeLoaded(api, context, apiArgs);
                }

                @Override
                public void onFailure(int code, String msg) {
                    ShellLog.debug("loadPluginAsync onFailure costTime:%s",
                            System.currentTimeMillis() - MapUtils.getLong((Map) apiArgs[0], "init_start_time"));
                    ShellLog.error("init framework failure, code:%s, msg:%s", code, msg);
                }
            });
        } else {
            return invokeLoaded(api, context, apiArgs);
        }
        return null;
    }

    private Object invokeLoaded(String api, Context context, Object[] apiArgs) {
        if (plugin != null) {
            // Context and pluginPath are prepended to the caller's arguments. For example, 3
            // apiArgs become a 5-element array with the originals starting at index 2.
            Object[] pluginArgs = new Object[apiArgs == null ? 2 : apiArgs.length + 2];
            pluginArgs[0] = context;
            pluginArgs[1] = this.pluginPath;
            if (apiArgs != null) {
                System.arraycopy(apiArgs, 0, pluginArgs, 2, apiArgs.length);
            }
            return plugin.invoke(api, pluginArgs);
        } else {
            ShellLog.debug("init ads framework fail, plugin is null");
        }
        return null;
    }

    private void loadAsync(Context context, Callback<Invoker> callback) {
        // The callback is queued before the loading check, so callers arriving during a load are
        // notified by that same load.
        callbacks.add(callback);
        if (!loading) {
            loading = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A load that was queued after a successful one notifies from the cached
                    // plugin instead of loading again.
                    if (plugin != null) {
                        notifySuccess(plugin);
                        return;
                    }

                    final long startTime = System.currentTimeMillis();
                    LoadTrace.reportStart();
                    loadPlugin(context, new LoadCallback<LoadResult<Invoker>>() {
                                @Override
                                public void onResult(LoadResult<Invoker> result) {
                                    plugin = result.getData();
                                    // loading is cleared before notifying, so a failure callback
                                    // can start a fresh attempt.
                                    loading = false;
                                    if (plugin != null) {
                                        LoadTrace.reportSuccess(startTime, result.getEvents(), result.getSubResults());
                                        notifySuccess(plugin);
                                    } else {
                                        LoadTrace.reportFailure(startTime, result.getEvents(), result.getSubResults());
                                        notifyFailure(result.getCode(), result.getMessage());
                                    }
                                }
                            }
                    );
                }
            });
        }
    }

    private void loadPlugin(Context context, LoadCallback<LoadResult<Invoker>> callback) {
        // The callback receives exactly one aggregated result, with the soft-link and plugin-entry
        // sub-results attached.
        LoadResult<Invoker> result = new LoadResult<>(null);
        result.setStartTime(System.currentTimeMillis());

        LoadResult<Boolean> softLinkResult = SoftLinkHelper.getInstance().init(context);
        result.addSubResult(softLinkResult);
        // If soft-link initialisation fails, every directory, update and class-loading step is
        // skipped.
        if (softLinkResult.getData()) {
            LoadResult<Invoker> entryResult = new LoadResult<>(null);
            try {
                PluginDirHelper dirHelper = new PluginDirHelper(context);

                // 创建模块软链接
                dirHelper.createSoftLink();
                result.addEvent(LoadEvent.CREATE_SOFT_LINK_SUCCESS);

                // 清理未验证目录
                dirHelper.cleanUnverifiedDir();
                result.addEvent(LoadEvent.CLEAN_UNVERIFIED_DIR_SUCCESS);

                // 应用更新
                PluginUpdater pluginUpdater = new PluginUpdater(dirHelper.getModulePath());
                if (pluginUpdater.hasUpdate(context)) {
                    result.addEvent(LoadEvent.APPLY_UPDATE_START);
                    pluginUpdater.apply(
                            PluginVersionUtils.prepareUpdate(
                                    context,
                                    dirHelper.getModulePath(),
                                    pluginUpdater.getUpdateInfo()
                            )
                    );
                }

                // 检查Loader版本
                String assetsLoaderVersion = PluginVersionUtils.readAssetsVersion(context, dirHelper.getAssetsPluginPath());
                // A reset happens only when the assets version compares greater than the installed
                // one.
                if (needsUpdate(dirHelper, assetsLoaderVersion)) {
                    result.addEvent(LoadEvent.CHECK_VERSION_FAILURE);
                    // 实现一次重置
                    dirHelper.reset();
                    result.addEvent(LoadEvent.RESET_PLUGIN_SUCCESS);
                } else {
                    result.addEvent(LoadEvent.CHECK_VERSION_SUCCESS);
                }

                String loaderApkPath = dirHelper.getLoaderApkPath();
                if (TextUtils.isEmpty(loaderApkPath) || !new File(loaderApkPath).exists()) {
                    result.addEvent(LoadEvent.SELECT_LOADER_APK_PATH_FAILURE);
                } else {
                    result.addEvent(LoadEvent.SELECT_LOADER_APK_PATH_SUCCESS);
                }
                // The path is recorded even when it is empty or missing. Class loading then fails
                // and is reported as code 202.
                this.pluginPath = loaderApkPath;

                entryResult = createPluginEntry(dirHelper.getModulePath(), loaderApkPath);
                // The finally block still runs after this return and delivers the result. If an
                // exception was thrown, entryResult stays empty, so the data is null with error 100.
                return;
            } catch (Throwable e) {
                result.setThrowable(e);
                result.setError(100, "occur exception when init framework");
            } finally {
                if (callback != null) {
                    result.setData(entryResult.getData());
                    result.addSubResult(entryResult);
                    callback.onResult(result);
                }
            }
        } else if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * 检测是否需要更新（重置）插件
     *
     * @param pluginDirHelper
     * @param assetsPluginVersion
     * @return
     */
    private boolean needsUpdate(PluginDirHelper pluginDirHelper, String assetsPluginVersion) {
        String currentVersion = PluginVersionUtils.readVersion(pluginDirHelper.getPluginDir(), pluginDirHelper.getVersionFileName());
        // If the current version file cannot be read, the legacy version file name is tried
        // instead.
        if (TextUtils.isEmpty(currentVersion)) {
            // 读取不到时回退到旧的版本文件
            currentVersion = PluginVersionUtils.readVersion(pluginDirHelper.getPluginDir(), pluginDirHelper.getLegacyVersionFileName());

        }
        return PluginVersionUtils.compareVersion(assetsPluginVersion, currentVersion) > 0;
    }

    private LoadResult<Invoker> createPluginEntry(String moduleFullPath, String loaderApkPath) {
        long startTime = System.currentTimeMillis();
        // The "odex" directory under the module path holds the class loader's optimised output and
        // is created on demand.
        String optimizedDirectory = moduleFullPath + File.separator + "odex";
        File optimizedDirectoryFile = new File(optimizedDirectory);
        if (!optimizedDirectoryFile.exists()) {
            optimizedDirectoryFile.mkdirs();
        }

        DexClassLoader classLoader = new DexClassLoader(loaderApkPath, optimizedDirectory + File.separator,
                null, PluginLoader.class.getClassLoader());
        try {
            LoadResult<Invoker> result = new LoadResult<>(null);
            result.setStartTime(startTime);

            result.addEvent(LoadEvent.CREATE_CLASSLOADER_SUCCESS);
            // The class name and method name are stored Base64-encoded. The method is static and
            // takes no arguments, so it is invoked with a null receiver.
            result.setData((Invoker) classLoader.loadClass(
                    new String(Base64.decode("Y24uc2lyaXVzLmFkcHNkay5sb2FkZXIudjIuUGx1Z2luRW50cnk=".getBytes(), Base64.DEFAULT)))
                    .getMethod(new String(Base64.decode("Z2V0SW5zdGFuY2U=".getBytes(), Base64.DEFAULT)))
                    .invoke(null));
            result.addEvent(LoadEvent.CREATE_PLUGIN_ENTRY_SUCCESS);
            return result;
        } catch (Throwable e) {
            LoadResult<Invoker> result = new LoadResult<>(null);
            result.setStartTime(startTime);

            result.addEvent(LoadEvent.CREATE_PLUGIN_ENTRY_FAILURE);
            result.setError(202, "instantiate plugin entry fail");
            // Reflection wraps exceptions thrown inside the entry method. The underlying cause is
            // recorded when one exists.
            if (e instanceof InvocationTargetException && e.getCause() != null) {
                result.setThrowable(e.getCause());
            } else {
                result.setThrowable(e);
            }
            return result;
        }
    }

    private void notifySuccess(Invoker plugin) {
        for (Callback<Invoker> callback : callbacks) {
            if (callback != null) {
                callback.onSuccess(plugin);
            }
            // Each notified callback is removed on its own, so one queued while notifying stays
            // for the load that it starts.
            callbacks.remove(callback);
        }
    }

    private void notifyFailure(int code, String msg) {
        for (Callback<Invoker> callback : callbacks) {
            if (callback != null) {
                callback.onFailure(code, msg);
                callbacks.remove(callback);
            }
        }
    }

    private static class PluginLoaderHolder {
        private static final PluginLoader instance = new PluginLoader();
    }

    /**
     * Threads are forced to be non-daemon with normal priority. Names look like
     * "adp-shell-loader-pool-id-1-thread-id-1-total-thread-num-1".
     */
    private static class PluginThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolIdSeq = new AtomicInteger(1);
        /**
         * This counter is static, so the total count keeps growing across all factories, while
         * threadIdSeq counts only within one factory.
         */
        private static final AtomicInteger totalThreadSeq = new AtomicInteger(1);

        private final ThreadGroup group;
        private final AtomicInteger threadIdSeq = new AtomicInteger(1);
        private final String namePrefix;

        public PluginThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "adp-shell-loader-pool-id-" + poolIdSeq.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix + "-thread-id-" + threadIdSeq.getAndIncrement()
                    + "-total-thread-num-" + totalThreadSeq.getAndIncrement(), 0);
            if (t.isDaemon()) t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY) t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
