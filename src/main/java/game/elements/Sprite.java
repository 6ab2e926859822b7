package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;

import java.util.Locale;

public class Sprite extends SceneElement
{
    private float speed;
    private float direction = 0;
    private boolean moving = false;
    private RectF boundingArea = null;  ///Area which this sprite will not leave.
    private PointF stopAxes = null;
    private PointF lastAxes = new PointF(0, 0);
    final private PointF futurePosition = new PointF();


    public Sprite()
    {
        setName("sprite");
        setSpeed(0);
    }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public float getSpeed()
    {
        return speed;
    }

    public void setDirection(float direction)
    {
        this.direction = direction;
    }

    public float getDirection()
    {
        return direction;
    }

    public boolean isHorizontal()
    {
        // Exact comparison, so only directions of exactly 0 or 180 count as horizontal; 360 or
        // -180 do not.
        return (direction == 0 || direction == 180);
    }

    public void setMoving(boolean moving)
    {
        this.moving = moving;
    }

    public boolean isMoving()
    {
        return moving;
    }

    ///Area which this sprite will not leave.
    public RectF getBoundingArea()
    {
        return boundingArea;
    }
    public void setBoundingArea(final RectF rect)
    {
        boundingArea = rect;
    }

    ///Stop at given position. For PAC to stop on road crossing.
    void setStopAxes(PointF point)
    {
        stopAxes = point;
        // lastAxes starts at the stop point itself. Afterward, move refreshes it each step only
        // while a stop point is set.
        setLastAxes();
    }
    ///Used for PAC based checking if stopAxes points were already passed though.
    private void setLastAxes()
    {
        if(stopAxes != null)
        {
            lastAxes.x = stopAxes.x;
            lastAxes.y = stopAxes.y;
        }
    }

    public void collideWall()
    {
    }

    ///Check if given point is inside of given bounding area.
    ///@param p PointF to check.
    ///@param checkArea Bounding area, in which specified point will be checked.

    public boolean isInArea(final PointF p, final RectF checkArea, final PointF adaptSize)
    {
        boolean bRes = false;
        // Inclusive test against the area shrunk by half the adapt size on every side, so the
        // element's extent stays inside.
        if(p.x >= checkArea.left + (adaptSize.x/2)
            && p.y >= checkArea.top + (adaptSize.y/2)
            && p.x <= checkArea.right - (adaptSize.x/2)
            && p.y <= checkArea.bottom - (adaptSize.y/2))
        {
           bRes = true;
        }

        return bRes;
    }

    public void adaptToArea(final PointF p, final RectF checkArea)
    {
        adaptToArea(p, checkArea, getAdaptSize());
    }

    public void adaptToArea(final PointF p, final RectF checkArea, final PointF adaptSize)
    {
        // Each axis is clamped separately. If the adapt size is wider than the area, the right or
        // bottom clamp runs last and wins.
        if(p.x < checkArea.left + (adaptSize.x/2)) //left
        {
            p.x = checkArea.left + (adaptSize.x/2);
        }
        if(p.y < checkArea.top + (adaptSize.y/2)) //top
        {
            p.y = checkArea.top + (adaptSize.y/2);
        }
        if(p.x > checkArea.right - (adaptSize.x/2))//right
        {
            p.x = checkArea.right - (adaptSize.x/2);
        }
        if(p.y > checkArea.bottom - (adaptSize.y/2)) //bot
        {
            p.y = checkArea.bottom - (adaptSize.y/2);
        }
    }
    ///Moves starting point by moveDist in given direction (degrees) and stores result in future.
    static void calculateFuturePosition(PointF future, final PointF starting, double moveDist, final float direction)
    {
        future.x = starting.x;
        future.y = starting.y;

        // Degrees are converted to radians. 0 moves along +x, and 90 moves along +y.
        double angl = (double)direction * Math.PI / 180.0;
        double deltaX = Math.cos(angl) * moveDist;
        double deltaY = Math.sin(angl) * moveDist;
        future.x += deltaX;
        future.y += deltaY;
    }

    public void move(double dt)
    {
        try
        {
            double moveDist = getSpeed() * dt;

            final PointF p1 = getPosition();

            final float fDirection = getDirection();

            calculateFuturePosition(futurePosition, p1, moveDist, fDirection);

            boolean bReachedStopAxes = false;
            if(stopAxes != null)
            {
                //stopAxes only via < and >, because PAC can turn on the same road it currently is on

                //moving through stopAxes = that mathematical moment when axis has same coordinate
                //movement from left to right
                if( (p1.x < stopAxes.x && futurePosition.x > stopAxes.x)
                    //movement from right to left
                    || (p1.x > stopAxes.x && futurePosition.x < stopAxes.x)
                )
                {
                    futurePosition.x = stopAxes.x; //stop exactly on stopAxes
                    bReachedStopAxes = true;
                }

                if( (p1.y < stopAxes.y && futurePosition.y > stopAxes.y)
                    || (p1.y > stopAxes.y && futurePosition.y < stopAxes.y)
                )
                {
                    futurePosition.y = stopAxes.y;  //stop exactly on stopAxes
                    bReachedStopAxes = true;
                }

                //(if had to cross stopAxes)
                //check pac last position, was it AT or OVER stopAxes position, but not yet crossed
                //if he was there, don't let him move
                if(p1.x < stopAxes.x && p1.x > lastAxes.x ||
                    p1.x > stopAxes.x && p1.x < lastAxes.x)
                {
                    bReachedStopAxes = true;
                }
                //same for Y axes
                if(p1.y < stopAxes.y && p1.y > lastAxes.y ||
                    p1.y > stopAxes.y && p1.y < lastAxes.y)
                {
                    bReachedStopAxes = true;
                }

                if(bReachedStopAxes)
                {
                    setMoving(false);
                    // Reaching the stop point stops movement and clears the stop point, so it
                    // triggers only once.
                    setStopAxes(null);
                }
            }

            if(boundingArea != null)
            {
                //check future pos to avoid future pos over board
                if(!isInArea(futurePosition, boundingArea, getAdaptSize()))
                {
                    collideWall();
                    adaptToArea(futurePosition, boundingArea);//useful for PAC, not so sure about ghost
                }
            }

            // The shared position object is updated in place rather than replaced.
            getPosition().set(futurePosition);
            setLastAxes();
        }
        catch(Exception err)
        {
            String serr = String.format(Locale.ENGLISH,"Sprite.move() name=%s err=%s", getName(), err.getMessage());
            CoreApplication.logMsg(serr, true);
        }
    }

    ///This run operation specified for type of object. I.e. item will move, item food check for proximity.
    @Override
    public void gameStepOperate(double dt)
    {
        // While paused, movement is skipped completely.
        if(BaseGame.state().isGamePaused())
        {
            return;
        }

        int err = 0;
        try
        {
            if(isMoving())
            {
                err = 1;
                move(dt);
            }

        }
        catch(Exception errst)
        {
            String serr = String.format(Locale.ENGLISH,"Sprite.operate() name=%s err=%d, %s", getName(), err, errst.getMessage());
            CoreApplication.logMsg(serr, true);
        }

    }
}
