package game;

import app.CoreActivity;
import app.CoreApplication;

/**
 * Static access point to the objects every game variant shares: helper, activity and state.
 * Subclasses hide these methods with narrower return types.
 */
public class CoreGame {

    public static final int PLAYER_LIVES = 3;

    public static boolean SHOW_DEBUG_INFO = false;
    public static boolean SHOW_DEBUG_INFO_VIS = false;
    public static boolean SHOW_TARGET_VIS = false;

    /**
     * Fixed variant flags; only isNeon() is true.
     */
    public static boolean isNeon() { return true; }
    public static boolean isSeattle() { return false; }
    public static boolean isBerlin() { return false; }

    /**
     * These static fields stay null until their setters run, so the getters return null before
     * that.
     */
    private static GameHelper helper = null;
    public static GameHelper helper() { return helper; }
    public static void setHelper(GameHelper helper) {
        CoreGame.helper = helper;
    }

    private static CoreActivity activity = null;
    public static CoreActivity activity() { return activity; }
    public static void setActivity(CoreActivity activity) {
        CoreGame.activity = activity;
    }

    private static GameState state = null;
    public static GameState state() { return state; }
    public static void setState(GameState state) {
        CoreGame.state = state;
    }

    public static String getString(int resId) {
        return CoreApplication.instance().getString(resId);
    }

    /**
     * Called on every touch: the system bars may have come back, so the activity reapplies its
     * fullscreen setting.
     */
    public static void activityUpdateUI() {
        // Read once into a local so a concurrent setActivity(null) cannot slip in between the null
        // check and the call.
        CoreActivity a = activity;
        if (a != null) a.setFullscreen();
    }
}
