/*
 * PlayerHelper forwards log2File and httpGet here; before one is set, logs are dropped.
 */
package tv.danmaku.ijk.media.player;

/**
 * Logging and HTTP, handed in by the app through PlayerHelper.setPlayerUtil.
 */
public interface PlayerUtil {
    void log2File(String tag, String log);

    void httpGet(String url, HttpCallback callback);
}
