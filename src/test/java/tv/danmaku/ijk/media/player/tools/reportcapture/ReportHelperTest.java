/*
 * Tests ReportHelper, which gathers pictures on its own HandlerThread, writes them as JPEGs on
 * save2Local and reports the list through sendPlayerEvent. Work posted to that thread is run by
 * idling its looper, which is reached through the private mThread. So each step that posts work is
 * followed by idleWorker. tearDown releases the helper after every test.
 */
package tv.danmaku.ijk.media.player.tools.reportcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.HandlerThread;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tv.danmaku.ijk.media.player.interfaceo.InnerPlayerListener;
import tv.danmaku.ijk.media.player.tools.CaptureHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportHelperTest {
    private final List<Object> events = new ArrayList<>();
    private final ReportHelper report = new ReportHelper(new InnerPlayerListener() {
        @Override
        public void onCaptureFrame(int width, int height, int[] pixels) {
        }

        @Override
        public void sendPlayerEvent(int what, int arg, Object obj) {
            events.add(what + ":" + arg + ":" + obj);
        }
    });

    @After
    public void tearDown() {
        report.release();
    }

    private ShadowLooper worker() throws Exception {
        Field thread = ReportHelper.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        // Uses the thread that startWorkThread created, so it is only called after
        // startWorkThread.
        return shadowOf(((HandlerThread) thread.get(report)).getLooper());
    }

    // Runs the report thread until its queue holds nothing that is due.
    private void idleWorker() throws Exception {
        worker().idle();
    }

    private static Bitmap decode(String file) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(file).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Saves into a new temporary directory and optionally hands over audio, running the worker
     * after each step. It expects exactly one event with what 402 and arg 0, and returns the JSON
     * after the six-character "402:0:" prefix.
     */
    private String saveAndGetEvent(String[] audio) throws Exception {
        File dir = Files.createTempDirectory("report").toFile();
        report.save2Local(dir.getPath());
        idleWorker();
        if (audio != null) {
            report.onAudioSaved(audio);
            idleWorker();
        }
        assertEquals(1, events.size());
        String event = (String) events.get(0);
        assertTrue(event, event.startsWith("402:0:"));
        return event.substring(6);
    }

    @Test
    public void capturesFromPlayerSavesFilesAndSendsEvent() throws Exception {
        // A null player listener is enough here, since only the report path through
        // setReportListener is used.
        CaptureHelper capture = new CaptureHelper(null);
        capture.setReportListener(report);
        // Four frames are offered but the second argument 2 keeps only two pictures.
        report.setEnableReportCapture(true, 2, 0);
        report.startWorkThread();
        for (int i = 0; i < 4; i++) {
            capture.bindCaptureFBO(1920, 1080);
            capture.checkCapture();
            Thread.sleep(5);
        }
        idleWorker();
        JSONObject result = new JSONObject(saveAndGetEvent(new String[] {"/a/voice.mp3"}));
        assertEquals("/a/voice.mp3", result.getString("audio"));
        JSONArray video = result.getJSONArray("video");
        assertEquals(2, video.length());
        for (int i = 0; i < video.length(); i++) {
            String name = video.getString(i);
            // Each saved picture has a 14-digit .jpg name and has been scaled from 1920x1080 to
            // 640x360.
            assertTrue(name, name.matches(".*/\\d{14}\\.jpg"));
            Bitmap saved = decode(name);
            assertEquals(640, saved.getWidth());
            assertEquals(360, saved.getHeight());
        }
        capture.release();
    }

    @Test
    public void capturesArePacedAndPausedWhileSaving() throws Exception {
        report.setEnableReportCapture(true, 10, 1);
        report.startWorkThread();
        // Right after start, the first checks say no, and after 150 ms one says yes. A received
        // picture turns it off again. While a save is in progress it stays off even after another
        // 150 ms, and disabling keeps it off.
        assertFalse(report.isReportCapture());
        assertFalse(report.isReportCapture());
        Thread.sleep(150);
        assertTrue(report.isReportCapture());
        report.onGetPicture(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        assertFalse(report.isReportCapture());
        Thread.sleep(150);
        report.save2Local(Files.createTempDirectory("report").toString());
        idleWorker();
        assertFalse(report.isReportCapture());
        report.setEnableReportCapture(false, 0, 0);
        assertFalse(report.isReportCapture());
    }

    @Test
    public void savedFilesRunFromNewestPicture() throws Exception {
        report.setEnableReportCapture(true, 2, 10);
        report.startWorkThread();
        // Red, green, then blue are received with a limit of two. Red drops out and the list
        // starts with the newest, blue.
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            report.onGetPicture(frame);
        }
        idleWorker();
        JSONArray video = new JSONObject(saveAndGetEvent(new String[] {"/a/voice.mp3"})).getJSONArray("video");
        // Samples the centre of the 640x360 JPEG. The loose thresholds allow for JPEG colour loss.
        int newest = decode(video.getString(0)).getPixel(320, 180);
        int older = decode(video.getString(1)).getPixel(320, 180);
        assertTrue(Integer.toHexString(newest), Color.blue(newest) > 200 && Color.green(newest) < 50);
        assertTrue(Integer.toHexString(older), Color.green(older) > 200 && Color.blue(older) < 50);
    }

    @Test
    public void audioOtherThanMp3GivesEmptyAudio() throws Exception {
        report.setEnableReportCapture(true, 2, 10);
        report.startWorkThread();
        idleWorker();
        // A non-mp3 audio file gives an empty "audio". No pictures were received, so "video" is
        // empty.
        assertEquals("{\"video\":[],\"audio\":\"\"}", saveAndGetEvent(new String[] {"/a/voice.wav"}));
    }

    @Test
    public void eventIsSentWithoutAudioAfterTenSeconds() throws Exception {
        report.setEnableReportCapture(true, 2, 10);
        report.startWorkThread();
        idleWorker();
        // Without onAudioSaved no event is sent until the worker's clock moves 10 s. The event
        // then has only "video" and no "audio" key.
        report.save2Local(Files.createTempDirectory("report").toString());
        idleWorker();
        assertEquals(0, events.size());
        worker().idleFor(Duration.ofSeconds(10));
        assertEquals("[402:0:{\"video\":[]}]", events.toString());
    }

    @Test
    public void resultListToJsonTakesFirstMp3AndJpgs() throws Exception {
        // The first .mp3 becomes "audio" and later ones are ignored. The .jpg files keep their
        // order, and other names and "" are skipped.
        JSONObject json = report.resultListToJson(new String[] {"a.mp3", "1.jpg", "b.mp3", "x.txt", "", "2.jpg"});
        assertEquals("{\"audio\":\"a.mp3\",\"video\":[\"1.jpg\",\"2.jpg\"]}", json.toString());
        // With no .mp3 before or among the files there is still a result, just without an "audio"
        // key. An empty array or null gives null.
        assertEquals("{\"video\":[\"1.jpg\"]}", report.resultListToJson(new String[] {"1.jpg", "a.mp3"}).toString());
        assertNull(report.resultListToJson(new String[0]));
        assertNull(report.resultListToJson(null));
    }
}
