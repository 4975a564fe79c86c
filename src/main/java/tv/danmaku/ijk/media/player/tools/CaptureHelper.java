/*
 * Reads back a frame from an offscreen framebuffer as a bitmap for two consumers: a report
 * listener that gets a picture while isReportCapture is true, and a one-shot user capture
 * requested through setCaptureBit. bindCaptureFBO sizes the FBO to at most 640 on its longer side
 * and binds it, and checkCapture reads it back with the GL context current. captureFrame uses
 * mFbo, so bindCaptureFBO must have run first. resetFBO makes the next bind reinitialise the FBO
 * at the same size, and release drops the listeners, buffer and FBO.
 */
package tv.danmaku.ijk.media.player.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

import tv.danmaku.ijk.media.player.interfaceo.InnerPlayerListener;
import tv.danmaku.ijk.media.player.tools.opengltools.CCVImageFBO;
import tv.danmaku.ijk.media.player.tools.opengltools.OpenGlUtils;
import tv.danmaku.ijk.media.player.tools.reportcapture.ReportListener;

public class CaptureHelper {

    public final static int CAPTURE_FROM_USER     	= 0x1;//点击截图/执行截图，非汇报触发截图
    private final float CAPTURE_MAX_WH  			= 640f;
    private InnerPlayerListener mInnerPlayerListener 	= null;
    private ReportListener mReportListener 			= null;
	/**
	 * Bit set of pending requests; only CAPTURE_FROM_USER is tested here, and it is cleared after
	 * one capture.
	 */
	private int mCaptureBit							= 0x0;//用户手动截图，callback截图，汇报截图的标识
	private IntBuffer mBuffer						= null;
	private CCVImageFBO mFbo						= null;
	private int mWidth 								= 0;
    private int mHeight 							= 0;
	/**
	 * Set by resetFBO and consumed by the next initFBO.
	 */
	private boolean resetFBO						= false;
	
	public CaptureHelper(InnerPlayerListener mInnerPlayerListener) {
		this.mInnerPlayerListener = mInnerPlayerListener;
	}
	
	public void setReportListener(ReportListener mReportListener) {
		this.mReportListener = mReportListener;
	}
	
	//设置截图标识位
	public void setCaptureBit(int bit) {
		// ORed in, so several requests can be pending; bits are cleared only in checkCapture or
		// release.
		this.mCaptureBit |= bit;
	}
	
	public boolean needCapture() {
		//是否打开汇报推截图
		boolean needCaptureReportPic = mReportListener != null && mReportListener.isReportCapture();
		if(mCaptureBit != 0 || needCaptureReportPic) {
			return true;
		}
		return false;
	}
	
	//检测是否需要截图，如果需要的话，生成bitmap，通过listener告诉调用方
	public void checkCapture() {
		//是否打开汇报推截图
		boolean needCaptureReportPic = mReportListener != null && mReportListener.isReportCapture();
		if(mCaptureBit == 0x0 && !needCaptureReportPic) {
			return;
		}
		try {
			// Report capture runs on every call while the listener asks for it, not just once.
			if(needCaptureReportPic) {//向汇报回调截图
				Bitmap bitmap = captureFrame(mWidth, mHeight);
				//有截图，通知listener
				mReportListener.onGetPicture(bitmap);
			}
			if((mCaptureBit & CAPTURE_FROM_USER) != 0 && mInnerPlayerListener != null) {//用户手动截图
				// Cleared before capturing, so an exception inside still drops the request.
				mCaptureBit &= (~CAPTURE_FROM_USER);//取消标识
				Bitmap bitmap = captureFrame(mWidth, mHeight);
				//倒置
				Matrix m = new Matrix();
				// Rotating 180 then mirroring horizontally is a vertical flip, turning
				// glReadPixels' bottom-up rows into top-down order.
				m.postRotate(180);
				m.postScale(-1, 1);
				Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, m, false);
				int[] dstPixels = new int[mWidth * mHeight];
				// 读取倒置后位图的像素到 dstPixels
				flipped.getPixels(dstPixels, 0, mWidth, 0, 0, mWidth, mHeight);
				//通知listener
				mInnerPlayerListener.onCaptureFrame(mWidth, mHeight, dstPixels);
				if(flipped != null && !flipped.isRecycled()) {
					flipped.recycle();
				}
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Bitmap captureFrame(int width, int height) {
		// Reallocated only when the pixel count changes; e.g. 640x360 needs 230400 ints.
		if(mBuffer == null || mBuffer.capacity() != width * height) {
			mBuffer = IntBuffer.allocate(width * height);
		}
		//设置position
        mBuffer.position(0);
        // glReadPixels reads the bound framebuffer, so the capture FBO is bound first and
        // framebuffer 0 is restored afterwards.
        mFbo.Bind();
		//读取数据  并返回一个数组  
		GLES20.glReadPixels(0, 0, width, height,
				GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,mBuffer);
		
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        bmp.copyPixelsFromBuffer(IntBuffer.wrap(mBuffer.array()));  
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        OpenGlUtils.BindFrameBuffer0();
        return bmp;  
	}
	
	public void resetFBO() {
		resetFBO = true;
	}

	public void bindCaptureFBO(int outWidth, int outHeight) {
		initFBO(outWidth, outHeight);
		mFbo.Bind();
	}

	private void initFBO(int outWidth, int outHeight) {
        boolean resized = resizeWH(outWidth, outHeight);
        // The FBO object is created once; Init rebuilds its storage when the size changes or a
        // reset was requested.
        if(mFbo == null) {//只初始化一次
        	mFbo = new CCVImageFBO();
        }
        if(resized || resetFBO) {
        	mFbo.Init(mWidth, mHeight);
        	resetFBO = false;
        }
	}

	private boolean resizeWH(int outWidth, int outHeight) {
        // Example: 1920x1080 gives ratio 640/1920, so 640x360; sizes whose longer side is at most
        // 640 are kept.
        float maxValue = Math.max(outWidth, outHeight);
        int reWidth = outWidth,reHeight = outHeight;
        if(maxValue > CAPTURE_MAX_WH) {
            float ratio = CAPTURE_MAX_WH / maxValue;
            reWidth = (int) (outWidth * ratio);
            reHeight = (int) (outHeight * ratio);
        }
        // True only when the scaled size differs from the stored one, which makes initFBO
        // reinitialise the FBO.
        if(reWidth != mWidth || reHeight != mHeight) {
            mWidth = reWidth;
            mHeight = reHeight;
            Log.i("[report]", "resize:" + mWidth + " x " + mHeight);
            return true;
        }
        return false;
    }

	public void release() {
		mReportListener = null;
		mInnerPlayerListener = null;
		mCaptureBit = 0x0;
		if(mBuffer != null) {
			mBuffer.clear();
			mBuffer = null;
		}
		if(mFbo != null) {
			mFbo.Clear();
			mFbo = null;
		}
	}
}
