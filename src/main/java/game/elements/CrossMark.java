package game.elements;

import android.opengl.GLES20;

import app.CoreApplication;

import display.gl.GLLine;

/**
 * White cross marking a corner of the game area, for aligning the projector.
 */
public class CrossMark extends SceneElement {

    private final GLLine glLine = new GLLine();
    /**
     * NaN never equals a rotation, so the first renderSelf always builds the strokes.
     */
    private float drawnRotation = Float.NaN;

    public CrossMark(float x, float y) {
        setName("cross-mark");
        glLine.setShapeType(GLES20.GL_LINES);
        glLine.setWidth(3f);
        setGlElement(glLine);
        getPosition().set(x, y);
        setzOrder(30);
    }

    public void randomRotation() {
        // the cross looks the same every quarter turn
        setRotation(CoreApplication.rand.nextFloat() * 90f);
    }

    /**
     * GLLine has no rotation of its own, so the two unit strokes are turned here.
     */
    @Override
    public void renderSelf() {
        // Vertices are rebuilt only when the rotation has changed since the last draw.
        if (getRotation() != drawnRotation) {
            drawnRotation = getRotation();
            double a = Math.toRadians(drawnRotation);
            float c = (float) Math.cos(a) / 2f;
            float s = (float) Math.sin(a) / 2f;
            // Two unit strokes through the centre, at right angles to each other; at rotation 0
            // they run (-0.5,0) to (0.5,0) and (0,-0.5) to (0,0.5).
            glLine.setVertices(new float[] { -c, -s, c, s, s, -c, -s, c });
        }
        super.renderSelf();
    }
}
