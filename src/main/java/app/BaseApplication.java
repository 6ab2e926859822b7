package app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.SparseArray;

import game.BaseGame;
import game.PlayerInfo;

import java.io.File;
import java.util.Locale;

import network.BluetoothConnector;
import network.BluetoothLEConnector;
import network.ControlHandler;

/**
 * The application: owns the control handler and the Bluetooth connector; its instance is also the
 * start-up lock.
 */
public class BaseApplication extends CoreApplication {

	/**
	 * Cleared when the demo has been started once in this process.
	 */
	public static boolean firstTime = true;
	public static boolean enableLogVisibility = false;
	public static boolean debugRoomStats = false;

	private static LoaderActivity loaderActivity = null;
	private static BluetoothConnector bluetoothConnector = null;
	private static ToneGenerator toneGenerator = null;

	public static BaseApplication instance() {
		return (BaseApplication) CoreApplication.instance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The control handler is created first because the Bluetooth connector is built with it.
		controlHandler = new ControlHandler();
		bluetoothConnector = new BluetoothLEConnector(controlHandler);
	}

	public static BluetoothConnector getBluetoothConnector() {
		return bluetoothConnector;
	}

	/**
	 * The app's external files directory, or its internal one when there is no external storage.
	 */
	public static String getAppStoragePath() {
		File dir = instance().getExternalFilesDir(null);
		return (dir != null ? dir : instance().getFilesDir()).getAbsolutePath();
	}

	public static LoaderActivity loaderActivity() {
		return loaderActivity;
	}

	/**
	 * Setting null finishes the stored loader activity.
	 */
	public static void setLoaderActivity(LoaderActivity activity) {
		// Only clearing with null finishes the stored activity. Replacing it with another activity
		// leaves the old one running.
		if (activity == null && loaderActivity != null) {
			loaderActivity.finish();
		}
		loaderActivity = activity;
	}

	/**
	 * The tone generator is created on first use and then reused. If its constructor throws, the
	 * field stays null and the next call tries again.
	 */
	public static synchronized void playTone(int tone, int ms) {
		try {
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			}
			toneGenerator.startTone(tone, ms);
		} catch (RuntimeException ex) {
			logMsg("BaseApplication.playTone() err=" + ex.getMessage());
		}
	}

	/**
	 * Unlinks the remote controllers from the players, which are reset for a new round.
	 */
	public static void resetRemoteDevices() {
		SparseArray<PlayerInfo> players = BaseGame.state().getPlayers();
		// The loop holds the players' own lock, so other code that holds the same lock can't
		// change the players while they are being unlinked.
		synchronized (players) {
			for (int i = 0; i < players.size(); i++) {
				players.valueAt(i).setRemote(null);
			}
		}
	}

	/**
	 * Applies the language of the preference game_language to the context's resources; "default"
	 * uses the system's language.
	 */
	public void changeLocaleBySettings(Context context) {
		String lang = getPreferenceString("game_language", "default");
		// Any value other than "default" is used directly as the language for a new Locale.
		Locale locale = "default".equals(lang) ? Resources.getSystem().getConfiguration().locale : new Locale(lang);
		Resources res = context.getResources();
		// The configuration is copied so the resources' current one is not changed before
		// updateConfiguration() applies the new one.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public String getConfigDirectory() {
		return "config-debug";
	}

	public Vibrator getVibrator() {
		return (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	public void openSettings() {
		SettingsHelper.openSettings();
	}
}
