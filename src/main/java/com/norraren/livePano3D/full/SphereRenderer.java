package com.norraren.livePano3D.full;

import android.content.Context;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

class SphereRenderer implements GLWallpaperService.Renderer {
	/** Rotation matrix; while it is null the angle fields are used instead */
	public float[] mRotMatrix = null;

	/** Rotation of the sphere about the Y axis */
	public float mAngleX;

	/** Rotation of the sphere about the Z axis */
	public float mAngleZ;

	/** Application context */
	Context mApllicationContext;

	long mTimeOfLastTextureReplace = System.currentTimeMillis();

	private String mStoredSphereImagePath;
	private String mNewSphereImagePath;
	
	/** View Angle */
	private float mViewAngle = 100f;
	
	/** previous View Angle */
	private float mViewAnglePrev;
	
	private Sphere mSphere;

	/** Rotation of the sphere about the X axis */
	public float mAngleY;
	private int mWidth;
	private int mHeight;

	public SphereRenderer(String rPanoPath, Context aapplicationContext) {
		mSphere = new Sphere(aapplicationContext, rPanoPath);
		mStoredSphereImagePath = rPanoPath;
		mNewSphereImagePath = rPanoPath;
	}
	
	public void setImagePath(String rPanoPath) {
		mNewSphereImagePath = rPanoPath;
	}

	public void onDrawFrame(GL10 gl) {
		/*
		 * Usually, the first thing one might want to do is to clear the screen.
		 */
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				
		/*
		 * Now we're ready to draw some 3D objects
		 */
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		if (mRotMatrix == null) {
			gl.glLoadIdentity();
			// Each glRotatef post-multiplies, so vertices get the mAngleX rotation first, then
			// mAngleY, then mAngleZ.
			gl.glRotatef(mAngleZ, 0, 0, 1.0f);
			gl.glRotatef(mAngleY, 1.0f, 0, 0);
			gl.glRotatef(mAngleX, 0, 1.0f, 0);
		} else {
			gl.glLoadMatrixf(mRotMatrix, 0);		
			// Issued after the load, so this quarter turn about X acts on the sphere before
			// mRotMatrix does.
			gl.glRotatef(90f, 1f, 0f, 0f);
		}
		
		// The projection is rebuilt only when the view angle changed; onSurfaceChanged sets
		// mViewAnglePrev, so the next frame skips this.
		if (mViewAngle != mViewAnglePrev) {
			updateViewAngle(gl);
			mViewAnglePrev = mViewAngle;
		}
		
		/* Draw sphere; a new image path (new reference) triggers a texture reload */
		if (mNewSphereImagePath != mStoredSphereImagePath) {
			// Stored first so the texture reload runs once per new path, not every frame.
			mStoredSphereImagePath = mNewSphereImagePath;
			mSphere.draw(gl, mNewSphereImagePath);
		} else {
			mSphere.draw(gl);
		}		
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mWidth = width;
		mHeight = height;
		gl.glViewport(0, 0, mWidth, mHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (mWidth < mHeight) {
			// The aspect ratio is width over height, e.g. 1080x1920 gives 0.5625; the sphere must
			// lie between 0.1 and 10 to be drawn.
			GLU.gluPerspective(gl, mViewAngle, (float) mWidth / mHeight, 0.1f, 10.0f);
		} else {
			GLU.gluPerspective(gl, mViewAngle, (float) mWidth / mHeight, 0.1f, 10.0f);
		}
		mViewAnglePrev = mViewAngle;
	}

	/**
	 * Uses the size saved by onSurfaceChanged, so it needs that call to have run first.
	 */
	private void updateViewAngle(GL10 gl) {
		gl.glViewport(0, 0, mWidth, mHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		if (mWidth < mHeight) {
			GLU.gluPerspective(gl, mViewAngle, (float) mWidth / mHeight, 0.1f, 10.0f);
		} else {
			GLU.gluPerspective(gl, mViewAngle, (float) mWidth / mHeight, 0.1f, 10.0f);
		}
	}
	
	public void setViewAngle(float rViewAngle) {		 
		mViewAngle = rViewAngle;
	}
	public float getViewAngle() {		 
		return mViewAngle;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new GL context has no textures, so they are loaded again here.
		mSphere.loadTextures(gl);

		/*
		 * By default, OpenGL enables features that improve quality but reduce
		 * performance. One might want to tweak that especially on software
		 * renderer.
		 */
		gl.glDisable(GL10.GL_DITHER);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
				GL10.GL_NICEST);
	}
}
