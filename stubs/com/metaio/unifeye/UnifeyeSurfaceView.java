/*
 * Stand-in for the AR renderer's camera/OpenGL surface (part of a device library): a plain View
 * that draws nothing. It keeps its callback and an audio renderer, and tells the callback of its
 * life as a GL surface would: onSurfaceCreated then onSurfaceChanged once it is attached to a
 * window (posted, so after the attaching code has finished), onSurfaceChanged when its size
 * changes, onDrawFrame each time the view is drawn, onSurfaceDestroyed when it leaves the
 * window. It takes no screenshots, so onScreenshot is never called.
 */
package com.metaio.unifeye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class UnifeyeSurfaceView extends View {
	public interface Callback {
		void onSurfaceCreated();

		void onSurfaceChanged();

		void onSurfaceDestroyed();

		void onDrawFrame();

		void onScreenshot(Bitmap bitmap);
	}

	private Callback callback;
	private final UnifeyeAudioRenderer audioRenderer = new UnifeyeAudioRenderer();
	private boolean surfaceCreated = false;

	public UnifeyeSurfaceView(Context context) {
		super(context);
	}

	public void registerCallback(Callback callback) {
		this.callback = callback;
	}

	public UnifeyeAudioRenderer getUnifeyeAudioRenderer() {
		return audioRenderer;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				if (isAttachedToWindow() && !surfaceCreated && callback != null) {
					surfaceCreated = true;
					callback.onSurfaceCreated();
					callback.onSurfaceChanged();
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (surfaceCreated && callback != null) {
			callback.onSurfaceChanged();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (surfaceCreated && callback != null) {
			callback.onDrawFrame();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (surfaceCreated) {
			surfaceCreated = false;
			if (callback != null) {
				callback.onSurfaceDestroyed();
			}
		}
	}
}
