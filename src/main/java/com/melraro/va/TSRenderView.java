package com.melraro.va;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * A view that VAHelper renders video into: TSSurfaceView or TSTextureView.
 */
public interface TSRenderView {
	void setVideoSize(int width, int height);

	void setScallMode(byte mode);

	byte getScallMode();

	Surface getSurface();

	SurfaceHolder getHolder();

	int getWidth();

	void requestLayout();
}
