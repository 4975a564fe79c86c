/*
 * Pairs a capture callback with a request type, USER_REQ or INNER_REQ as bit values, so a capture
 * can be served later.
 */
package tv.danmaku.ijk.media.player.tools;

import tv.danmaku.ijk.media.player.CaptureCallback;

/**
 * 截屏任务类
 */
public class CaptureTask {
    public static final int USER_REQ = 0x1;
    public static final int INNER_REQ = 0x2;
    private CaptureCallback callback;
    private int type;

    public CaptureTask(CaptureCallback callback, int type){
        this.callback = callback;
        this.type = type;
    }

    public CaptureCallback getCallback() {
        return callback;
    }

    public int getType() {
        return type;
    }

}
