/*
 * Tests the settings screen opened by the control view's Settings button. It checks the
 * preferences' ranges and defaults, the way changes reach BaseGame and GameHelper's static fields
 * and the configuration file when the settings are left, and that the changes are still there
 * after the process restarts. openSettings and leaveSettings drive both activity controllers in
 * the order Android uses between two activities. restartProcess resets the statics first.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.GameHelper;
import game.elements.Room;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testing.AppTest;

public class SettingsTest extends AppTest {

	/**
	 * Set by openSettings and driven by leaveSettings; every test that leaves the settings must
	 * have opened them first.
	 */
	private ActivityController<SettingsHelper.SettingsActivity> settings;

	@Test
	public void settingsButtonOpensThePreferenceScreen() throws Exception {
		SettingsHelper.SettingsFragment fragment = openSettings(startApp());

		SeekBarPreference height = fragment.findPreference("game_height");
		// The game height slider runs from 500 to 900 and starts at 690.
		assertEquals(500, height.getMin());
		assertEquals(900, height.getMax());
		assertEquals(690, height.getValue());
		ListPreference aspect = fragment.findPreference("aspect_ratio");
		assertTrue(aspect.getSummary().toString().contains(app.getString(R.string.settings_aspect_detail)));
		for (String key : new String[] {"cross_marks", "secondary_display_background", "debug_info", "debug_info_vis",
				"target_vis"}) {
			assertNotNull(key, (TwoStatePreference) fragment.findPreference(key));
		}
		assertNotNull((ListPreference) fragment.findPreference("game_language"));
		// the game screen's save while the settings are shown needs no restart
		assertFalse(fragment.findPreference("settings_app_restart").isEnabled());
		assertTrue(BaseGame.state().isSettingsFragmentActive());
	}

	@Test
	public void changesApplyAndAreThereAfterTheNextStart() throws Exception {
		SettingsHelper.SettingsFragment fragment = openSettings(startApp());
		Preference restart = fragment.findPreference("settings_app_restart");

		// Each click flips a switch from its current value.
		fragment.findPreference("cross_marks").performClick();
		fragment.findPreference("debug_info").performClick();
		fragment.findPreference("debug_info_vis").performClick();
		// Switch changes alone keep the restart entry disabled; only the game height change
		// enables it.
		assertFalse(restart.isEnabled());
		((SeekBarPreference) fragment.findPreference("game_height")).setValue(750);
		assertTrue(restart.isEnabled());
		// the restart entry's click goes to the fragment's onPreferenceTreeClick
		assertSame(fragment, restart.getPreferenceManager().getOnPreferenceTreeClickListener());
		ListPreference aspect = fragment.findPreference("aspect_ratio");
		// The stored value "16to9" shows as "16:9" in the summary.
		aspect.setValue("16to9");
		assertTrue(aspect.getSummary().toString().contains("16:9"));

		leaveSettings();
		assertFalse(BaseGame.SHOW_CROSS_MARKS);
		assertTrue(BaseGame.SHOW_DEBUG_INFO);
		// A delta of 0 compares the float exactly.
		assertEquals(750, GameHelper.GAME_HEIGHT, 0);
		assertFalse(BaseGame.state().isSettingsFragmentActive());
		// With the debug info shown, the log view is visible after a few steps, and a room's
		// render builds a text texture with its objects-to-eat count.
		step(5);
		assertEquals(View.VISIBLE, neon.get().findViewById(R.id.log_text).getVisibility());
		Room room = (Room) BaseGame.scene().elements.getElements().stream().filter(e -> e instanceof Room).findFirst().get();
		room.render();
		assertNotNull(BaseGame.helper().getStringTexture("Obj=" + room.pubObjectsToEat));

		neon.pause().stop();
		String saved = read(neon.get());
		// On stop the changed settings appear in the configuration file in the same typed form as
		// the game's keys.
		for (String line : new String[] {"boolean cross_marks=false", "boolean debug_info=true", "int game_height=750",
				"String aspect_ratio=16to9"}) {
			assertTrue(saved, saved.contains(line + "\n"));
		}
		// The statics are reset before the restart, so these values must have been read back from
		// the file.
		restartProcess();
		assertFalse(BaseGame.SHOW_CROSS_MARKS);
		assertTrue(BaseGame.SHOW_DEBUG_INFO);
		assertEquals(750, GameHelper.GAME_HEIGHT, 0);
	}

	@Test
	public void fullscreenSwitchAloneIsKept() throws Exception {
		SettingsHelper.SettingsFragment fragment = openSettings(startApp());
		// One click turns fullscreen off; the file then holds false, so the default is on.
		fragment.findPreference("game_fullscreen").performClick();
		leaveSettings();
		neon.pause().stop();
		assertTrue(read(neon.get()).contains("boolean game_fullscreen=false\n"));
		restartProcess();
		assertFalse(BaseGame.helper().enableFullscreen);
	}

	/** Taps the control view's Settings button and shows the settings over the stopped game screen. */
	private SettingsHelper.SettingsFragment openSettings(NeonActivity activity) throws ReflectiveOperationException {
		// The Settings press only starts an intent; the test builds the activity from that intent.
		press("Settings");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsHelper.SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The game screen pauses before the settings activity comes up and stops after it, as
		// Android orders the lifecycles when one activity covers another.
		neon.pause();
		settings = Robolectric.buildActivity(SettingsHelper.SettingsActivity.class, intent).setup();
		neon.stop();
		// The settings activity's fragment is taken as the first fragment its manager holds.
		return (SettingsHelper.SettingsFragment) settings.get().getSupportFragmentManager().getFragments().get(0);
	}

	/** Back from the settings to the game screen. */
	private void leaveSettings() {
		// The back order: settings pause, the game screen restarts and resumes, then the settings
		// stop and are destroyed.
		settings.pause();
		neon.restart().resume();
		settings.stop().destroy();
	}

	/** The process ends and the app is started anew from its launcher. */
	private void restartProcess() {
		// The statics are set back to their defaults (cross marks on, debug info off, height 690),
		// so anything else seen after startApp comes from the saved configuration.
		neon.destroy();
		resetProcess();
		BaseGame.SHOW_CROSS_MARKS = true;
		BaseGame.SHOW_DEBUG_INFO = false;
		GameHelper.GAME_HEIGHT = 690;
		startApp();
	}

	private static String read(NeonActivity activity) throws IOException {
		return new String(Files.readAllBytes(activity.getConfigFilename().toPath()), StandardCharsets.UTF_8);
	}
}
