/*
 * Hosts the game screen. On creation it binds the game, score and control views, loads
 * configuration and polygons from a preferences file, and starts main-thread handler posts that
 * drive iterate(). iterate() runs pending layout and score redraw requests, advances the game
 * state, blinks a Bluetooth discoverable indicator and invalidates views on a schedule derived
 * from its tick counter. Lifecycle callbacks register and release the battery receiver,
 * orientation listener and media router callback, and move rendering between the built-in game
 * view and a presentation on a secondary display. onStop() saves configuration to shared
 * preferences and to the config file, which loadConfiguration() reads back on the next creation.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.preference.PreferenceManager;

import cz.neonproject.neonbase.R;

import display.GameGLRenderer;
import display.ProjectPresentation;

import game.BaseGame;
import game.ControlView;
import game.GameView;
import game.ScoreView;
import game.ServerPlayerInfo;
import game.geometry.Polygon;
import game.geometry.PolygonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import network.BluetoothConnector;

/**
 * BaseGame holds this instance from the end of the initialized path in onCreate() until
 * onDestroy(); the static flags below are shared by every instance.
 */
public class BaseActivity extends CoreActivity {
	
	/**
	 * Created in onCreate(), enabled in onResume() only when the device can report orientation,
	 * and disabled in onStop().
	 */
	OrientationEventListener orientationEventListener = null;
	
	DisplayManager.DisplayListener mDisplayListener = null;
	/**
	 * Replacing this field through setGlRenderer() decides whether textures are loaded, reloaded
	 * or released.
	 */
	private GameGLRenderer glRenderer = null;
	
	public static final boolean enableBitmapProjection = false;
	
	public long timerIterTime = 0;
	/**
	 * Handler used to call the iterate() method.
	 */
	private Handler timerIterateHandler = new Handler();
	/**
	 * One-shot runnable: posted once from onCreate() with no delay and again for each
	 * postIterateHandler() call; unlike the control-view runnable it does not repost itself.
	 */
	private Runnable timerIterateRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	BaseActivity.this.iterate();
	    }
	};
	
	/**
	 * Second handler for the repeating 111 ms tick, first posted 666 ms after onCreate().
	 */
	private Handler timerCtlviewHandler = new Handler();
	private Runnable timerCtlviewRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	// The runnable reposts itself before it iterates, so an exception inside iterate()
	    	// does not stop the periodic tick. The tick goes on while the activity is paused or
	    	// stopped; onDestroy() removes it.
	    	timerCtlviewHandler.postDelayed(this, 111);
	    	BaseActivity.this.iterate();
	    }
	};
	
	/**
	 * Each call adds another pending post, so several calls before they fire queue several extra
	 * iterate() runs.
	 */
	public void postIterateHandler(int delay) {
		timerIterateHandler.postDelayed(timerIterateRunnable, delay);
	}
	
	public static final boolean debugLogDraw = false;	
    
	public static final boolean debugLogMotion = false;	
	
	/**
	 * If modified to true in code, iteration will continue when the activity is not visible.
	 */
	public static boolean debugIterateOnPause = false;
	
	/**
	 * Enables 180 degree rotation handling by device orientation.
	 */
	public static boolean enableReverseRotation = false;
    
    private GameView gameView = null;
    private ScoreView scoreView = null;
    private ControlView controlView = null;
    
    /**
     * Surface.ROTATION_* value last chosen by the orientation listener; starts as ROTATION_0,
     * whose value is 0.
     */
    private int mLastRotation = 0;
       
    /**
     * Listener for battery changes.
     */
    private final PowerConnectionReceiver powerConnectionReceiver = new PowerConnectionReceiver();
    /**
     * Percentage from 0 to 100, taken from the last broadcast that carried a valid level and
     * scale; stays 0 until one arrives.
     */
    private float batteryLevel = 0.0F;
    private boolean batteryCharging = false;
    
    /**
     * Static, so the flag read by iterate() is set for whichever instance iterates next.
     */
    public static void setUpdateMainLayout(boolean updateMainLayout) {
		BaseActivity.updateMainLayout = updateMainLayout;
	}
    
    /**
     * Static so callers without an activity reference can request a score redraw; iterate()
     * invalidates the score view once and clears the flag.
     */
    public static void updateScoreView() {
    	BaseActivity.updateScoreView = true;
    }
    
    public GameGLRenderer getGlRenderer() {
		return glRenderer;
	}

	/**
	 * Textures follow the transition: a different non-null renderer over a non-null one releases
	 * helper and game textures then reloads game textures; null over non-null releases them;
	 * non-null over null loads game textures only; the same renderer, or null over null, only
	 * stores the field.
	 */
	public void setGlRenderer(GameGLRenderer glRenderer) {
		if (this.glRenderer != glRenderer && this.glRenderer != null && glRenderer != null) {
			BaseApplication.logMsg("BaseActivity.setGlRenderer() overwriting previous glRenderer!");
			// When replacing the renderer by another one, restore the textures
			// TODO: How to organize the renderers in order not having multiple?
			BaseGame.helper().deinitTextures();
			BaseGame.game().deinitTextures();
			BaseGame.game().initTextures();
		} else if (this.glRenderer != null && glRenderer == null) {
			// When releasing the renderer, clear the textures
			BaseGame.helper().deinitTextures();
			BaseGame.game().deinitTextures();						
		} else if (this.glRenderer == null && glRenderer != null) {
			// When setting the renderer, initialize the textures
			BaseGame.game().initTextures();
		}
		this.glRenderer = glRenderer;
	}

	/**
	 * Does nothing before onCreate() has bound the control view; resetController() below follows
	 * the same rule.
	 */
	public void connectToPlayer(ServerPlayerInfo playerInfo) {
		if (controlView != null) {
			controlView.connectToPlayer(playerInfo);
		}
	}

	public void resetController() {
		if (controlView != null) {
			controlView.resetController();
		}
	}

	/**
     * BroadcastReceiver for checking battery and charging status
     */
    private class PowerConnectionReceiver extends BroadcastReceiver {
        /**
         * Connected and disconnected actions set the charging flag directly; the battery-changed
         * action derives it from the status extra, where FULL also counts as charging. The level
         * is then recomputed for any action that carries level and scale extras.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) { return; }
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                batteryCharging = true;
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                batteryCharging = false;
            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging =
                        (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL);
                batteryCharging = isCharging;
            }
            // When the extras are absent, the -1 defaults fail the check below and the previous
            // level is kept.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level >= 0 && scale > 0) {
                // Multiplying before dividing keeps the fraction: level 45 with scale 200 gives
                // 4500 / 200 = 22.5.
                batteryLevel = (float)(level * 100) / scale;
            }
        }
    }
    
    /**
     * Turns the screen by 180 degrees when holding the device in reverse position.
     */
    private class GameOrientationEventListener extends OrientationEventListener {
        /**
         * rate is a SensorManager delay constant; onCreate() passes SENSOR_DELAY_NORMAL.
         */
        GameOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Maps the sensor angle to a quarter sector and, only when the sector changes, requests a
         * fixed screen orientation and rotates the control view's parent. Nothing happens unless
         * enableReverseRotation is set. An unknown orientation (-1) matches no sector, so the
         * previous rotation stays. Boundary angles match two tests and the later one wins: 45
         * gives ROTATION_90 and 315 gives ROTATION_270.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // determine our orientation based on sensors
            int rotation = mLastRotation;
            
            if (enableReverseRotation) {
	    		if (orientation >= 315 || (orientation <= 45 && orientation >= 0))
	    			rotation = Surface.ROTATION_0;
	    		if (orientation >= 45 && orientation <= 135)
	    			rotation = Surface.ROTATION_90;
	    		if (orientation >= 135 && orientation <= 225)
	    			rotation = Surface.ROTATION_180;
	    		if (orientation >= 225 && orientation <= 315)
	    			rotation = Surface.ROTATION_270;
	
	            if(rotation != mLastRotation) {
	
	               switch (rotation) {
	                    case Surface.ROTATION_0:
	                    	BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	                    	break;
	                    case Surface.ROTATION_90:
	                    	BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                    	break;
	                    case Surface.ROTATION_180:
	                    	BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                    	break;
	                    case Surface.ROTATION_270:
	                    	BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	                    	break;
	                    default:
	                    	break;
	                }
	            
	               // Relies on the layout set in onCreate(); the listener is only enabled later,
	               // in onResume().
	               ControlView view = (ControlView) BaseActivity.this.findViewById(R.id.control_view);
	               ViewGroup vg = (ViewGroup) view.getParent();
	               
	               if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
	            	   vg.setRotation(180);
	               
	               if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
	            	   vg.setRotation(180);
	               
	               vg.requestLayout();
	            }
	            
	            // Stored after the switch so the next callback only acts when the sector differs.
	            BaseActivity.this.mLastRotation = rotation;
            }
        }
    }

    /**
     * Before the game is initialized, super.onCreate() still runs, since Android requires it, then
     * the loader is started and this activity finishes without binding any views. Otherwise the
     * order is locale, layout, views, configuration, layout request, optional demo, subclass hook,
     * then the first iterate posts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.logMsg("BaseActivity.onCreate()");
        
    	// Locking the application instance makes the initialization check and the registration of
    	// this activity one step for any code that locks the same object.
    	synchronized (BaseApplication.instance()) {
    		if (!BaseGame.isInitialized()) {
    			BaseGame.setActivity(null);
    			super.onCreate(savedInstanceState);
    			LoaderActivity.startNextActivity(false);
    			finish();
                return;
            }

    		// Close loader activity, if it still exists
    		if (BaseApplication.loaderActivity() != null) {
    			BaseApplication.setLoaderActivity(null);
    		}
    		
    		BaseGame.setActivity(this);
    	}
    	
        // Runs before super.onCreate() and setContentView(), so any locale it applies is in effect
        // when the layout inflates.
        BaseApplication.instance().changeLocaleBySettings(getBaseContext());

        super.onCreate(savedInstanceState);
        setFullscreen();
        
        setContentView(R.layout.activity_control);
        
        final ScrollView logScroll = (ScrollView) findViewById(R.id.log_scroll);
        final EditText logText = (EditText) findViewById(R.id.log_text);
        BaseApplication.logListAttach(logScroll, logText);
        // TYPE_NULL keeps the log field from opening a soft keyboard while it still displays text.
        logText.setRawInputType(InputType.TYPE_NULL);
        
        gameView = (GameView) findViewById(R.id.game_view);
        gameView.firstDisplay = true;
        gameView.initRenderer();
		
        scoreView = (ScoreView) this.findViewById(R.id.score_view);
        scoreView.setVisibility(View.INVISIBLE);
        // Both views handle their own touches, so they act as their own listeners.
        scoreView.setOnTouchListener(scoreView);

        controlView = (ControlView) this.findViewById(R.id.control_view);
    	controlView.setOnTouchListener(controlView);

    	BaseApplication.getControlHandler().setGameController(BaseGame.game());
    	    	
    	mediaRouter = (MediaRouter)getSystemService(Context.MEDIA_ROUTER_SERVICE);
    	
    	String androidId = getAndroidID();
    	"230f495db4785163".equals(androidId);
    	
    	// Only constructed here; sensing starts in onResume().
    	orientationEventListener = new GameOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
    	    	
    	// Raises the UI thread to the highest priority its thread group allows; the null check
    	// covers a thread whose group is gone.
    	Thread currentThread = Thread.currentThread();
    	ThreadGroup tg = currentThread.getThreadGroup();
    	
    	if (tg != null)
    		currentThread.setPriority(tg.getMaxPriority());
    	
        listDisplays();
        // Configuration is loaded before the layout request and before the demo starts, so both
        // see the loaded polygons and flags.
        loadConfiguration();
        
        requestMainLayout();

        // firstTime belongs to the application, so only the first activity created in a process
        // starts the demo; recreated activities skip it.
        if (BaseApplication.firstTime) {
        	BaseApplication.firstTime = false;
        	
        	// Triggers demo game after first (cold) start of app
        	BaseGame.state().startDemo();
        }
        
        afterOnCreate();
        
        // The first iterate() runs once the main looper reaches this post, after onCreate() has
        // returned.
        timerIterateHandler.postDelayed(timerIterateRunnable, 0);
        
        // Periodic iteration which also refreshes the control view
        timerCtlviewHandler.postDelayed(timerCtlviewRunnable, 666);
    }
    
    /**
     * Hook for subclasses, called at the end of onCreate().
     */
    public void afterOnCreate() {
    	
    }
    
    public float getBatteryLevel() {
    	return batteryLevel;
    }
    
    public boolean isBatteryCharging() {
    	return batteryCharging;
    }
    
    /**
     * Logs the displays known to the {@link DisplayManager}.
     */
    public void listDisplays() {
        // The index logged for each display is its position in the array returned here.
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display disp = displays[i];
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Display %d: %s\n", i, disp.toString()), true);
        }
    }
    
    private MediaRouter mediaRouter;
    private ProjectPresentation mPresentation;

    /**
     * Every route event re-evaluates which display, if any, should show the presentation.
     */
    private final MediaRouter.SimpleCallback mediaRouterCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            CoreApplication.logMsg("onRouteSelected: type=" + type + ", info=" + info);
            updatePresentation();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            CoreApplication.logMsg("onRouteUnselected: type=" + type + ", info=" + info);
            updatePresentation();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            CoreApplication.logMsg("onRoutePresentationDisplayChanged: info=" + info);
            updatePresentation();
        }
    };
    
    @Override
    protected void onResume() {
        CoreApplication.logMsg("BaseActivity.onResume()");
        super.onResume();
        // Added here and removed in onPause(), so routes are only tracked in the foreground; the
        // updatePresentation() call below picks up changes made while paused.
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mediaRouterCallback);
        updatePresentation();
        
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to onReceive() at once.
        registerReceiver(powerConnectionReceiver, ifilter);
        
        //enable orientation listener
        if (orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        } else{
        	orientationEventListener.disable();
        }
        
        // The game state hears about the resume only after the presentation and listeners are set
        // up.
        BaseGame.state().activityResume();
    }

    @Override
    protected void onPause() {
        CoreApplication.logMsg("BaseActivity.onPause()");
        mediaRouter.removeCallback(mediaRouterCallback);
        updateContents();
        
        BaseGame.state().activityPause();
        
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        CoreApplication.logMsg("BaseActivity.onStop()");
        // Matches the registration made in onResume().
        unregisterReceiver(powerConnectionReceiver);
        
        //orientation listener
        orientationEventListener.disable();
          
        BaseGame.state().activityStop();
        
        saveConfiguration();
        
        // mPresentation is cleared right after dismiss(), so when the dismiss listener runs, its
        // identity check fails and it does not call updateContents().
        if (mPresentation != null) {
            CoreApplication.logMsg("Dismissing presentation because the activity is no longer visible.");
            mPresentation.dismiss();
            mPresentation = null;
        }
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CoreApplication.logMsg("BaseActivity.onDestroy()");
        // Stops the repeating tick; after the next line BaseGame no longer refers to this
        // instance.
        timerCtlviewHandler.removeCallbacks(timerCtlviewRunnable);
        BaseGame.setActivity(null);
        super.onDestroy();
    }

    /**
     * Shows or dismisses the presentation based on the display found by the media router.
     */
    private void updatePresentation() {
        // Get the selected route for remote display.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        // A missing route, or a route with no presentation display, yields null, which dismisses
        // any current presentation below.
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;

        // Dismiss the old presentation if the display has changed.
        if (mPresentation != null && mPresentation.getDisplay() != presentationDisplay) {
            CoreApplication.logMsg("Dismissing presentation because the current route no longer has a presentation display.");
            mPresentation.dismiss();
            mPresentation = null;
        }

        // Show a new presentation if needed.
        if (mPresentation == null && presentationDisplay != null) {
            CoreApplication.logMsg("Showing presentation on display: " + presentationDisplay);
            // Only created here; it is shown by the updateContents() call at the end of this
            // method.
            mPresentation = new ProjectPresentation(this, presentationDisplay);
            mPresentation.setOnDismissListener(mOnDismissListener);
            // updateContents() performs show()
        }
        
        updateContents();
    }

    /**
     * Listens for when presentations are dismissed.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Only the current presentation counts; dismissals of one already replaced or cleared
            // are ignored.
            if (dialog == mPresentation) {
                CoreApplication.logMsg("Presentation was dismissed.");
                mPresentation = null;
        		
                updateContents();
            }
        }
    };

    /**
     * Returns true if there is a presentation showing.
     */
    public boolean isPresentation() {
        return mPresentation != null;
    }
    
    /**
     * Updates the contents of the activity and presentation, if possible.
     */
    private void updateContents() {
		// With a presentation, the built-in game view is hidden and paused and the presentation's
		// surface view renders instead; without one, the built-in view is shown and resumed.
		if (mPresentation != null) {
    		gameView.setVisibility(View.INVISIBLE);
    		gameView.onPause();
    		
    		try {
    			// Runs on every update; calling show() on a dialog that is already showing does
    			// not create a second one.
    			mPresentation.show();
        	} catch(WindowManager.InvalidDisplayException ex) {
                // Couldn't show presentation - display was already removed
                CoreApplication.logMsg ("Couldn't show presentation!  Display was removed in the meantime." + ex.getMessage());
                mPresentation = null;
            }
    		if (mPresentation != null) {
    	        mPresentation.getSurfaceView().setVisibility(View.VISIBLE);
    	        mPresentation.getSurfaceView().onResume();
    		}
    		
    		scoreView.setVisibility(View.VISIBLE);
    	} else {
    		scoreView.setVisibility(View.VISIBLE);
    		gameView.setVisibility(View.VISIBLE);
    		
    		gameView.onResume();
    	}
        
        requestMainLayout();
    }
    
    /**
     * Dismisses any presentation and pauses the built-in game view, so neither surface keeps
     * rendering the game.
     */
    public void stopProjection() {
    	if (mPresentation != null) {
            CoreApplication.logMsg("Dismissing presentation because the activity ends.");
            mPresentation.dismiss();
            mPresentation = null;
        }
    	
        gameView.setVisibility(View.INVISIBLE);
        gameView.onPause();
    }

    /**
     * Static flags shared by all instances: set by requestMainLayout(), setUpdateMainLayout() and
     * updateScoreView(), and read by iterate().
     */
    private static boolean updateMainLayout = false;
    private static boolean updateScoreView = false;
    /**
     * Advances only on visible ticks (or with debugIterateOnPause) and drives the blink and redraw
     * schedules; reset to 0 when Bluetooth becomes discoverable.
     */
    public int iterations = 0;
    /**
     * Last discoverable state seen, kept to detect a change between ticks.
     */
    private boolean oldBtDiscoverable = false;
    
    /**
     * Applies the log visibility setting and relays out the control view; the null checks cover
     * calls made before setContentView().
     */
    public synchronized void mainLayout() { 
        EditText logText = (EditText) findViewById(R.id.log_text);
        if (logText != null) {
        	logText.setVisibility(BaseApplication.enableLogVisibility ? View.VISIBLE : View.INVISIBLE);
        }
        
        ControlView view = (ControlView) findViewById(R.id.control_view);
        if (view != null) {
        	view.requestLayout();
        }
    }
    
    /**
     * Requests mainLayout() at the next iteration.
     */
    public synchronized void requestMainLayout() {
    	updateMainLayout = true;
    }
    
	/**
	 * Runs on the main thread from both handler runnables. Layout and score requests are served
	 * even when hidden; the counter and the Bluetooth blink advance only while visible or with
	 * debugIterateOnPause; the game state iterates on every call.
	 */
	public void iterate() {
		synchronized(this) {
	    	if (updateMainLayout) {
	    		mainLayout();
	    	}
		}
    	
		synchronized(this) {
	    	if (updateScoreView) {
	    		scoreView.invalidate();
	    		updateScoreView = false;
	    	}
		}
		
		if (isActivityVisible() || debugIterateOnPause) {
    	
	    	iterations++;
	    	
	    	boolean light = false;
	    	
	    	if (BaseApplication.getBluetoothConnector() != null) {
	    		if (oldBtDiscoverable != BaseApplication.getBluetoothConnector().isDiscoverable()) {
	    			if (!oldBtDiscoverable)
	    				iterations = 0;
	    			oldBtDiscoverable = BaseApplication.getBluetoothConnector().isDiscoverable();
	    		}
	    	
		    	// Blink the discovering LED while discoverable
		    	if (BaseApplication.getBluetoothConnector().isDiscoverable())
		    		light = ((iterations % 161) < 7);
	    	
	    		// When not discoverable the light value stays false, so the indicator is switched
	    		// off once and then left alone.
	    		if (BluetoothConnector.bluetoothDiscoveringLEDState != light) {
	    			BluetoothConnector.bluetoothDiscoveringLEDState = light;
	    			
	    			if (controlView != null)
	    				controlView.invalidate();  // Only once upon state change
	    		}
	    	}
		}
	    	
    	// Called whether or not the activity is visible.
    	BaseGame.state().iterate();
    	
    	// Every 7th counted tick, about every 777 ms at the 111 ms rate; while hidden the counter
    	// stays fixed, so the test gives the same answer on each call.
    	if ((iterations % 7) == 0) {
    		scoreView.invalidate();
    	}

    	// Redraws on multiples of 7, and on multiples of 3 as well while the game is paused or
    	// over: 3, 6, 7, 9, 12, 14 and so on.
    	if (((iterations % 7) == 0) || (((iterations % 3) == 0) && (BaseGame.state().isGamePaused() || BaseGame.state().isGameOver()))) {
    		controlView.invalidate();
    	}
    }
    
    public void repaintControlView() {
    	controlView.invalidate();
    }
        
    public ControlView getControlView() {
		return controlView;
	}

	/**
	 * Debuggable builds use the application's configured directory name, other builds a fixed
	 * config directory; the trailing slash lets file names be appended directly.
	 */
	public String getConfigPath() {
	    boolean debuggable = CoreApplication.isDebuggable();
	    
	    if (debuggable) {
	    	return BaseApplication.getAppStoragePath() + "/" + BaseApplication.instance().getConfigDirectory() + "/";
	    } else {
	    	return BaseApplication.getAppStoragePath() + "/config/";
	    }
	}
	
	public File getConfigFilename() {
		return new File(getConfigPath() + "preferences.txt");
	}
	
	/**
	 * Names carry only the hour, so backups made within the same hour overwrite each other.
	 */
	public File getBackupFilename() {
		// Format: YYYY-MM-DD_HH
		String tmpDate = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.ENGLISH).format(new Date());
		String filename = String.format("backup-%s.txt", tmpDate);

		return new File(getConfigPath() + filename);
	}
	
	/**
	 * If the config file is missing, the FileNotFoundException is caught and printed and no backup
	 * is written.
	 */
	public void backupConfig() {
		
		try (InputStream in = new FileInputStream(getConfigFilename())) {
			try (OutputStream out = new FileOutputStream(getBackupFilename())) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing file is created from the raw default resource, loaded into the activity's
	 * preferences, stripped of version and shortcutAdded, and written back. An existing file is
	 * loaded into the activity's preferences. Whenever loading returns false or throws, the
	 * default shared preferences are used instead.
	 */
	private SharedPreferences loadPreferences() {
		
		File prefsFile = getConfigFilename();

		// Records the last step reached so the logged error shows where it failed: 2 means the
		// first read, 3 the write, 4 a later read or a close, 6 or 7 editing or writing back.
		int readingPhase = 0;
		
		// Test is preferences file exists
		if (!prefsFile.exists()) {
	        try {		// Copies the default preferences file from raw resources
	        	File configDirectory = new File(getConfigPath());
	        	if (!configDirectory.exists()) {
	        		configDirectory.mkdirs();
	        	}
	        	
	            prefsFile.createNewFile();
	            FileOutputStream out = new FileOutputStream(prefsFile);

	            Resources res = getResources();
	            
	            InputStream in = res.openRawResource(R.raw.default_preferences);
	            readingPhase = 1;
	            
	            int len;
	            byte[] buf = new byte[1024];
	            readingPhase = 2;
	            while ((len = in.read(buf)) != -1) {
	            	readingPhase = 3;
	                out.write(buf, 0, len);
	                readingPhase = 4;
	            }
	            in.close();
	            out.close();
	            readingPhase = 5;

				SharedPreferences dprefs = getPreferences(Context.MODE_PRIVATE);
	
				// Initialize preferences in current activity
				if (!Preferences.loadSharedPreferencesFromFile(dprefs, prefsFile)) {	// Use default file
					dprefs = PreferenceManager.getDefaultSharedPreferences(this);
				}

				readingPhase = 6;
				Editor ed = dprefs.edit();
				// With these keys removed, loadConfiguration() sees an empty version and
				// shortcutAdded false, so a fresh default config also adds the shortcut.
				ed.remove("version");
				ed.remove("shortcutAdded");
				ed.apply();
				
				readingPhase = 7;
				// Writes the stripped values back so the file on disk matches what was loaded.
				Preferences.saveSharedPreferencesToFile(dprefs, prefsFile);
	                    	            
				return dprefs;

			} catch (Exception ex) {
				CoreApplication.logMsg(String.format(Locale.ENGLISH, "Reading file preferences: err=%d, %s", readingPhase, ex.getMessage()));
			
				readingPhase = 8;
				// If this fallback throws too, execution continues to the existing-file path
				// below, which tries once more.
				try {
					return PreferenceManager.getDefaultSharedPreferences(this);
				} catch (Exception ex2) {
					CoreApplication.logMsg(String.format(Locale.ENGLISH, "Reading default shared preferences: err=%d, %s", readingPhase, ex2.getMessage()));
				}
			}
		}
	
		readingPhase = 9;
		try {
			SharedPreferences dprefs = null;
			dprefs = getPreferences(Context.MODE_PRIVATE);
			
			readingPhase = 10;
			// Initialize preferences in current activity
			if (!Preferences.loadSharedPreferencesFromFile(dprefs, prefsFile)) {	// Use default file
				dprefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			
			return dprefs;
		} catch (Exception ex) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "Reading default shared preferences (2): err=%d, %s", readingPhase, ex.getMessage()));
		}
		
		// Last resort after both load attempts have failed.
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Marker files are checked first; the enable marker comes after the disable marker, so with
	 * both present polygon drawing stays allowed. Then come the run counter, shortcut check, local
	 * player, polygons and game level, and finally the preference-backed flags.
	 */
	public void loadConfiguration() {
		// Feature switches by marker files in config path
		
		String polygonModeDisabledFilePath = getConfigPath() + "polygon-disable.txt";
		File polygonModeDisabledFile = new File(polygonModeDisabledFilePath);
		if (polygonModeDisabledFile.exists())
			BaseGame.polygonDrawModeAllowed = false;

		String polygonModeEnabledFilePath = getConfigPath() + "polygon-enable.txt";
		File polygonModeEnabledFile = new File(polygonModeEnabledFilePath);
		if (polygonModeEnabledFile.exists())
			BaseGame.polygonDrawModeAllowed = true;
		
		String disableMoonPath = getConfigPath() + "disable-moon.txt";
		File disableMoonFile = new File(disableMoonPath);
		if (disableMoonFile.exists())
			BaseGame.ENABLE_MOON = false;
		
		String polygonFlashLongerName = getConfigPath() + "polygon-stay-longer.txt";
		File polygonFlashLongerFile = new File(polygonFlashLongerName);
		if (polygonFlashLongerFile.exists())
			BaseGame.SCENE_POLY_DELAY_MULTIPLE = 3;
				
		SharedPreferences dprefs = loadPreferences();
		
		int appRunsLocal = dprefs.getInt("appRuns", 0);
		// Raised by one on every load; saveConfiguration() writes the new count back.
		setAppRuns(appRunsLocal + 1);
		CoreApplication.logMsg("BaseActivity: appRuns=" + getAppRuns());
		
		String version = dprefs.getString("version", "");
		boolean shortcutAdded = dprefs.getBoolean("shortcutAdded", false);
		// The shortcut is added on first use and again whenever the stored version differs from
		// the running app version.
		if (!shortcutAdded || !version.equals(getAppVersion())) {
			addShortcut();
			setShortcutAdded(true);
		}
		
		boolean localPlayerLocal = dprefs.getBoolean("localPlayerEnabled", false);
		BaseGame.state().setLocalPlayer(localPlayerLocal);
		
		// Cleared first so repeated loads do not stack duplicate polygons.
		BaseGame.polygonHelper().getPolygons().clear();
		
		int polygonCount = 0;
		if (BaseGame.isNeon()) {
			polygonCount = dprefs.getInt("PolygonCount", 0);
		} else {
			polygonCount = 0;
		}
		
		// Keys are 1-based and share one number per polygon: a PolygonCount of 2 reads Polygon1,
		// PolygonPlaces1 and PolygonType1, then the same keys ending in 2, matching
		// saveConfiguration(). Polygons with empty points are skipped.
		for (int polc = 1; polc <= polygonCount; polc ++) {
			String polygonKey = "Polygon" + polc;
			String polyPlacesKey = "PolygonPlaces" + polc;
			String polyTypeKey = "PolygonType" + polc;
			
			String polyPoints = dprefs.getString(polygonKey, "");
			String polyPlaces = dprefs.getString(polyPlacesKey, "none");
			int typeBits = dprefs.getInt(polyTypeKey, 0);
			
			if (!polyPoints.isEmpty()) {
				BaseGame.polygonHelper().addPolygonFromString(polyPoints, polyPlaces, typeBits);
			}
		}
		
		// Older single polygon entry
		if (BaseGame.polygonHelper().getPolygons().isEmpty() && dprefs.contains("polyPoints")) {
			String polyPoints = dprefs.getString("polyPoints", "none");
			if (!polyPoints.isEmpty()) {
				BaseGame.polygonHelper().addPolygonFromString(polyPoints, "", 0);
			}
		}
		
		// Guarantees at least one polygon so setActivePolygon(0) has an index to use; the new
		// empty polygon starts in vertex-adding mode.
		if (BaseGame.polygonHelper().getPolygons().size() == 0) {
			BaseGame.polygonHelper().addNewPolygon();
			BaseGame.polygonHelper().setCommand(PolygonHelper.Command.ADD_VERTEX);
		}
		
		BaseGame.polygonHelper().setActivePolygon(0);
		
		BaseGame.GAME_LEVEL = dprefs.getInt("gameLevel", 0);

		loadConfigPreferences();
	}
	
	/**
	 * Shares SettingsHelper.syncLock with saveConfiguration(), so settings are never reloaded in
	 * the middle of a save.
	 */
	public void loadConfigPreferences() {
		synchronized (SettingsHelper.syncLock) {
			BaseGame.helper().reloadSettings();
			
			BaseGame.SHOW_CROSS_MARKS = CoreApplication.instance().getPreferenceBoolean("cross_marks", true);
			BaseGame.SHOW_PROJECTION_BACKGROUND = CoreApplication.instance().getPreferenceBoolean("secondary_display_background", false);
			
			// The chained assignment sets the BaseGame flag and the BaseApplication flag to the
			// same preference value.
			BaseGame.SHOW_DEBUG_INFO = BaseApplication.enableLogVisibility = CoreApplication.instance().getPreferenceBoolean("debug_info", false);
			BaseGame.SHOW_DEBUG_INFO_VIS = BaseApplication.debugRoomStats = CoreApplication.instance().getPreferenceBoolean("debug_info_vis", false);
			BaseGame.SHOW_TARGET_VIS = CoreApplication.instance().getPreferenceBoolean("target_vis", false);
		}
	}
	
	/**
	 * True only while commit() runs in saveConfiguration().
	 */
	private boolean saveInProgress = false;
	
	boolean isSaving() {
		return saveInProgress;
	}

	/**
	 * Clears the default shared preferences and writes the full set again, so any key not written
	 * here is dropped. It then exports them to the config file and, if polygons changed, copies
	 * that file to an hourly backup.
	 */
	public void saveConfiguration() {
		synchronized (SettingsHelper.syncLock) {
			SharedPreferences dprefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			Editor editor = dprefs.edit();
	
			editor.clear();
			
			editor.putString("version", getAppVersion());
			editor.putBoolean("shortcutAdded", getShortcutAdded());
			
			editor.putInt("appRuns", getAppRuns());
			int polc = 1;
			
			editor.putInt("PolygonCount", BaseGame.polygonHelper().getPolygons().size());
			for (Polygon polygon: BaseGame.polygonHelper().getPolygons()) {
				String polygonKey = "Polygon" + polc;
				String polyPlacesKey = "PolygonPlaces" + polc;
				// The post-increment comes after the third key is built, so all three keys of one
				// polygon share the same number.
				String polyTypeKey = "PolygonType" + polc++;
				
				editor.putString(polygonKey, polygon.getPointsString());
				editor.putString(polyPlacesKey, polygon.getPlacesString());
				editor.putInt(polyTypeKey, polygon.getTypeBits());
			}
			
			editor.putBoolean("localPlayerEnabled", BaseGame.state().isLocalPlayer());
			editor.putInt("gameLevel", BaseGame.GAME_LEVEL);
			
			editor.putInt("game_height", BaseGame.helper().retrieveGameHeight());
			editor.putBoolean("game_fullscreen", BaseGame.helper().enableFullscreen);
			String aspectRatio = CoreApplication.instance().getPreferenceString("aspect_ratio", "4to3");
			editor.putString("aspect_ratio", aspectRatio);
			String gameLanguage = CoreApplication.instance().getPreferenceString("game_language", "default");
			editor.putString("game_language", gameLanguage);
			
			editor.putBoolean("secondary_display_background", BaseGame.SHOW_PROJECTION_BACKGROUND);
			editor.putBoolean("cross_marks", BaseGame.SHOW_CROSS_MARKS);
			
			editor.putBoolean("debug_info", BaseGame.SHOW_DEBUG_INFO);
			editor.putBoolean("debug_info_vis", BaseGame.SHOW_DEBUG_INFO_VIS);
			editor.putBoolean("target_vis", BaseGame.SHOW_TARGET_VIS);
			
			try {
				saveInProgress = true;
				// commit() writes synchronously, so the saving flag covers the whole write.
				editor.commit();
			} catch (Exception ex) {
		        BaseApplication.logMsg("BaseActivity.saveConfiguration() editor.commit()");
			} finally {
				saveInProgress = false;
			}
			// Save to file in config directory
           	Preferences.saveSharedPreferencesToFile(dprefs, getConfigFilename());
           	
           	// Create configuration backup when polygons were changed and saved
           	if (BaseGame.polygonHelper().isDataModified()) {
           		// Runs after the export above, so the backup holds the newly saved data.
           		backupConfig();
           	}
           	// Cleared whether or not a backup was written, so the next backup needs a new polygon
           	// change.
           	BaseGame.polygonHelper().setDataModified(false);
        }
	}
    
}
