package app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import display.DexUtil;

import game.BaseGame;
import game.GameScene;
import game.NeonGame;
import game.NeonGameController;
import game.NeonGameState;
import game.NeonServerGameHelper;

import media.DownloadManager;
import media.MediaManager;

/**
 * Launcher: builds the game's singletons once, asks for the Bluetooth permissions and then opens
 * the game screen.
 */
public class LoaderActivity extends CoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CoreApplication.logMsg("LoaderActivity.onCreate()");
		super.onCreate(savedInstanceState);
		// The loader is registered before permissions are requested, so PermissionsHelper can ask
		// from it when there is no game activity yet.
		BaseApplication.setLoaderActivity(this);
		DexUtil.checkDesktopMode(this);

		// The check and the setup run under the application lock, so the singletons are built once
		// per process even when the loader is created again.
		synchronized (BaseApplication.instance()) {
			if (!BaseGame.isInitialized()) {
				NeonServerGameHelper helper = new NeonServerGameHelper();
				NeonGame.setHelper(helper);
				helper.reloadSettings();
				helper.loadBitmaps(this);
				NeonGame.setState(new NeonGameState());
				BaseGame.setScene(new GameScene());
				BaseGame.setMediaManager(new MediaManager());
				BaseGame.setDownloadManager(new DownloadManager());
				NeonGame.setGame(new NeonGameController());
				// The flag is set last, so isInitialized() turns true only after every singleton
				// is in place.
				BaseGame.setInitialized(true);
			}
		}

		// The game screen opens once the permission request is answered, so the system's dialog
		// is not hidden behind it.
		PermissionsHelper.checkAndRequestPermissions(CoreApplication.getBluetoothPermissions(), (resultCode, resultData) -> {
			// Bluetooth starts only if permission was granted. The game screen opens either way.
			if (resultCode == 1) {
				BaseApplication.getBluetoothConnector().startBluetooth();
			}
			startNextActivity(true);
		});
	}

	/**
	 * Opens the game screen (true) or goes back through the loader (false).
	 */
	public static void startNextActivity(boolean next) {
		Context ctx = CoreApplication.instance().getApplicationContext();
		Intent intent = new Intent(ctx, next ? NeonActivity.class : LoaderActivity.class);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
