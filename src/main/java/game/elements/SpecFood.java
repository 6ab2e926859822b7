/*
 * Special food that removes itself from the game's food list and the scene's element list when a
 * positive lifetime runs out. Eating it only raises the lifetime to at least 7 seconds and returns
 * null, and in the last 7 seconds it can blink. Removing a dollar-type item also drops it from
 * both dollar lists, and a pause freezes the countdown.
 */
package game.elements;

import game.NeonGame;

public class SpecFood extends PacFood
{
    public float timeToLive = 0;
    public boolean blinkOnLeaving = true;
    public Sprite targettedBy = null;

    @Override
    public void onRemove()
    {
        if(getType() == Food.Type.DOLAR)
        {
            NeonGame.game().dolarElements.remove(this);
            NeonGame.game().dolarElementsTargetted.remove(this);
        }
    }

    @Override
    public void gameStep(double dt)
    {
        super.gameStep(dt);

        if(NeonGame.state().isGamePaused())
            return; //this will pause all effect

        // A lifetime of zero or less means no countdown, so the item stays until it is removed
        // elsewhere.
        if(timeToLive > 0)
        {
            timeToLive -= dt;
            if(timeToLive <= 0)
            {
                timeToLive = 0;
                NeonGame.game().foodElements.remove(this);
                NeonGame.scene().elements.remove(this);
            }
        }
    }

    @Override
    public PacFood eaten(Sprite bite)
    {
        // An item with more than 7 seconds left keeps its time, and one with less is extended to
        // 7.
        if(timeToLive < 7)
            timeToLive = 7;
        //nothing is returned, so eating this gives no point update etc

        return null;
    }

    @Override
    public void render()
    {
        if(timeToLive > 0 && timeToLive < 7 && //last several seconds to live
            blinkOnLeaving)
        {
            // A frame is skipped when the lifetime times 23, truncated, ends in 4 modulo 5; for
            // example 1.05 gives 24 and is hidden, while 1.0 gives 23 and is drawn.
            if((int)(timeToLive * 23) % 5 == 4)
                return;
        }
        getGlElement().setColor(getColor());

        super.render();
    }
}
