/*
 * Binding framebuffer 0 sends drawing back to the default on-screen target.
 */
package tv.danmaku.ijk.media.player.tools.opengltools;

import android.opengl.GLES20;

public class OpenGlUtils {
    public static void BindFrameBuffer0() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
