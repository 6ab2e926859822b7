/*
 * Detects desktop mode through reflection and caches the results in public static fields.
 * dexModeEnabled reads a flag on the current Configuration and returns false when those fields are
 * absent. checkDesktopMode queries the "desktopmode" system service for its state and sets
 * dexEnabled, dexDualMode, dexStandaloneMode and dexModeString from it. Reflection failures are
 * logged rather than thrown.
 */
package display;

import android.content.Context;
import android.content.res.Configuration;

import app.CoreApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DexUtil {
    public static boolean dexModeEnabled(final Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Only this overload stores into the static dexModeEnabled; the Configuration overload
        // just returns its answer.
        dexModeEnabled = dexModeEnabled(config);
        return dexModeEnabled;
    }


    public static boolean dexModeEnabled(final Configuration config) {
        try {
            Class<?> configClass = config.getClass();
            // Both fields are looked up by name at runtime, and for the static constant the object
            // passed to getInt is ignored. If either field is missing, the catch logs it and false
            // is returned.
            int enabledConstant = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass);
            return configClass.getField("semDesktopModeEnabled").getInt(config) == enabledConstant;
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            String msg = String.format(Locale.ENGLISH, "DexUtil.dexModeEnabled() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
        return false;
    }

    public static void checkDesktopMode(final Context context) {
        // A null service means no desktop-mode manager is available, and the flags keep their
        // previous values.
        Object desktopModeManager = context.getApplicationContext().getSystemService("desktopmode");
        if (desktopModeManager != null) {
            try {
                Method getDesktopModeStateMethod = desktopModeManager.getClass()
                        .getDeclaredMethod("getDesktopModeState");
                Object desktopModeState = getDesktopModeStateMethod.invoke(desktopModeManager);
                if (desktopModeState == null) {
                    // A null state (early after boot or during a mode change) is logged by the catch
                    // below and the flags keep their values.
                    throw new AssertionError("getDesktopModeState() returned null");
                }
                Class<?> clsDesktopModeState = desktopModeState.getClass();
                Method getEnabled = clsDesktopModeState.getDeclaredMethod("getEnabled");
                int enabled = (int) getEnabled.invoke(desktopModeState);
                int enabledConstant = clsDesktopModeState.getDeclaredField("ENABLED")
                        .getInt(clsDesktopModeState);
                // Flags are written one at a time, so a lookup that fails further down leaves the
                // earlier ones updated. For example, without DISPLAY_TYPE_DUAL, dexEnabled is new
                // while dexDualMode and dexStandaloneMode keep their old values.
                dexEnabled = enabled == enabledConstant;
                Method getDisplayType = clsDesktopModeState.getDeclaredMethod("getDisplayType");
                int displayType = (int) getDisplayType.invoke(desktopModeState);
                int dualDisplayType = clsDesktopModeState.getDeclaredField("DISPLAY_TYPE_DUAL")
                        .getInt(clsDesktopModeState);
                dexDualMode = dexEnabled && displayType == dualDisplayType;
                int singleDisplayType = clsDesktopModeState.getDeclaredField("DISPLAY_TYPE_STANDALONE")
                        .getInt(clsDesktopModeState);
                dexStandaloneMode = dexEnabled && displayType == singleDisplayType;

                // Holds the name of the matching display type. It is empty when desktop mode is
                // off or the type is neither dual nor standalone.
                dexModeString = (dexDualMode ? "DISPLAY_TYPE_DUAL" : "") + (dexStandaloneMode ? "DISPLAY_TYPE_STANDALONE" : "");
                String msg = String.format(Locale.ENGLISH, "DexUtil.checkDesktopMode() %s", dexModeString);
                CoreApplication.logMsg(msg);

            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | AssertionError e) {
                String msg = String.format(Locale.ENGLISH, "DexUtil.checkDesktopMode() err=%s", e.getMessage());
                CoreApplication.logMsg(msg);
            }
        } else {
            // Device does not support Samsung DeX or called too early on boot
            String msg = String.format(Locale.ENGLISH, "DexUtil.checkDesktopMode() Device does not support Samsung DeX or called too early on boot");
            CoreApplication.logMsg(msg);
        }
    }

    /**
     * Updated only by dexModeEnabled(Context); the four fields below are updated only by
     * checkDesktopMode.
     */
    public static boolean dexModeEnabled = false;
    public static boolean dexEnabled = false;
    public static boolean dexDualMode = false;
    public static boolean dexStandaloneMode = false;
    public static String dexModeString = "";
}
