/*
 * Runs LivePano3DWallpaper's engine the way a wallpaper host does: service created, engine
 * created, a 480x800 surface given, then shown. Behaviour is checked through the renderer's
 * fields, the shared preferences, Robolectric's sensor manager and TextureShadow's record of the
 * last uploaded texture. Each test seeds preferences through start, which commits them before the
 * engine exists; later edits exercise how a running engine reacts to a change. Rotation,
 * double-tap turns and compass switching involve the engine's own timer thread, so several tests
 * wait in real time with Thread.sleep. startEngine, prefs, renderer and writePanorama are static
 * and are reused by SettingsTest and StartWallpaper.
 */
package com.norraren.livePano3D.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The wallpaper, run as the host runs the service and its engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextureShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * Centre colours of built-in panoramas 2 and 4 as TextureShadow records them; 4 is what a
	 * start shows when no panorama has been chosen.
	 */
	static final int PAN_DEMO2 = Color.rgb(40, 160, 60), PAN_DEMO4 = Color.rgb(230, 150, 30);

	/**
	 * tearDown destroys it, so its timer and sensor listeners do not outlive the test.
	 */
	private LivePano3DWallpaper.GLPanoEngine engine;

	@Before
	public void setUp() {
		// TextureShadow's fields are static and outlive a test; after the reset, a width of 0
		// means nothing was uploaded.
		TextureShadow.reset();
	}

	@After
	public void tearDown() {
		if (engine != null) engine.onDestroy();
	}

	/** Starts the wallpaper as the host does: service, engine, surface, shown. */
	static LivePano3DWallpaper.GLPanoEngine startEngine() {
		// Null leaves the engine's own GL object in place.
		return startEngine(null);
	}

	/** As startEngine(), with the given GL device, if any, in place of the stand-in. */
	static LivePano3DWallpaper.GLPanoEngine startEngine(GL10 gl) {
		LivePano3DWallpaper service = Robolectric.setupService(LivePano3DWallpaper.class);
		LivePano3DWallpaper.GLPanoEngine engine = (LivePano3DWallpaper.GLPanoEngine) service.onCreateEngine();
		// mGL is private in GLEngine, so it is replaced through reflection; this must happen
		// before the surface calls below, which are what pass it to the renderer.
		if (gl != null) ReflectionHelpers.setField(GLWallpaperService.GLEngine.class, engine, "mGL", gl);
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The calls follow a host's order: engine created, surface created, surface sized, then
		// shown. The 480 px width is what the double-tap test's angle is computed from.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		// Becoming visible is what starts the rotation timer; see
		// hiddenStopsTheTimerAndShownResumesIt.
		engine.onVisibilityChanged(true);
		return engine;
	}

	static SharedPreferences prefs() {
		// The same named preferences file the engine reads, so seeding and checking here reaches
		// it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("pano3Dsettings", Context.MODE_PRIVATE);
	}

	static SphereRenderer renderer(LivePano3DWallpaper.GLPanoEngine engine) {
		// The renderer is a private field of the engine, read through reflection.
		return ReflectionHelpers.getField(engine, "mGLPanoRenderer");
	}

	/** Writes a solid image of the given size into the app folder on mounted external storage. */
	static void writePanorama(String name, int width, int height, int color) throws Exception {
		// Without mounted storage, the file list in the settings is disabled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "LivePano3D");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour means the centre pixel TextureShadow records matches the colour after any
		// decoding and scaling; PNG keeps it exact.
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** How many of this process's open file descriptors point at the file. */
	private static long openHandles(File file) throws IOException {
		// toRealPath resolves links, so it can equal the targets read from /proc; it throws if the
		// file does not exist.
		Path real = file.toPath().toRealPath();
		// This works only on Linux, where each entry of /proc/self/fd is a link to the file opened
		// under that descriptor.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					// A descriptor closed between listing and reading, such as the listing's own,
					// is skipped instead of failing the count.
					return false;
				}
			}).count();
		}
	}

	/**
	 * Arguments come in key, value pairs, for example start("panRotateSpeed", 37, "gSensorMode",
	 * true). Integers and booleans are stored as such and anything else is cast to String; an odd
	 * count throws.
	 */
	private void start(Object... keysAndValues) {
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			Object value = keysAndValues[i + 1];
			if (value instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) value);
			else if (value instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) value);
			else editor.putString((String) keysAndValues[i], (String) value);
		}
		// commit is synchronous, so the engine created next reads these values when it starts.
		editor.commit();
		engine = startEngine();
	}

	private SphereRenderer renderer() {
		return renderer(engine);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A two-finger event, the fingers the given distance apart. */
	private void pinch(int action, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 240 + (i == 0 ? -spread : spread) / 2;
			coords[i].y = 400;
		}
		long now = SystemClock.uptimeMillis();
		// Two pointers, meta and button state 0, precision 1 on both axes, and device, edge flags,
		// source and flags all 0.
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(float x, float y) {
		// Down and up come with no pause, so the tap is as short as the clock allows.
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Three taps within a second. The second already starts a double-tap turn, which stops the timer in
	 * its own thread; the pause lets it do so before the third tap comes, as between a person's taps.
	 */
	private void tripleTap() throws InterruptedException {
		tap(240, 445);
		tap(240, 445);
		Thread.sleep(100);
		tap(240, 445);
	}

	private Object timer() {
		// Null while auto-rotation is stopped.
		return ReflectionHelpers.getField(engine, "mTimer");
	}

	private static ShadowSensorManager sensors() {
		// The shadow of the app's sensor manager holds the sensors tests add and the listeners the
		// engine registers.
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		return shadowOf(manager);
	}

	/** Whether one listener is registered for both compass sensors. */
	private static boolean compassListening(Sensor accelerometer, Sensor magnetic) {
		// Exactly one listener must be registered, and it must be on both sensors.
		if (sensors().getListeners().size() != 1) return false;
		android.hardware.SensorEventListener listener = sensors().getListeners().get(0);
		return sensors().hasListener(listener, accelerometer) && sensors().hasListener(listener, magnetic);
	}

	private static Sensor addSensor(int type) {
		// Adding the sensor to the manager lets the engine find it; tests add sensors before start
		// for that reason.
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors().addSensor(sensor);
		return sensor;
	}

	// The panorama on the sphere
	@Test
	public void showsTheChosenBuiltInPanoramaScaledToATexture() {
		start("livePano3D_panorama", "2");

		// The centre pixel of the upload identifies the panorama, and the texture comes out at
		// 1024x512.
		assertEquals(PAN_DEMO2, TextureShadow.color);
		assertEquals(1024, TextureShadow.width);
		assertEquals(512, TextureShadow.height);
	}

	@Test
	public void aFileChosenWhileRunningIsShownOnTheNextFrameAndAfterARestart() throws Exception {
		writePanorama("big.png", 1500, 750, Color.BLUE);
		start();
		// No file is chosen yet, so the default built-in panorama is on the sphere.
		assertEquals(PAN_DEMO4, TextureShadow.color);

		prefs().edit().putString("livePano3D_sdcard_panorama", "big.png").commit();

		// This is checked right after commit, with no sleep or idle, so the engine has already
		// reloaded inside the change callback. The 1500x750 image arrives as 2048x1024, the next
		// powers of two.
		assertEquals(Color.BLUE, TextureShadow.color);
		assertEquals(2048, TextureShadow.width);
		assertEquals(1024, TextureShadow.height);
		File file = new File(Environment.getExternalStorageDirectory(), "LivePano3D/big.png");
		// The full path of the shown file is stored, so a restart can load it again.
		assertEquals(file.getPath(), prefs().getString("currentPanoramaPath", null));
		// No descriptor still points at the file once it has been decoded.
		assertEquals(0, openHandles(file));

		engine.onDestroy();
		TextureShadow.reset();
		engine = startEngine();
		// After the restart, with the record cleared, the stored path brings the same image back.
		assertEquals(Color.BLUE, TextureShadow.color);
	}

	@Test
	public void aMissingOrUndecodableFileUploadsNothingAndTheWallpaperRuns() throws Exception {
		writePanorama("small.png", 800, 400, Color.BLUE);
		// The stored path names no file and the chosen file does not exist, yet the start
		// completes and nothing is uploaded.
		start("currentPanoramaPath", "set", "livePano3D_sdcard_panorama", "gone.png");
		assertEquals(0, TextureShadow.width);

		Files.write(new File(Environment.getExternalStorageDirectory(), "LivePano3D/notes.txt").toPath(), "text".getBytes());
		prefs().edit().putString("livePano3D_sdcard_panorama", "notes.txt").commit();
		// A file that decodes to no image also uploads nothing.
		assertEquals(0, TextureShadow.width);

		prefs().edit().putString("livePano3D_sdcard_panorama", "small.png").commit();
		// A valid file chosen afterwards is still shown, so the earlier failures did not stop the
		// engine.
		assertEquals(Color.BLUE, TextureShadow.color);
	}

	@Test
	public void switchingPanoramasFreesTheOldTexture() {
		Set<Integer> textures = new HashSet<>();
		int[] next = { 1 };
		// The proxy tracks live texture names: each glGenTextures writes one new name at the given
		// offset and adds it, and each glDeleteTextures removes the name at its offset.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						((int[]) args[1])[(int) args[2]] = next[0];
						textures.add(next[0]++);
					} else if (method.getName().equals("glDeleteTextures")) {
						textures.remove(((int[]) args[1])[(int) args[2]]);
					}
					return null;
				});
		engine = startEngine(gl);

		prefs().edit().putString("livePano3D_panorama", "2").commit();
		prefs().edit().putString("livePano3D_panorama", "3").commit();

		// Three textures are loaded in all (the start, then 2, then 3), and only the last must
		// still be alive.
		assertEquals(1, textures.size());
	}

	// Auto-rotation
	@Test
	public void theTimerTurnsTheViewAndEasesBackToTheHorizon() throws Exception {
		start("panRotateSpeed", 37, "autoRevertToGorizont", true);
		// The tilt is set directly, to see whether the timer brings it back.
		renderer().mAngleY = 0.6f;

		Thread.sleep(600);

		assertTrue(renderer().mAngleX > 0.4f);
		// After 600 ms the view has turned by more than 0.4 and the tilt is back to exactly 0.
		assertEquals(0f, renderer().mAngleY, 0f);
	}

	@Test
	public void withoutReturnToHorizonTheTiltStays() throws Exception {
		start("panRotateSpeed", 37, "autoRevertToGorizont", false);
		renderer().mAngleY = 0.6f;

		Thread.sleep(400);

		assertTrue(renderer().mAngleX > 0f);
		// With the return switched off, the tilt is exactly as it was set while the turn goes on.
		assertEquals(0.6f, renderer().mAngleY, 0f);
	}

	@Test
	public void speedZeroStopsTheTimer() throws Exception {
		start("panRotateSpeed", 37);
		assertNotNull(timer());

		prefs().edit().putInt("panRotateSpeed", 0).commit();
		// The first sleep lets the timer thread stop; the second shows the angle no longer moves.
		Thread.sleep(100);
		float angle = renderer().mAngleX;
		Thread.sleep(300);

		assertNull(timer());
		assertEquals(angle, renderer().mAngleX, 0f);
	}

	@Test
	public void theSpeedSetsTheTimersPeriodAndStep() {
		start("panRotateSpeed", 100);
		assertEquals(50, (int) ReflectionHelpers.getField(engine, "mTimerUpdatePosInterval"));
		// Speed 100 gives 0.5 degrees every 50 ms, which is 10 degrees a second.
		assertEquals(0.5f, (float) ReflectionHelpers.getField(engine, "mDegreeStep"), 1e-6f);

		prefs().edit().putInt("panRotateSpeed", 5).commit();
		// The change applies while running: speed 5 gives 0.125 degrees every 250 ms, which is 0.5
		// degrees a second.
		assertEquals(250, (int) ReflectionHelpers.getField(engine, "mTimerUpdatePosInterval"));
		assertEquals(0.125f, (float) ReflectionHelpers.getField(engine, "mDegreeStep"), 1e-6f);
	}

	// Finger drag
	@Test
	public void aFingerDragTurnsTheView() {
		start("panRotateSpeed", 0, "enableFingerRotationMode", true);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 206, 153);

		assertEquals(-18f, renderer().mAngleX, 1e-4f);
		// Both axes move by the same factor per pixel with the sign reversed: 106 px gives -18 and
		// 53 px gives -9.
		assertEquals(-9f, renderer().mAngleY, 1e-4f);
	}

	@Test
	public void dragDoesNothingWhenFingerRotationIsOff() {
		start("panRotateSpeed", 0, "enableFingerRotationMode", false);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 206, 153);

		// Speed 0 rules out the timer, so the 0 shows the drag itself was ignored.
		assertEquals(0f, renderer().mAngleX, 0f);
	}

	// Pinch zoom
	@Test
	public void aPinchChangesAndStoresTheViewAngle() {
		start("panRotateSpeed", 0);

		touch(MotionEvent.ACTION_DOWN, 140, 400);
		// The second finger goes down as pointer index 1, shifted into the action, 100 px from the
		// first.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		pinch(MotionEvent.ACTION_MOVE, 200);

		// 100 * (1/2)^0.07 = 95.3, stored as 95
		assertEquals(95, prefs().getInt("viewAngle", 0));
		// The renderer uses the same rounded value that was stored.
		assertEquals(95f, renderer().getViewAngle(), 0f);
	}

	@Test
	public void aPinchKeepsTheViewAngleWithin30And150() {
		start("panRotateSpeed", 0);
		touch(MotionEvent.ACTION_DOWN, 140, 400);
		// The fingers start 20 px apart and each move spreads them to 400 px, zooming in until the
		// angle stops at 30.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20);
		for (int i = 0; i < 10; i++) pinch(MotionEvent.ACTION_MOVE, 400);
		assertEquals(30, prefs().getInt("viewAngle", 0));

		// Lifting and replacing the second finger at 400 px makes that the new starting spread, so
		// the squeezes to 20 px widen the angle up to 150.
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400);
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400);
		for (int i = 0; i < 40; i++) pinch(MotionEvent.ACTION_MOVE, 20);
		assertEquals(150, prefs().getInt("viewAngle", 0));
	}

	@Test
	public void aPinchDoesNothingWhenZoomIsOff() {
		start("panRotateSpeed", 0, "enableMultitouchZoomMode", false);
		touch(MotionEvent.ACTION_DOWN, 140, 400);
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		pinch(MotionEvent.ACTION_MOVE, 200);

		// The angle stays at the 100 it has when no viewAngle is stored.
		assertEquals(100f, renderer().getViewAngle(), 0f);
	}

	@Test
	public void aStoredViewAngleIsInForceAfterAStart() {
		start("viewAngle", 60);

		assertEquals(60f, renderer().getViewAngle(), 0f);
	}

	// Double tap
	@Test
	public void aDoubleTapTurnsTowardThePointIn1200Ms() throws Exception {
		start("panRotateSpeed", 0);

		// 240 px right of the centre on a 480 px wide screen: asin(240 / 248.5) * 0.65 = 48.75 degrees
		tap(480, 445);
		tap(480, 445);
		Thread.sleep(600);
		float halfway = renderer().mAngleX;
		Thread.sleep(1200);

		// Halfway through, the view is part of the way there, so the turn is gradual rather than a
		// jump.
		assertTrue(halfway > 5f && halfway < 45f);
		assertEquals(48.75f, renderer().mAngleX, 0.3f);
		// The tilt is 0 afterwards because the tap is at y = 445 on the 800 px high screen, which
		// gives no vertical turn.
		assertEquals(0f, renderer().mAngleY, 1e-4f);
	}

	@Test
	public void tapsMoreThan500MsApartAreNoDoubleTap() throws Exception {
		start("panRotateSpeed", 0);

		tap(480, 445);
		Thread.sleep(600);
		tap(480, 445);
		Thread.sleep(300);

		// Two single taps 600 ms apart do not turn the view.
		assertEquals(0f, renderer().mAngleX, 0f);
	}

	// Triple tap: compass mode
	@Test
	public void aTripleTapSwitchesCompassModeOnAndOff() throws Exception {
		// The sensors are added before start so the engine can find them.
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		start("panRotateSpeed", 37, "gSensorMode", true);

		tripleTap();
		assertTrue(compassListening(accelerometer, magnetic));
		// In compass mode, auto-rotation stops.
		assertNull(timer());

		// the phone lies flat: the matrix is the identity
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 20, -40 }).build());
		float[] identity = new float[16];
		android.opengl.Matrix.setIdentityM(identity, 0);
		assertArrayEquals(identity, renderer().mRotMatrix, 1e-6f);

		// The wait is longer than the 1200 ms turn that the first triple tap's second tap started,
		// and it keeps the two triple taps apart.
		Thread.sleep(1300);
		tripleTap();

		assertTrue(sensors().getListeners().isEmpty());
		assertNull(renderer().mRotMatrix);
		// flat: yaw 0 and pitch 90, then the resumed timer turns on by a step or two
		assertEquals(0f, renderer().mAngleX, 1f);
		assertEquals(90f, renderer().mAngleY, 1f);
		// Leaving compass mode sets the angles from the last orientation and restarts the timer.
		assertNotNull(timer());
	}

	@Test
	public void aTripleTapLeavesCompassModeOffWithoutGSensorMode() throws Exception {
		addSensor(Sensor.TYPE_ACCELEROMETER);
		addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		start("panRotateSpeed", 37, "gSensorMode", false);

		tripleTap();

		// Without gSensorMode, no listener is registered even though both sensors exist.
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void compassReadingsAreAveragedOverTheSmoothnessWindow() throws Exception {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// A smoothness of 2 averages the last two orientation matrices.
		start("panRotateSpeed", 0, "compassModeSmoothness", 2);
		tripleTap();

		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 20, -40 }).build());
		// now upright: the mean of the flat and the upright matrix
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.81f, 0 }).build());
		float[] upright = new float[16];
		SensorManager.getRotationMatrix(upright, null, new float[] { 0, 9.81f, 0 }, new float[] { 0, 20, -40 });
		// Only the entry at index 5 is compared; in the flat identity matrix that entry is 1.
		assertEquals((1 + upright[5]) / 2, renderer().mRotMatrix[5], 1e-6f);

		// a second upright reading pushes the flat one out of the window of two
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 20, -40 }).build());
		// The window now holds only upright readings, so the matrix equals the upright one.
		assertArrayEquals(upright, renderer().mRotMatrix, 1e-6f);
	}

	// Hidden and shown
	@Test
	public void hiddenStopsTheTimerAndShownResumesIt() {
		start("panRotateSpeed", 37);

		engine.onVisibilityChanged(false);
		// Hiding stops auto-rotation.
		assertNull(timer());

		engine.onVisibilityChanged(true);
		assertNotNull(timer());
	}

	@Test
	public void hiddenStopsTheSensorsAndShownResumesThem() throws Exception {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		start("panRotateSpeed", 37, "gSensorMode", true);
		tripleTap();

		engine.onVisibilityChanged(false);
		// Hiding unregisters the compass listener.
		assertTrue(sensors().getListeners().isEmpty());

		engine.onVisibilityChanged(true);
		assertTrue(compassListening(accelerometer, magnetic));
		// Compass mode survives the hide: the sensors come back on and the timer stays off.
		assertNull(timer());
	}
}
