/*
 * Picks the EGL config for a GLSurfaceView. It first asks only how many configs offer 8-bit RGBA
 * and ES 2.0 rendering, then fetches them and returns the first whose channels are exactly 8 bits
 * with a depth of 0 or 16, falling back to the first match; with no match at all it returns null.
 */
package display;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an RGBA8888 EGL config for OpenGL ES 2.0, preferring no depth buffer.
 */
public class GameConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL10 has no constant for the ES 2.0 renderable bit.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] num = new int[1];
        // With a null array this call only counts the matching configs.
        if (!egl.eglChooseConfig(display, attribs, null, 0, num) || num[0] <= 0)
            return null;

        EGLConfig[] configs = new EGLConfig[num[0]];
        egl.eglChooseConfig(display, attribs, configs, num[0], num);

        // the first exact RGBA8888 match with depth 0 or 16, else the first config
        for (EGLConfig config : configs) {
            if (config == null)
                continue;
            int depth = attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            // eglChooseConfig treats colour sizes as minimums, so wider configs can match; this
            // check keeps exact 8-bit ones.
            if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == 8
                    && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == 8
                    && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == 8
                    && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == 8
                    && (depth == 0 || depth == 16))
                return config;
        }
        return configs[0];
    }

    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A failed query reads as 0, which fails the 8-bit tests but counts as depth 0.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
