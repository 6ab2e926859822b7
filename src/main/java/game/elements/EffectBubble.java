/*
 * A floating text or bitmap bubble that rises, fades in its second half and then removes itself
 * from the scene. gameStep moves it up and counts down its life. render squashes it vertically in
 * an oscillating way and applies the fade alpha before drawing the bitmap texture.
 */
package game.elements;

import android.graphics.PointF;

import display.gl.BitmapTexture;

import game.BaseGame;

public class EffectBubble extends TextElement {

    private double activeCounter = 0;
    private double lifetime = 0;
    public float sizeFactor = 1;

    public EffectBubble(PointF position, int color) {
        super(position, color);
        lifetime = 3;
        // The countdown starts from the default three seconds.
        activeCounter = lifetime;
        setzOrder(17);
        outlineFactor = 16;
        setPrintTextSize(100);
        setDrawTextSize(50);
        textRatioX = 1.3f;
    }

    /**
     * Changes only the rise rate and fade timing; the removal countdown set in the constructor is
     * left as it was.
     */
    public void setLifetime(double lifetime) {
        this.lifetime = lifetime;
    }

    @Override
    public void gameStepFadeIn(double timeElapsed) {
        setElementState(State.OPERATING);
    }
    @Override
    public void gameStepFadeOut(double timeElapsed) {
        setElementState(State.DONE);
    }
    public void setBitmap(BitmapTexture bitmap) {
        // A null bitmap is ignored. Otherwise its height becomes the text size.
        if(bitmap == null) { return; }
        bitmapTextSize = (float) bitmap.getBitmap().getHeight();
        setBitmapTexture(bitmap);
        setGlElement(bitmap);
    }
    
    @Override
    public void gameStep(double timeElapsed) {
        super.gameStep(timeElapsed);

        // Over one lifetime the bubble rises 234 units in total, whatever the lifetime is.
        getTextPos().y -= 234 * timeElapsed / lifetime;
        if(activeCounter > 0) {
            activeCounter -= timeElapsed;
            if(activeCounter <= 0) {
                activeCounter = 0;
                BaseGame.scene().removeElement(this);
            }
        }
        
    }

    @Override
    public void render() {
        
        // ttl runs from 0 to 1 over the life. Alpha stays 1 until ttl is 0.5 and then falls
        // linearly, e.g. 0.5 at ttl 0.75.
        float ttl = (float) ((lifetime - activeCounter)/lifetime);
        float alpha = 1;
        if(ttl>0.5) {
            alpha = 2-ttl*2;
        }
        // The vertical scale oscillates between 0.7 and 1.1, giving a wobble.
        float sizeFactorY = 0.9f - (float)Math.sin(ttl*27)*0.2f;

        setDrawRatio(textRatioX, sizeFactorY);        
        bitmapTexture.setPosition(getTextPos().x, getTextPos().y);
        bitmapTexture.setColor(getColor());
        bitmapTexture.setAlpha(alpha);
        bitmapTexture.render();
    }

}
