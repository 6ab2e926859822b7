/*
 * Collectible pellet that reports its point value and, for a full beer inside a Room, leaves an
 * empty beer on the same tile when eaten.
 */
package game.elements;

import android.graphics.PointF;

import game.NeonSpriteFactory;

public class PacFood extends Food {
    public int tileIdx;
    public Computer consumer;

    public PacFood() {
        setzOrder(2);

        tileIdx = -1;
        consumer = null;
    }

    /**
     * Returns the replacement placed in the Room, or null for any other type or parent; the empty
     * beer copies position and tile, and its name embeds this one's.
     */
    public PacFood eaten(Sprite who) {
        PacFood food = null;

        if (getType() == Type.BEER) {
            if( getParent() instanceof Room ) {
                PointF p = getPosition();

                food = NeonSpriteFactory.CreateFood(Food.Type.BEER_EMPTY);
                food.setName( food.getName()+"("+getName()+")" );
                food.setPosition( p );
                food.tileIdx = tileIdx;

                ((Room)getParent()).placeFood( food );
            }
        }
        return food;
    }

    public int getScore(){
        switch(getType()) {
            case BURGER:   return 50;
            case BEER:     return 100;
            case GLASS:    return 250;
            case MEDIKIT:  return 333;
            case DOLAR:    return 200;
            default:       return 0;
        }
    }

    /**
     * Rounds to the nearest multiple of 5, halves up: BURGER with 1.27 gives 63.5, plus 2.5 is 66,
     * over 5 floors to 13, so 65.
     */
    public int getScore(float multiplier) {
        float f = getScore() * multiplier;
        return (int) (float) (Math.floor( (f+2.5f) / 5.0f) * 5.0);
    }
}
