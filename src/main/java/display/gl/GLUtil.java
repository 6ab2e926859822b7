/*
 * Turns GLSL source into a linked program, reserves and deletes texture names, and uploads bitmaps
 * or prepares external textures with one shared filter and wrap setup. Compile, link and
 * texture-creation failures found by the status and error checks throw a RuntimeException carrying
 * the GL info log or error code, so callers get an exception rather than a zero or broken handle.
 */
package display.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.CoreApplication;

import java.util.Locale;

/**
 * OpenGL ES 2.0 helpers; all of them must run on the GL thread.
 */
public class GLUtil {

    /**
     * Compiles both shaders and links them; throws a RuntimeException with the info log on failure.
     */
    public static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        int program = GLES20.glCreateProgram();
        // 0 is never a valid program name.
        if (program == 0)
            throw new RuntimeException("glCreateProgram() failed");
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The link status is checked explicitly because glLinkProgram reports nothing by itself.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // The failed program is deleted before throwing, so it leaves no program object
            // behind.
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("glLinkProgram() failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0)
            throw new RuntimeException("glCreateShader() failed type=" + type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("glCompileShader() failed type=" + type + ": " + log);
        }
        return shader;
    }

    public static int[] generateTextures(int count) {
        int[] handles = new int[count];
        // This only reserves names; a texture gets storage once it is bound and uploaded.
        GLES20.glGenTextures(count, handles, 0);
        return handles;
    }

    public static void deallocTextures(int[] handles) {
        // GL ignores names of 0 and names that are not textures.
        GLES20.glDeleteTextures(handles.length, handles, 0);
    }

    /**
     * Uploads the bitmap into the 2D texture with linear filtering and clamped edges.
     */
    public static void createBitmapTexture(int handle, Bitmap bitmap) {
        setupTexture(GLES20.GL_TEXTURE_2D, handle);
        // Level 0 with no mipmaps, which is why setupTexture uses plain LINEAR minification; a
        // mipmap filter would leave the texture incomplete.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("GLUtil.createBitmapTexture()", "texImage2D handle=" + handle);
    }

    /**
     * Prepares an external (video) texture for a SurfaceTexture.
     */
    public static void createExternalTexture(int handle) {
        // External textures accept only CLAMP_TO_EDGE wrapping and non-mipmap filters, both of
        // which setupTexture sets.
        setupTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, handle);
        checkGlError("GLUtil.createExternalTexture()", "handle=" + handle);
    }

    private static void setupTexture(int target, int handle) {
        // The texture stays bound to target, so later calls on that target act on it.
        GLES20.glBindTexture(target, handle);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Logs and throws when GL reports an error since the last check.
     */
    public static void checkGlError(String where, String what) {
        // glGetError returns and clears one error flag; a failure gives a message such as
        // "GLUtil.createBitmapTexture() texImage2D handle=3 glError=0x501".
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = String.format(Locale.ENGLISH, "%s %s glError=0x%x", where, what, error);
            CoreApplication.logMsg(msg);
            throw new RuntimeException(msg);
        }
    }
}
