/*
 * Receives an HTTP result; PlayerExample passes (-1, null) when the request fails.
 */
package tv.danmaku.ijk.media.player;

public interface HttpCallback {
    void callback(int errCode, String result);
}
