/*
 * ReportHelper implements this; CaptureHelper takes it through setReportListener and passes it
 * frames.
 */
package tv.danmaku.ijk.media.player.tools.reportcapture;

import android.graphics.Bitmap;

public interface ReportListener {
    boolean isReportCapture();

    void onGetPicture(Bitmap bitmap);
}
