/*
 * One static flag. When true, canSupportMediaCodec accepts models it otherwise refuses.
 */
package tv.danmaku.ijk.media.player;

public class DeviceConfig {
    // Set by the app when it runs on a TV.
    public static boolean isTV = false;
}
