package tv.danmaku.ijk.media.player;

/**
 * Handed in by the caller with a CaptureTask.
 */
public interface CaptureCallback {
}
