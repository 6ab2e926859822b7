package app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import game.CoreGame;

/**
 * Checks runtime permissions and requests missing ones from the current activity.
 */
public class PermissionsHelper {

	public interface Callback {
		/**
		 * @param resultCode 1 when all permissions are granted, else 0
		 */
		void onResult(int resultCode, Bundle resultData);
	}

	private static final int REQUEST_CODE = 7124;
	private static Callback pendingCallback = null;

	/**
	 * Calls back at once with 1 when all permissions are granted; otherwise requests them from the
	 * game's activity (or the loader) and calls back with the user's answer, or with 0 when there
	 * is no activity to ask from.
	 */
	public static void checkAndRequestPermissions(String[] perms, Callback cb) {
		boolean granted = true;
		for (String perm : perms) {
			// All permissions are checked. One missing grant makes the whole request necessary.
			granted &= ContextCompat.checkSelfPermission(CoreApplication.instance(), perm) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			cb.onResult(1, null);
			return;
		}
		// The game's activity is preferred; the loader is used only when there is no game
		// activity.
		Activity activity = CoreGame.activity() != null ? CoreGame.activity() : BaseApplication.loaderActivity();
		if (activity == null) {
			cb.onResult(0, null);
			return;
		}
		// Only one request can be pending. A second request replaces the first callback, which
		// then never fires.
		pendingCallback = cb;
		ActivityCompat.requestPermissions(activity, perms, REQUEST_CODE);
	}

	/**
	 * Forwarded from {@link CoreActivity#onRequestPermissionsResult}.
	 */
	static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		Callback cb = pendingCallback;
		// Answers with another request code, or with no callback pending, are ignored.
		if (requestCode != REQUEST_CODE || cb == null) return;
		pendingCallback = null;
		// An empty result, as after a cancelled request, counts as denied.
		int result = grantResults.length > 0 ? 1 : 0;
		for (int grant : grantResults) {
			if (grant != PackageManager.PERMISSION_GRANTED) result = 0;
		}
		cb.onResult(result, null);
	}
}
