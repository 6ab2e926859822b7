/*
 * Tests the configuration file, whose lines have the form "type key=value". The file is written
 * when the game screen stops and read back by the next NeonActivity. After a drawn polygon, the
 * save also leaves a backup with the same content. SharedPreferences survive a round trip through
 * such a file with every value type intact. A file with a line that cannot be parsed gives way to
 * the default preferences. A NeonActivity created with no game running finishes and restarts
 * through LoaderActivity.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.GameState;
import game.GameView;
import game.geometry.Polygon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testing.AppTest;

public class ConfigurationTest extends AppTest {

	/**
	 * BaseGame's fields are static and outlive the test, so the polygon drawing switch is turned
	 * off after each test.
	 */
	@After
	public void polygonDrawingOff() {
		BaseGame.polygonDrawModeAllowed = false;
	}

	@Test
	public void configurationIsSavedOnStopAndReadBackByTheNextGameScreen() throws Exception {
		NeonActivity activity = startApp();
		File cfg = activity.getConfigFilename();
		assertTrue(cfg.getPath().startsWith(BaseApplication.getAppStoragePath()));
		// the first start copied raw/default_preferences
		assertTrue(read(cfg).contains("int gameLevel=0\n"));
		assertEquals(1, activity.getAppRuns());

		// the operator turns the local player on and draws a polygon
		BaseGame.polygonDrawModeAllowed = true;
		press("Player");
		press("Polygon");
		press("New polygon");
		GameView gameView = activity.findViewById(R.id.game_view);
		float w = gameView.getWidth(), h = gameView.getHeight();
		tap(gameView, w * 0.2f, h * 0.2f);
		Thread.sleep(320); // two taps within 300 ms are a double tap
		tap(gameView, w * 0.6f, h * 0.2f);
		Thread.sleep(320);
		tap(gameView, w * 0.4f, h * 0.7f);
		String points = drawnPolygons().get(0).getPointsString();
		// Set directly on the static field so the save can be seen to write "int gameLevel=2".
		BaseGame.GAME_LEVEL = 2;
		// Drawing alone writes no backup; the backup appears only with the save on stop.
		assertEquals(0, backups(cfg).length);

		neon.pause().stop();
		String saved = read(cfg);
		// game_height=690 and cross_marks=true are the settings' default values, written along
		// with the game's own keys.
		for (String line : new String[] {"int appRuns=1", "boolean localPlayerEnabled=true", "int gameLevel=2",
				"String Polygon2=" + points, "int game_height=690", "boolean cross_marks=true"}) {
			assertTrue(saved, saved.contains(line + "\n"));
		}
		File[] backups = backups(cfg);
		assertEquals(1, backups.length);
		// The backup holds exactly what the configuration file holds after this save.
		assertEquals(saved, read(backups[0]));

		neon.destroy();
		// The local player and the level are reset here, so the values the next screen shows can
		// only come from the file.
		BaseGame.state().setLocalPlayer(false);
		BaseGame.GAME_LEVEL = 0;
		ActivityController<NeonActivity> next = Robolectric.buildActivity(NeonActivity.class).setup();
		// appRuns goes 1 on the first start and 2 on this one.
		assertEquals(2, next.get().getAppRuns());
		assertTrue(BaseGame.state().isLocalPlayer());
		assertEquals(2, BaseGame.GAME_LEVEL);
		assertEquals(1, drawnPolygons().size());
		assertEquals(points, drawnPolygons().get(0).getPointsString());

		// unchanged polygons make no backup
		assertTrue(backups[0].delete());
		next.pause().stop();
		assertEquals(0, backups(cfg).length);
		assertTrue(read(cfg).contains("int appRuns=2\n"));
	}

	@Test
	public void gameScreenWithoutTheGameGoesBackThroughTheLoader() {
		grantPermissions();
		// Built directly rather than through startApp, so no game exists; onCreate finishes the
		// activity and starts LoaderActivity instead.
		ActivityController<NeonActivity> restored = Robolectric.buildActivity(NeonActivity.class).create();
		assertTrue(restored.get().isFinishing());
		assertNull(BaseGame.activity());
		Intent loader = shadowOf(app).getNextStartedActivity();
		assertEquals(LoaderActivity.class.getName(), loader.getComponent().getClassName());

		// setup() runs the loader through its start, which launches NeonActivity again and
		// finishes the loader.
		LoaderActivity loaderActivity = Robolectric.buildActivity(LoaderActivity.class, loader).setup().get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(NeonActivity.class.getName(), next.getComponent().getClassName());
		NeonActivity activity = Robolectric.buildActivity(NeonActivity.class, next).setup().get();
		assertSame(activity, BaseGame.activity());
		assertTrue(loaderActivity.isFinishing());
		assertEquals(GameState.State.SELECTION, BaseGame.state().getState());
	}

	@Test
	public void preferencesRoundTripKeepsEveryType() throws IOException {
		// The values test the file format's edge cases: a negative int, a float with no exact
		// binary form, Long.MIN_VALUE, and a string holding spaces, "=", a literal backslash-n, a
		// real newline and a trailing backslash. The empty string is a further case.
		SharedPreferences src = app.getSharedPreferences("src", 0);
		src.edit().putInt("i", -7).putBoolean("b", true).putFloat("f", 0.1f).putLong("l", Long.MIN_VALUE)
				.putString("s", " a=b\\n\nc\\").putString("empty", "").commit();
		SharedPreferences dst = app.getSharedPreferences("dst", 0);
		// The stale key must be gone after loading, because the comparison covers the whole map.
		dst.edit().putString("stale", "x").commit();
		File file = new File(app.getFilesDir(), "prefs.txt");

		assertTrue(Preferences.saveSharedPreferencesToFile(src, file));
		assertTrue(Preferences.loadSharedPreferencesFromFile(dst, file));
		assertEquals(src.getAll(), dst.getAll());
	}

	@Test
	public void unreadableConfigurationFallsBackToTheDefaultPreferences() throws IOException {
		NeonActivity activity = startApp();
		neon.pause().stop();
		File cfg = activity.getConfigFilename();
		// "high" cannot be read as an int, so the whole file is rejected, including its appRuns=7.
		Files.write(cfg.toPath(), "int appRuns=7\nint gameLevel=high\n".getBytes(StandardCharsets.UTF_8));
		neon.destroy();
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
		// The next start must take gameLevel 4 from these defaults.
		defaults.edit().putInt("gameLevel", 4).commit();

		NeonActivity next = Robolectric.buildActivity(NeonActivity.class).setup().get();
		// 2 rather than 8 shows that the file's appRuns=7 was not used.
		assertEquals(2, next.getAppRuns());
		assertEquals(4, BaseGame.GAME_LEVEL);
		// A missing file makes the load return false and leaves the defaults as they were, as
		// checked on the next line.
		assertFalse(Preferences.loadSharedPreferencesFromFile(defaults, new File(cfg.getParentFile(), "missing.txt")));
		assertEquals(4, defaults.getInt("gameLevel", 0));
	}

	/**
	 * The polygon helper's list can hold polygons with no points; only polygons with points count
	 * as drawn.
	 */
	private static List<Polygon> drawnPolygons() {
		List<Polygon> list = new ArrayList<>(BaseGame.polygonHelper().getPolygons());
		list.removeIf(p -> p.getPointsString().isEmpty());
		return list;
	}

	private static File[] backups(File cfg) {
		// Matches backup file names made of "backup-", four digits, two dash-separated pairs of
		// digits, an underscore, two digits and ".txt".
		return cfg.getParentFile().listFiles((dir, name) -> name.matches("backup-\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.txt"));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
