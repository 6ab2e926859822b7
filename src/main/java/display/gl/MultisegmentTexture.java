/*
 * Draws one element from several layered bitmaps. Segments are kept sorted by z order, and init
 * allocates one GL texture per layer while walking them in that same order, so the running index
 * in init and in renderTexture both map layer k to handle k. renderTexture rewrites the inherited
 * colour, scale, rotation and centre for each segment and layer, calls the base draw, and restores
 * the element's state afterwards. appendSegment, init and deinit lock the instance, while category
 * colours use their own map lock, so setColor does not wait on the instance lock.
 */
package display.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;

import app.CoreApplication;

import game.graphics.IColorCategory;
import game.graphics.ITexture;
import game.graphics.ITextureSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * A texture drawn from several segments, each a stack of bitmap layers. Every layer is tinted with
 * the colour set for its colour category, or with the element colour when none is set.
 */
public class MultisegmentTexture extends GLTexture {
    /**
     * The order here is both the draw order and the order of texture handles.
     */
    private final ArrayList<ITextureSegment> segments = new ArrayList<>();
    /**
     * A category without an entry is drawn with the element colour.
     */
    private final HashMap<IColorCategory, Integer> categoryColors = new HashMap<>();
    /**
     * Snapshots of the element's colour and rotation, restored after each draw.
     */
    private final float[] tmpColor = new float[4];
    private final float[] tmpRotation = new float[16];
    /**
     * Set during the layer loop so a re-entrant call from the base class draws only the current
     * handle.
     */
    private boolean drawingLayers = false;

    public MultisegmentTexture() {
    }

    /**
     * Adds the segment, keeping the list sorted by z order (equal orders keep insertion order).
     */
    public synchronized void appendSegment(ITextureSegment segment) {
        int i = segments.size();
        // Walks back past greater z orders only: with [1,3,3,5], a new 3 goes in at index 3, after
        // the existing 3s.
        while (i > 0 && segments.get(i - 1).getzOrder() > segment.getzOrder())
            i--;
        segments.add(i, segment);
    }

    /**
     * Sets the ARGB colour of the layers of the given category; alpha is applied at draw time.
     */
    public void setColor(IColorCategory category, int argb) {
        synchronized (categoryColors) {
            categoryColors.put(category, argb);
        }
    }

    private int layerCount() {
        int n = 0;
        for (ITextureSegment seg : segments) {
            if (seg.getTextures() != null)
                n += seg.getTextures().length;
        }
        return n;
    }

    @Override
    public synchronized void init() {
        if (isInitialized())
            return;

        // Marked before allocating, so a failing init is only logged and not retried until deinit.
        setInitialized(true);

        try {
            // One handle for every layer, even those without a bitmap, so idx stays aligned with
            // renderTexture.
            allocTextures(layerCount());
            int idx = 0;
            boolean aspectSet = false;
            for (ITextureSegment seg : segments) {
                if (seg.getTextures() == null)
                    continue;
                for (ITexture tex : seg.getTextures()) {
                    Bitmap bm = tex.getBitmap();
                    if (bm == null && tex.getResourceId() != 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inScaled false keeps the resource's pixel size instead of scaling it for
                        // screen density.
                        options.inScaled = false;
                        bm = BitmapFactory.decodeResource(CoreApplication.instance().getResources(), tex.getResourceId(), options);
                        // The decoded bitmap is kept on the texture, so a later init reuses it.
                        tex.setBitmap(bm);
                    }
                    // A missing or recycled bitmap leaves its handle empty, but idx still
                    // advances.
                    if (bm != null && !bm.isRecycled()) {
                        GLUtil.createBitmapTexture(getTextureHandle(idx), bm);
                        if (!aspectSet) {
                            aspectSet = true;
                            // The aspect ratio of the first uploaded layer applies to the whole
                            // element.
                            setTargetRectangleAspectRatio(bm.getWidth(), bm.getHeight());
                        }
                    }
                    idx++;
                }
            }
            setSourceTextureRatio(1.0f, 1.0f);
        } catch (Exception ex) {
            String msg = String.format(Locale.ENGLISH, "MultisegmentTexture.init() %s err=%s", name, ex.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    @Override
    public synchronized void deinit() {
        if (!isInitialized())
            return;

        setInitialized(false);

        try {
            deallocTextures();
            setTextureHandle(-1);
        } catch (Exception ex) {
            String msg = String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() %s err=%s", name, ex.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /**
     * Draws every layer of every segment in z order with its own texture, colour and placement.
     */
    @Override
    public void renderTexture() {
        // GLTexture.renderTexture() retries through this method: redraw just the current layer
        if (drawingLayers) {
            super.renderTexture();
            return;
        }
        // Nothing is drawn before init or after deinit.
        if (!isInitialized() || getTextureHandles() == null)
            return;

        final float[] color = getColor();
        final float[] scale = getScaleVector();
        final float sx = scale[0], sy = scale[1];
        // Colour and scale are changed in place below, so copies are kept for restoring them.
        System.arraycopy(color, 0, tmpColor, 0, 4);
        System.arraycopy(mModelRotation, 0, tmpRotation, 0, 16);

        drawingLayers = true;
        try {
            int idx = 0;
            for (ITextureSegment seg : segments) {
                final ITexture[] textures = seg.getTextures();
                if (textures == null)
                    continue;

                setCenterPosition(seg.getCenterPosition());
                // The base scale times the segment zoom, negated to mirror: sx 2, zoom 0.5 with
                // flip gives -1.
                scale[0] = sx * seg.getZoom() * (seg.getFlipX() ? -1 : 1);
                scale[1] = sy * seg.getZoom();
                // Each segment starts from the element's rotation, so segment offsets don't add
                // up.
                System.arraycopy(tmpRotation, 0, mModelRotation, 0, 16);
                // The segment offset is applied in the rotated model space.
                Matrix.translateM(mModelRotation, 0, seg.getSx(), seg.getSy(), 0);

                for (ITexture tex : textures) {
                    Integer c;
                    synchronized (categoryColors) {
                        c = categoryColors.get(tex.getColorCategory());
                    }
                    // Without a category colour the element colour is copied back, as an earlier
                    // layer may have replaced it.
                    if (c != null)
                        setColor(c);
                    else
                        System.arraycopy(tmpColor, 0, color, 0, 4);

                    // idx keeps counting across segments and skips the same null-texture segments
                    // as init, so it matches the handles allocated there.
                    setTextureHandle(getTextureHandle(idx++));
                    super.renderTexture();
                }
            }
        } finally {
            // restore the element's own state
            drawingLayers = false;
            // In finally, so the element's state is restored even when a draw throws.
            System.arraycopy(tmpColor, 0, color, 0, 4);
            System.arraycopy(tmpRotation, 0, mModelRotation, 0, 16);
            scale[0] = sx;
            scale[1] = sy;
            setCenterPosition(0.5f);
        }
    }
}
