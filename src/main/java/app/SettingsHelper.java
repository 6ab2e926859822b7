/*
 * Hosts the preference screen in its own activity and feeds changed settings back into the running
 * game. openSettings launches SettingsActivity, which places a SettingsFragment into a FrameLayout
 * built in code. The fragment inflates the preferences and registers a
 * NeonPreferenceChangeListener on the shared preferences. That listener refreshes the aspect-ratio
 * summary, enables the restart entry and sets the static modified flag. SettingsActivity clears
 * the flag in onCreate and, if it is set when the activity stops, asks the game activity to reload
 * its configuration. Clicking the restart entry calls CoreApplication.triggerRebirth.
 */
package app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.CoreGame;

import java.util.Locale;

public class SettingsHelper {
    /**
     * Starts from the application context rather than an activity, and the platform requires
     * FLAG_ACTIVITY_NEW_TASK for an activity started from a non-activity context.
     */
    public static void openSettings() {
        Intent intent = new Intent(CoreApplication.instance().getApplicationContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreApplication.instance().startActivity(intent);
    }


    public static class SettingsActivity extends AppCompatActivity {

        private static final int SETTINGS_CONTAINER_ID = 7123;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            FrameLayout layout = new FrameLayout(this);
            layout.setId(SETTINGS_CONTAINER_ID);
            setContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction
                    .add(SETTINGS_CONTAINER_ID, new SettingsFragment())
                    .commit();

            // Each visit starts with no pending reload: the listener may set the flag while the
            // screen is shown, and onStop reads it.
            modified = false;
        }

        @Override
        protected void onResume() {
            super.onResume();

            // The flag is set before updateMusicOrNoise so the media manager sees the settings
            // screen as active when it chooses what to play; onStop does the reverse in the same
            // order.
            BaseGame.state().setSettingsFragmentActive(true);
            BaseGame.mediaManager().updateMusicOrNoise();
        }

        @Override
        protected void onStop() {
            super.onStop();

            // reload configuration for applied settings
            if(modified)
                BaseGame.activity().loadConfiguration();

            // The reload above runs only after one of the listener's tracked keys changed, and
            // modified stays set until the next onCreate.
            BaseGame.state().setSettingsFragmentActive(false);
            BaseGame.mediaManager().updateMusicOrNoise();
        }
    }


    private static class NeonPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final PreferenceManager preferenceManager;

        NeonPreferenceChangeListener(PreferenceManager pref) {
            super();
            preferenceManager = pref;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            BaseActivity activity = (BaseActivity)CoreGame.activity();
            // Changes written while the game activity reports isSaving are ignored, so they
            // neither enable restart nor mark settings as modified; with no activity the change is
            // handled as usual.
            if(activity != null && activity.isSaving())
                return;

            try {
                // Recomputes the summary whenever the ratio changes, in the same form as
                // onCreatePreferences builds it.
                if (key.equals("aspect_ratio")) {
                    ListPreference aspectRatioPref = preferenceManager.findPreference("aspect_ratio");
                    if(aspectRatioPref != null) {
                        aspectRatioPref.setSummary(String.format(Locale.ENGLISH, "%s\n(%s)", aspectRatioPref.getEntry(), CoreGame.getString(R.string.settings_aspect_detail)));
                    }
                }

                // These three keys make the restart entry clickable; secondary_display_background
                // also appears in the reload list below.
                if(key.equals("aspect_ratio") || key.equals("game_height") || key.equals("secondary_display_background")) {
                    Preference restartPref = preferenceManager.findPreference("settings_app_restart");
                    if(restartPref != null)
                        restartPref.setEnabled(true);
                }

                // Keys in this list set the shared flag that SettingsActivity.onStop checks before
                // calling loadConfiguration.
                if(key.equals("cross_marks") || key.equals("game_fullscreen") || key.equals("secondary_display_background") || key.equals("debug_info") || key.equals("debug_info_vis") || key.equals("target_vis"))
                    modified = true;
            }
            catch(Exception ex) {
                // Any failure, including a null key reaching key.equals, is logged here and not
                // rethrown to the caller.
                String msg = String.format(Locale.ENGLISH, "NeonPreferenceChangeListener.onSharedPreferenceChanged() err=%s", ex.getMessage());
                CoreApplication.logMsg(msg, true);
            }
        }
    }


    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Kept in a field because SharedPreferences holds registered listeners only weakly; the
         * field keeps the listener alive and lets onDestroy unregister the same instance.
         */
        NeonPreferenceChangeListener preferenceChangeListener = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Fallback when nothing is stored; the stored game_height is read before the XML is
            // inflated and is then pushed into the seek bar.
            int gameHeightVal = 690;

            SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.instance().getApplicationContext());
            if (mSharedPrefs != null) {
                gameHeightVal = mSharedPrefs.getInt("game_height", gameHeightVal);
            }

            synchronized(SettingsHelper.syncLock) {
                setPreferencesFromResource(R.xml.seattle_preferences, rootKey);
            }

            SeekBarPreference gameHeightPref = getPreferenceManager().findPreference("game_height");
            if(gameHeightPref == null) {
                CoreApplication.logMsg("SettingsActivity.SettingsFragment.onCreatePreferences game_height not found", true);
            }
            else {
                // The seek bar range is 500 to 900; with no stored value it opens at 690.
                gameHeightPref.setMax(900);
                gameHeightPref.setMin(500);
                gameHeightPref.setValue(gameHeightVal);
            }

            ListPreference aspectRatioPref = getPreferenceManager().findPreference("aspect_ratio");
            if(aspectRatioPref != null) {
                aspectRatioPref.setSummary(String.format(Locale.ENGLISH, "%s\n(%s)", aspectRatioPref.getEntry(), CoreGame.getString(R.string.settings_aspect_detail)));
            }

            // Registered on every creation and unregistered in onDestroy.
            preferenceChangeListener = new NeonPreferenceChangeListener(this.getPreferenceManager());
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if(preference.getKey().equals("settings_app_restart"))
                CoreApplication.triggerRebirth();

            return super.onPreferenceTreeClick(preference);
        }
    }

    public final static Boolean syncLock = false;

    private static boolean modified = false;
}
