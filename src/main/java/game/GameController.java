/*
 * Runs the per-step game logic that sits beside the scene: it sets up a 1000-wide game area, a
 * background element and four corner cross marks, and registers them in the scene's element sets.
 * It also keeps its own list of the elements it added, so their textures can be initialised,
 * released or reset together when the GL surface changes. Each gameStep, unless the game is
 * paused, runs a timer that may spawn a moon effect and then keeps a polygon-editing background in
 * step with polygon draw mode. The rendering list is guarded by locking the controller, and the
 * polygon helper is locked while its polygons are read. init must run before reset or
 * addSceneObjects, because those reuse the objects it creates.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.elements.BackgroundRectangle;
import game.elements.CrossMark;
import game.elements.SceneElement;
import game.elements.ScenePolygon;
import game.elements.player.Player;
import game.geometry.Polygon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import network.ControlHandler;

public abstract class GameController {

    /**
     * Measured in seconds and compared with the seconds elapsed since the last moon was created.
     */
    private static final int MOON_INTERVAL = 120;

    private static int elementNo = 0;

    /**
     * Returns the current counter value and then increments it, so successive calls yield 0, 1, 2
     * and so on. The counter is static, so all controllers share it.
     */
    public static int getNewElementNo() {
        return elementNo++;
    }

    /**
     * Holds the elements this controller added to the scene, for texture lifecycle calls; every
     * access locks this controller.
     */
    private final ArrayList<SceneElement> renderingElements = new ArrayList<SceneElement>();

    SpriteFactory spriteFactory;

    private PointF gameSize = new PointF();
    private RectF gameArea = new RectF();
    /**
     * Seconds left until the next effect check; 0 means no check is scheduled.
     */
    private float newEffectInterval = 0.f;
    /**
     * Wall-clock milliseconds of the last moon creation. It starts at 0, so the first check sees
     * an elapsed time far above MOON_INTERVAL.
     */
    private double moonEffect = 0.f;
    private Set<CrossMark> crossMarks;
    public SceneElement elementMoon = null;
    private SceneElement backgroundNY;
    /**
     * Lets the "moon due" log line fire once, until a moon is actually created.
     */
    private boolean logMoonOnce = true;


    public GameController() {
        init();
    }

    /**
     * The area corners feed the cross-mark positions and the background centre, so this must run
     * before initSceneObjects.
     */
    public void reloadSettings() {
        gameSize.set(1000f, GameHelper.GAME_HEIGHT);
        gameArea.set(0f, 0f, 1000f, GameHelper.GAME_HEIGHT);
    }

    public void processMenuFunction(String function) {

    }

    /**
     * Called from GameScene.calculateFrame after the element sets have stepped. While paused, the
     * effect timer and polygon state freeze. Exceptions are logged here so they do not reach the
     * frame loop.
     */
    public void gameStep(double dt) {

        try {
            if (BaseGame.state().isGamePaused())
                return;

            ProcessEffects(dt);
            ProcessPolygon(dt);

        } catch (Exception e) {
            final String msg = String.format(Locale.ENGLISH,
                    "GameController.gameStep() err=%s",
                    e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    public PointF getGameSize() {
        return gameSize;
    }

    public RectF getGameArea() {
        return gameArea;
    }

    public void vibrate(long milliseconds[], int repeat) {
        BaseApplication.instance().getVibrator().vibrate(milliseconds, repeat);
    }

    /**
     * crossMarks is null until initSceneObjects has run.
     */
    public void rotateCorners() {
        for (CrossMark cm : crossMarks) {
            cm.randomRotation();
        }
    }


    public boolean isPolygonSatisfying(Polygon polygon) {
        return false;
    }

    public void DrawPolygon() {

        if (!BaseGame.isPolygonDrawModeEnabled())
            return;

        BaseGame.polygonHelper().polygonDrawMode();
    }

    /**
     * Returns true when draw mode is off; otherwise it returns the polygon helper's result for the
     * touch.
     */
    boolean TouchPolygon(MotionEvent event) {
        if (!BaseGame.isPolygonDrawModeEnabled()) {
            return true;
        }

        return BaseGame.polygonHelper().TouchPolygon(event);
    }

    /**
     * Holds the helper's lock while iterating, so other code that locks the helper cannot change
     * the list mid-loop. Each LIGHTNING polygon is wrapped in a new ScenePolygon.
     */
    public void prepareGamePolygons() {
        synchronized (BaseGame.polygonHelper()) {
            for (Polygon p : BaseGame.polygonHelper().getPolygons()) {

                // only lightning polygons are added to the scene
                if (!p.getType().contains(Polygon.PolygonType.LIGHTNING)) {
                    continue;
                }

                final ScenePolygon scenePolygon = new ScenePolygon(p);
                BaseGame.scene().triangleBackgroundElements.add(scenePolygon);
            }
        }
    }

    public void init() {

        reloadSettings();

        initSceneObjects();
    }

    /**
     * Releases the textures of the tracked elements before forgetting them. Because moonEffect
     * goes back to 0, the next effect check treats the moon as long overdue. addSceneObjects then
     * re-registers the background and cross marks.
     */
    public void reset() {
        deinitTextures();

        synchronized (this) {
            renderingElements.clear();
        }

        newEffectInterval = 0.f;
        moonEffect = 0.f;
        elementMoon = null;

        addSceneObjects();
    }

    /**
     * With the area from reloadSettings, the background is centred at x=500 and the marks sit at
     * (0,0), (0,H), (1000,0) and (1000,H), where H is GAME_HEIGHT.
     */
    private void initSceneObjects() {

        // -- background
        backgroundNY = new SceneElement();
        backgroundNY.setGlElement(
                ServerGameHelper.texBackground
        );
        backgroundNY.setSize(BaseGame.helper().getGameSize());
        backgroundNY.getPosition().x = gameArea.width() / 2;
        backgroundNY.getPosition().y = gameArea.height() / 2;
        backgroundNY.setFadeInterval(0);

        // -- corner crossmarks
        crossMarks = new HashSet<CrossMark>();
        crossMarks.add(new CrossMark(
                gameArea.left,
                gameArea.top
        ));
        crossMarks.add(new CrossMark(
                gameArea.left,
                gameArea.bottom
        ));
        crossMarks.add(new CrossMark(
                gameArea.right,
                gameArea.top
        ));
        crossMarks.add(new CrossMark(
                gameArea.right,
                gameArea.bottom
        ));
    }

    /**
     * The background goes into projectionElements without being tracked, so this class's texture
     * methods never touch it. Cross marks are tracked and only shown when SHOW_CROSS_MARKS is set.
     */
    void addSceneObjects() {
        // -- background
        BaseGame.scene().projectionElements.add(backgroundNY);

        // -- corner crossmarks
        if (BaseGame.SHOW_CROSS_MARKS) {
            for (CrossMark cm : crossMarks) {
                cm.getSize().set(100, 100);
                addRenderingElement(cm);
            }
            rotateCorners();
        }

        // The download manager can be absent, so its visualizers are updated only when it exists.
        if (BaseGame.downloadManager() != null)
            BaseGame.downloadManager().updateVisualizers();
    }

    /**
     * Adds the element to the scene's main element set and tracks it for texture handling.
     */
    public void addRenderingElement(SceneElement element) {
        BaseGame.scene().addElement(element);
        synchronized (this) {
            renderingElements.add(element);
        }
    }

    void addBackgroundElement(SceneElement element) {
        BaseGame.scene().backgroundElements.add(element);
        synchronized (this) {
            renderingElements.add(element);
        }
    }

    /**
     * Only stops tracking the element; it stays in whatever scene set it was added to.
     */
    public void removeRenderingElement(SceneElement element) {
        synchronized (this) {
            renderingElements.remove(element);
        }
    }

    /**
     * The moon is drawn with the background set and is tracked like other rendering elements.
     */
    public void createMoonEffect() {

        elementMoon = SpriteFactory.CreateMoonEffect();
        addBackgroundElement(elementMoon);
    }

    /**
     * On the first call newEffectInterval is 0, so only a new check is scheduled. Later calls
     * subtract dt; with dt=0.1 and an interval of 5.4, the check runs on the 54th step. When it
     * runs, a moon is created only if moons are enabled, more than 120 s have passed since the
     * last one and none is active.
     */
    private void ProcessEffects(double dt) {

        if (newEffectInterval > 0) {

            newEffectInterval -= dt;
            if (newEffectInterval <= 0) {
                newEffectInterval = 0;

                // Gives elapsed seconds as a double; moonEffect is a double, so the difference is
                // not integer-divided.
                double lastMoonEffect = (System.currentTimeMillis() - moonEffect) / 1000;
                if (lastMoonEffect > MOON_INTERVAL && logMoonOnce) {
                    logMoonOnce = false;
                    CoreApplication.logMsg(String.format(Locale.ENGLISH,
                                    "GameController.ProcessEffects() elementMoon=%s",
                                    (elementMoon == null) ? "-" : elementMoon.getName()
                            )
                    );
                }

                // Within this class, elementMoon returns to null only in reset, so a second moon
                // needs a reset first.
                if (BaseGame.ENABLE_MOON && lastMoonEffect > MOON_INTERVAL && elementMoon == null) {

                    moonEffect = System.currentTimeMillis();
                    createMoonEffect();
                    logMoonOnce = true;
                }
            }
        }

        // schedule the next effect check
        if (newEffectInterval == 0) {
            // nextFloat lies in [0,1), so the next check falls between 5 and 6 seconds away.
            newEffectInterval = 5 + CoreApplication.rand.nextFloat() * 1.f;
        }
    }

    /**
     * Draw-mode state seen at the last update; a mismatch triggers showing or hiding the
     * background.
     */
    private boolean polygonBackgroundEnabled = false;
    private BackgroundRectangle polygonBackground = null;

    /**
     * Locks both this controller and the polygon helper. The gray rectangle and the helper's init
     * are set up only on the first enable; later toggles reuse them.
     */
    private synchronized void updatePolygonBackground() {

        synchronized (BaseGame.polygonHelper()) {
            if (polygonBackgroundEnabled != BaseGame.isPolygonDrawModeEnabled()) {

                polygonBackgroundEnabled = BaseGame.isPolygonDrawModeEnabled();

                if (polygonBackgroundEnabled) {

                    if (polygonBackground == null) {

                        polygonBackground = new BackgroundRectangle();
                        polygonBackground.getGlElement().init();
                        polygonBackground.getGlElement().setScale(1000f, GameHelper.GAME_HEIGHT);
                        final PointF pos = new PointF(500f, GameHelper.GAME_HEIGHT / 2);
                        polygonBackground.setSize(BaseGame.helper().getGameSize());
                        polygonBackground.setPosition(pos);
                        polygonBackground.setFadeInterval(3);
                        // ARGB value: fully opaque mid-gray.
                        polygonBackground.setColor(0xFF808080);

                        BaseGame.polygonHelper().init();
                    }

                    addPolygonBackground();
                } else {
                    removePolygonBackground();
                }
            }
        }
    }

    /**
     * Each time the background is shown, its fade restarts from alpha 0 over 3. Preview polygons
     * are added only in edit mode 1.
     */
    public void addPolygonBackground() {

        if (polygonBackground != null) {
            polygonBackground.gameStepInitialize();
            polygonBackground.setFadeAlpha(0);
            polygonBackground.setFadeInterval(3);
            BaseGame.scene().backgroundElements.add(polygonBackground);
        }

        if (BaseGame.polygonHelper().polygonEditMode == 1) {
            BaseGame.polygonHelper().addPreviewPolygons();
        }
    }

    public void removePolygonBackground() {
        if (polygonBackground != null) {
            BaseGame.scene().backgroundElements.remove(polygonBackground);
        }

        BaseGame.polygonHelper().removePreviewPolygons();
    }

    /**
     * The helper steps only while the background is enabled, which means draw mode was on at this
     * step's update.
     */
    private void ProcessPolygon(double dt) {

        updatePolygonBackground();

        if (polygonBackgroundEnabled) {
            BaseGame.polygonHelper().gameStep(dt);
        }
    }

    public void initTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements) {
                el.initRendering();
            }
        }
    }

    /**
     * Called from GameScene.surfaceCreated before initTextures, so every tracked element is
     * rebuilt for the new surface.
     */
    public void deinitTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements) {
                el.deinitRendering();
            }
        }
    }

    /**
     * Marks GL elements uninitialised without releasing them, and skips elements that have none.
     */
    void resetTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements) {
                if (el.getGlElement() != null) {
                    el.getGlElement().setInitialized(false);
                }
            }
        }
    }

    /**
     * Only video textures are rebuilt; GameScene.surfaceChanged calls this.
     */
    void reinitVideoTextures() {
        synchronized (this) {
            for (SceneElement el : renderingElements) {
                if (el.getGlElement() instanceof GLVideoTexture) {
                    el.getGlElement().deinit();
                    el.getGlElement().init();
                }
            }
        }
    }

    // ==== players

    public void GameOver(Player player) {

        // The player leaves the scene on the calling thread, while the state change is posted to
        // the UI thread with the player info captured first.
        CoreApplication.logMsg("GameOver() " + player.getName(), true);

        BaseGame.scene().removeElement(player);

        final PlayerInfo pi = player.getPlayerInfo();

        final Runnable actionPlayerGameOver = new Runnable() {
            public void run() {
                BaseGame.state().playerGameOver(pi);
            }
        };
        CoreApplication.runOnUiThread(actionPlayerGameOver);
    }

    public void initPlayers() {

        for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
            pi.resetInfo();
        }

        // The activity or its control view may be absent; the size refresh runs only when both
        // exist.
        final ControlView cv = (BaseGame.activity() == null) ? null : BaseGame.activity().getControlView();
        if (cv != null) {
            cv.sizeChanged();
        }

    }

    /**
     * Only players that are PLAYING or PAUSED get the new state. Those with a remote are sent
     * their info and then the state. An exception stops the loop for the remaining players and is
     * only logged.
     */
    public void informPlayers(ControlHandler.PlayerState playerState) {

        try {
            final List<ServerPlayerInfo> playerList = BaseGame.state().getPlayerList();
            for (ServerPlayerInfo pi : playerList) {
                if (pi.getState() != ControlHandler.PlayerState.PLAYING &&
                        pi.getState() != ControlHandler.PlayerState.PAUSED)
                    continue;

                pi.setState(playerState);

                final RemoteDevice remote = pi.getRemote();
                if (remote != null) {
                    BaseApplication.getControlHandler().txPlayerInfo(remote);
                    BaseApplication.getControlHandler().txPlayerState(remote, playerState);
                }
            }
        } catch (Exception e) {
            final String msg = String.format(Locale.ENGLISH,
                    "GameController.informPlayers() err=%s",
                    e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }
}
