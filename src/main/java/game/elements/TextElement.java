/*
 * Renders a text string as a textured scene element. setText either fetches a cached texture for
 * the string or draws one on a bitmap with optional outline and inline strokes, then places it at
 * the stored text position. While drawing, drawBitmap halves the font until every line fits 1024
 * pixels and records that factor, which setText turns into the font size stored with the texture.
 * setDrawRatio, setDrawSize and alignToRect then rescale the GL element, and render pushes colour
 * and combined alpha to the texture; all of these need setText or setBitmapTexture to have run
 * first.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import display.gl.BitmapTexture;

import game.BaseGame;

public class TextElement extends SceneElement {
    BitmapTexture bitmapTexture = null;
    float textRatioX = 1.0f;
    private PointF textPos = null;
    /**
     * Divisor for the outline stroke: its width is the font size over this factor, so 32 over 8
     * gives 4 pixels; zero or less draws no outline.
     */
    float outlineFactor = 0.0f;
    int outlineColor = Color.BLACK;

    /**
     * Same divisor rule, for a stroke drawn over the fill in the outline colour; zero or less
     * disables it.
     */
    float inlineFactor = 0.0f;

    /**
     * Starting font size, before drawBitmap halves it to fit.
     */
    private float printTextSize = 32.0f;
    /**
     * Font size the current texture was drawn at; it stays zero until setText runs, and
     * setDrawRatio does nothing while it is zero.
     */
    Float bitmapTextSize = 0.0f;

    /**
     * Wanted on-screen text size; setDrawRatio scales the texture by this over bitmapTextSize.
     */
    private float drawTextSize = 100.0f;

    /**
     * Power of two by which drawBitmap halved printTextSize; it is set only there and read by
     * setText right after.
     */
    private Integer textResizeFactor;

    TextElement(int textcolor) {
        this(null, textcolor);
    }

    TextElement(PointF textpos, int textcolor) {
        if (textpos != null) {
            // The point is copied, so later changes to the caller's PointF don't move the text.
            textPos = new PointF(textpos.x, textpos.y);
        }
        setColor(textcolor);
    }

    PointF getTextPos() {
        return textPos;
    }
    void setTextPos(PointF pos) {
        textPos = pos;
    }

    void setPrintTextSize(int s) {
        printTextSize = s;
    }

    public BitmapTexture getBitmapTexture() {
        return bitmapTexture;
    }
    void setBitmapTexture(BitmapTexture texture) {
        bitmapTexture = texture;
    }

    public void setText(String text) {
        // Cache lookup by string. On a miss the bitmap is drawn and its size derived: for example,
        // printTextSize 32 halved twice gives factor 4 and size 8, the size actually drawn.
        bitmapTexture = BaseGame.helper().getStringTexture(text);
        bitmapTextSize = BaseGame.helper().getStringTextureSize(text);
        if (bitmapTexture == null) {
            Bitmap bitmap = drawBitmap(text);

            bitmapTextSize = printTextSize / textResizeFactor;
            bitmapTexture = new BitmapTexture(bitmap, false)
                    .name("text-"  + text.toLowerCase());
            BaseGame.helper().addStringTexture(text, bitmapTexture, bitmapTextSize);
        }
        setGlElement(bitmapTexture);
        // Scale comes from half the bitmap size, so a 400 by 60 bitmap gets 200 by 30.
        bitmapTexture.setScale(bitmapTexture.getBitmap().getWidth()/2f, bitmapTexture.getBitmap().getHeight()/2f);
        if (textPos != null) {
            bitmapTexture.setPosition(textPos.x, textPos.y);
        }
    }

    private Bitmap drawBitmap(String text) {
        if (text == null) {
            return null;
        }

        // Create paint to draw
        Paint paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setFakeBoldText(true);
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setStrokeCap(Paint.Cap.ROUND);
        paintText.setAntiAlias(true);

        String[] texts = text.split("\n");
        Rect textBounds = new Rect(0, 0, 1000, 1000);
        // Measure drawing size
        float fontsize = printTextSize;
        textResizeFactor = 1;

        // Scale the text to fit in the texture
        boolean restart = true;
        boolean makesmaller = false;
        float outlinewidth = 0;
        // Loops until every line fits, or until a halving takes the size to 8 or below; restart
        // forces the first pass even when the start size is already 8 or less. For example, a line
        // over 1024 px at both 32 and 16 ends at size 8 and stops there, whatever its width.
        while (fontsize > 8 || restart) {
            paintText.setTextSize(fontsize);

            if (outlineFactor > 0) {
                // The outline width depends on the font size, so it is recomputed on each pass and
                // counted in the width check.
                outlinewidth = fontsize / outlineFactor;
                paintText.setStrokeWidth(outlinewidth);
            }

            makesmaller = false;

            for (String s : texts) {
                paintText.getTextBounds(s, 0, s.length(), textBounds);

                if (textBounds.width() + outlinewidth > 1024) {
                    // Gets too wide, so scale down the text
                    fontsize = fontsize / 2;
                    textResizeFactor = textResizeFactor * 2;
                    makesmaller = true;
                    restart = false;
                    break;
                }
            }
            if (!makesmaller) {
                break;
            }
        }

        float inlinewidth = 0;
        if (inlineFactor > 0) {
            inlinewidth = fontsize / inlineFactor;
        }

        // Determine bitmap size
        int tx = 0;
        int ty = 0;
        for (String s : texts) {
            paintText.getTextBounds(s, 0, s.length(), textBounds);
            if (tx < textBounds.width()) {
                tx = textBounds.width();
            }

            // Line height is 1.2 times the bounds height; the drawing loop uses the same formula,
            // so the rows it draws match the height reserved here.
            int lineheight = (int) ((float) textBounds.height() * 1.2f);
            ty += lineheight;
        }

        // Expand size by outer outline width
        tx = (int)(tx + outlinewidth * 4);// outer outlines for both left and right
        // Only one outline width is added vertically; half of it shifts each baseline down at y
        // below.
        ty = (int)(ty + outlinewidth);

        Bitmap bitmap = Bitmap.createBitmap(tx, ty, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(bitmap);
        float yoffet = 0;
        for (String s : texts) {
            paintText.getTextBounds(s, 0, s.length(), textBounds);
            float x = ((float)textBounds.width() + (float)tx) / 2f - (float) textBounds.centerX();
            // bounds.top is negative above the baseline, so subtracting it puts the glyph tops at
            // yoffet plus half the outline; for example, top -24, yoffet 0 and outline 4 give a
            // baseline of 26.
            float y = yoffet - textBounds.top + outlinewidth / 2f;
            // Draw order is outline stroke, then fill over it, then inline stroke on top, so the
            // fill covers the inner half of the outline while the inline stays visible.
            if (outlineFactor > 0) {
                paintText.setStrokeWidth(outlinewidth);
                paintText.setStyle(Paint.Style.STROKE);
                paintText.setColor(outlineColor);
                c.drawText(s, x, y, paintText);
            }
            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(getColor());
            paintText.setStrokeWidth(0);
            c.drawText(s, x, y, paintText);

            if (inlinewidth > 0) {
                paintText.setStrokeWidth(inlinewidth);
                paintText.setStyle(Paint.Style.STROKE);
                paintText.setColor(outlineColor);
                c.drawText(s, x, y, paintText);
            }
            int lineheight = (int) ((float) textBounds.height() * 1.2f);
            yoffet += lineheight;
        }

        return bitmap;
    }

    public void setDrawTextSize(float s) {
        drawTextSize = s;
    }

    void setDrawRatio(float x, float y) {
        Bitmap bitmap = getBitmapTexture() == null ? null : getBitmapTexture().getBitmap();
        if (bitmap == null) { return; }
        // These checks keep the ratio below from dividing by a zero bitmapTextSize.
        if (bitmap.getHeight() == 0 || bitmapTextSize == 0) {
            return;
        }
        // Example: drawTextSize 16 over bitmapTextSize 32 gives 0.5, so a 400 by 60 bitmap at
        // ratio 1 scales to 200 by 30.
        float rx = x * (drawTextSize / bitmapTextSize);
        float ry = y * (drawTextSize / bitmapTextSize);
        float tx = (float)bitmap.getWidth() * rx;
        float ty = (float)bitmap.getHeight() * ry;
        getGlElement().setScale(tx, ty);
    }
    void setDrawSize(float s) {
        setDrawTextSize(s);
        setDrawRatio(1f, 1f);
    }

    void alignToRect(RectF targetRect) {
        Bitmap bitmap = getBitmapTexture() == null ? null : getBitmapTexture().getBitmap();
        if (bitmap == null) { return; }

        // A zero height would make both ratios below divide by zero.
        if (bitmap.getHeight() == 0 || targetRect.height() == 0) {
            return;
        }
        // Fits the bitmap inside the rect while keeping its aspect: a 400 by 100 bitmap (ratio 4)
        // in a 200 by 100 rect (ratio 2) is bound by width, giving 200 by 50, centred on the rect.
        float bmpratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        float rectRatio = targetRect.width() / targetRect.height();

        float tx = targetRect.width();
        float ty = targetRect.height();
        if (bmpratio > rectRatio) {
            ty = targetRect.width() / bmpratio;
        } else {
            tx = targetRect.height() * bmpratio;
        }
        getGlElement().setScale(tx, ty);
        getGlElement().setPosition(targetRect.centerX(), targetRect.centerY());
    }

    @Override
    public void setFadeAlpha(float a) {
        super.setFadeAlpha(a);
    }

    @Override
    public void render() {

        // Element alpha is multiplied by fade alpha, so 0.8 at half fade renders at 0.4.
        bitmapTexture.setColor(getColor());
        bitmapTexture.setAlpha(getAlpha() * getFadeAlpha());
        bitmapTexture.render();
    }
}
