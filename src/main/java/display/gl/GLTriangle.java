package display.gl;

import android.opengl.GLES20;

/**
 * A GLLine that fills its vertices as separate triangles (three vertices each).
 */
public class GLTriangle extends GLLine {

    public GLTriangle() {
        // Every three vertices form a separate triangle. A remainder of one or two vertices is not
        // drawn.
        setShapeType(GLES20.GL_TRIANGLES);
    }
}
