/*
 * Keeps the drawable state of one scene object (draw size, collision size, position, color,
 * rotation, flip) and advances it each frame. gameStep runs attached step objects with negative
 * priority, then every mover, then the parent step, then the rotation update, and then step
 * objects with priority zero or above. render draws renderables with negative priority first, then
 * the element itself through its GL element, with all mover offsets added to the stored position,
 * and then the remaining renderables. initRendering and deinitRendering add and remove the GL
 * element in the scene, so a GL element must be set before they are called.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLBase;

import game.BaseGame;
import game.GameStepObject;
import game.RenderableObject;
import game.movement.FlutterMover;
import game.movement.ObjectMover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class SceneElement extends Element
{
    private GLBase glElement = null;
    /**
     * The TreeSet takes equality from this comparator, so two objects with the same priority and
     * the same hash code count as one, and the second add is ignored. Objects are sorted by
     * priority only when they are added.
     */
    private final Set<GameStepObject> gameStepObjects = new TreeSet<>(new Comparator<GameStepObject>() {
        @Override
        public int compare(GameStepObject obj1, GameStepObject obj2)
        {
            int result = Integer.compare(obj1.getGameStepPrio(), obj2.getGameStepPrio());
            if(result != 0)
                return result;
            //fallback - object with lower hash comes first
            return Integer.compare(obj1.hashCode(), obj2.hashCode());
        }});

    private final Set<RenderableObject> renderableObjects = new TreeSet<>(new Comparator<RenderableObject>() {
        @Override
        public int compare(RenderableObject obj1, RenderableObject obj2)
        {
            int result = Integer.compare(obj1.getRenderPrio(), obj2.getRenderPrio());
            if(result != 0)
                return result;
            //fallback - object with lower hash is rendered first
            return Integer.compare(obj1.hashCode(), obj2.hashCode());
    }});

    /**
     * Final, and setSize copies values into it, so a reference obtained from getSize stays valid
     * after a resize.
     */
    private final PointF size = new PointF(10, 10);
    /**
     * setAdaptSize(PointF) stores the caller's object itself, while copyAdaptSize and
     * setAdaptSize(float, float) write into the held point.
     */
    private PointF adaptSize = new PointF(0, 0);
    /**
     * setPosition stores the given reference rather than a copy, and move code may update this
     * point in place.
     */
    private PointF currentPosition = new PointF(0, 0);
    private int color = Color.WHITE;
    private boolean rotating = false;
    private float rotation = 0;
    private float rotationSpeed = 0;
    private float rotationBrake = 0;
    /**
     * Lowest speed kept while braking toward a quadrant snap; a value above zero also turns
     * snapping on.
     */
    private float rotationSpeedToNextQuadr = 0f;
    private float minRotationSpeedWhenRunning = 0f;
    /**
     * Set by setRotation to a third of the starting speed's magnitude, for example 30 for a speed
     * of -90.
     */
    private float minRotationSpeedWhenPaused = 0f;
    private boolean rotateToNextQuadr = false;
    /**
     * Degrees per quadrant used by the snap logic; 90 unless set by setRotationToNextQuadr(float,
     * float).
     */
    private float quadrSize = 90;
    private boolean flipX = false;
    private boolean flipY = false;
    private ArrayList<ObjectMover> movers = new ArrayList<>();

    public SceneElement()
    {
        setName("scene-element");
    }

    public void setGlElement(GLBase element)
    {
        this.glElement = element;
    }

    public GLBase getGlElement()
    {
        return glElement;
    }

    public String getGlName()
    {
        // Returns the literal text "null" so log messages stay readable when no GL element is set.
        return (getGlElement()!= null ? getGlElement().name : "null" );
    }

    public void initGraphic()
    {
    }

    public void initRendering()
    {
        BaseGame.scene().addGLElement(getGlElement());
    }

    public void deinitRendering()
    {
        BaseGame.scene().removeGLElement(getGlElement());
    }

    public void addGameStepObject(GameStepObject gameStepObject)
    {
        gameStepObjects.add(gameStepObject);
    }

    /**
     * Sets the priority before inserting, because the sorted set places the object only at
     * insertion.
     */
    public void addGameStepObject(GameStepObject gameStepObject, int prio)
    {
        gameStepObject.setGameStepPrio(prio);
        addGameStepObject(gameStepObject);
    }

    void removeGameStepObject(GameStepObject gameStepObject)
    {
        gameStepObjects.remove(gameStepObject);
    }

    void preGameStep(double dt)
    {
        // The set is sorted by ascending priority, so the negative-priority objects run first and
        // in their priority order.
        for(GameStepObject gameStepObject : gameStepObjects)
        {
            if(gameStepObject.getGameStepPrio() < 0)
                gameStepObject.gameStep(dt);
        }
    }

    void postGameStep(double dt)
    {
        for(GameStepObject gameStepObject : gameStepObjects)
        {
            if(gameStepObject.getGameStepPrio() >= 0)
                gameStepObject.gameStep(dt);
        }
    }

    void addRenderableObject(RenderableObject renderableObject)
    {
        renderableObjects.add(renderableObject);
    }

    public void addRenderableObject(RenderableObject renderableObject, int prio)
    {
        renderableObject.setRenderPrio(prio);
        addRenderableObject(renderableObject);
    }

    public PointF getSize()
    {
        return size;
    }
    public void setSize(PointF newSize)
    {
        size.x = newSize.x;
        size.y = newSize.y;
    }

    /// Copies given adapt size values.
    ///
    public void copyAdaptSize(final PointF newAdaptSize)
    {
        adaptSize.x = newAdaptSize.x;
        adaptSize.y = newAdaptSize.y;
    }

    /// Sets collision dimensions.
    ///
    public void setAdaptSize(final PointF newAdaptSize)
    {
        adaptSize = newAdaptSize;
    }

    /// Sets collision dimensions.
    ///
    public void setAdaptSize(float x, float y)
    {
        adaptSize.x = x;
        adaptSize.y = y;
    }

    public PointF getAdaptSize()
    {
        return adaptSize;
    }

    /// Get current sprite position. Use setPosition to update sprite.
    ///
    public PointF getPosition()
    {
        return currentPosition;
    }
    public void setPosition(PointF newPos)
    {
        currentPosition = newPos;
    }

    /// Get/set current sprite color.
    ///
    public int getColor()
    {
        return color;
    }
    public void setColor(int col)
    {
        color = col;
    }

    ///Checks if sprite rotation is running. updated in gameStep
    public boolean isRotating()
    {
        return rotating;
    }

    ///returns rotation angle in degrees
    public float getRotation()
    {
        return rotation;
    }

    public float getRenderRotation()
    {
        return rotation;
    }

    public void setRotationToNextQuadr(float rSpeed, float quadrDeg)
    {
        setRotationToNextQuadr(rSpeed);
        quadrSize = quadrDeg;
    }

    public void setRotationToNextQuadr(float rotationSpeed)
    {
        // A zero or negative speed turns snapping off.
        rotateToNextQuadr = rotationSpeed > 0;
        rotationSpeedToNextQuadr = rotationSpeed;
    }

    public void setRotation(float rotation, float rotationSpeed, float rotationBrake, float minRotationSpeedWhenRunning)
    {
        this.setRotation(rotation, rotationSpeed, rotationBrake);
        this.minRotationSpeedWhenRunning = minRotationSpeedWhenRunning;
    }

    public void setRotation(float rotation)
    {
        setRotation(rotation, 0, 0);
    }

    public void setRotation(float rotation, float rotationSpeed, float rotationBrake)
    {
        if(Float.isNaN(rotation))
        {
            CoreApplication.logMsg("Float.isNaN(rotation)");
        }

        // A zero speed stops rotation, so setRotation(angle) fixes the angle.
        rotating = (rotationSpeed != 0)?true:false;
        this.rotation = rotation;
        this.rotationSpeed = rotationSpeed;
        this.rotationBrake = rotationBrake;
        this.minRotationSpeedWhenPaused = Math.abs(rotationSpeed / 3);
    }

    public boolean getFlipX()
    {
        return flipX;
    }

    protected boolean getFlipY()
    {
        return flipY;
    }

    public void setFlipX(boolean flip)
    {
        flipX = flip;
    }

    public void setFlipY(boolean flip)
    {
        flipY = flip;
    }

    public ArrayList<ObjectMover> getMovers()
    {
        return movers;
    }

    public void addMover(ObjectMover mover)
    {
        movers.add(mover);
    }

    public void setFlutter(boolean active)
    {
        // Only FlutterMover instances are switched, and these include the movers created by
        // setCenterRotation.
        for(ObjectMover m : movers)
        {
            if(m instanceof FlutterMover)
            {
                m.setActive(active);
            }
        }
    }
    public void initFlutterEffect(float flutterRangeX, float flutterRangeY, float flutterAngleX, float flutterAngleY, float flutterSpeedX, float flutterSpeedY)
    {
        FlutterMover flutter = new FlutterMover(flutterRangeX, flutterRangeY, flutterAngleX,  flutterAngleY, flutterSpeedX, flutterSpeedY);
        movers.add(flutter);
    }

    ///Creates internal mover which starts rotating object around its center, using same angle and speed on both axes.
    public void setCenterRotation(float rotateRadiusX, float rotateRadiusY, float angle, float speed)
    {
        FlutterMover rotator = new FlutterMover(rotateRadiusX, rotateRadiusY, angle, angle, speed, speed);
        movers.add(rotator);
    }

    /// Basic logic associated with rotation. Updates rotation angle using speed and brake values.
    private void rotationLogic(double dt)
    {
        if(rotating)
        {
            // The int cast truncates toward zero before the modulo, so for example 100 degrees
            // with quadrSize 90 gives quadrant 1, and a negative angle gives a quadrant of zero or
            // below.
            int quadrCur = (int)(rotation / quadrSize) % 4;

            // Example: rotation 80, speed 60 and dt 0.5 give 110, which moves the quadrant index
            // from 0 to 1.
            rotation += rotationSpeed * dt;
            int quadrNex = (int)(rotation / quadrSize) % 4;

            if(rotationBrake > 0)
            {
                boolean lastDropRotation = false;
                // Chooses the speed floor: the running minimum, or the snap speed while snapping,
                // or the paused minimum while paused once the speed has fallen to it.
                float minSpeedValue = minRotationSpeedWhenRunning;
                if(rotateToNextQuadr)
                {
                    minSpeedValue = rotationSpeedToNextQuadr;
                }
                if(BaseGame.state().isGamePaused())
                {
                    if(Math.abs(rotationSpeed) <= minRotationSpeedWhenPaused)
                        minSpeedValue = minRotationSpeedWhenPaused;
                }

                // The sign of the speed decides the direction of the brake, so the speed moves
                // toward zero but is clamped at the floor and, with a floor of zero or more, never
                // changes sign.
                if(rotationSpeed > 0)
                {
                    rotationSpeed -= rotationBrake * dt;
                    if(rotationSpeed < minSpeedValue)
                    {
                        rotationSpeed = minSpeedValue;
                        // While paused the element keeps spinning at the floor and keeps its
                        // brake, so the stop is postponed until play resumes.
                        if(!BaseGame.state().isGamePaused())
                        {
                            lastDropRotation = true;
                        }
                    }
                }
                else
                {
                    rotationSpeed += rotationBrake * dt;
                    if(rotationSpeed > -minSpeedValue)
                    {
                        rotationSpeed = -minSpeedValue;
                        if(!BaseGame.state().isGamePaused())
                        {
                            lastDropRotation = true;
                        }
                    }
                }

                if(rotateToNextQuadr)
                {
                    // A snap happens only in a step where the floor is reached and a quadrant
                    // boundary is crossed; until then the element keeps turning at the floor
                    // speed.
                    lastDropRotation = lastDropRotation && (quadrCur != quadrNex);
                    if(lastDropRotation)
                    {//enough quadrant passed ==> go to next quadrant
                        rotating = false;
                        rotationSpeed = 0;
                        // Snaps to the start of the quadrant just entered, for example 110 degrees
                        // with quadrSize 90 becomes 90.
                        rotation = quadrNex * quadrSize;
                        rotateToNextQuadr = false;
                    }
                }
                if(lastDropRotation)
                {
                    // Without a brake the clamping stops, so an element that is not snapping keeps
                    // spinning at its floor speed.
                    rotationBrake = 0;
                }
            }
        }
    }

    ///Usually for mostly internal object logic.
    @Override
    public void gameStep(double dt)
    {
        // The order matters: early step objects see the state before the movers and the rotation
        // update, and late ones see the result.
        preGameStep(dt);

        for(ObjectMover m : movers)
        {
            m.gameStep(dt);
        }

        super.gameStep(dt);

        rotationLogic(dt);

        postGameStep(dt);
    }

    @SuppressWarnings("SameParameterValue")
    private void renderGL(final float x, final float y, float rotation, boolean bFlipX, boolean bFlipY)
    {
        try
        {
            if(glElement != null)
            {
                glElement.setPosition(x, y);
                // The effective alpha is the element alpha times the fade alpha.
                glElement.setAlpha(getAlpha() * getFadeAlpha());
                glElement.setColor(getColor());
                glElement.setScale(size.x, size.y);

                glElement.setRotationAndFlip(rotation, bFlipX, bFlipY);

                glElement.render();
            }

        } catch(Exception err) {
            // Exceptions are logged here and not rethrown.
            String msg = String.format(Locale.ENGLISH, "SceneElement.renderGL() %s gl.name=%s err=%s", getName(), getGlName(), err.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /// Render self object. It can be sprite or renderable part of something else.
    public void renderSelf()
    {
        float x = getPosition().x;
        float y = getPosition().y;
        // Mover offsets are applied only at draw time, so the stored position is not changed;
        // movers that return null are skipped.
        for(ObjectMover m : movers)
        {
            PointF delta = m.getDeltaPosition();
            if(delta != null)
            {
                x += delta.x;
                y += delta.y;
            }
        }
        renderGL(x, y, getRenderRotation(), flipX, flipY);
    }

    /**
     * Renders all elements attached to this object in order of renderOrder.
     * */
    @Override
    public void render()
    {
        try
        {
            // Negative priorities are drawn before the element itself, so they end up beneath it.
            for(RenderableObject renderableObject : renderableObjects)
            {
                if(renderableObject.getRenderPrio() < 0)
                {
                    renderableObject.render();
                }
            }

            renderSelf();

            for(RenderableObject renderableObject : renderableObjects)
            {
                if(renderableObject.getRenderPrio() >= 0)
                {
                    renderableObject.render();
                }
            }
        }
        catch(Exception err)
        {
            // An exception ends drawing of this element and its remaining renderables for this
            // call; it is only logged.
            String msg = String.format(Locale.ENGLISH, "SceneElement.render() %s gl.name=%s err=%s", getName(), getGlName(), err.getMessage());
            CoreApplication.logMsg(msg);
        }
    }
}
