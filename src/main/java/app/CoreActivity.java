package app;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import cz.neonproject.neonbase.R;

import game.BaseGame;

/**
 * Base of the app's activities: fullscreen mode, visibility, run counter, version and shortcut.
 */
public class CoreActivity extends AppCompatActivity {

	private boolean activityVisible = false;
	private int appRuns = 0;
	private boolean shortcutAdded = false;

	/**
	 * Keeps the screen on and, when the helper enables fullscreen, hides the system bars
	 * (immersive); otherwise shows them.
	 */
	public void setFullscreen() {
		// The screen is kept on whether or not fullscreen is enabled.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int flags = 0;
		if (BaseGame.helper().enableFullscreen) {
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		// Flags of 0 clear any hide flags set earlier, so the system bars come back when
		// fullscreen is switched off.
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	public String getAndroidID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityVisible = true;
	}

	@Override
	protected void onPause() {
		// The flag is cleared before super.onPause(), so it already reads false while the pause is
		// being handled.
		activityVisible = false;
		super.onPause();
	}

	/**
	 * True between onResume() and onPause().
	 */
	public boolean isActivityVisible() {
		return activityVisible;
	}

	public int getAppRuns() {
		return appRuns;
	}

	public void setAppRuns(int appRuns) {
		this.appRuns = appRuns;
	}

	public boolean getShortcutAdded() {
		return shortcutAdded;
	}

	public void setShortcutAdded(boolean shortcutAdded) {
		this.shortcutAdded = shortcutAdded;
	}

	/**
	 * The versionName of the package, or "" when it can't be read.
	 */
	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Asks the launcher to pin a shortcut to the app, where the launcher supports it.
	 */
	public void addShortcut() {
		try {
			if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
				// The shortcut id is fixed, so repeated requests refer to the same pinned
				// shortcut.
				ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(this, "neon")
						.setShortLabel(getString(R.string.shortcut_label))
						.setIcon(IconCompat.createWithResource(this, R.drawable.pacman_punk))
						.setIntent(getPackageManager().getLaunchIntentForPackage(getPackageName()))
						.build();
				ShortcutManagerCompat.requestPinShortcut(this, info, null);
			}
		} catch (RuntimeException ex) {
			CoreApplication.logMsg("CoreActivity.addShortcut() err=" + ex.getMessage());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The answer is forwarded so that the callback pending in PermissionsHelper gets it.
		PermissionsHelper.onRequestPermissionsResult(requestCode, grantResults);
	}
}
