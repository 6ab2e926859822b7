/*
 * Draws lines or other primitives from a list of 2D vertices with a flat-colour shader.
 * createProgram compiles the shared program and looks up its attribute and uniform locations once,
 * and setVertices fills this instance's direct float buffer. preDraw then activates the program,
 * render uploads the vertices, the colour and the projection times mModelView matrix and issues
 * glDrawArrays, and postDraw switches the program off. The program handles and the prepared flag
 * are static, so all instances share them and one preDraw/postDraw pair can bracket the render
 * calls of many lines.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.CoreApplication;

import display.GameGLRenderer;

import game.geometry.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class GLLine extends GLBase
{
    /**
     * Direct, native-order float buffer handed to glVertexAttribPointer; its capacity may exceed
     * the floats in use, which vertexBufferSize tracks.
     */
    private FloatBuffer vertexBuffer;

    public GLLine()
    {
    }

    private static final String VERTEX_SHADER_CODE =
                    "uniform mat4 u_mvpMatrix;" +
                    "attribute vec4 a_position;" +
                    "void main() {" +
                    "  gl_Position = u_mvpMatrix * a_position;" +
                    "}";

    /**
     * Multiplies rgb by alpha, so the output is premultiplied; e.g. u_color (1, 0, 0, 0.5) writes
     * (0.5, 0, 0, 0.5).
     */
    private static final String FRAGMENT_SHADER_CODE =
                    "precision mediump float;" +
                    "uniform vec4 u_color;" +
                    "void main() {" +
                    "  gl_FragColor = u_color;" +
                    "  gl_FragColor.rgb *= u_color.a;" +
                    "}";

    // x and y per vertex
    private static final int COORDS_PER_VERTEX = 2;
    /**
     * Static scratch array shared by both four-coordinate setVertices overloads and by every
     * instance; it holds x1, y1, x2, y2 of one segment.
     */
    private static float[] LineCoords = { 0.0f, 0.0f, 1.0f, 1.0f };
    /**
     * Shared by every GLLine: true between preDraw and postDraw, and render refuses to draw while
     * it is false.
     */
    private static boolean drawPrepared = false;
    /**
     * These handles stay -1 until createProgram runs.
     */
    private static int sProgramHandle = -1;
    private static int sColorHandle = -1;
    private static int sPositionHandle = -1;
    private static int sMVPMatrixHandle = -1;
    /**
     * Static scratch for projection times model-view, overwritten by each render.
     */
    private static float[] sTempMVP = new float[16];

    /**
     * Capacity and size count floats, not bytes or vertices.
     */
    private int vertexBufferCapacity = 0;
    /**
     * Any GLES20 primitive mode; only the three line modes get a line width in render.
     */
    private int shapeType = GLES20.GL_LINE_STRIP;
    private float width = 1.0f;
    private int vertexBufferSize = 0;

    @Override
    public void setShapeType(int st) {
        shapeType = st;
    }
    private int getShapeType() {
        return shapeType;
    }

    float getWidth() { return width; }
    public void setWidth(float w) { width = w; }

    @Override
    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    @Override
    public void setDrawPrepared(boolean state) {
        drawPrepared = state;
    }

    /**
     * Records the float count for drawing, then keeps the current buffer if it fits with fewer
     * than 1000 spare floats; otherwise it allocates exactly coordsCount floats at 4 bytes each.
     * Example: capacity 4000 and 3500 coords reuse it; 2000 coords leave 2000 spare and reallocate
     * to 2000. The size is set before the early return so the draw count follows the latest data
     * even when the buffer is reused.
     */
    private void allocateVertices(int coordsCount) {
        vertexBufferSize = coordsCount;
        // reuse the existing buffer unless it is too small or much too large
        if(vertexBufferCapacity >= coordsCount && vertexBufferCapacity - coordsCount < 1000)
            return;
        vertexBufferCapacity = coordsCount;
        ByteBuffer bb = ByteBuffer.allocateDirect(
                vertexBufferCapacity * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
    }

    @Override
    public int getProgramHandle() {
        return sProgramHandle;
    }

    /**
     * Must run with a current GL context before any render; the handles it finds are stored
     * statically and reused by every instance. Exceptions are logged, not rethrown.
     */
    public static void createProgram() {
        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);

            String msg = String.format(Locale.ENGLISH,
                "GLLine.createProgram() sProgramHandle=%d", sProgramHandle);
            CoreApplication.logMsg(msg);

            // get handle to vertex shader's a_position member
            sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");

            // get handle to fragment shader's u_color member
            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");

            // get handle to shape's transformation matrix
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "GLLine.createProgram() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    @Override
    public void preDraw() {
        // Skips the GL calls when already prepared, so repeated calls within one batch do no GL
        // work.
        if(!isDrawPrepared()) {
            try {
                // Add program to OpenGL environment
                GLES20.glUseProgram(sProgramHandle);

                // Enable a handle to the line vertices
                GLES20.glEnableVertexAttribArray(sPositionHandle);
                setDrawPrepared(true);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH, "GLLine.preDraw() err=%s", e.getMessage());
                CoreApplication.logMsg(msg);
            }
        }
    }

    @Override
    public void postDraw() {
        if(isDrawPrepared()) {
            try {
                // The flag is cleared first so that, even if a GL call below throws, the next
                // preDraw re-enables the state.
                setDrawPrepared(false);
                // Disable vertex array
                GLES20.glDisableVertexAttribArray(sPositionHandle);
                // Make sure the shader is deinitialized
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH, "GLLine.postDraw() err=%s", e.getMessage());
                CoreApplication.logMsg(msg);
            }
        }
    }

    /**
     * Overwrites the shared LineCoords array and then copies it into this instance's buffer.
     */
    public synchronized void setVertices(float x1, float y1, float x2, float y2) {
        LineCoords[0] = x1;
        LineCoords[1] = y1;
        LineCoords[2] = x2;
        LineCoords[3] = y2;
        setVertices(LineCoords);
    }

    /**
     * Doubles are narrowed to float, keeping about seven significant digits.
     */
    public synchronized void setVertices(double x1, double y1, double x2, double y2) {
        LineCoords[0] = (float)x1;
        LineCoords[1] = (float)y1;
        LineCoords[2] = (float)x2;
        LineCoords[3] = (float)y2;
        setVertices(LineCoords);
    }

    /**
     * Copies from the buffer's start, since every path leaves its position at 0, and rewinds so
     * glVertexAttribPointer reads from the first vertex. An odd length leaves a trailing
     * coordinate that the draw count ignores, e.g. 5 floats draw 2 vertices.
     */
    public synchronized void setVertices(float[] coords) {
        allocateVertices(coords.length);
        vertexBuffer.put(coords);
        vertexBuffer.position(0);
    }

    /**
     * Writes only x and y of each Vertex, as floats, two per vertex; an empty list gives a draw
     * count of zero.
     */
    public synchronized void setVertices(ArrayList<Vertex> coords) {
        allocateVertices(coords.size() * COORDS_PER_VERTEX);
        for(Vertex vertex : coords) {
            vertexBuffer.put((float)vertex.x);
            vertexBuffer.put((float)vertex.y);
        }
        vertexBuffer.position(0);
    }

    @Override
    public synchronized void render() {

        try {
            // The base render runs first; after it the call throws, and so logs and draws nothing,
            // unless preDraw has run.
            super.render();

            if (!isDrawPrepared())
                throw new RuntimeException("not prepared");

            // Re-bound on every call because all lines share one attribute location while each
            // owns its own buffer.
            GLES20.glVertexAttribPointer(sPositionHandle, COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, VERTEX_STRIDE, vertexBuffer);

            // Set color for drawing the line
            GLES20.glUniform4fv(sColorHandle, 1, getColor(), 0);

            // Calculate the projection and view transformation
            final float[] tempMVP = sTempMVP;
            Matrix.multiplyMM(tempMVP, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(sMVPMatrixHandle, 1, false, tempMVP, 0);
            // The line modes fall through to one glLineWidth call; other modes such as points or
            // triangles leave the width untouched.
            switch (getShapeType()) {
                case GLES20.GL_LINES:
                case GLES20.GL_LINE_LOOP:
                case GLES20.GL_LINE_STRIP:
                    GLES20.glLineWidth(width);
                default:
                    break;
            }

            // Draw the shape
            GLES20.glDrawArrays(getShapeType(), 0, vertexBufferSize / COORDS_PER_VERTEX);
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "GLLine.render() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

}
