/*
 * Stand-in for the GLWallpaperService library (outside code that no registry here serves), written for this
 * app from its callers: only the members that LivePano3DWallpaper and SphereRenderer use. Its GLEngine
 * drives the Renderer that the engine sets: onSurfaceCreated when the surface is created, onSurfaceChanged
 * with the size, and onDrawFrame on requestRender once a surface is there. The calls are made in the
 * caller's thread, one at a time. The GL device behind it can't run here: the renderer gets StandInGL.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		/** Frames are drawn only when requestRender is called; the only mode this app uses. */
		public static final int RENDERMODE_WHEN_DIRTY = 0;

		private final GL10 mGL = StandInGL.create();
		private Renderer mRenderer;
		private boolean mHasSurface;

		public synchronized void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		/** RENDERMODE_WHEN_DIRTY is the only mode: every frame is drawn by requestRender. */
		public void setRenderMode(int renderMode) {
		}

		public synchronized void requestRender() {
			if (mHasSurface && mRenderer != null) {
				mRenderer.onDrawFrame(mGL);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			synchronized (this) {
				if (mRenderer != null) mRenderer.onSurfaceCreated(mGL, null);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			synchronized (this) {
				if (mRenderer == null) return;
				mRenderer.onSurfaceChanged(mGL, width, height);
				mHasSurface = true;
			}
			requestRender();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			synchronized (this) {
				mHasSurface = false;
			}
			super.onSurfaceDestroyed(holder);
		}
	}
}
