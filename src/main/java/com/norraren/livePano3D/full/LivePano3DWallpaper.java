/*
 * Runs an Android live wallpaper that draws a panorama on a sphere through SphereRenderer and
 * turns the view with an auto-rotate timer, finger drags, pinch zoom, a double-tap animation or
 * compass mode driven by the accelerometer and magnetometer. Settings in shared preferences reach
 * the engine through onSharedPreferenceChanged, which the constructor first calls once per key and
 * which then runs on each change. The renderer's mAngleX, mAngleY, mRotMatrix and view angle are
 * shared state, written from the UI thread, the timer thread, the animation thread and sensor
 * callbacks; a non-null mRotMatrix holds the compass orientation. Taps are timed in a three-entry
 * queue: a double tap animates the view toward the touch point and a triple tap toggles compass
 * mode.
 */
package com.norraren.livePano3D.full;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LivePano3DWallpaper extends GLWallpaperService {

	/**
	 * Name of the private preferences file that holds every setting the engine reads and writes.
	 */
	public static final String SHARED_PANO3D_PREFS_NAME = "pano3Dsettings";
	public static final String LOG_TAG = "LivePano3D";

	@Override
	public Engine onCreateEngine() {
		// Each call builds a fresh engine that uses this service as its context.
		return new GLPanoEngine(this);
	}

	public class GLPanoEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

		
		
		/////////////////////
		private float radius_sfera,alfa_start,beta_start;
		/**
		 * Position of the previous touch event, updated at the end of every onTouchEvent, so a
		 * drag step is measured from the last event.
		 */
		private float mPreviousX;
		private float mPreviousY;
		/**
		 * Set in onSurfaceChanged; they stay 0 until the first surface change.
		 */
		private float width_screen,height_screen;
		/**
		 * True while compass mode is on. A triple tap sets it once a magnetic or accelerometer
		 * sensor is registered, and another triple tap clears it.
		 */
		private boolean sensorrunning;	
		private SensorManager mySensorManager;
		private SensorEventListener mSensorListener;

		 /**
		  * Bound to the looper of the thread that builds the engine; the double-tap animation
		  * thread sends it an empty message when done, and handleMessage only passes that on to
		  * the default handling.
		  */
		 private Handler handler = new Handler() { 
	  		  @Override 
	  		  public void handleMessage(Message msg){ 
	    	     super.handleMessage(msg);
	   	      }
	 		};
		Context mApplicationContext;


		/**
		 * ZOOM is set when a second finger lands more than 10 px from the first, and reset to NONE
		 * when a finger lifts.
		 */
		private static final int NONE = 0;
	    private static final int ZOOM = 1;
	    private int mTouchMode = NONE;
	    
	    private static final int TAP_SINGLE = 0;
	    private static final int TAP_DOUBLE = 1;
	    private static final int TAP_TRIPLE = 2;
	    /**
	     * Milliseconds allowed between two taps of a double tap; a triple tap may span twice this.
	     */
	    private static final int TAP_DOUBLE_TOUCH_MAX_INTREVAL = 500;

	    /**
	     * Finger distance at the second pointer down, used as the base of every zoom scale until
	     * the fingers lift.
	     */
	    private float mMultitouchZoomDist;

		private SharedPreferences mPrefs;

		/**
		 * Set only when external storage is mounted; otherwise it stays null.
		 */
		private String mAppDir;

		
		GLPanoEngine(Context context) {
			super();
	        
	        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
		        // Directory is the external storage root plus the app_dir string, with a trailing
		        // slash.
		        mAppDir = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir) + "/";
		        File main_dir = new File(mAppDir);
		        if( !main_dir.exists() ) {
		        	main_dir.mkdirs();
		        }
	        } else {
	        	Log.d(LOG_TAG, "External storage is not mounted.");
	        	Toast.makeText(getApplicationContext(), 
	        			"External storage is not mounted.", 
	        			Toast.LENGTH_SHORT).show();
	  		}

	        // The listener is registered before the replay below, so later writes to this file
	        // also reach onSharedPreferenceChanged.
	        mPrefs = getSharedPreferences(SHARED_PANO3D_PREFS_NAME, MODE_PRIVATE);
	        mPrefs.registerOnSharedPreferenceChangeListener(this);
	        
	        // A stored currentPanoramaPath means the last choice was an SD card file, so that key
	        // is replayed; otherwise the built-in panorama choice is replayed.
	        if( mPrefs.getString("currentPanoramaPath", null) != null ) {
	        	onSharedPreferenceChanged(	//uses when changes SDcard panorama
	       			mPrefs, 		
	       			getString(R.string.livePano3D_sdcard_panorama));
	        }
	        else {
	        	onSharedPreferenceChanged(	//uses when user resets panoramas settings
		       		mPrefs, 
		       		"livePano3D_panorama");
	        }
	        // Replaying each key fills the fields before onCreate builds the renderer; at this
	        // point mGLPanoRenderer is null and mVisible is false, so the branches only store
	        // values and start no timer.
	        onSharedPreferenceChanged(mPrefs, "panRotateSpeed");			
	        onSharedPreferenceChanged(mPrefs, "compassModeSmoothness");
	        onSharedPreferenceChanged(mPrefs, "autoRevertToGorizont");
	        onSharedPreferenceChanged(mPrefs, "gSensorMode");
	        onSharedPreferenceChanged(mPrefs, "enableFingerRotationMode");
	        onSharedPreferenceChanged(mPrefs, "viewAngle");
	        onSharedPreferenceChanged(mPrefs, "enableMultitouchZoomMode");
			
		
	        mApplicationContext = context;
		}

		/**
		 * Dispatches on the changed key, both for real preference changes and for the
		 * constructor's replay. Its own writes to currentPanoramaPath come back here with that
		 * key, which matches no branch.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        if( key.equals("livePano3D_panorama") ) {
	        	String prevPan = mPanoramaPath;	
	        	// Defaults to "4"; a value that is not an integer makes parseInt throw
	        	// NumberFormatException.
	        	String panorama = prefs.getString("livePano3D_panorama", "4");
	
	        	SharedPreferences.Editor editor = mPrefs.edit();
	        	// Clearing currentPanoramaPath makes the next engine replay this key instead of
	        	// the SD card key.
	        	editor.putString("currentPanoramaPath", null);
	    		editor.commit();
	
	        	// Values 2 to 5 pick pan_demo2 to pan_demo5, and any other integer, such as 1,
	        	// picks pan_demo; the path is stored as the resource id in decimal.
	        	switch ( Integer.parseInt( panorama ) ){
	        		case 2: 
	        			mPanoramaPath = String.valueOf(R.drawable.pan_demo2);
	        			break;
	        		case 3: 
	        			mPanoramaPath = String.valueOf(R.drawable.pan_demo3);
	        			break;
	        		case 4: 
	        			mPanoramaPath = String.valueOf(R.drawable.pan_demo4);
	        			break;
	        		case 5: 
	        			mPanoramaPath = String.valueOf(R.drawable.pan_demo5);
	        			break;
	        		default:
	        			mPanoramaPath = String.valueOf(R.drawable.pan_demo);
	        			break;	
	        	}
	
	        	// Before onCreate there is no renderer yet, and the new path reaches it through
	        	// its constructor instead.
	        	if(prevPan != mPanoramaPath && mGLPanoRenderer != null) {
	        		mGLPanoRenderer.setImagePath(mPanoramaPath);
	        		requestRender();
	        	}
	        	
	        } else if( key.equals("panRotateSpeed") ) {
	        	// Speed is in tenths of a degree per second. For the default 37: 3.7 deg/s,
	        	// interval (int)(250/3.7) = 67 ms, step 3.7/(1000/67) ≈ 0.248 deg per tick. Speeds
	        	// under 10 use 250 ms, and the interval never drops below 50 ms: speed 200 gives
	        	// 50 ms and 1 deg per tick.
	        	mRotateSpeed = prefs.getInt("panRotateSpeed", 37);
	        	
				// Zero stops auto-rotation; every other start site also checks mRotateSpeed != 0.
				if( mRotateSpeed == 0 ) {
					if(mTimer != null) {
	        			mTimer.cancel();
	        			mTimer.purge();	
	        			mTimer = null;
					}
				} else {
					float degForSec = mRotateSpeed * 360 / 3600.0f;
					mTimerUpdatePosInterval = (int) (250 / Math.max(degForSec, 1));
					mTimerUpdatePosInterval = Math.max(mTimerUpdatePosInterval, 50);
					mDegreeStep = degForSec / ( 1000.0f / mTimerUpdatePosInterval );
					// The old timer is cancelled first, so only one UpdateTimeTask moves the view
					// at a time.
					if(mTimer != null) {
						mTimer.cancel();
	        			mTimer.purge();	
	        			mTimer = null;
					}
					// While hidden no timer starts; onVisibilityChanged starts one with these
					// values when the wallpaper shows.
					if( mVisible ) {
						mTimer = new Timer();
						mTimer.schedule(new UpdateTimeTask(), 0, mTimerUpdatePosInterval);
					}
				}
	        	
	        } else if( key.equals("compassModeSmoothness")) {
	        	// The history is emptied so the average restarts with the new window size; the
	        	// default window is 50 readings.
	        	mHistoryOrientation.clear();
	        	mQuenueSmoothSize = prefs.getInt("compassModeSmoothness", 50);
				
	        } else if( key.equals("autoRevertToGorizont") ) {
	        	mIsReturnToHorizont = prefs.getBoolean("autoRevertToGorizont", true);
	        	
	        } else if( key.equals("gSensorMode") ) {
	        	// Only when this is true can a triple tap turn compass mode on.
	        	mEnableGMode = prefs.getBoolean("gSensorMode", true);
	        	
	        } else if( key.equals("enableFingerRotationMode") ) {
	        	mEnableFingerRotation = prefs.getBoolean("enableFingerRotationMode", false);
	        	
	        } else if( key.equals(getString(R.string.livePano3D_sdcard_panorama)) ) {
	        	String prevPan = mPanoramaPath;
	            // Full path is the storage root, the app_dir string and the file name stored under
	            // the SD card key.
	            mPanoramaPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir) + "/" + 
            		prefs.getString(getString(R.string.livePano3D_sdcard_panorama), null);

            	SharedPreferences.Editor editor = mPrefs.edit();
            	// Storing the full path makes the next engine replay the SD card key rather than
            	// the built-in choice.
            	editor.putString("currentPanoramaPath", mPanoramaPath);
        		editor.commit();
            	
	        	if( prevPan != mPanoramaPath && mGLPanoRenderer != null ) {
	        		mGLPanoRenderer.setImagePath(mPanoramaPath);
	        		if(mVisible) requestRender();
	        	}
	        	
	        } else if ( key.equals("viewAngle") ) {
	        	float prevViewAngle = mViewAngle;
	        	// Stored as an int, default 100, and held as a float; pinch zoom writes the
	        	// truncated int back here.
	        	mViewAngle = prefs.getInt("viewAngle", 100);
	        	
	        	if(prevViewAngle != mViewAngle && mGLPanoRenderer != null) {
	        		mGLPanoRenderer.setViewAngle(mViewAngle);
	        		requestRender();
	        	}
	        } else if ( key.equals("enableMultitouchZoomMode") ) {
	        	mEnableMultitouchZoom = prefs.getBoolean("enableMultitouchZoomMode", true);
	        }
		}
		
		/**
		 * Times of the last three ACTION_DOWN events, oldest first.
		 */
		private Vector<Long> mTapTimes = new Vector<Long>();
		/**
		 * Field initializers run before the constructor body, so this vector exists when the
		 * replay clears it; it holds the compass matrices that updateOrientation averages.
		 */
		private Vector<Orient> mHistoryOrientation = new Vector<Orient>();
		/**
		 * Latest accelerometer and magnetometer readings; each stays all zero until its sensor
		 * first reports.
		 */
		private float[] mGravity = new float[3];
		private float[] mGeomagnetic = new float[3];
		private int mQuenueSmoothSize = 50;
		/**
		 * Gates render requests and timer starts; set by onVisibilityChanged and cleared when the
		 * surface is destroyed.
		 */
		private boolean mVisible;
		/**
		 * At most one auto-rotate timer is meant to run; every start site first cancels or checks
		 * for an existing one.
		 */
		Timer mTimer = null;
		private SphereRenderer mGLPanoRenderer = null;
		private boolean mIsReturnToHorizont;
		private float mRotateSpeed;
		/**
		 * Degrees added to mAngleX on each timer tick, derived in the panRotateSpeed branch.
		 */
		private float mDegreeStep;
		private float mRotateSpeedStep;


		private float mViewAngle;


		/**
		 * Either a drawable resource id in decimal or an absolute file path on external storage.
		 */
		private String mPanoramaPath;


		/**
		 * Tick period in ms; 1000 until the panRotateSpeed replay computes it.
		 */
		private int mTimerUpdatePosInterval = 1000;


		/**
		 * The constructor's replay of enableFingerRotationMode overwrites this with the stored
		 * value or false.
		 */
		private boolean mEnableFingerRotation = true;


		private boolean mEnableMultitouchZoom = true;


		private long mLastTouchTime;


		private boolean mEnableGMode;

		@Override public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);

			// Built with the path and view angle the constructor's replay already set;
			// render-when-dirty means frames are drawn only on requestRender calls from the timer,
			// sensors and touches.
			mGLPanoRenderer = new SphereRenderer(mPanoramaPath, mApplicationContext);
			mGLPanoRenderer.setViewAngle(mViewAngle);
			setRenderer(mGLPanoRenderer);
	        setRenderMode(RENDERMODE_WHEN_DIRTY);
	        
	        mLastTouchTime = System.currentTimeMillis();
		}

		/**
		 * Releases the sensor listener and timer so no callbacks or ticks touch the engine after
		 * it is gone.
		 */
		@Override public void onDestroy() {
			super.onDestroy();
			if(sensorrunning) {
	    		if (mSensorListener!=null)
	    			mySensorManager.unregisterListener(mSensorListener);  
	    	}
			
			if(mTimer != null) {
    			mTimer.cancel();
    			mTimer.purge();	
    			mTimer = null;
			}
		}

		@Override public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			
			// When shown, redraw and resume whichever mode drives the view.
			if(mVisible) {
				drawFrame();
				
				// Compass mode that was on before hiding gets a new listener, registered for every
				// magnetic and accelerometer sensor; auto-rotation stays off because the sensors
				// set the orientation.
				if( mEnableGMode && sensorrunning) {
					_initSensorListener();
	        		if(mTimer != null) {
	        			mTimer.cancel();
	        			mTimer.purge();	
	        			mTimer = null;
	        		}
	        		mySensorManager = (SensorManager) getBaseContext().
	            	getSystemService(Context.SENSOR_SERVICE);
	        	
	        		List<Sensor> mySensors = mySensorManager.getSensorList(Sensor.TYPE_ALL);
	        		if (mySensors.size()>0) {
	        			for(int i=0;i<mySensors.size();i++) {
	        				if(mySensors.get(i).getType()==Sensor.TYPE_MAGNETIC_FIELD) {
	        					mySensorManager.registerListener(mSensorListener, mySensors.get(i),
	        							SensorManager.SENSOR_DELAY_FASTEST);
	        				}
	        				if(mySensors.get(i).getType()==Sensor.TYPE_ACCELEROMETER) {
	        					mySensorManager.registerListener(mSensorListener, mySensors.get(i),
	        							SensorManager.SENSOR_DELAY_FASTEST);
	        				}	
	        			}        	
	        		}
	        		else {
	        			Log.v("ERROR: ","Unable to connect to orientation sensor.");
	        		}
				} else {
					// Otherwise auto-rotation resumes unless a timer already runs or the speed is
					// 0.
					if(mTimer == null && mRotateSpeed != 0) {
        				mTimer = new Timer();
    					mTimer.schedule(new UpdateTimeTask(), 0, mTimerUpdatePosInterval);
        			}
				}
				
			} else {
				// When hidden, sensors stop and the compass matrix is dropped; sensorrunning stays
				// true, so showing again registers the sensors anew.
				if (mSensorListener!=null ) { 
		    		mySensorManager.unregisterListener(mSensorListener);
	        	}
				mGLPanoRenderer.mRotMatrix = null;
				
				if(mTimer != null) {
	    			mTimer.cancel();
	    			mTimer.purge();	
	    			mTimer = null;
				}
			}
		}

		@Override public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			//parameters of projection sphere
			width_screen=width;
			height_screen=height;
			// The sphere spans 150 degrees across the screen width: radius = width / (2 sin 75°),
			// e.g. width 480 gives radius ≈ 248.5 px.
			alfa_start=(float) Math.toRadians(150);
			radius_sfera=(float) (width_screen/(2*Math.sin(alfa_start/2)));
			beta_start=(float) Math.asin(height_screen/(radius_sfera*2));
			if(mVisible) drawFrame();
		}

		@Override public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		/**
		 * Stops sensors and the timer and marks the wallpaper hidden, so neither timer ticks nor
		 * the animation loop request frames.
		 */
		@Override public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			if(sensorrunning) {
	    		if (mSensorListener!=null)
	    			mySensorManager.unregisterListener(mSensorListener);  
	    	}
			mVisible = false;
			
			if(mTimer != null) {
    			mTimer.cancel();
    			mTimer.purge();	
    			mTimer = null;
			}
		}

		@Override public void onOffsetsChanged (float xOffset, float yOffset, 
				float xOffsetStep, float yOffsetStep, 
				int xPixelOffset, int yPixelOffset) {
			// Home screen scrolling does not move the view; it only triggers a redraw.
			if(mVisible) drawFrame();
		}
		
		/**
		 * Degrees of turn per pixel dragged: 1060 px turn the view 180 degrees, 106 px turn it 18.
		 */
		private final float TOUCH_SCALE_FACTOR = 180.0f / 1060.0f;
		
		/**
		 * Classifies taps on ACTION_DOWN, handles pinch zoom through pointer events and drags
		 * through ACTION_MOVE, then records the position and passes the event to the base engine.
		 */
		public void onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	     	 	// The tap is queued before it is classified, so the current tap counts.
	     	 	_addTapTime(System.currentTimeMillis());
				switch ( _getTapType() ) {
					case TAP_DOUBLE: 						
						
						// The double-tap animation runs only while compass mode is off.
						if (!sensorrunning) {

                    	    float x_centr=(width_screen/2);
                    	    // The vertical centre is taken 45 px below the middle of the screen.
                    	    float y_centr=(height_screen/2)+45;
                    	    float x_centr_shift=x-x_centr;
                    	    float y_centr_shift=y-y_centr;

                    	    final float alfa_scale_i,beta_scale_i,nach_scale_x_i,nach_scale_y_i;
                    	    
                    	    int x_znak,y_znak;
                    	    // The signs pick the turn direction; a shift of exactly 0 counts as
                    	    // -1.
                    	    if(x_centr_shift>0) {x_znak = 1;} else {x_znak = -1;};
               	            if(y_centr_shift>0) {y_znak = 1;} else {y_znak = -1;};

               	            
               	         // Offset over sphere radius, clamped to [-1, 1], as an angle in degrees,
               	         // scaled by 0.65. With radius 248.5 and a 124 px shift: asin(0.499) ≈
               	         // 29.9°, times 0.65 ≈ 19.5°.
               	         alfa_scale_i=(float) (Math.toDegrees(Math.asin(Math.min(1, Math.max(-1, Math.abs(x_centr_shift)/radius_sfera))))*0.65);
               	         beta_scale_i=(float) (Math.toDegrees(Math.asin(Math.min(1, Math.max(-1, Math.abs(y_centr_shift)/radius_sfera))))*0.6);  
               	         
               	         // Start angles are read now and passed as finals to the thread.
               	         nach_scale_x_i=mGLPanoRenderer.mAngleX;
               	         nach_scale_y_i=mGLPanoRenderer.mAngleY;
               	            
                    	   // The animation runs off the UI thread so the busy loop does not block
                    	   // touch handling.
               	    	new Thread(){ 
                    	       public void run(){ 
                    	     	  RunImage2Time(alfa_scale_i,beta_scale_i,nach_scale_x_i,nach_scale_y_i,x_znak,y_znak);
   		    	                handler.sendEmptyMessage(0);
                       		   }
                    	       }.start();
               	       	     
						}
				        break;
					case TAP_TRIPLE: 
						// A triple tap toggles compass mode: on if it is allowed and off, off if
						// it is running.
						if( mEnableGMode && !sensorrunning ) {//SWITCH ON CPMPASS mODE
							_initSensorListener();
			        		if(mTimer != null) {
			        			mTimer.cancel();
			        			mTimer.purge();	
			        			mTimer = null;
			        		}
			        		
			        		mySensorManager = (SensorManager) getBaseContext().
		                    	getSystemService(Context.SENSOR_SERVICE);
			        	
			        		List<Sensor> mySensors = mySensorManager.getSensorList(Sensor.TYPE_ALL);
			        		if (mySensors.size()>0) {
			        			for(int i=0;i<mySensors.size();i++) {
			        				if(mySensors.get(i).getType()==Sensor.TYPE_MAGNETIC_FIELD) {
			        					mySensorManager.registerListener(mSensorListener, mySensors.get(i),
			        							SensorManager.SENSOR_DELAY_FASTEST);
			        					// sensorrunning becomes true only if a matching sensor was
			        					// found; a list without either type leaves it false.
			        					sensorrunning=true;
			        				}
			        				if(mySensors.get(i).getType()==Sensor.TYPE_ACCELEROMETER) {
			        					mySensorManager.registerListener(mSensorListener, mySensors.get(i),
			        							SensorManager.SENSOR_DELAY_FASTEST);
			        					sensorrunning=true;
			        				}	
			        			}        	
			        		}
			        		else {
			        			sensorrunning=false;
			        			Log.v("ERROR: ","Unable to connect to orientation sensor.");
			        		}
						} else if (sensorrunning) { //SWITCH OFF CPMPASS mODE
							if (mSensorListener!=null)
			    			{mySensorManager.unregisterListener(mSensorListener);}
							sensorrunning=false;
							
							// The compass matrix is turned back into angles so the view carries on
							// from where the compass left it. Entries 2, 6 and 10 are the third
							// column of the 4x4 matrix: angleZ is its elevation and angleX its
							// heading, picked by quadrant of entries 2 and 6 into 0 to 360. For
							// entries 2 = 1, 6 = 0, 10 = 0: angleZ = 0, angleX = 270.
							if( mGLPanoRenderer.mRotMatrix != null ) {
							//calculate degrees from mGLPanoRenderer.mRotMatrix
							float XY=(float) Math.sqrt( Math.pow(mGLPanoRenderer.mRotMatrix[6],2) + Math.pow(mGLPanoRenderer.mRotMatrix[2],2) );
							float angleX;
							float angleZ=(float) Math.signum(mGLPanoRenderer.mRotMatrix[10])*(90 - (float) Math.toDegrees((float) Math.atan(XY/Math.abs(mGLPanoRenderer.mRotMatrix[10]))));
							if (mGLPanoRenderer.mRotMatrix[2]>0 && mGLPanoRenderer.mRotMatrix[6]>=0) {angleX=(float) (270-(Math.atan(Math.abs(mGLPanoRenderer.mRotMatrix[6])/Math.abs(mGLPanoRenderer.mRotMatrix[2])))/Math.PI*180);}
							else if (mGLPanoRenderer.mRotMatrix[2]<0 && mGLPanoRenderer.mRotMatrix[6]<=0) {angleX=(float) (90-(Math.atan(Math.abs(mGLPanoRenderer.mRotMatrix[6])/Math.abs(mGLPanoRenderer.mRotMatrix[2])))/Math.PI*180);}
							else if (mGLPanoRenderer.mRotMatrix[2]<0 && mGLPanoRenderer.mRotMatrix[6]>=0) {angleX=(float) (90+(Math.atan(Math.abs(mGLPanoRenderer.mRotMatrix[6])/Math.abs(mGLPanoRenderer.mRotMatrix[2])))/Math.PI*180);}
							else if (mGLPanoRenderer.mRotMatrix[2]>0 && mGLPanoRenderer.mRotMatrix[6]<=0) {angleX=(float) (270+(Math.atan(Math.abs(mGLPanoRenderer.mRotMatrix[6])/Math.abs(mGLPanoRenderer.mRotMatrix[2])))/Math.PI*180);}
							else angleX = 0;
							
							mGLPanoRenderer.mAngleX=angleX;
							mGLPanoRenderer.mAngleY=angleZ;
							
							// A null matrix hands control back to mAngleX and mAngleY.
							mGLPanoRenderer.mRotMatrix = null;
							}
							
			        		if(mTimer == null && mRotateSpeed != 0) {
		        				mTimer = new Timer();
		    					mTimer.schedule(new UpdateTimeTask(), 0, mTimerUpdatePosInterval);
		        			}
						}
						break;
				}
	        	break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	    		mMultitouchZoomDist = spacing(event);
	            // Fingers at most 10 px apart do not start zoom, which keeps the base of the scale
	            // away from zero.
	            if (mMultitouchZoomDist > 10f) {
	                mTouchMode = ZOOM;
	            }
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	if ( mTouchMode == ZOOM && mEnableMultitouchZoom ) {
	        		float newDist = spacing(event);
	        		if (newDist > 10f) {
	        			// Spreading the fingers narrows the view angle: scale 2 gives 0.5^0.07 ≈
	        			// 0.953, so 100 becomes about 95.3, clamped to [30, 150].
	        			float scale = newDist / mMultitouchZoomDist;
	        			float oldViewAngle = mGLPanoRenderer.getViewAngle();
	        			
	        			float angle = (float) Math.pow(1.0 / scale, 0.07) * oldViewAngle;
	        			angle = Math.max(angle, 30.0f);
	        			angle = Math.min(angle, 150.0f);
	        			mViewAngle = angle;
	        			mGLPanoRenderer.setViewAngle(angle);
	        			requestRender();

	        			SharedPreferences.Editor prefsEditor = mPrefs.edit();
	        			// The angle is stored truncated, e.g. 95; the write calls the listener,
	        			// which sees 95 differ from 95.3 and sets the renderer to 95.
	        			prefsEditor.putInt("viewAngle", (int) angle);
	        			prefsEditor.commit();
	        		}
	        	}
	        	mTouchMode = NONE;
	            break;
	        case MotionEvent.ACTION_MOVE:
				// A drag turns the view against the finger: moving right lowers mAngleX and moving
				// down lowers mAngleY.
				if( mTouchMode == NONE && mEnableFingerRotation) {
					float dx = x - mPreviousX;
					float dy = y - mPreviousY;
					
					mGLPanoRenderer.mAngleX -= (TOUCH_SCALE_FACTOR * dx);
					mGLPanoRenderer.mAngleY -= (TOUCH_SCALE_FACTOR * dy);
					
					requestRender();
					
	        	} else if( mTouchMode == ZOOM && mEnableMultitouchZoom ) {
	        		float newDist = spacing(event);
	        		if (newDist > 10f) {
	        			
	        			// The base distance stays fixed from pointer down while oldViewAngle
	        			// follows each move, so each move applies the whole spread since pointer
	        			// down again and a held spread keeps zooming.
	        			float scale = newDist / mMultitouchZoomDist;
	        			float oldViewAngle = mGLPanoRenderer.getViewAngle();
	        			
	        			float angle = (float) Math.pow(1.0 / scale, 0.07) * oldViewAngle;
	        			angle = Math.max(angle, 30.0f);
	        			angle = Math.min(angle, 150.0f);

	        			mGLPanoRenderer.setViewAngle(angle);
	        			requestRender();
	        			
	        			mViewAngle = angle;
	        			
	        			SharedPreferences.Editor prefsEditor = mPrefs.edit();
	        			prefsEditor.putInt("viewAngle", (int) angle);
	        			prefsEditor.commit();
	        		}
	        	}
	        	break;
	        }
			
			// Stored after every event, ACTION_DOWN included, so the first move measures from the
			// touch-down point.
			mPreviousX = x;
			mPreviousY = y;

	        super.onTouchEvent(event);
		}
		
		/**
		 * Distance between the first two pointers; it needs two pointers and is called only from
		 * pointer and zoom events.
		 */
		private float spacing(MotionEvent event) {
		    float x = event.getX(0) - event.getX(1);
		    float y = event.getY(0) - event.getY(1);
		    return FloatMath.sqrt(x * x + y * y);
		}
		
		private void _initSensorListener(){
			// Each call makes a new listener; both sensor types feed the shared arrays, and each
			// event recomputes the rotation matrix from the latest pair.
			mSensorListener = new SensorEventListener () {
			
				public void onAccuracyChanged(Sensor sensor, int accuracy) {} 
				public void onSensorChanged(SensorEvent event) {   
					if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						System.arraycopy(event.values, 0, mGravity, 0, 3);
					}
					if( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
						System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
					}
					if( mGravity != null && mGeomagnetic != null) {
						// 16-element arrays make getRotationMatrix fill the 4x4 form used by the
						// renderer.
						float R[] = new float[16];
					    float I[] = new float[16];
					    boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
					    if( success ) {
					    	boolean isOk = true;
					    	for(int i = 0; i < 16; ++i) {
					    		// A matrix containing any NaN is dropped, leaving the previous
					    		// orientation on screen.
					    		if( Float.isNaN( R[i] ) ) {
					    			isOk = false;
					    			break;
					    		}
					    	}
					    	if( isOk ) {
					    		float[] smoothRotMat = updateOrientation(R);
					    		// The smoothed matrix goes into a new array on the renderer; a
					    		// non-null value marks compass orientation.
					    		mGLPanoRenderer.mRotMatrix = new float[16];
					    		System.arraycopy(smoothRotMat, 0, mGLPanoRenderer.mRotMatrix, 0, 16);
					    		onChangedOrientation();
					    	}
					    }
					}
		
				}
			};
			
		}
		
		public void onChangedOrientation() {
			requestRender();
		}
		
		/**
		 * Returns the element-wise mean of the newest matrices, at most mQuenueSmoothSize of them.
		 * For element 0 readings 1, 0.8 and 0.6 it returns 0.8.
		 */
		private float[] updateOrientation(float[] rot) {
			float newRot[] = new float[16];
			for(int i = 0; i < newRot.length; ++i) {
				newRot[i] = 0.0f;
			}
			
			// One entry is dropped per call, enough because the history is cleared whenever the
			// window size changes.
			if( mHistoryOrientation.size() >= mQuenueSmoothSize ) {
				mHistoryOrientation.removeElementAt(0);
			}
			
			mHistoryOrientation.add(new Orient(rot));
			
			for( int i = 0; i < mHistoryOrientation.size(); ++i ) {
				for(int j = 0; j < newRot.length; ++j) {
					newRot[j] += mHistoryOrientation.get(i).mRot[j];
				}
			}
			
			for(int j = 0; j < newRot.length; ++j) {
				newRot[j] /= mHistoryOrientation.size();
			}

			return newRot;
		}

		void drawFrame()
		{
		    // Frames are only requested while visible.
		    if (mVisible) {
		    	requestRender();
		   
		    }	    
		}
		
		
		/**
		 * Runs on the timer's thread each tick: turns the view by mDegreeStep and, with return to
		 * horizon on, moves mAngleY the same step toward 0, snapping to 0 within a step. With step
		 * 0.25, mAngleY 0.3 becomes 0.05 and then 0.
		 */
		private class UpdateTimeTask extends TimerTask {

			@Override
			public void run() {
				mGLPanoRenderer.mAngleX += mDegreeStep;
				
				if( mIsReturnToHorizont && mGLPanoRenderer.mAngleY != 0 ) {
					if( Math.abs( mGLPanoRenderer.mAngleY ) > mDegreeStep ) {
						mGLPanoRenderer.mAngleY -= Math.signum( mGLPanoRenderer.mAngleY ) * mDegreeStep;
					} else {
						mGLPanoRenderer.mAngleY = 0;
					}
				}
				if(mVisible) 
				{
					requestRender();
				}
			}
		}
		

private void RunImage2Time(float alfa_scale,float beta_scale,float nach_scale_x,float nach_scale_y,int x_znak, int y_znak) {
	
	
	// The auto-rotation timer would also write mAngleX during the animation, so it is stopped
	// here. It is restarted afterwards only if it was running before, and if meanwhile compass mode
	// has not been switched on, the wallpaper not hidden, the speed not set to 0 and no timer started.
	boolean isNeedRecreateTimer = false;
	if(mTimer != null) {
		mTimer.cancel();
		mTimer.purge();	
		mTimer = null;
		isNeedRecreateTimer = true;
	}
	
	// Busy-waits about 1200 ms on the calling thread, setting the angles from the clock each pass.
	long time_0,t;
	float a_x,b;
	time_0=System.currentTimeMillis();
	float T=1200;
	// Offset = a·sin(πt/T) + c·t with a = scale/4 and c = scale/T: 0 at t = 0, 0.75·scale at T/2
	// and exactly scale at T, since sin π = 0. A 19.5° scale ends 19.5° from the start in the
	// sign's direction.
	a_x=alfa_scale/4f; 
	float a_y=beta_scale/4f;
	b=(float) (Math.PI/T);
	float c_x = alfa_scale/T;
	float c_y = beta_scale/T;
	t=System.currentTimeMillis()-time_0;
	if(mGLPanoRenderer != null) {
	while(t<=T){
		mGLPanoRenderer.mAngleX=(float) (nach_scale_x+x_znak*(a_x*Math.sin(b*t)+c_x*t));
		mGLPanoRenderer.mAngleY=(float) (nach_scale_y+y_znak*(a_y*Math.sin(b*t)+c_y*t));
	    t=System.currentTimeMillis()-time_0;
	    requestRender();
	}
	}
	if( isNeedRecreateTimer && !sensorrunning && mVisible && mTimer == null && mRotateSpeed != 0 ) {
		mTimer = new Timer();
		mTimer.schedule(new UpdateTimeTask(), 0, mTimerUpdatePosInterval);
	}
}

/**
 * Keeps only the three newest tap times, dropping the oldest.
 */
private void _addTapTime(long time) {
	if( mTapTimes.size() < 3 ) {
		mTapTimes.add( Long.valueOf(time) );
	} else {
		mTapTimes.removeElementAt(0);
		mTapTimes.add( Long.valueOf(time) );
	}	
}

/**
 * Three taps with the first and third under 1000 ms apart are a triple; otherwise the last two
 * under 500 ms apart are a double. Taps at 0, 300 and 600 ms give a double at the second tap and a
 * triple at the third, and a fourth quick tap is a triple again.
 */
private int _getTapType() {
	if( mTapTimes.size() <= 1 ) {
		return TAP_SINGLE;
	} else if( mTapTimes.size() == 2 ) {
		return Math.abs( 
				(mTapTimes.get(0).longValue() - mTapTimes.get(1).longValue() )) < TAP_DOUBLE_TOUCH_MAX_INTREVAL 
				? TAP_DOUBLE : TAP_SINGLE;
	} else {
		if( Math.abs( (mTapTimes.get(0)
				.longValue() - mTapTimes.get(2).longValue()) ) < (2 * TAP_DOUBLE_TOUCH_MAX_INTREVAL) ) {
			return TAP_TRIPLE;
		} else if( Math.abs( (mTapTimes.get(1)
				.longValue() - mTapTimes.get(2).longValue()) ) < TAP_DOUBLE_TOUCH_MAX_INTREVAL ) {
			return TAP_DOUBLE;
		} else {
			return TAP_SINGLE;
		}
	}
}


/**
 * Holds its own 16-float copy of one compass matrix for the history.
 */
private class Orient {
	public float[] mRot = new float[16];
	
	Orient(float[] rot) {
		System.arraycopy(rot, 0, mRot, 0, 16);
	}
}
	}
}
