package com.norraren.livePano3D.full;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the wallpaper under Robolectric as the host does (service created, engine
 * created, surface given, shown), then opens the settings screen, and prints what they show.
 * Run it with: mvn -q test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextureShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper {

	@Test
	public void start() throws Exception {
		LivePano3DWallpaper.GLPanoEngine engine = WallpaperTest.startEngine();
		System.out.printf("Wallpaper shown: a %dx%d texture of colour #%06X on the sphere%n",
				TextureShadow.width, TextureShadow.height, TextureShadow.color & 0xFFFFFF);
		Thread.sleep(1000);
		System.out.printf("After a second the timer has turned it %.1f degrees%n",
				WallpaperTest.renderer(engine).mAngleX);
		engine.onDestroy();

		LivePano3DSettings settings = Robolectric.buildActivity(LivePano3DSettings.class).setup().get();
		System.out.println("Settings screen:");
		print(settings.getPreferenceScreen(), "  ");
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				System.out.println(indent + preference.getTitle());
				print((PreferenceGroup) preference, indent + "  ");
			} else {
				System.out.println(indent + preference.getTitle() + (preference.isEnabled() ? "" : " (disabled)"));
			}
		}
	}
}
