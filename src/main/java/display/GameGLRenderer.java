package display;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.CoreApplication;

import display.gl.GLLine;
import display.gl.GLTexture;
import display.gl.GLVideoTexture;

import game.BaseGame;
import game.GameHelper;
import game.GameScene;
import game.GameView;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the game scene into a GameView. The scene (1000 x GAME_HEIGHT, y down) is stretched over
 * the whole view.
 */
public class GameGLRenderer implements GLSurfaceView.Renderer {
    private static final float[] projectionMatrix = new float[16];
    /**
     * -1 never equals a real height, so the first call always builds the matrix.
     */
    private static float projectionHeight = -1;

    private final GameView view;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    public GameGLRenderer(GameView view) {
        this.view = view;
    }

    /**
     * Orthographic projection (column-major) from scene space to clip space, shared by all views.
     */
    public static float[] getProjectionMatrix() {
        synchronized (projectionMatrix) {
            // The matrix is rebuilt only when GAME_HEIGHT changes. It is shared by all renderers,
            // hence the lock.
            if (projectionHeight != GameHelper.GAME_HEIGHT) {
                projectionHeight = GameHelper.GAME_HEIGHT;
                // Top is 0 and bottom is the height, so scene y grows downward from the top-left
                // corner.
                Matrix.orthoM(projectionMatrix, 0, 0f, 1000f, projectionHeight, 0f, -1f, 1f);
            }
            return projectionMatrix;
        }
    }

    /**
     * Maps a point in view pixels to scene coordinates.
     */
    public PointF displayToScene(float x, float y) {
        // Before onSurfaceChanged() the surface size is still 0, so the view's size is used
        // instead.
        float w = surfaceWidth > 0 ? surfaceWidth : view.getWidth();
        float h = surfaceHeight > 0 ? surfaceHeight : view.getHeight();
        // For a surface 2000 px wide, x = 500 maps to scene x = 250.
        return new PointF(x * 1000f / w, y * GameHelper.GAME_HEIGHT / h);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        CoreApplication.logMsg("GameGLRenderer.onSurfaceCreated()");

        // the shaders output premultiplied alpha
        GLES20.glEnable(GLES20.GL_BLEND);
        // With premultiplied alpha, the source is added unscaled (ONE) and the destination is
        // scaled by 1 - alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLTexture.createProgram();
        GLLine.createProgram();
        GLVideoTexture.createProgram();
        // the new context owns no textures yet
        GLTexture.clearHandleArray();

        BaseGame.scene().surfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameGLRenderer.onSurfaceChanged() %dx%d", width, height));

        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        if (view.getDisplay() != null)
            view.displayIndex = view.getDisplay().getDisplayId();
        // This makes sure the matrix is ready before the first frame.
        getProjectionMatrix();

        BaseGame.scene().surfaceChanged();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        final GameScene scene = BaseGame.scene();

        // The frame state is computed before anything is drawn.
        scene.calculateFrame();
        scene.updateRendering();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // the background picture is shown on the local display, on the projector only if enabled
        if (view.firstDisplay || BaseGame.SHOW_PROJECTION_BACKGROUND)
            scene.renderProjection();
        // Layers are drawn back to front, because each one is blended over the ones before it.
        scene.renderBackground();
        scene.renderTriangleBackground();
        scene.renderTriangleElements();
        scene.render();

        // A failure in DrawPolygon() is logged, so the frame still finishes and the GL program is
        // released.
        try {
            BaseGame.game().DrawPolygon();
        } catch (Exception e) {
            CoreApplication.logMsg("GameGLRenderer.onDrawFrame() DrawPolygon err=" + e.getMessage());
        }

        // finishes the last GL program
        scene.activateGLProgram(null);
    }
}
