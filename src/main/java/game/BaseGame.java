/*
 * Static registry of the game-wide objects: controller, scene, state, download and media managers,
 * and one shared polygon helper, plus a set of static feature flags. Each object is installed by
 * its setter and read through a static getter, which returns null until that setter has run, so
 * helpers such as repaintControlView and canConnectToGame depend on setup order. setState also
 * hands the state to CoreGame, while helper() and activity() cast CoreGame's objects to this app's
 * types.
 */
package game;

import app.BaseActivity;
import app.BaseApplication;

import game.geometry.PolygonHelper;

import media.DownloadManager;
import media.MediaManager;

/**
 * Base game
 *
 * holds the global game objects (controller, scene, state, managers)
 */
public class BaseGame extends CoreGame
{

	public static final boolean polygonVisualisationEnabled = false;

	static boolean isPolygonDrawModeAllowed() { return polygonDrawModeAllowed; }

	/**
	 * Delegates to the installed state, so calling it before setState throws a
	 * NullPointerException.
	 */
	public static boolean isPolygonDrawModeEnabled() { return state().isPolygonDrawModeEnabled(); }

	public static boolean polygonDrawModeAllowed = false;

	public static boolean ENABLE_MOON = true;

	public static float SCENE_POLY_DELAY_MULTIPLE = 1.0f;
	public static boolean SHOW_PROJECTION_BACKGROUND = false;


	public static boolean SHOW_CROSS_MARKS = true;
	public static final boolean logGraphMover = false;

	public static final boolean optimizeForPresentation = true;

	public static int GAME_LEVEL = 0;

	private static boolean initialized = false;
	public static boolean isInitialized() { return initialized; }
	public static void setInitialized(boolean initialized)
	{
		BaseGame.initialized = initialized;
	}

	private static GameController gameController = null;
	public static GameController game() { return gameController; }
	public static void setGame(GameController game)
	{
		BaseGame.gameController = game;
	}

	private static GameScene scene = null;
	public static GameScene scene() { return scene; }
	public static void setScene(GameScene scene)
	{
		BaseGame.scene = scene;
	}

	private static BaseGameState state = null;
	public static BaseGameState state() { return state; }
	public static void setState(BaseGameState state)
	{
		// The state is stored both in CoreGame and here, so the two copies stay equal only when
		// the state is set through this method.
		CoreGame.setState(state);
		BaseGame.state = state;
	}

	private static DownloadManager downloadManager = null;
	public static DownloadManager downloadManager() { return downloadManager; }
	public static void setDownloadManager(DownloadManager downloadManager)
	{
		BaseGame.downloadManager = downloadManager;
	}

	private static MediaManager mediaManager = null;
	public static MediaManager mediaManager() { return mediaManager; }
	public static void setMediaManager(MediaManager mediaManager)
	{
		BaseGame.mediaManager = mediaManager;
	}

	/**
	 * Created once when the class loads; BaseGameState also locks on this instance to guard the
	 * polygon draw-mode flag.
	 */
	private static final PolygonHelper polygonHelper = new PolygonHelper();
	public static PolygonHelper polygonHelper() { return polygonHelper; }

	public static ServerGameHelper helper() { return (ServerGameHelper) CoreGame.helper(); }
	public static BaseActivity activity() { return (BaseActivity) CoreGame.activity(); }


	public static void repaintControlView()
	{
		// Locks the application instance, the same monitor BaseGameState.iterate holds while
		// recoloring banners, so a repaint request does not run during that recoloring.
		synchronized (BaseApplication.instance())
		{
			BaseActivity activity = activity();
			if (activity != null)
			{
				activity.repaintControlView();
			}
		}
	}

	public static boolean canConnectToGame()
	{
		// Connecting is allowed only while an activity exists and no game is running; state() must
		// already be set.
		return activity() != null && !state().isGameRunning();
	}

}
