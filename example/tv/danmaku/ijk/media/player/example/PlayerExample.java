/*
 * Runs the library end to end: installs a PlayerUtil that prints logs and does real HTTP GETs,
 * asks UdpUrlHelper for UDP parameters and prints two play URLs, then drives CaptureHelper and
 * ReportHelper through six frames and saves the report pictures. HTTP replies arrive on a worker
 * thread and the report event arrives from ReportHelper, so the two latches let the main thread
 * wait for each. Neither await result is checked. A timeout only lets the run go on with whatever
 * has arrived.
 */
package tv.danmaku.ijk.media.player.example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.danmaku.ijk.media.player.HttpCallback;
import tv.danmaku.ijk.media.player.PlayerUtil;
import tv.danmaku.ijk.media.player.UdpUrlHelper;
import tv.danmaku.ijk.media.player.interfaceo.InnerPlayerListener;
import tv.danmaku.ijk.media.player.tools.CaptureHelper;
import tv.danmaku.ijk.media.player.tools.PlayerHelper;
import tv.danmaku.ijk.media.player.tools.reportcapture.ReportHelper;

/**
 * Plays the part of the player and its app: UDP parameters from the stream API (the stand-in in
 * stubs/), a user capture and a report capture. Run with the README's commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        CountDownLatch replied = new CountDownLatch(1);
        PlayerHelper.setPlayerUtil(new PlayerUtil() {
            @Override
            public void log2File(String tag, String log) {
                System.out.println("[" + tag + "] " + log);
            }

            @Override
            public void httpGet(String url, HttpCallback callback) {
                new Thread(() -> {
                    // These start values reach the callback when the request fails. A refused
                    // connection gives (-1, null). An error status whose stream throws gives
                    // (status, null). The callback and the latch fire in every case, so the main
                    // thread is never left waiting out the full timeout because of an exception.
                    int code = -1;
                    String body = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        code = connection.getResponseCode();
                        try (InputStream in = connection.getInputStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // Reads the whole body before decoding, so a multi-byte UTF-8
                            // character split across reads is not broken.
                            in.transferTo(out);
                            body = out.toString(StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                        System.out.println("request failed: " + e);
                    }
                    // Runs on this worker thread, not the test thread, so UdpUrlHelper stores the
                    // reply from here.
                    callback.callback(code, body);
                    replied.countDown();
                }).start();
            }
        });
        // Only 361433 and 7788 are requested. 5555 below is expected to print null, as
        // formatUdpPlayUrl does for a ccid missing from the reply (see UdpUrlHelperTest), unless
        // the reply holds it anyway.
        UdpUrlHelper.reqUdpParams("10086", Arrays.asList(361433, 7788));
        replied.await(10, TimeUnit.SECONDS);
        System.out.println("play url for 361433: " + UdpUrlHelper.formatUdpPlayUrl("10086", "361433", "live_361433", "hd", "1"));
        System.out.println("play url for 5555: " + UdpUrlHelper.formatUdpPlayUrl("10086", "5555", "live_5555", "hd", "1"));

        CountDownLatch reported = new CountDownLatch(1);
        InnerPlayerListener listener = new InnerPlayerListener() {
            @Override
            public void onCaptureFrame(int width, int height, int[] pixels) {
                System.out.println("user capture: " + width + "x" + height + ", " + pixels.length + " pixels");
            }

            @Override
            public void sendPlayerEvent(int what, int arg, Object obj) {
                System.out.println("player event " + what + ": " + obj);
                reported.countDown();
            }
        };
        CaptureHelper capture = new CaptureHelper(listener);
        ReportHelper report = new ReportHelper(listener);
        capture.setReportListener(report);
        // In ReportHelperTest the second argument bounds how many pictures are saved: 2 keeps two
        // files out of four frames. So at most three files are expected here.
        report.setEnableReportCapture(true, 3, 1);
        report.startWorkThread();
        // Each frame rebinds the 1920x1080 buffer before checkCapture, the same order the tests
        // use. The user request at frame 2 is served once, at 640x360 with 230400 pixels, and
        // later frames do not repeat it.
        for (int frame = 0; frame < 6; frame++) {
            capture.bindCaptureFBO(1920, 1080);
            if (frame == 2) {
                capture.setCaptureBit(CaptureHelper.CAPTURE_FROM_USER);
            }
            capture.checkCapture();
            // Real sleeps, because ReportHelper's thread paces report captures by time rather than
            // by frame count.
            Thread.sleep(400);
        }
        File dir = new File("target/example-captures");
        // The result of mkdirs is ignored, so an existing directory from an earlier run is simply
        // reused.
        dir.mkdirs();
        report.save2Local(dir.getPath());
        // Giving the audio list sends the report event without waiting. ReportHelperTest shows the
        // event otherwise goes out after 10 s, which is why the wait below allows 15.
        report.onAudioSaved(new String[] {dir.getPath() + "/voice.mp3"});
        reported.await(15, TimeUnit.SECONDS);
        System.out.println("files written: " + Arrays.toString(dir.list()));
        // Both helpers are released, and the report helper owns a worker thread that must be
        // stopped.
        capture.release();
        report.release();
    }
}
