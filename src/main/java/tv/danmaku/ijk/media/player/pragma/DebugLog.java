/*
 * Passes info messages straight to Android's Log.i with the same tag and text.
 */
package tv.danmaku.ijk.media.player.pragma;

import android.util.Log;

public class DebugLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
