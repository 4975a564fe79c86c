/*
 * UdpUrlHelperTest expects getVersion's constant as the last query value of the request URL, after
 * "&verion=".
 */
package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the player class, whose native core is not part of this library: it holds only
 * the version string that UdpUrlHelper sends.
 */
public class IjkMediaPlayer {
    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
