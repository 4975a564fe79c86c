/*
 * Tests PlayerHelper's static helpers: the render rectangle for each scale mode, the device name
 * and MediaCodec exclusion, network names, and forwarding of logs and HTTP to the PlayerUtil.
 * tearDown resets the static TV flag and util so no test sees another's settings.
 */
package tv.danmaku.ijk.media.player.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import tv.danmaku.ijk.media.player.DeviceConfig;
import tv.danmaku.ijk.media.player.HttpCallback;
import tv.danmaku.ijk.media.player.PlayerUtil;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelperTest {
    @After
    public void tearDown() {
        DeviceConfig.isTV = false;
        PlayerHelper.setPlayerUtil(null);
    }

    @Test
    public void calRenderRectFitsFillsOrStretches() {
        // Mode 2 fits a 1920x1080 picture into a 1080x1920 area at full width. The height is
        // 1080*1080/1920 = 607.5, with the fraction dropped to 607, and the top is (1920-607)/2 =
        // 656.5. All values are divided by the area's size.
        assertArrayEquals(new float[] {0f, 656.5f / 1920, 1f, 607f / 1920},
                PlayerHelper.calRenderRect(2, 1920, 1080, 1080, 1920), 1e-6f);
        // Mode 3 fills the height: the width is 1920*1920/1080 = 3413.3, dropped to 3413, and the
        // left edge is (1080-3413)/2 = -1166.5, so the picture overflows both sides.
        assertArrayEquals(new float[] {-1166.5f / 1080, 0f, 3413f / 1080, 1f},
                PlayerHelper.calRenderRect(3, 1920, 1080, 1080, 1920), 1e-6f);
        // Mode 1 stretches the picture over the whole area.
        assertArrayEquals(new float[] {0f, 0f, 1f, 1f},
                PlayerHelper.calRenderRect(1, 1920, 1080, 1080, 1920), 1e-6f);
    }

    @Test
    public void deviceChecksExcludeListedModelsExceptOnTV() {
        ShadowBuild.setManufacturer("vivo");
        ShadowBuild.setModel("VIVO X6D");
        assertEquals("vivo VIVO X6D", PlayerHelper.getDeviceName());
        assertEquals(35, PlayerHelper.getDeviceSDKVer());
        // "VIVO X6D" is refused unless isTV is set. "vivo X7" from the same maker is accepted, so
        // the check is by model.
        assertFalse(PlayerHelper.canSupportMediaCodec());
        DeviceConfig.isTV = true;
        assertTrue(PlayerHelper.canSupportMediaCodec());
        DeviceConfig.isTV = false;
        ShadowBuild.setModel("vivo X7");
        assertTrue(PlayerHelper.canSupportMediaCodec());
    }

    @Test
    public void getNetworkNamesType() {
        // Type 1 gives "wifi", 4 gives "4G", and an unlisted 0 falls back to "unknown".
        assertEquals("wifi", PlayerHelper.getNetwork(1));
        assertEquals("4G", PlayerHelper.getNetwork(4));
        assertEquals("unknown", PlayerHelper.getNetwork(0));
    }

    @Test
    public void logAndHttpGoToTheUtilOnceSet() {
        final List<String> calls = new ArrayList<>();
        HttpCallback callback = (code, result) -> { };
        // Logged before any util exists. It is dropped, not queued, so the list holds only "kept".
        PlayerHelper.log2File("t", "dropped");
        PlayerHelper.setPlayerUtil(new PlayerUtil() {
            @Override
            public void log2File(String tag, String log) {
                calls.add(tag + ":" + log);
            }

            @Override
            public void httpGet(String url, HttpCallback cb) {
                // The comparison proves the same callback object reaches the util, not a wrapper.
                calls.add(url + (cb == callback));
            }
        });
        PlayerHelper.log2File("t", "kept");
        PlayerHelper.httpGet("http://a/", callback);
        assertEquals("[t:kept, http://a/true]", calls.toString());
    }
}
