/*
 * Checks CaptureHelper's user capture. A request is served once, shrunk to at most 640x360, and
 * release cancels a request that has not been served yet.
 */
package tv.danmaku.ijk.media.player.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.danmaku.ijk.media.player.interfaceo.InnerPlayerListener;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureHelperTest {
    private final List<String> frames = new ArrayList<>();
    private final CaptureHelper helper = new CaptureHelper(new InnerPlayerListener() {
        @Override
        public void onCaptureFrame(int width, int height, int[] pixels) {
            frames.add(width + "x" + height + ":" + pixels.length);
        }

        @Override
        public void sendPlayerEvent(int what, int arg, Object obj) {
        }
    });

    @Test
    public void userCaptureIsCappedAndTakenOnce() {
        helper.bindCaptureFBO(1920, 1080);
        helper.setCaptureBit(CaptureHelper.CAPTURE_FROM_USER);
        helper.checkCapture();
        helper.checkCapture();
        // 1920x1080 becomes 640x360, which is 230400 pixels. The second checkCapture adds nothing
        // because the request was cleared by the first.
        assertEquals("[640x360:230400]", frames.toString());
        assertFalse(helper.needCapture());
    }

    @Test
    public void sizeUnderCapStays() {
        helper.bindCaptureFBO(320, 240);
        helper.setCaptureBit(CaptureHelper.CAPTURE_FROM_USER);
        helper.checkCapture();
        // 320x240 is under the limit and is delivered unscaled, 76800 pixels.
        assertEquals("[320x240:76800]", frames.toString());
    }

    @Test
    public void releaseDropsPendingCapture() {
        helper.bindCaptureFBO(1920, 1080);
        helper.setCaptureBit(CaptureHelper.CAPTURE_FROM_USER);
        // Release comes before any checkCapture, so the pending user request is never served.
        helper.release();
        helper.checkCapture();
        assertEquals(0, frames.size());
    }
}
