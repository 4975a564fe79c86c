/*
 * onCaptureFrame gets width*height pixels, e.g. 230400 for 640x360; ReportHelper reports through
 * sendPlayerEvent.
 */
package tv.danmaku.ijk.media.player.interfaceo;

/**
 * Handed in by the player: receives user captures and player events.
 */
public interface InnerPlayerListener {
    void onCaptureFrame(int width, int height, int[] pixels);

    void sendPlayerEvent(int what, int arg, Object obj);
}
