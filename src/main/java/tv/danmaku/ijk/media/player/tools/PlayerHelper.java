/*
 * Static helpers for the player: a shared PlayerUtil that log2File and httpGet forward to when
 * set, device info from Build, a hardware-codec check, render-rectangle math and a network type
 * name.
 */
package tv.danmaku.ijk.media.player.tools;

import android.os.Build;

import tv.danmaku.ijk.media.player.DeviceConfig;
import tv.danmaku.ijk.media.player.HttpCallback;
import tv.danmaku.ijk.media.player.PlayerUtil;

public class PlayerHelper {
	public static PlayerUtil playerUtil;

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getDeviceSDKVer() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean canSupportMediaCodec() {
		// TV 端总是支持；非 TV 端排除个别机型
		return (!DeviceConfig.isTV && !getDeviceName().equalsIgnoreCase("Meitu Meitu V4s") && !getDeviceName().equalsIgnoreCase("vivo vivo X6D")) || DeviceConfig.isTV;
	}

	public static void setPlayerUtil(PlayerUtil playerUtil) {
		PlayerHelper.playerUtil = playerUtil;
	}

	public static void log2File(String tag, String log) {
		if (playerUtil != null)
			playerUtil.log2File(tag, log);
	}

	public static void httpGet(String url, HttpCallback callback) {
		if (playerUtil != null)
			playerUtil.httpGet(url, callback);
	}

	/**
	 * Returns left, top, width and height as fractions of the view, with the drawn area centred;
	 * mode 2 fits the whole video, mode 3 fills the view, and other modes stretch.
	 */
	public static float[] calRenderRect(int renderMode, int videoW,
			int videoH, int viewW, int viewH) {

		float viewAspectRatio = (float) viewW / viewH;
		float videoAspectRatio = (float) videoW / videoH;
		int drawW = 0, drawH = 0;
		switch (renderMode) {
		default:
			drawW = viewW;
			drawH = viewH;
			break;

		case 2: // 按比例适配，完整显示视频
			if (videoAspectRatio > viewAspectRatio) {
				drawW = viewW;
				// Integer math; e.g. 1920x1080 in 1000x1000 with mode 2 gives drawH 562, so the
				// result is 0, 0.219, 1, 0.562.
				drawH = videoH * viewW / videoW;

			} else {
				drawW = videoW * viewH / videoH;
				drawH = viewH;
			}
			break;

		case 3: // 按比例填充
			if (videoAspectRatio > viewAspectRatio) {
				// Filling may exceed the view, so left or top can be negative.
				drawW = videoW * viewH / videoH;
				drawH = viewH;
			} else {
				drawW = viewW;
				drawH = videoH * viewW / videoW;
			}
			break;
		}

		float[] render = new float[4];
		render[0] = (float) (viewW - drawW) / 2 / viewW;
		render[1] = (float) (viewH - drawH) / 2 / viewH;
		render[2] = 1.0f * drawW / viewW;
		render[3] = 1.0f * drawH / viewH;
		return render;
	}


	/**
	 * 根据类型返回当前的网络类型名称.
	 */
	public static String getNetwork(int type) {
		// Codes 1 to 4 map to names; any other code gives unknown.
		switch(type) {
			case 1:
				return "wifi";
			case 2:
				return "2G";
			case 3:
				return "3G";
			case 4:
				return "4G";
			default:
				return "unknown";
		}
	}
}
