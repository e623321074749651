/*
 * Drives the LivePano3DSettings activity under Robolectric by tapping its rows and the dialogs
 * they open. It then checks the shared preferences and, where a test started an engine through
 * WallpaperTest.startEngine, that the running renderer or the texture recorded by TextureShadow
 * followed the change. setUp clears the recorded texture and stores a rotation speed of 0, so the
 * engine's timer does not move the view angles that tests compare exactly. Each helper idles the
 * main looper after its action, so dialogs and preference callbacks have run before the
 * assertions.
 */
package com.norraren.livePano3D.full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen, and that its changes reach a running wallpaper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextureShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * Only set by tests that need a running wallpaper; tearDown destroys it so it does not keep
	 * running into the next test.
	 */
	private LivePano3DWallpaper.GLPanoEngine engine;

	@Before
	public void setUp() {
		TextureShadow.reset();
		// Speed 0 leaves the engine without a rotation timer, so the drag test below can expect an
		// exact angle.
		WallpaperTest.prefs().edit().putInt("panRotateSpeed", 0).commit();
	}

	@After
	public void tearDown() {
		if (engine != null) engine.onDestroy();
	}

	private static LivePano3DSettings open() {
		return Robolectric.buildActivity(LivePano3DSettings.class).setup().get();
	}

	/** Taps the preference's row on the screen. */
	private static void click(LivePano3DSettings settings, String key) {
		// The row is found by identity with the Preference object, and performItemClick is given
		// no view; a key with no row clicks nothing and fails only at a later assertion.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) list.performItemClick(null, i, adapter.getItemId(i));
		}
		// Idling runs the work the click posted, such as showing the preference's dialog, before
		// the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseItem(int index) {
		// The index is zero-based: index 2 is the third item in the latest list dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Built-in panorama
	@Test
	public void aChosenBuiltInPanoramaIsShownByTheRunningWallpaper() {
		engine = WallpaperTest.startEngine();
		LivePano3DSettings settings = open();

		click(settings, "livePano3D_panorama");
		assertArrayEquals(new CharSequence[] { "Panorama 1", "Panorama 2", "Panorama 3", "Panorama 4", "Panorama 5" },
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// Index 2 is "Panorama 3", stored as the string "3".
		chooseItem(2);

		assertEquals("3", WallpaperTest.prefs().getString("livePano3D_panorama", null));
		// TextureShadow holds the centre pixel of the last uploaded texture, so this checks that
		// the running engine loaded panorama 3 without a restart.
		assertEquals(Color.rgb(40, 80, 200), TextureShadow.color);
	}

	// Panorama files
	@Test
	public void panoramaFilesAreListedInNumberOrderAndAChosenOneIsShown() throws Exception {
		// The files are written out of order, and plain text order would put pano10 before pano2,
		// so the listed order shows the numeric sort at work.
		WallpaperTest.writePanorama("pano10.jpg", 64, 32, Color.CYAN);
		WallpaperTest.writePanorama("pano2.jpg", 64, 32, Color.MAGENTA);
		WallpaperTest.writePanorama("pano1.jpg", 64, 32, Color.YELLOW);
		// A directory in the folder is not listed: the entries hold only the three images.
		new File(Environment.getExternalStorageDirectory(), "LivePano3D/folder").mkdir();
		engine = WallpaperTest.startEngine();
		LivePano3DSettings settings = open();

		ListPreference files = (ListPreference) settings.findPreference("livePano3D_sdcard_panorama");
		assertTrue(files.isEnabled());
		assertArrayEquals(new CharSequence[] { "pano1.jpg", "pano2.jpg", "pano10.jpg" }, files.getEntries());

		click(settings, "livePano3D_sdcard_panorama");
		// Index 2 is pano10.jpg, written in cyan.
		chooseItem(2);

		assertEquals(Color.CYAN, TextureShadow.color);
	}

	@Test
	public void theFileListIsDisabledWithoutFilesOrStorage() {
		// Before storage is set as mounted, the file list is disabled.
		assertFalse(open().findPreference("livePano3D_sdcard_panorama").isEnabled());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "LivePano3D").mkdirs();
		// Storage is mounted but the folder is empty, so the list stays disabled.
		assertFalse(open().findPreference("livePano3D_sdcard_panorama").isEnabled());
	}

	// Seek-bar settings
	@Test
	public void theSeekBarDialogStoresTheValueOnOkAndTheWallpaperUsesIt() {
		engine = WallpaperTest.startEngine();
		LivePano3DSettings settings = open();

		click(settings, "viewAngle");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("30", ((TextView) dialog.findViewById(R.id.min_value)).getText().toString());
		assertEquals("150", ((TextView) dialog.findViewById(R.id.max_value)).getText().toString());
		// The bounds 30 and 150 come from the viewAngle preference's attributes; the dialog opens
		// showing 100.
		assertEquals("100", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(30);
		// Progress 30 plus the minimum of 30 shows 60, while nothing has been stored yet.
		assertEquals("60", ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The OK click persists the value; idling lets the resulting preference change reach the
		// running engine.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(60, WallpaperTest.prefs().getInt("viewAngle", 0));
		assertEquals(60f, WallpaperTest.renderer(engine).getViewAngle(), 0f);
	}

	@Test
	public void cancelStoresNothing() {
		LivePano3DSettings settings = open();

		click(settings, "compassModeSmoothness");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(9);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The moved bar is discarded, and the stored 50 is what the preference held before the
		// dialog opened.
		assertEquals(50, WallpaperTest.prefs().getInt("compassModeSmoothness", 0));
	}

	// Mode switches
	@Test
	public void theCheckBoxesSwitchTheModes() {
		engine = WallpaperTest.startEngine();
		LivePano3DSettings settings = open();

		// These three boxes start checked, and one tap stores false; the default of true in
		// getBoolean makes the check fail unless false was actually written.
		for (String key : new String[] { "gSensorMode", "autoRevertToGorizont", "enableMultitouchZoomMode" }) {
			click(settings, key);
			assertFalse(key, WallpaperTest.prefs().getBoolean(key, true));
		}
		click(settings, "enableFingerRotationMode");
		// This box starts unchecked; the default of false means true must have been stored.
		assertTrue(WallpaperTest.prefs().getBoolean("enableFingerRotationMode", false));

		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 206, 100, 0));
		// A 106 px drag to the right gives -18 degrees, the same as with the preference set before
		// start, so the switch took effect on the running engine.
		assertEquals(-18f, WallpaperTest.renderer(engine).mAngleX, 1e-4f);
	}

	// About and Help
	@Test
	public void aboutAndHelpOpenWithTheirTexts() {
		LivePano3DSettings settings = open();

		// The About row is keyed "prefkey"; its dialog is compared against the app's string
		// resources rather than fixed text.
		click(settings, "prefkey");
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(settings.getString(R.string.livePano3D_about_title), about.getTitle().toString());
		assertEquals(settings.getString(R.string.livePano3D_about_message), about.getMessage().toString());

		click(settings, "helpDialog");
		ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(settings.getString(R.string.livePano3D_help_title), help.getTitle().toString());
		assertEquals(settings.getString(R.string.livePano3D_help_message), help.getMessage().toString());
	}
}
