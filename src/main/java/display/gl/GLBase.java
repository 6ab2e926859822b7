/*
 * Holds the shared state for a textured GL quad: a 4x4 model-view matrix, an RGBA color scaled by
 * alpha, an aspect size and a cache of vertex buffers keyed by the quad's center position.
 * setTargetRectangleAspectRatio fills that cache for the current center. getTargetVertexArray
 * reads it and builds an unscaled unit-square buffer on a miss. Several drawing and lifecycle
 * hooks are empty here for subclasses to override, and render asks BaseGame.scene() to activate
 * the GL program for this object.
 */
package display.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import game.BaseGame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

public class GLBase {
    public String name;

    private static final int BYTES_PER_PIXEL = 4;

    static final int COORDS_PER_VERTEX = 2;
    /**
     * Bytes between consecutive vertices: two floats of four bytes each, 8 in all;
     * TEX_VERTEX_STRIDE is the same for texture coordinates.
     */
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    static final int TEX_COORDS_PER_VERTEX = 2;
    static final int TEX_VERTEX_STRIDE = TEX_COORDS_PER_VERTEX * 4;

    static final int DATA_FORMAT = GLES20.GL_RGBA;

    private final float[] mColor = new float[4];

    private float alpha = 1.0f;
    private float centerPosition = 0.5f;
    private boolean maintainTargetAspectRatio = true;

    private final PointF aspectSize = new PointF();

    /**
     * Keyed by center position, so each anchor keeps its own buffer; a new aspect ratio replaces
     * only the entry for the current center.
     */
    private final HashMap<Float, FloatBuffer> targetVertexArrayMap = new HashMap<>();

    private static final float DEFAULT_COORDS_CENTERED[] = {
            -0.5f, -0.5f,
            0.5f, -0.5f,
            -0.5f, 0.5f,
            0.5f, 0.5f,
    };
    private static final float DEFAULT_COORDS[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Matches the vertex tables by index but with v inverted: the vertex at y 0 samples v 1, and
     * the vertex at y 1 samples v 0.
     */
    private static final float TEX_COORDS[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    static final int VERTEX_COUNT = DEFAULT_COORDS_CENTERED.length / COORDS_PER_VERTEX;

    private boolean initialized = false;

    float[] mModelView;

    GLBase() {
        mModelView = new float[16];
        // Starts as identity, so setPosition and setScale each change only their own entries of an
        // otherwise neutral matrix.
        Matrix.setIdentityM(mModelView, 0);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShapeType(int shapeType) { }

    private FloatBuffer getTargetVertexArray(float centerPos) {
        // On a miss, the buffer is the default unit square shifted by the center, not scaled to
        // any aspect ratio, and it is cached for later calls.
        if(!targetVertexArrayMap.containsKey(centerPos))
            return createTargetVertexArrayForCenter(centerPos);

        return targetVertexArrayMap.get(centerPos);
    }

    FloatBuffer getTargetVertexArray() {
        return getTargetVertexArray(centerPosition);
    }

    void setTargetVertexArrayForCenter(float centerPos, FloatBuffer buf) {
        targetVertexArrayMap.put(centerPos, buf);
    }

    FloatBuffer createTargetVertexArrayForCenter(float centerPos) {
        // The same shift applies to x and y; for example, center 0.5 gives corners from -0.5 to
        // 0.5 on both axes.
        FloatBuffer buf = createVertexArrayShifted(DEFAULT_COORDS, -centerPos);
        setTargetVertexArrayForCenter(centerPos, buf);

        return buf;
    }

    public boolean isDrawPrepared() {
        // drawPrepared is static, so this getter and its setter share one flag across every
        // instance.
        return drawPrepared;
    }

    public void setDrawPrepared(boolean isPrepared) {
        drawPrepared = isPrepared;
    }

    public void preDraw() { }
    public void postDraw() { }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void init() { }
    public void deinit() { }

    public int getProgramHandle() {
        return -1;
    }

    public synchronized void render() {
        BaseGame.scene().activateGLProgram(this);
    }

    void setCenterPosition(float centerPos) {
        centerPosition = centerPos;
    }

    void setMaintainTargetAspectRatio(boolean maintainAspectRatio) {
        maintainTargetAspectRatio = maintainAspectRatio;
    }

    public void expandSourceTextureToFitTarget(float texW, float texH, float targetW, float targetH) { }

    public void setScaleVector(float w, float h) { }
    public void setRotationAndFlip(float angleDegrees, boolean flipx, boolean flipy) { }

    public void setRotation(float angleDegrees) { }

    public PointF getAspectSize() {
        return aspectSize;
    }

    public void setAspectSize(float w, float h) {
        float denominator;

        // Divides by the longer side so that side becomes 1; for example, 1920x1080 gives 1.0 by
        // 0.5625. Two zero sides make both values NaN.
        if(w > h)
            denominator = w;
        else
            denominator = h;

        aspectSize.x = w / denominator;
        aspectSize.y = h / denominator;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public float[] getColor() {
        return mColor;
    }

    public void setColor(int c) {
        mColor[0] = Color.red(c) / 255.0f;
        mColor[1] = Color.green(c) / 255.0f;
        mColor[2] = Color.blue(c) / 255.0f;
        // Alpha is read when this runs, so setAlpha must come first to affect the color; for
        // example, alpha 0.5 with an opaque color gives 0.5.
        mColor[3] = getAlpha() * Color.alpha(c) / 255.0f;
    }

    public void setColor(float r, float g, float b) {
        mColor[0] = r;
        mColor[1] = g;
        mColor[2] = b;
        mColor[3] = getAlpha();
    }

    public void setTargetRectangleAspectRatio(float ratioRectWidth, float ratioRectHeight) {
        setAspectSize(ratioRectWidth, ratioRectHeight);

        // Without aspect keeping, the quad is the plain unit square shifted by the center; the
        // aspect size is still recorded above.
        if(!maintainTargetAspectRatio) {
            createTargetVertexArrayForCenter(centerPosition);
            return;
        }

        float denominator;

        if(ratioRectWidth > ratioRectHeight)
            denominator = ratioRectWidth;
        else
            denominator = ratioRectHeight;

        ratioRectWidth /= denominator;
        ratioRectHeight /= denominator;

        // Shifts by the center, then scales by the normalized ratio; for example, 1920x1080 with
        // center 0.5 spans x from -0.5 to 0.5 and y from -0.28125 to 0.28125.
        float coords[] =
                {
                        (0.0f - centerPosition) * ratioRectWidth, (0.0f - centerPosition) * ratioRectHeight,
                        (1.0f - centerPosition) * ratioRectWidth, (0.0f - centerPosition) * ratioRectHeight,
                        (0.0f - centerPosition) * ratioRectWidth, (1.0f - centerPosition) * ratioRectHeight,
                        (1.0f - centerPosition) * ratioRectWidth, (1.0f - centerPosition) * ratioRectHeight,
                };

        FloatBuffer fb = createVertexArray(coords);
        setTargetVertexArrayForCenter(centerPosition, fb);
    }

    public void setPosition(float vx, float vy) {
        // Entries 12 and 13 of the column-major matrix hold the x and y translation.
        mModelView[12] = vx;
        mModelView[13] = vy;
    }

    public void setPosition(double vx, double vy) {
        mModelView[12] = (float)vx;
        mModelView[13] = (float)vy;
    }

    public void setScale(float vx, float vy) {
        // Entries 0 and 5 are the x and y diagonal, and writing them replaces whatever those
        // entries held.
        mModelView[0] = vx;
        mModelView[5] = vy;
    }

    static FloatBuffer createVertexArray(float[] vertices) {
        // Direct buffer in native byte order, four bytes per float, with its position reset to 0
        // so it is read from the start.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        FloatBuffer buf = bb.asFloatBuffer();
        buf.put(vertices);
        buf.position(0);

        return buf;
    }

    private static FloatBuffer createVertexArrayShifted(float[] vertices, float shift) {
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        FloatBuffer buf = bb.asFloatBuffer();
        for(float vertex : vertices) {
            buf.put(vertex + shift);
        }

        buf.position(0);

        return buf;
    }

    static FloatBuffer getDefaultTexArray() {
        return createVertexArray(TEX_COORDS);
    }

    private static boolean drawPrepared = false;
}
