/*
 * A SurfaceView render target that, in fit-ratio mode, measures itself to the video's aspect
 * ratio. The scale mode and video size come from XML attributes at construction and can be changed
 * later through the setters. onMeasure reads them on the next layout pass. The drawing surface is
 * the one held by its SurfaceHolder.
 */
package com.melraro.va;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;

public class TSSurfaceView extends SurfaceView implements TSRenderView {
	public TSSurfaceView(Context context) {
        this(context, null);
    }

    public TSSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    
    private byte mScallMode;
	private int mVideoWidth;
	private int mVideoHeight;
	
    public TSSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Declared outside the try so the finally block can recycle it even when reading an
        // attribute throws.
        TypedArray a = null;
        try{
        	a = context.obtainStyledAttributes(attrs, R.styleable.TSRenderView);
        	mScallMode = (byte) a.getInteger(R.styleable.TSRenderView_scallMode, VAHelper.SCALE_MODE_FIT_RATIO);
        	mVideoWidth = a.getInteger(R.styleable.TSRenderView_video_width, 0);
        	mVideoHeight = a.getInteger(R.styleable.TSRenderView_video_height, 0);
        }catch(NoClassDefFoundError e){
        	// Only the mode is reset here; any size already read keeps its value, and the rest
        	// stay 0.
        	mScallMode = VAHelper.SCALE_MODE_FIT_RATIO;
        	e.printStackTrace();
        }catch(Exception e){
        	mScallMode = VAHelper.SCALE_MODE_FIT_RATIO;
        	e.printStackTrace();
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
	public Surface getSurface() {
		return getHolder().getSurface();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// Any mode but SCALE_MODE_FIT_RATIO, or an unknown video size, uses the default measure.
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

}
