/*
 * Checks compareVersion. Parts compare as numbers, a missing part counts as zero, an empty or null
 * version ranks below any other, and two empty versions are equal.
 */
package cn.alletia.nga.shell.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PluginVersionUtilsTest {

    @Test
    public void compareVersionRules() {
        assertEquals(1, PluginVersionUtils.compareVersion("1.10.0", "1.9.2"));
        assertEquals(-1, PluginVersionUtils.compareVersion("1.9.2", "1.10.0"));
        // "1.2" is padded to 1.2.0, so the two are equal.
        assertEquals(0, PluginVersionUtils.compareVersion("1.2", "1.2.0"));
        assertEquals(1, PluginVersionUtils.compareVersion("0.0.1", ""));
        assertEquals(-1, PluginVersionUtils.compareVersion(null, "0.0.1"));
        assertEquals(0, PluginVersionUtils.compareVersion("", null));
    }
}
