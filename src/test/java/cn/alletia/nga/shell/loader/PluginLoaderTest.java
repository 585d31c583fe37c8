/*
 * Runs the plugin loader end to end on the app's files folder. Each test calls invoke2 with "init"
 * and a start time. It then polls the shell log until the loader's failure line appears, because
 * loading ends when the plugin entry class is not found. The collected lines carry the load
 * events, and the tests match them to check three cases: a first install from the bundled assets,
 * applying a newer waiting update, and falling back to the legacy version file.
 */
package cn.alletia.nga.shell.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import cn.alletia.nga.shell.log.ShellLog;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same folder and link names that PluginDirHelper uses.
     */
    private final File module = new File(context.getFilesDir(), "nga_shell");
    private final Path link = new File(module, "plugin").toPath();

    /**
     * Calls invoke2 as a host app does and waits for the background load to report its end.
     *
     * @return the lines logged from the call up to the shell's failure line
     */
    private String invokeAndWait() throws Exception {
        // Lines logged before this call are skipped, so output from earlier tests cannot match.
        int before = logs().size();
        // invoke2 returns null at once, and the load goes on in the background.
        assertNull(PluginLoader.getInstance().invoke2("init", context,
                Collections.singletonMap("init_start_time", System.currentTimeMillis())));
        // Polls up to 200 times, 50 ms apart, so it gives up after about ten seconds.
        for (int i = 0; i < 200; i++) {
            List<ShadowLog.LogItem> logs = logs();
            StringBuilder lines = new StringBuilder();
            for (int j = before; j < logs.size(); j++) {
                lines.append(logs.get(j).msg).append('\n');
                // Stops at the final failure line, so the success or failure trace logged before
                // it is included.
                if (logs.get(j).msg.startsWith("init framework failure")) return lines.toString().trim();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("load did not end");
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag(ShellLog.TAG);
    }

    /**
     * Writes what prepareUpdate requires: a non-empty version file and a loader.apk.
     */
    private static void writePlugin(File dir, String versionFile, String version) throws Exception {
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, versionFile).toPath(), version.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "loader.apk").toPath(), new byte[]{1});
    }

    private String installedVersion() throws Exception {
        // Reads through the link, so the result is the version of the folder the link points at.
        return new String(Files.readAllBytes(link.resolve("plugin.version")), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void firstInvokeInstallsBundledPluginAndFailsAtEntry() throws Exception {
        String trace = invokeAndWait();
        // With nothing installed, the version check fails, so the bundled plugin is reset in
        // before the loader APK path is chosen.
        assertTrue(trace, trace.contains("[CREATE_SOFT_LINK_SUCCESS, CLEAN_UNVERIFIED_DIR_SUCCESS, "
                + "CHECK_VERSION_FAILURE, RESET_PLUGIN_SUCCESS, SELECT_LOADER_APK_PATH_SUCCESS]"));
        // The sub-result names only the throwable's class, as LoadResult.toString prints it.
        assertTrue(trace, trace.contains("{code:202,msg:instantiate plugin entry fail,"
                + "throwable:java.lang.ClassNotFoundException,events:[CREATE_PLUGIN_ENTRY_FAILURE]}"));
        assertTrue(trace, trace.endsWith("code:202, msg:instantiate plugin entry fail"));
        assertTrue(Files.isSymbolicLink(link));
        // 1.0.0 is the version that the test app's bundled assets hold.
        assertEquals("1.0.0", installedVersion());
        assertTrue(Files.isRegularFile(link.resolve("loader.apk")));
    }

    @Test
    public void newerWaitingUpdateIsAppliedAndNotResetOver() throws Exception {
        File update = new File(module, "update");
        // With nothing installed, any non-empty waiting version ranks as newer under
        // compareVersion.
        writePlugin(update, "plugin.version", "2.0.0");
        String trace = invokeAndWait();
        assertTrue(trace, trace.contains("APPLY_UPDATE_START, CHECK_VERSION_SUCCESS"));
        // prepareUpdate names the version folder as the version, an underscore and a timestamp.
        assertTrue(Files.readSymbolicLink(link).getFileName().toString().startsWith("2.0.0_"));
        assertEquals("2.0.0", installedVersion());
        // The waiting update is deleted once its copy has been moved into place.
        assertFalse(update.exists());
    }

    @Test
    public void installedVersionFallsBackToLegacyFile() throws Exception {
        File installed = new File(module, "versions/old");
        // Only the legacy file is written, so the installed version can come only from it.
        writePlugin(installed, "version", "1.0.0");
        Files.createSymbolicLink(link, installed.toPath());
        String trace = invokeAndWait();
        assertTrue(trace, trace.contains("CHECK_VERSION_SUCCESS"));
        // Because a version was found, the installed plugin is not replaced by the bundled one.
        assertFalse(trace, trace.contains("RESET_PLUGIN_SUCCESS"));
        assertEquals(installed.toPath(), Files.readSymbolicLink(link));
    }
}
