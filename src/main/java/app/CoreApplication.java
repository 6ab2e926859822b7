/*
 * Holds the process-wide Application instance, set in onCreate, that the static helpers below
 * read. Messages always go to logcat and, when asked, to an on-screen EditText attached through
 * logListAttach; that update is posted to the main looper, so callers on any thread can log. A
 * 48-bit per-install id is created lazily, stored in its own preferences file and returned as
 * bytes or hex. isDebuggable, triggerRebirth and the id methods dereference instance, so they must
 * not run before onCreate.
 */
package app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.preference.PreferenceManager;

import java.util.Locale;
import java.util.Random;

import network.ControlHandler;

/**
 * Application base: logging, the shared random generator, the per-install id and preference access.
 */
public class CoreApplication extends Application {

	private static final String TAG = "Neon";
	private static final int LOG_MAX_LINES = 200;

	public final static Random rand = new Random();

	/**
	 * Null until onCreate runs.
	 */
	private static CoreApplication instance = null;

	/**
	 * Package-private and left null here; BaseApplication.onCreate assigns it.
	 */
	static ControlHandler controlHandler = null;

	private static ScrollView logScroll = null;
	private static EditText logText = null;
	/**
	 * Counts on-screen lines since the last attach and drives the trimming in logMsg.
	 */
	private static int logLines = 0;

	public static CoreApplication instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static void logMsg(String msg) {
		logMsg(msg, false);
	}

	/**
	 * Logs to logcat and, with toScreen set, also to the attached on-screen log.
	 */
	public static void logMsg(final String msg, boolean toScreen) {
		Log.d(TAG, msg);
		// The fields are copied to locals so the queued runnable uses the views attached at call
		// time, even if logListAttach replaces them before it runs.
		final EditText text = logText;
		final ScrollView scroll = logScroll;
		if (toScreen && text != null) {
			runOnUiThread(() -> {
				Editable e = text.getText();
				e.append(msg).append('\n');
				// The oldest line is dropped once the log holds LOG_MAX_LINES lines.
				if (++logLines > LOG_MAX_LINES) e.delete(0, TextUtils.indexOf(e, '\n') + 1);
				// Scrolling is posted to the view, so it runs after this runnable has changed the
				// text.
				if (scroll != null) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
			});
		}
	}

	public static void logListAttach(ScrollView scroll, EditText text) {
		// Passing nulls detaches the on-screen log; later messages then reach logcat only.
		logScroll = scroll;
		logText = text;
		logLines = 0;
	}

	public static void runOnUiThread(Runnable action) {
		// The action is always posted and never run inline, even when the caller is already on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(action);
	}

	public static boolean isDebuggable() {
		return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Restarts the application from its launcher activity in a new task and ends the process.
	 */
	public static void triggerRebirth() {
		Context ctx = instance.getApplicationContext();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// NEW_TASK with CLEAR_TASK removes the activities of the existing task; ending the process
		// afterwards drops all static state of this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(intent);
		Runtime.getRuntime().exit(0);
	}

	public static ControlHandler getControlHandler() {
		return controlHandler;
	}

	public static String[] getBluetoothPermissions() {
		// From Android 12 Bluetooth advertising and connecting need their own runtime permissions;
		// earlier versions need fine location instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[] { Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT };
		}
		return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
	}

	/**
	 * Per-install random id of 6 bytes, created once and kept in its own preferences file, as the
	 * game configuration clears the default preferences on save.
	 */
	private static synchronized long appRandomId() {
		SharedPreferences prefs = instance.getSharedPreferences("app_id", MODE_PRIVATE);
		long id = prefs.getLong("appRandomId", 0);
		// 0 means "not stored yet", so a draw that masks to 0 is repeated; the mask keeps the low
		// 48 bits, giving 1 to 2^48-1.
		while (id == 0) {
			id = rand.nextLong() & 0xFFFFFFFFFFFFL;
			// The method is synchronized, so two callers in one process can't create different ids
			// while apply() writes asynchronously.
			prefs.edit().putLong("appRandomId", id).apply();
		}
		return id;
	}

	public static byte[] getAppRandomId() {
		long id = appRandomId();
		byte[] bytes = new byte[6];
		// Big-endian: byte 5 takes the lowest 8 bits, then the id shifts right; 0xA1B2C3D4E5F6
		// gives A1 B2 C3 D4 E5 F6.
		for (int i = 5; i >= 0; i--, id >>>= 8) {
			bytes[i] = (byte) id;
		}
		return bytes;
	}

	public static String getAppRandomIdStr() {
		// Zero-padded to 12 hex digits, i.e. 6 bytes: 0x1F gives "00000000001f".
		return String.format(Locale.ENGLISH, "%012x", appRandomId());
	}

	public boolean getPreferenceBoolean(String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defValue);
	}

	public String getPreferenceString(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);
	}

	public boolean isServerApp() {
		return true;
	}
}
