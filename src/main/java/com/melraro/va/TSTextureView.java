/*
 * A TextureView render target that, in fit-ratio mode, measures itself to the video's aspect
 * ratio, using a scale mode and video size read from XML attributes or set later. Its Surface is
 * created and cleared by SurfaceTextureListenerAdapter callbacks. Because
 * setSurfaceTextureListener accepts only that adapter type, getSurface returns null until the
 * texture is available and again after it is destroyed.
 */
package com.melraro.va;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.melraro.android.mymodule.app2.R;

public class TSTextureView extends TextureView implements TSRenderView {
	/** Created when the surface texture becomes available, cleared when it is destroyed. */
	private Surface mSurface;

	private int mVideoWidth;
	private int mVideoHeight;

	private byte mScallMode;
	
    public TSTextureView(Context context) {
        this(context, null);
    }

    public TSTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TSTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = null;
        try{
        	a = context.obtainStyledAttributes(attrs, R.styleable.TSRenderView);
        	mScallMode = (byte) a.getInteger(R.styleable.TSRenderView_scallMode, VAHelper.SCALE_MODE_FIT_RATIO);
        	mVideoWidth = a.getInteger(R.styleable.TSRenderView_video_width, 0);
        	mVideoHeight = a.getInteger(R.styleable.TSRenderView_video_height, 0);
        }catch(NoClassDefFoundError e){
        	// Attribute lookup failed, so fall back to SCALE_MODE_FIT_RATIO. Any size not yet read
        	// stays 0.
        	mScallMode = VAHelper.SCALE_MODE_FIT_RATIO;
        	e.printStackTrace();
        }catch(Exception e){
        	e.printStackTrace();
        	mScallMode = VAHelper.SCALE_MODE_FIT_RATIO;
        }finally{
        	if(a != null){
        		a.recycle();
        	}
        }

    }

	@Override
	public void setVideoSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
	}

	@Override
	public void setScallMode(byte mode) {
		mScallMode = mode;
	}

	@Override
	public byte getScallMode() {
		return mScallMode;
	}
	
	@Override
	public void setSurfaceTextureListener(SurfaceTextureListener listener) {
		// Null also fails this check, so the listener cannot be cleared through this method.
		if(!(listener instanceof SurfaceTextureListenerAdapter)){
			throw new IllegalArgumentException("you should use SurfaceTextureListenerAdapter instead of SurfaceTextureListener.");
		}
		super.setSurfaceTextureListener(listener);
	}

	@Override
	public Surface getSurface() {
		return mSurface;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if(mVideoWidth != 0 && mVideoHeight != 0 && mScallMode != VAHelper.SCALE_MODE_FILL_WINDOW){
			if(mScallMode == VAHelper.SCALE_MODE_FIT_RATIO){
				// fit the video into the available area, keeping its aspect ratio
				if ((float) mVideoWidth / width > (float) mVideoHeight / height) {
					height = mVideoHeight * width / mVideoWidth;
				} else {
					width = mVideoWidth * height / mVideoHeight;
				}
				setMeasuredDimension(width, height);
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public SurfaceHolder getHolder() {
		// Returns no SurfaceHolder, so callers must take the drawing target from getSurface
		// instead.
		return null;
	}
	
	/**
	 * An inner class, so each instance is created from a view, for example view.new
	 * SurfaceTextureListenerAdapter(), and writes that view's mSurface.
	 */
	public class SurfaceTextureListenerAdapter  implements SurfaceTextureListener{
		
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {
			mSurface = new Surface(getSurfaceTexture());
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			mSurface = null;
			// Returning false tells TextureView not to release the SurfaceTexture itself, which
			// leaves that to the app.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
		
	}
}
