/*
 * Tests SwitcherConfig's string and int settings on the Robolectric application. Values written
 * are read back, a missing key gives 0, "" or the passed default, and a null context gives 0 or ""
 * even when a default is passed.
 */
package tv.danmaku.ijk.media.player.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitcherConfigTest {
    @Test
    public void storesStringsAndInts() {
        Context context = RuntimeEnvironment.getApplication();
        SwitcherConfig.setSwicherString(context, SwitcherConfig.SWITCHER_KEY_LAST_VLINK_ADDR_JSON, "{}");
        // Any key works. "n" is stored the same way as the predefined SWITCHER_KEY constant.
        SwitcherConfig.setSwitcherInt(context, "n", 7);
        assertEquals("{}", SwitcherConfig.getSwitcherValueString(context, SwitcherConfig.SWITCHER_KEY_LAST_VLINK_ADDR_JSON));
        assertEquals(7, SwitcherConfig.getSwitcherValueInt(context, "n"));
    }

    @Test
    public void missingEntryGivesDefaultAndNullContextGivesZeroOrEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, SwitcherConfig.getSwitcherValueInt(context, "none"));
        assertEquals(3, SwitcherConfig.getSwitcherValueInt(context, "none", 3));
        assertEquals("", SwitcherConfig.getSwitcherValueString(context, "none"));
        assertEquals("d", SwitcherConfig.getSwitcherValueString(context, "none", "d"));
        assertEquals(0, SwitcherConfig.getSwitcherValueInt(null, "n", 3));
        assertEquals("", SwitcherConfig.getSwitcherValueString(null, "n", "d"));
    }
}
