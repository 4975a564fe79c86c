/*
 * Pairs a GL framebuffer with a texture of the requested size, so drawing can be sent into the
 * texture instead of the screen. Init must come before Bind, because Bind does nothing while no
 * framebuffer exists. Clear deletes both GL names together and is called at the start of Init, so
 * calling Init again at a new size replaces the old pair.
 */
package tv.danmaku.ijk.media.player.tools.opengltools;

import android.opengl.GLES20;

/**
 * Offscreen framebuffer with one RGBA texture as its colour attachment. Needs the GL thread.
 */
public class CCVImageFBO {
    private int[] mFrameBuffer = null;
    private int[] mTexture = null;

    // Frees the old framebuffer, if any, and makes one of the given size.
    public void Init(int width, int height) {
        Clear();
        mFrameBuffer = new int[1];
        mTexture = new int[1];
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glGenTextures(1, mTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
        // Allocates storage with a null data pointer, so the texture holds undefined pixels until
        // something draws into the framebuffer.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // The default minifying filter uses mipmaps, and none are ever made. Without LINEAR the
        // texture would count as incomplete in GLES2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES2 needs clamp-to-edge wrapping for non-power-of-two sizes such as 1920x1080, or the
        // texture is incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture[0], 0);
        // Unbinds the texture and framebuffer so later GL calls on this thread draw to the screen,
        // not into this buffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        OpenGlUtils.BindFrameBuffer0();
    }

    public void Bind() {
        // Before Init or after Clear this is a no-op, and drawing stays on whatever framebuffer is
        // bound.
        if (mFrameBuffer != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        }
    }

    public void Clear() {
        // The null check makes Clear safe to call repeatedly, including from the first Init.
        if (mFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mTexture, 0);
            mFrameBuffer = null;
            mTexture = null;
        }
    }
}
