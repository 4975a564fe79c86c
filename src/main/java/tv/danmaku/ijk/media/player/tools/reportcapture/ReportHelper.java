/*
 * Keeps a ring of JPEG-compressed frames grabbed from playback at a fixed interval, and on request
 * writes them to a directory as scaled, flipped JPEG files named by time, then reports the picture
 * and audio file names together as player event 402. All heavy work runs on one HandlerThread.
 * onGetPicture queues frames for compression, save2Local queues a save ahead of them, and
 * onAudioSaved delivers the audio result. tryNotify fires only once both the audio and video flags
 * are set, or once a 10 s timeout sets them. setEnableReportCapture must run before
 * startWorkThread, because the thread only starts when capture is enabled and MSG_INIT sizes the
 * ring from mPicNum.
 */
package tv.danmaku.ijk.media.player.tools.reportcapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.interfaceo.InnerPlayerListener;
import tv.danmaku.ijk.media.player.pragma.DebugLog;

public class ReportHelper implements ReportListener {
    /**
     * Message codes dispatched by the callback built in startThread.
     */
    private final int MSG_INIT = 100;
    private final int MSG_COMPRESS_IMG = 101;
    private final int MSG_SAVE_2_LOCAL = 102;
    private final int MSG_AUDIO_CAPTURED = 103;
    private final int MSG_SAVEPIC_TIMEOUT_CHECK = 104;
    private final int MSG_RELEASE = 105;
    /**
     * Output sizes that scaleImage picks between by the frame's orientation.
     */
    private final int TARGET_OUTPUT_WIDTH_LANDSCAPE = 640;
    private final int TARGET_OUTPUT_HEIGHT_LANDSCAPE = 360;
    private final int TARGET_OUTPUT_WIDTH_PORTRAIT = 360;
    private final int TARGET_OUTPUT_HEIGHT_PORTRAIT = 640;

    /**
     * Gates thread start, capture timing and saving; the release message clears it.
     */
    private boolean enableCapture  = false;
    private long mLastCaptureTime = 0;
    /**
     * Spacing between captures; for example, 5 pictures over 10 seconds gives 10*1000/5 = 2000 ms.
     */
    private int mCaptureIntervalMs = 0;
    private int mPicNum = 0;
    /**
     * Next ring slot to overwrite, so the slot just before it holds the newest frame.
     */
    private int mCurWriteIndex = 0;

    /**
     * Allocated on the work thread by doInit with mPicNum slots; each slot stays null until its
     * first write.
     */
    private ByteArrayOutputStream[] mPicCache;
    private String mSaveDir = "";

    private Handler mHandler = null;
    private HandlerThread mThread = null;
    private InnerPlayerListener mInnerPlayerListener;
    /**
     * Built fresh for each save and filled with the "video" array and the "audio" name before it
     * is sent.
     */
    private JSONObject mResultJson;
    private boolean mAudioSaved = false;
    private boolean mVideoSaved = false;
    /**
     * True from the start of a save until the notification, and blocks new captures and
     * compression meanwhile.
     */
    private boolean mSavePics = false;

    public ReportHelper(InnerPlayerListener listener) {
        mInnerPlayerListener = listener;
    }

    public void startWorkThread() {
        startThread();
    }

    /**
     * A picnum of 0 keeps the previous count and interval. Integer division rounds down, so 10
     * seconds and 3 pictures give 3333 ms.
     */
    public void setEnableReportCapture(boolean enable,int picnum, int periodSeconds) {
        if (picnum != 0) {
            mCaptureIntervalMs = periodSeconds*1000/picnum;
            mPicNum = picnum;
        }
        enableCapture = enable;
    }

    /**
     * The first call only records the time and returns false. Later calls return true once the
     * interval has passed, and keep doing so until onGetPicture resets the time.
     */
    public boolean isReportCapture() {
        if (!enableCapture || mSavePics) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (mLastCaptureTime == 0) {
            mLastCaptureTime = now;
        } else if (now > mLastCaptureTime + mCaptureIntervalMs) {
            return true;
        }
        return false;
    }

    /**
     * Hands the bitmap from Bitmap.createBitmap to the work thread, which recycles it after
     * compressing.
     */
    public void onGetPicture(Bitmap bitmap) {
        if (bitmap != null && mHandler != null) {
            mLastCaptureTime = System.currentTimeMillis();
            Bitmap img  = Bitmap.createBitmap(bitmap);
            mHandler.obtainMessage(MSG_COMPRESS_IMG, img).sendToTarget();
        }
    }

    /**
     * The directory is stored even when no save is queued. Putting the save at the front of the
     * queue lets it run before pending compressions, and the timestamp it carries becomes the
     * newest file's name.
     */
    public void save2Local(String fileDir) {
        mSaveDir = fileDir;
        if (mHandler != null && enableCapture) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_SAVE_2_LOCAL, 0, 0, System.currentTimeMillis()));
        }
    }

    /**
     * fileHandle is cast to String[] on the work thread, where only its first entry is checked for
     * an .mp3 name.
     */
    public void onAudioSaved(Object fileHandle) {
        DebugLog.i("[report]", "onAudioSaved:"+fileHandle);
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_AUDIO_CAPTURED, fileHandle).sendToTarget();
        }
    }

    /**
     * Only the first entry can count as audio. For {"a.mp3","b.jpg","c.txt"} the result is audio
     * "a.mp3" and video ["b.jpg"]. A null or empty array gives null.
     */
    public JSONObject resultListToJson(Object handle) {
        if (handle != null) {
            String[] result = (String[])handle;
            if (result != null && result.length > 0) {
                try {
                    JSONObject resultJson = new JSONObject();
                    JSONArray pics = new JSONArray();
                    for (int i = 0, len = result.length; i < len; i++) {
                        String fileName = result[i];
                        if (i == 0 && !fileName.isEmpty() && fileName.endsWith(".mp3")) {
                            resultJson.put("audio", fileName);
                        } else if (!fileName.isEmpty() && fileName.endsWith(".jpg")) {
                            pics.put(fileName);
                        }
                    }
                    resultJson.put("video", pics);
                    return resultJson;
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
        return null;
    }

    private void doInit() {
        mPicCache = new ByteArrayOutputStream[mPicNum];
    }

    private void doCompressImage(Bitmap src) {
        try {
            if (!mSavePics && src != null) {
                int bytes = src.getByteCount();
                if (bytes <= 0) {
                    return;
                }
                // Quality is 1000 times the ratio of 100 KB to the raw bitmap size, clamped to
                // 0..100. A 1280x720 ARGB_8888 frame of 3686400 bytes gives 102400/3686400*1000 =
                // 27.7, truncated to 27. Any bitmap up to 1024000 bytes gets 100.
                float expCapacity = 100.f * 1024;//100kbyte
                float relSize = expCapacity / bytes;
                int quality = (int)(1000.0f * relSize);
                if (quality > 100) {
                    quality = 100;
                }
                if (quality <= 0) {
                    quality = 0;
                }
                // Taking the slot advances the ring, and reset drops the older frame held there.
                ByteArrayOutputStream toSave = getNextWriteCache();
                toSave.reset();
                src.compress(Bitmap.CompressFormat.JPEG, quality, toSave);
            }
            // Runs even when compression was skipped during a save, so every queued bitmap is
            // recycled.
            if (src != null && !src.isRecycled()) {
                src.recycle();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every ring slot, newest first. Slots that are empty or cannot be decoded are skipped,
     * and only files written without error enter the "video" list.
     */
    private void doSave2Local(long captureTime) {
        ByteArrayOutputStream[] copyCache = mPicCache;
        if (copyCache != null) {
            int picNum  = copyCache.length;
            JSONArray jsonVideo = new JSONArray();
            for (int i = 0; i < picNum; i++) {
                // Walks the ring backwards from the newest picture, just before the write index.
                // With picNum 5 and mCurWriteIndex 2, the slots are visited as 1, 0, 4, 3, 2.
                int slot = (mCurWriteIndex+picNum-1-i)%picNum;
                Bitmap image = scaleImage(mPicCache[slot]);
                if (image != null) {
                    // Names step back 1000 ms per slot whatever the real capture interval was, so
                    // with save time T the third slot is named from T-2000.
                    long timeMs = captureTime - 1000 * i;
                    try {
                        String fileName = getFileNameFromTime(timeMs);
                        if (saveImage(image, fileName)) {
                            jsonVideo.put(fileName);
                            DebugLog.i("[report]", "save "+ fileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mResultJson != null) {
                try {
                    mResultJson.put("video", jsonVideo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes a stored JPEG and returns it resized, or null when the buffer is missing or
     * undecodable. Rotating by 180 and then mirroring horizontally amounts to a vertical flip.
     */
    private Bitmap scaleImage(ByteArrayOutputStream srcBuffer) {
        if (srcBuffer != null) {
            byte[] bytes = srcBuffer.toByteArray();
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (image != null) {
                int w = image.getWidth();
                int h = image.getHeight();
                float scale;
                float expRatio = (w > h) ? 16.f / 9.f : 9.f / 16.f;//width/height=expRatio;
                // Fits the width or the height to the target of the frame's orientation. For
                // 1920x1080 the ratio equals 16/9, so the height branch gives a scale of 0.333 and a
                // 640x360 result. For 1080x1920 it gives 0.333 and a 360x640 result.
                if ((float)w / h > expRatio) {
                    float dw = w * 1.0f;
                    scale = ((w > h) ? TARGET_OUTPUT_WIDTH_LANDSCAPE : TARGET_OUTPUT_WIDTH_PORTRAIT) / dw;//>1可放大
                } else {
                    float dh = h * 1.0f;
                    scale = ((w > h) ? TARGET_OUTPUT_HEIGHT_LANDSCAPE : TARGET_OUTPUT_HEIGHT_PORTRAIT) / dh;
                }
                Matrix mtx = new Matrix();
                mtx.postRotate(180);
                mtx.postScale(-1, 1);
                mtx.postScale(scale, scale);

                Bitmap img = Bitmap.createBitmap(image, 0,0,w,h, mtx, false);
                // The decoded source is no longer needed once the transformed bitmap exists.
                if (!image.isRecycled()) {
                    image.recycle();
                }
                return img;
            }
        }
        return null;
    }

    /**
     * Returns true only if compression and writing finish without an exception; an existing file
     * at that path is overwritten.
     */
    public boolean saveImage(Bitmap bmp, String file) {
        boolean done = false;
        File image = new File(file);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(image))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return done;
    }

    /**
     * Names have one-second resolution, so two times within the same second map to the same path
     * and the later write replaces the earlier one.
     */
    public String getFileNameFromTime(long timeMs) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return String.format(Locale.US, "%s/%s.jpg", mSaveDir, df.format(new Date(timeMs)));
    }

    /**
     * Event 402 carries mResultJson. Clearing mSavePics afterwards re-enables capture, compression
     * and new saves.
     */
    private void tryNotify() {
        DebugLog.i("[report]", "audio "+mAudioSaved+" video:"+mVideoSaved + " mSavePics:"+mSavePics);
        if (mAudioSaved && mVideoSaved && mSavePics) {
            if (mInnerPlayerListener != null) {
                mInnerPlayerListener.sendPlayerEvent(402, 0,
                        mResultJson);
            }
            mSavePics = false;
        }
    }

    /**
     * Does nothing unless capture is enabled, and creates the thread and handler only once.
     * MSG_INIT is queued before any other message can reach the handler, so the ring exists before
     * the first compression.
     */
    private void startThread() {
        if (!enableCapture) {
            return;
        }
        if (mThread == null) {
            mThread = new HandlerThread("ReportThread");
            mThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(mThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_INIT:
                            doInit();
                            break;
                        case MSG_COMPRESS_IMG: {
                            Bitmap src = (Bitmap)msg.obj;
                            doCompressImage(src);
                            break;
                        }
                        case MSG_SAVE_2_LOCAL:
                            // A save request arriving while another is still pending is ignored.
                            if (enableCapture && !mSavePics) {
                                mResultJson = new JSONObject();
                                // If audio never arrives, this check forces the notification after
                                // 10 s. An earlier save's check is dropped first.
                                mHandler.removeMessages(MSG_SAVEPIC_TIMEOUT_CHECK);
                                mHandler.sendEmptyMessageDelayed(MSG_SAVEPIC_TIMEOUT_CHECK,
                                        10*1000);
                                // The flags are reset before the pictures are written. Setting
                                // mVideoSaved afterwards usually leaves tryNotify waiting for the
                                // audio message or the timeout.
                                mSavePics = true;
                                mAudioSaved = false;
                                mVideoSaved = false;
                                doSave2Local((long)msg.obj);//attention:maybe heavy operation
                                mVideoSaved = true;
                                tryNotify();
                            }
                            break;
                        // A missing or non-.mp3 result is reported as an empty "audio" string, and
                        // the notification still proceeds.
                        case MSG_AUDIO_CAPTURED: {
                            String resp = "";
                            String[] result = (String[])msg.obj;
                            if (result != null && result.length > 0) {
                                String fileName = result[0];
                                if (fileName != null && fileName.endsWith(".mp3")) {
                                    resp = fileName;
                                }
                            }
                            try {
                                mResultJson.put("audio", resp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mAudioSaved = true;
                            tryNotify();
                            break;
                        }
                        // Forces both flags so the event goes out with whatever the result already
                        // holds. It is ignored once the save has already been reported.
                        case MSG_SAVEPIC_TIMEOUT_CHECK:
                            if (mSavePics) {
                                mAudioSaved = true;
                                mVideoSaved = true;
                                tryNotify();
                            }
                            break;
                        // Clearing the listener stops any later event from reaching the player.
                        case MSG_RELEASE: {
                            enableCapture = false;
                            mInnerPlayerListener = null;
                            break;
                        }
                        default:
                            break;
                    }
                    return false;
                }
            });
            mHandler.obtainMessage(MSG_INIT).sendToTarget();
        }
    }

    /**
     * Returns the current slot, then advances with wrap-around: with 3 slots and index 2 it
     * returns slot 2 and the index becomes 0.
     */
    private ByteArrayOutputStream getNextWriteCache() {
        if (mPicCache[mCurWriteIndex] == null) {
            mPicCache[mCurWriteIndex] = new ByteArrayOutputStream();
        }
        ByteArrayOutputStream out = mPicCache[mCurWriteIndex];
        mCurWriteIndex++;
        if (mCurWriteIndex >= mPicCache.length) {
            mCurWriteIndex = 0;
        }
        return out;
    }

    /**
     * The handler is nulled at once so later player callbacks queue nothing. quitSafely still
     * delivers messages already due, including MSG_RELEASE, but drops the delayed timeout check.
     */
    public void release() {
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_RELEASE).sendToTarget();
            mHandler = null;
        }
        if (mThread != null) {
            mThread.quitSafely();
            mThread = null;
        }
    }
}
