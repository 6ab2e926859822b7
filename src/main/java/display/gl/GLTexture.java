/*
 * Draws a textured quad as a four-vertex triangle strip, tinted by a colour. The vertex shader
 * transforms it by a per-instance scale and pre-rotation, then by a rotation/mirror matrix and the
 * projection times model-view matrix. createProgram builds the static program, binds the sampler
 * to texture unit 0 and caches locations. preDraw enables both attributes once per batch, render
 * binds this instance's texture coordinates, renderTexture uploads the other uniforms, binds
 * dataHandle and draws, and postDraw undoes preDraw. A static map from GL texture ids to their
 * owner lets deallocTextures free only ids no other instance has taken over.
 */
package display.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.SparseArray;

import app.CoreApplication;

import display.GameGLRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * A textured quad drawn with OpenGL ES 2.0.
 */

public class GLTexture extends GLBase {

    /**
     * Rotates the position by u_scale[2] radians (GLSL cos and sin take radians), scales x and y
     * by u_scale[0] and u_scale[1], then applies u_rotation and the MVP matrix. Example: scale (2,
     * 1, 0) maps (0.5, 0.5) to (1.0, 0.5).
     */
    private static final String
            VERTEX_SHADER_CODE =
                    "uniform mat4 u_mvpMatrix;" +
                    "uniform mat4 u_rotation;" +
                    "attribute vec4 a_position;" +
                    "attribute vec2 a_texCoord;" +
                    "uniform vec3 u_scale;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "float pos_x = u_scale[0] * (cos(u_scale[2]) * a_position[0] - sin(u_scale[2]) * a_position[1]);" +
                    "float pos_y = u_scale[1] * (sin(u_scale[2]) * a_position[0] + cos(u_scale[2]) * a_position[1]);" +
                    "vec4 v_scaledPos = vec4(pos_x, pos_y, a_position[2], a_position[3]);" +
                    "gl_Position = u_mvpMatrix * u_rotation * v_scaledPos;" +
                    "v_texCoord = a_texCoord;}";

    /**
     * Samples the texture, multiplies by u_color, then premultiplies rgb by the colour alpha;
     * u_color (1, 1, 1, 1) leaves the texel as it is.
     */
    private static final String
            FRAGMENT_SHADER_CODE =
                    "precision mediump float;" +
                    "uniform sampler2D u_texture;" +
                    "varying vec2 v_texCoord;" +
                    "uniform vec4 u_color;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D( u_texture, v_texCoord ) * u_color;" +
                    "  gl_FragColor.rgb *= u_color.a;" +
                    "}";

    // x scale, y scale, pre-rotation
    private final float[] mScaleVector = { 1.0f, 1.0f, 0.0f };
    /**
     * Static and separate from GLLine's flag; shared by every GLTexture between preDraw and
     * postDraw.
     */
    private static boolean drawPrepared = false;
    private static int sProgramHandle = -1;
    private static int sMVPMatrixHandle = -1;
    private static int sRotationMatrixHandle = -1;
    private static int sTexCoordHandle = -1;
    private static int sTargetCoordHandle = -1;
    private static int sScaleVectorHandle = -1;
    private static int sColorHandle = -1;

    /**
     * Maps each GL texture id to the instance that last allocated it; a later allocation of the
     * same id by another instance replaces the entry.
     */
    private static final SparseArray<GLTexture> handleArray = new SparseArray<>();

    /**
     * Ids from allocTextures; dataHandle, the id actually bound when drawing, is set separately
     * through setTextureHandle.
     */
    private int[] textureHandles = null;

    private int dataHandle;
    /**
     * Limits renderTexture to a single retry after an exception.
     */
    private boolean crashed = false;
    /**
     * Per-vertex u,v pairs read through a_texCoord; rewritten by setSourceTextureRatio or replaced
     * by expandSourceTextureToFitTarget.
     */
    private FloatBuffer sourceTextureCoordsBuffer;
    private static float[] sTempMVP = new float[16];
    /**
     * Applied in the shader as u_rotation after scale and pre-rotation; starts as identity.
     */
    float[] mModelRotation;

    /**
     * Copies the default texture coordinates into a direct native-order buffer of VERTEX_COUNT *
     * TEX_VERTEX_STRIDE bytes. Both buffers are rewound, so the source can be read again from its
     * start and the copy is ready for glVertexAttribPointer.
     */
    GLTexture() {
        // Set up texture coordinates array
        final FloatBuffer defaultCoords = getDefaultTexArray();
        // two floats of 4 bytes per vertex
        ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_COUNT * TEX_VERTEX_STRIDE);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer coordBuffer = bb.asFloatBuffer();

        coordBuffer.put(defaultCoords);
        defaultCoords.position(0);

        coordBuffer.position(0);

        sourceTextureCoordsBuffer = coordBuffer;

        mModelRotation = new float[16];
        Matrix.setIdentityM(mModelRotation, 0);
    }

    float[] getScaleVector() { return mScaleVector; }
    @Override
    public void setScaleVector(float sx, float sy) {
        mScaleVector[0] = sx;
        mScaleVector[1] = sy;
    }

    /**
     * Angle in radians, fed to the shader's cos and sin before scaling; setRotation instead takes
     * degrees and acts after scaling.
     */
    public void setPreRotation(float rot) {
        mScaleVector[2] = rot;
    }

    @Override
    public boolean isDrawPrepared() {
        return drawPrepared;
    }

    @Override
    public void setDrawPrepared(boolean state) {
        drawPrepared = state;
    }

    @Override
    public int getProgramHandle() {
        return sProgramHandle;
    }

    /**
     * Returns the MVP matrix handle (OpenGL position).
     * @return matrix handle
     */
    public int getMVPMatrixHandle() {
        return sMVPMatrixHandle;
    }

    /**
     * Returns the rotation matrix handle (OpenGL position).
     * @return matrix handle
     */
    public int getRotationMatrixHandle() {
        return sRotationMatrixHandle;
    }

    /**
     * Returns the uv/texcoords handle (OpenGL position).
     * @return attribute handle
     */
    public int getTexCoordHandle() {
        return sTexCoordHandle;
    }
    private int getTargetCoordHandle() {
        return sTargetCoordHandle;
    }
    int getScaleVectorHandle() { return sScaleVectorHandle; }
    public int getColorHandle() {
        return sColorHandle;
    }

    /**
     * Drops every id-to-owner entry without freeing GL textures; afterwards deallocTextures finds
     * no owner and frees nothing.
     */
    public static void clearHandleArray() {
        handleArray.clear();
    }

    /**
     * Registers each new id with this instance so deallocTextures can tell whether it still owns
     * it; any earlier array of ids is replaced.
     */
    void allocTextures(int count) {
        textureHandles = GLUtil.generateTextures(count);
        for (int i : textureHandles) {
            handleArray.put(i, this);
        }
    }

    /**
     * Frees the GL textures only when every id still maps to this instance; any mismatch is logged
     * and the ids are just forgotten. After the check textureHandles becomes null, so a second
     * call does nothing. An exception is logged and rethrown as RuntimeException.
     */
    void deallocTextures() {
        try {
            if (textureHandles != null) {
                // only free the GL textures if no other texture has taken over one of the handles
                boolean OK = true;
                for (int i : textureHandles) {
                    GLTexture other = handleArray.get(i);
                    if (other != this) {
                        OK = false;
                        String msg = String.format(Locale.ENGLISH,
                            "GLTexture.deallocTextures() this=%s != other=%s textureHandles=[%s]", name, other == null ? "null" : other.name, textureHandles == null ? "null" : Arrays.toString(textureHandles));
                        CoreApplication.logMsg(msg);
                    }
                }
                if(OK) GLUtil.deallocTextures(textureHandles);
                textureHandles = null;
            }
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "GLTexture.deallocTextures() %s textureHandles=[%s] err=%s", name, textureHandles != null ? Arrays.toString(textureHandles) : "null", e.getMessage());
            CoreApplication.logMsg(msg);
            throw new RuntimeException("GLTexture.deallocTextures() failed");
        }
    }

    /**
     * Throws if allocTextures has not run or index is out of range.
     */
    int getTextureHandle(int index) {
        return textureHandles[index];
    }
    int[] getTextureHandles() { return textureHandles; }

    /**
     * Leaves the program active with u_texture set to unit 0; renderParams selects GL_TEXTURE0 so
     * each bind lands on the unit the sampler reads.
     */
    public static void createProgram() {

        try {
            sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);

            String msg = String.format(Locale.ENGLISH,
                "GLTexture.createProgram() sProgramHandle=%d", sProgramHandle);
            CoreApplication.logMsg(msg);

            // get handle to shape's transformation matrix
            sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
            sRotationMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_rotation");

            sTexCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_texCoord");

            // get handle to vertex shader's a_position member
            sTargetCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");

            sScaleVectorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_scale");

            sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");

            int texture = GLES20.glGetUniformLocation(sProgramHandle, "u_texture");

            GLES20.glUseProgram(sProgramHandle);

            // sample from texture unit 0
            GLES20.glUniform1i(texture, 0);
        }
        catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /**
     * Replaces the whole matrix with a rotation about z, discarding any mirror set earlier.
     */
    @Override
    public void setRotation(float angleDegrees) {
        Matrix.setRotateM(mModelRotation, 0, angleDegrees, 0, 0, 1);
    }

    /**
     * Starts from identity, so any rotation is discarded; entries 0 and 5 of the column-major
     * matrix scale x and y, and -1 there mirrors that axis.
     */
    public void setMirror(boolean x, boolean y) {
        Matrix.setIdentityM(mModelRotation, 0);
        if (x) mModelRotation[0] = -1f;
        if (y) mModelRotation[5] = -1f;
    }

    /**
     * rotateM multiplies on the right, so each flip acts on the vertex before the z rotation; 180
     * degrees about y negates x, and about x negates y.
     */
    @Override
    public void setRotationAndFlip(float angleDegrees, boolean flipX, boolean flipY) {
        Matrix.setIdentityM(mModelRotation, 0);
        Matrix.rotateM(mModelRotation, 0, angleDegrees, 0, 0, 1);
        if(flipX)
            Matrix.rotateM(mModelRotation, 0, 180, 0, 1, 0);
        if(flipY)
            Matrix.rotateM(mModelRotation, 0, 180, 1, 0, 0);
    }

    void setTextureHandle(int v) {
        dataHandle = v;
    }

    /**
     * Rewrites the eight floats in place from the buffer's position, so that position must be 0,
     * as the constructor and this method leave it. The order bottom-left, bottom-right, top-left,
     * top-right suits the triangle strip. Example: width 0.5 and height 1 sample only the left
     * half of the texture.
     */
    public void setSourceTextureRatio(float width, float height) {
        FloatBuffer texBuffer = sourceTextureCoordsBuffer;

        // Texture coordinates spanning width x height of the source.

        // left bottom
        texBuffer.put(0.0f);
        texBuffer.put(0.0f);

        // right bottom
        texBuffer.put(width);
        texBuffer.put(0.0f);

        // left top
        texBuffer.put(0.0f);
        texBuffer.put(height);

        // right top
        texBuffer.put(width);
        texBuffer.put(height);

        texBuffer.position(0);
    }

    /**
     * Crops the source, centred, so its aspect ratio matches the target. Example: source 1920x1080
     * (aspect 1.78) on target 1000x1000 (aspect 1) gives scale_w 0.5625 and scale_h 1, so u runs
     * from 0.21875 to 0.78125 and v from 0 to 1. The first two vertices take the top v, the
     * reverse of setSourceTextureRatio's order.
     */
    @Override
    public void expandSourceTextureToFitTarget(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
        float scale_w, scale_h;

        // Zero heights give infinite or NaN aspects, not exceptions; with sourceHeight 0 and a
        // finite target aspect, scale_w becomes 0 and every vertex samples u = 0.5.
        float sourceAspect = sourceWidth / sourceHeight;
        float targetAspect = targetWidth / targetHeight;
        if (sourceAspect > targetAspect) {
            scale_w = targetAspect / sourceAspect;
            scale_h = 1f;
        } else {
            scale_w = 1f;
            scale_h = sourceAspect / targetAspect;
        }

        float left = (1f - scale_w) / 2f;
        float top = (1f + scale_h) / 2f;
        float right = (1f + scale_w) / 2f;
        float bottom = (1f - scale_h) / 2f;

        final float[] textureCoords = {
            left, top,
            right, top,
            left, bottom,
            right, bottom
        };

        // Replaces the source buffer, then calls createTargetVertexArrayForCenter with 0.5 to
        // rebuild the target vertices.
        sourceTextureCoordsBuffer = createVertexArray(textureCoords);

        createTargetVertexArrayForCenter(0.5f);
    }

    /**
     * Activates the program and enables the vertex attributes, once until postDraw().
     */
    @Override
    public void preDraw() {
        // Both attributes are enabled here; their pointers are set per instance later, the texture
        // coordinates in render and the positions in renderParams.
        if(!isDrawPrepared()) {
            try {
                // Add program to OpenGL environment
                GLES20.glUseProgram(getProgramHandle());

                // Enable the texture and position attributes
                GLES20.glEnableVertexAttribArray(getTexCoordHandle());
                GLES20.glEnableVertexAttribArray(getTargetCoordHandle());
                setDrawPrepared(true);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH, "GLTexture.preDraw() %s err=%s", name, e.getMessage());
                CoreApplication.logMsg(msg);
            }
        }
    }

    @Override
    public void postDraw() {
        if(isDrawPrepared()) {
            try {
                setDrawPrepared(false);
                // Disable vertex array
                GLES20.glDisableVertexAttribArray(getTexCoordHandle());
                GLES20.glDisableVertexAttribArray(getTargetCoordHandle());
                // Make sure the shader is deinitialized
                GLES20.glUseProgram(0);
            } catch (Exception e) {
                String msg = String.format(Locale.ENGLISH, "GLTexture.postDraw() err=%s", e.getMessage());
                CoreApplication.logMsg(msg);
            }
        }
    }

    @Override
    public synchronized void render() {
        try {
            super.render();

            // Throws into the catch below, so an unprepared call only logs.
            if (!isDrawPrepared())
                throw new RuntimeException("!isDrawPrepared()");

            // Without target vertices nothing is drawn and nothing is logged.
            if(getTargetVertexArray() == null)
                return;

            // Prepare the texture coordinates

            GLES20.glVertexAttribPointer(getTexCoordHandle(), TEX_COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                                         TEX_VERTEX_STRIDE,
                                         sourceTextureCoordsBuffer);

            // render
            renderTexture();
        } catch (Exception e) {
            String msg = String.format("GLTexture.render() %s err=%s", name, e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /**
     * Binds the target vertices, the MVP and rotation matrices and texture unit 0; its own catch
     * keeps its exceptions from reaching renderTexture's retry.
     */
    public void renderParams() {
        try {
            GLES20.glVertexAttribPointer(getTargetCoordHandle(), COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, VERTEX_STRIDE, getTargetVertexArray());

            // Calculate the projection and view transformation
            final float[] tempMVP = sTempMVP;
            // Reuses one static scratch array for every texture's projection times mModelView
            // product.
            Matrix.multiplyMM(tempMVP, 0, GameGLRenderer.getProjectionMatrix(), 0, mModelView, 0);

            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(getMVPMatrixHandle(), 1, false, tempMVP, 0);
            GLES20.glUniformMatrix4fv(getRotationMatrixHandle(), 1, false, mModelRotation, 0);

            // Select texture unit 0
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        catch (Exception e) {
            String msg = String.format("GLTexture.renderParams() %s err=%s", name, e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /**
     * Calls renderParams, sets the colour and the scale/pre-rotation uniforms, binds dataHandle to
     * unit 0 and draws VERTEX_COUNT vertices as a triangle strip.
     */
    public void renderTexture() {
        try {
            renderParams();

            // Set the color of the drawing
            GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);

            // Set scaling values
            GLES20.glUniform3fv(getScaleVectorHandle(), 1, getScaleVector(), 0);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dataHandle);

            // Draw the square
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        }
        catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "GLTexture.renderTexture() name=%s dataHandle=%d err=%s",
                name, dataHandle, e.getMessage());
            CoreApplication.logMsg(msg);
            // retry once
            if(!crashed) {
                crashed = true;
                renderTexture();
            }
        }
        crashed = false;
    }
}
