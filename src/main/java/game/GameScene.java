/*
 * Owns five element sets and advances and draws them each frame. calculateFrame measures time
 * since its previous call, caps it, keeps a 17-frame rolling average, then steps each set and the
 * game controller. The render methods each draw one set, so the caller chooses the draw order. GL
 * objects queued through addGLElement and removeGLElement are released and created in
 * updateRendering, and activateGLProgram calls preDraw or postDraw only when the shader program
 * changes. The GL queues and the last-active GL element are guarded by locking the scene.
 */
package game;

import app.BaseApplication;
import app.CoreApplication;

import display.GameConfigChooser;
import display.GameGLRenderer;
import display.gl.GLBase;

import game.elements.Element;
import game.elements.ElementSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Scene
 * <p>
 * Renders a scene consisting of background and foreground scene objects
 */
public class GameScene {

    private static final boolean FRAME_RATE_SMOOTHING = false;
    private static final double INTENDED_FRAME_RATE = 30.0;
    /**
     * One frame at 30 fps: about 0.0333 s.
     */
    private static final double INTENDED_FRAME_INTERVAL = 1.0 / INTENDED_FRAME_RATE;
    /**
     * A longer gap, such as a 0.5 s stall, is simulated as a single 0.17 s step.
     */
    private static final double MAX_SIMULATION_TIME_STEP = 0.17;
    private static final double NANOS_PER_SECOND = 1000000000.0;

    /**
     * Ring buffer of recent frame deltas. mRecentTimeDeltaNext is the next slot to write, and -1
     * means no delta has been measured yet.
     */
    private static final int RECENT_TIME_DELTA_COUNT = 17;
    private long mPrevFrameWhenNsec;
    private double[] mRecentTimeDelta = new double[RECENT_TIME_DELTA_COUNT];
    private int mRecentTimeDeltaNext;
    /**
     * Sum of capped step times toward the next forced garbage collection; real time can run ahead
     * of it.
     */
    private double dtGarbageCollect = 0;
    private boolean frameTimeExceeded = false;

    private GameGLRenderer renderer = null;
    /**
     * Per-class element counts, rebuilt and cleared on every statPrint.
     */
    private Map<String, Integer> statMap = new HashMap();

    public boolean isFrameTimeExceeded() {
        return frameTimeExceeded;
    }

    public GameGLRenderer getRenderer() {
        return renderer;
    }

    /**
     * GLSurfaceView requires the config chooser to be set before setRenderer, hence this order.
     */
    public void initRenderer(GameView glSurfaceView) {

        BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView.initRenderer()"));

        renderer = new GameGLRenderer(glSurfaceView);
        glSurfaceView.renderer = renderer;

        glSurfaceView.setEGLConfigChooser(new GameConfigChooser());
        glSurfaceView.setRenderer(renderer);
    }

    public void setActivityRenderer(GameView view) {

        // the resumed view's renderer maps its touches from now on
        renderer = view.renderer;
        BaseGame.activity().setGlRenderer(renderer);
    }

    // scene elements
    public final ElementSet backgroundElements = new ElementSet("background");
    /**
     * Sets are stepped in the order background, projection, elements, triangle-background,
     * triangle. Their draw order is set by whoever calls the render methods.
     */
    public final ElementSet triangleBackgroundElements = new ElementSet("triangle-background");
    public final ElementSet triangleElements = new ElementSet("triangle");
    public final ElementSet projectionElements = new ElementSet("projection");
    public final ElementSet elements = new ElementSet("elements");

    /**
     * Empties only the element sets; the GL queues and the last active GL element are kept.
     */
    public void reset() {
        backgroundElements.clear();
        triangleBackgroundElements.clear();
        triangleElements.clear();
        projectionElements.clear();
        elements.clear();
    }

    /**
     * A new surface means a new GL context. Forgetting the last GL element makes the next
     * activateGLProgram call preDraw, and textures are released before being rebuilt.
     */
    public void surfaceCreated() {

        CoreApplication.logMsg("GameScene().surfaceCreated()");

        setLastGLElement(null);

        BaseGame.helper().deinitTextures();
        BaseGame.game().deinitTextures();
        BaseGame.game().initTextures();
    }

    public void surfaceChanged() {

        CoreApplication.logMsg("GameScene().surfaceChanged()");

        BaseGame.game().reinitVideoTextures();
    }

    /**
     * Example: if the last element uses program 3 and the new one also uses 3, nothing is called.
     * If the next uses 5, the previous element's postDraw runs, then the new element's preDraw.
     * Passing null ends the active program.
     */
    public void activateGLProgram(GLBase glElement) {

        synchronized (this) {

            GLBase lastGLElement = getLastGLElement();

            if (lastGLElement != null && (glElement == null || glElement.getProgramHandle() != lastGLElement.getProgramHandle())) {

                lastGLElement.postDraw();
            }

            if (glElement != null && (lastGLElement == null || glElement.getProgramHandle() != lastGLElement.getProgramHandle())) {
                glElement.preDraw();
            }

            setLastGLElement(glElement);
        }
    }

    /**
     * Counts elements by simple class name; counts add up across sets until statPrint clears the
     * map.
     */
    private void statCollect(ElementSet elementSet) {

        for (Element el : elementSet.getElements()) {

            final String className = el.getClass().getSimpleName();
            Integer cnt = (statMap.containsKey(className)) ? statMap.get(className) : 0;
            statMap.put(className, ++cnt);
        }
    }

    /**
     * Entries print in HashMap order, after a "Scene elements=N:" prefix that holds the total.
     */
    private void statPrint() {

        // --- collect statistics
        statCollect(backgroundElements);
        statCollect(triangleBackgroundElements);
        statCollect(triangleElements);
        statCollect(projectionElements);
        statCollect(elements);

        StringBuilder str = new StringBuilder();
        int cntTotal = 0;
        for (Map.Entry entry : statMap.entrySet()) {
            cntTotal += ((Integer) entry.getValue());
            str.append(String.format(Locale.ENGLISH, " %s=%d", entry.getKey(), entry.getValue()));
        }

        str.insert(0, String.format(Locale.ENGLISH, "Scene elements=%d:", cntTotal));

        CoreApplication.logMsg(str.toString());

        statMap.clear();

    }

    /**
     * The first call only records the time. The second fills every slot with 1/30 s and does not
     * store its own delta, so the mean starts at exactly 1/30. Later calls overwrite one slot
     * each, wrapping modulo 17.
     */
    public void calculateFrame() {

        if (mPrevFrameWhenNsec == 0) {
            // First frame: only record the time.
            mPrevFrameWhenNsec = System.nanoTime();
            // mRecentTimeDeltaNext < 0 also indicates the first frame.
            mRecentTimeDeltaNext = -1;
            return;
        }

        long whenNsec = System.nanoTime();

        // nanoTime is monotonic; a gap of 50,000,000 ns gives 0.05 s.
        double currentDelta = (whenNsec - mPrevFrameWhenNsec) / NANOS_PER_SECOND;

        mPrevFrameWhenNsec = whenNsec;

        // Cap large time deltas.
        frameTimeExceeded = (currentDelta > MAX_SIMULATION_TIME_STEP);
        if (frameTimeExceeded) {
            CoreApplication.logMsg("delta time was " + currentDelta
                    + ", capping at " + MAX_SIMULATION_TIME_STEP);
            currentDelta = MAX_SIMULATION_TIME_STEP;
        }

        double meanFrameDelta = 0;
        if (mRecentTimeDeltaNext < 0) {
            // No recent values recorded, so assume the intended frame interval.
            for (int i = 0; i < RECENT_TIME_DELTA_COUNT; i++) {
                mRecentTimeDelta[i] = INTENDED_FRAME_INTERVAL;
            }
            mRecentTimeDeltaNext = 0;
        } else {
            mRecentTimeDelta[mRecentTimeDeltaNext] = currentDelta;
        }
        mRecentTimeDeltaNext =
                (mRecentTimeDeltaNext + 1) % RECENT_TIME_DELTA_COUNT;
        // mean frame time over the recent frames
        for (int i = 0; i < RECENT_TIME_DELTA_COUNT; i++) {
            meanFrameDelta += mRecentTimeDelta[i];
        }
        meanFrameDelta /= RECENT_TIME_DELTA_COUNT;

        float dt = (float) currentDelta;

        // A zero delta steps nothing this frame.
        if (dt > 0) {

            dtGarbageCollect += dt;
            final long t1 = System.currentTimeMillis();
            // Fires after about 66.7 s of capped step time, then logs the gc duration, the element
            // count and per-class statistics; t1 is taken before System.gc() so the gc duration
            // can be measured.
            if (dtGarbageCollect >= 66.666) {
                dtGarbageCollect = 0;
                System.gc();

                int gTime = (int) (System.currentTimeMillis() - t1);
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "gc()=%dms elements: %d", gTime, elements.getElements().size()), false);

                statPrint();
            }

            // Records how far stepping got: errIdx=2 means elements.gameStep threw. One exception
            // skips the remaining sets for this frame.
            int errIdx = 0;

            try {
                backgroundElements.gameStep(dt);
                errIdx = 1;
                projectionElements.gameStep(dt);
                errIdx = 2;
                elements.gameStep(dt);
                errIdx = 3;
                triangleBackgroundElements.gameStep(dt);
                errIdx = 4;
                triangleElements.gameStep(dt);
                errIdx = 5;
                BaseGame.game().gameStep(dt);
            } catch (Exception e) {

                CoreApplication.logMsg(String.format("GameScene.calculateFrame() errIdx=%d err=%s", errIdx, e.getMessage()), true);
            }
        }

        // Sleep time towards the intended frame rate; sleeping is disabled.
        double sleepTime = INTENDED_FRAME_INTERVAL - meanFrameDelta;

        // With a mean delta of 0.02 s this would be (0.0333 - 0.02) * 1000, about 13 ms.
        int frameRateSleepTime = (int) (sleepTime * 1000.0);
        frameRateSleepTime = 0;
        if (frameRateSleepTime > 0) {
            try {
                Thread.sleep(frameRateSleepTime);
            } catch (InterruptedException e) {

                // just continue if interrupted
                CoreApplication.logMsg("GameScene.calculateFrame() sleep(frameRateSleepTime="+
                        frameRateSleepTime+") : " + e.getMessage());
            }
        }
    }

    private GLBase getLastGLElement() {
        return lastGLElement;
    }

    private void setLastGLElement(GLBase lastGLElement) {
        this.lastGLElement = lastGLElement;
    }

    /**
     * Locks the set's element collection for the whole pass. Null elements and those still in INIT
     * are skipped. A failing element is logged and the rest still draw.
     */
    public void renderElementSet(ElementSet elementSet) {

        try {
            synchronized (elementSet.getElements()) {

                Iterator<Element> it = elementSet.getElements().iterator();
                while (it.hasNext()) {

                    final Element el = it.next();
                    if (el == null)
                        continue;

                    if (el.getElementState() == Element.State.INIT) {
                        continue;
                    }

                    try {
                        el.render();

                    } catch (Exception e) {

                        CoreApplication.logMsg(String.format("GameScene.renderElementSet() '%s' element '%s' render() %s",
                                elementSet.getName(), el.getName(), e.getMessage()), true);
                    }
                }
            }
        } catch (Exception e) {

            CoreApplication.logMsg(String.format("GameScene.renderElementSet() '%s' %s",
                    elementSet.getName(), e.getMessage()), true);
        }
    }

    /**
     * Adding, removing and reordering all apply only to the main element set.
     */
    public void addElement(Element elem) {
        elements.add(elem);
    }

    public void removeElement(Element elem) {
        elements.remove(elem);
    }

    public void reorderElement(Element elem, int newZOrder) {
        elements.reorder(elem, newZOrder);
    }

    public void render() {

        renderElementSet(elements);
    }

    public void renderProjection() {

        renderElementSet(projectionElements);
    }

    public void renderBackground() {

        renderElementSet(backgroundElements);
    }

    public void renderTriangleBackground() {

        renderElementSet(triangleBackgroundElements);
    }

    public void renderTriangleElements() {

        renderElementSet(triangleElements);
    }

    /**
     * GL objects waiting to be created or released. They are drained by updateRendering on
     * whichever thread calls it.
     */
    private final ArrayList<GLBase> addRenderingElements = new ArrayList<GLBase>();
    private final ArrayList<GLBase> removeRenderingElements = new ArrayList<GLBase>();

    /**
     * Null is ignored, and an object already queued is not queued twice.
     */
    public void addGLElement(GLBase glElement) {

        if (glElement == null)
            return;

        synchronized (this) {
            if (!addRenderingElements.contains(glElement))
                addRenderingElements.add(glElement);
        }
    }

    /**
     * Each init is guarded on its own; the queue is cleared afterwards, so a failed element is not
     * retried.
     */
    private void initGLElements() {
        synchronized (this) {

            for (GLBase el : addRenderingElements) {
                try {
                    el.init();
                } catch (Exception e) {
                    final String msg = String.format(Locale.ENGLISH,
                            "GameScene.initGLElements() name=%s %s",
                            el.name,
                            e.getMessage());
                    CoreApplication.logMsg(msg);
                }
            }

            addRenderingElements.clear();
        }
    }

    public void removeGLElement(GLBase glElement) {

        if (glElement == null)
            return;

        synchronized (this) {
            if (!removeRenderingElements.contains(glElement))
                removeRenderingElements.add(glElement);
        }
    }

    /**
     * Mirrors initGLElements: each deinit is guarded, and the queue is always emptied.
     */
    private void deinitGLElements() {

        synchronized (this) {

            for (GLBase el : removeRenderingElements) {

                try {
                    el.deinit();
                } catch (Exception e) {
                    final String msg = String.format(Locale.ENGLISH,
                            "GameScene.deinitGLElements() name=%s %s",
                            el.name,
                            e.getMessage());
                    CoreApplication.logMsg(msg);
                }
            }

            removeRenderingElements.clear();
        }
    }

    /**
     * Releases queued objects first, then the helper's textures, then creates queued objects.
     * errIdx 1, 2 or 3 names the phase that threw, and a throw skips the later phases.
     */
    public void updateRendering() {

        int errIdx = 1;
        try {

            deinitGLElements();

            errIdx = 2;
            BaseGame.helper().initTextures();
            errIdx = 3;
            initGLElements();

        } catch (Exception e) {

            CoreApplication.logMsg(String.format("GameScene.updateRendering() errIdx=%d %s", errIdx, e.getMessage()),
                    true);
        }
    }

    /**
     * Last GL element whose program was activated; null means none is active. It is read and
     * written under the scene's lock in activateGLProgram.
     */
    private GLBase lastGLElement = null;
}
