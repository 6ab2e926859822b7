/*
 * Plays decoded video frames as an OpenGL ES external (OES) texture. init allocates one texture
 * handle and, once a media player is also set, wraps it in a SurfaceTexture whose Surface is
 * handed to the player. The player's frame callbacks only bump a counter, and renderTexture later
 * drains that counter on the GL thread by latching frames and reading the transform matrix before
 * drawing. A shader program and attribute state are held in static fields, so they are shared by
 * every instance. A render exception pauses drawing and later rebuilds the texture with deinit and
 * init.
 */
package display.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import app.CoreApplication;

import java.util.Locale;

import media.MediaPlayer;

/**
 * Renders video texture.
 */
public class GLVideoTexture extends GLTexture implements SurfaceTexture.OnFrameAvailableListener {

	/**
	 * The per-frame transform from the SurfaceTexture (u_stMatrix) is applied to the texture
	 * coordinates, while u_rotation is applied to positions before the MVP matrix.
	 */
	private static final String VERTEX_SHADER_CODE = "" +
			"uniform mat4 u_mvpMatrix;" +
			"uniform mat4 u_stMatrix;" +
			"uniform mat4 u_rotation;" +
			"attribute vec4 a_position;" +
			"attribute vec4 a_texCoord;" +
			"varying vec2 v_texCoord;" +
			"void main() {" +
			"  gl_Position = u_mvpMatrix * u_rotation * a_position;" +
			"  v_texCoord = (u_stMatrix * a_texCoord).xy;" +
			"}";
	/**
	 * The output is premultiplied alpha: with u_color (1,1,1,0.5), alpha is halved and then rgb is
	 * also halved.
	 */
	private static final String FRAGMENT_SHADER_CODE = "" +
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;" +
			"uniform samplerExternalOES sTexture;" +
			"varying vec2 v_texCoord;" +
			"uniform vec4 u_color;" +
			"void main() {" +
			"  gl_FragColor = texture2D(sTexture, v_texCoord) * u_color;" +
			"  gl_FragColor.rgb *= u_color.a;" +
			"}";

	/**
	 * Static, so one compiled program and one prepared flag serve all video textures;
	 * createProgram must run before preDraw uses these handles.
	 */
	private static boolean drawPrepared = false;
	private static int sProgramHandle = -1;
	private static int sTexCoordHandle = -1;
	private static int muSTMatrixHandle = -1;
	private static int sPositionHandle = -1;
	private static int sMVPMatrixHandle = -1;
	private static int sRotationMatrixHandle = -1;
	private static int sColorHandle = -1;

	/**
	 * Holds the same value as getTextureHandle(0) while initialized, and -1 after deinit.
	 */
	private int externalTextureHandle = -1;
	/**
	 * Starts as identity in the constructor, so frames drawn before the first latch use
	 * untransformed texture coordinates.
	 */
	private float[] mSTMatrix = new float[16];

	private MediaPlayer mediaPlayer = null;
  private SurfaceTexture videoSurfaceTexture;
	private boolean videoSurfaceInitialized = false;

	/**
	 * Written by onFrameAvailable and read by renderTexture; both accesses are synchronized on
	 * this instance.
	 */
	private int pendingFrames = 0;

	/**
	 * Time in milliseconds of the last render exception; 0 means rendering is not suspended.
	 */
	private long renderSuspend = 0;

	public GLVideoTexture() {
		name = "glvideotexture";
		mModelRotation = new float[16];
		Matrix.setIdentityM(mModelRotation, 0);
		Matrix.setIdentityM(mSTMatrix, 0);
	}

	@Override
	public boolean isDrawPrepared() {
		return drawPrepared;
	}

	@Override
	public void setDrawPrepared(boolean prepared) {
		drawPrepared = prepared;
	}

	@Override
	public int getProgramHandle() {
		return sProgramHandle;
	}

	@Override
	public int getTexCoordHandle() {
		return sTexCoordHandle;
	}

	@Override
	public int getMVPMatrixHandle() {
		return sMVPMatrixHandle;
	}

	@Override
	public int getRotationMatrixHandle() {
		return sRotationMatrixHandle;
	}

	@Override
	public int getColorHandle() {
		return sColorHandle;
	}

	/**
	 * Failures are logged and swallowed, so the handles stay -1 or keep stale values if
	 * compilation or lookup fails.
	 */
	public static void createProgram() {
		try {
			sProgramHandle = GLUtil.createProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() sProgramHandle=%d", sProgramHandle);
			CoreApplication.logMsg(msg);
			sPositionHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_position");
			sTexCoordHandle = GLES20.glGetAttribLocation(sProgramHandle, "a_texCoord");
			sMVPMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_mvpMatrix");
			sRotationMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_rotation");
			sColorHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_color");
			muSTMatrixHandle = GLES20.glGetUniformLocation(sProgramHandle, "u_stMatrix");
			// Only the stMatrix uniform is checked. A missing one lands in the catch below and is
			// just logged.
			if (muSTMatrixHandle == -1) {
				throw new RuntimeException("Could not get attrib location for u_stMatrix");
			}
			GLES20.glUseProgram(sProgramHandle);
		}
		catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.createProgram() err=%s", e.getMessage());
			CoreApplication.logMsg(msg);
		}
	}

  /**
   * Attaching is skipped until init has run. init then attaches the surface itself.
   */
  public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
    this.mediaPlayerSetSurface();
	}

	@Override
	public void preDraw() {
		// The prepared flag prevents enabling the attributes again across consecutive draws until
		// postDraw clears it.
		if (!isDrawPrepared()) {
			try {
				GLES20.glUseProgram(sProgramHandle);
				GLES20.glEnableVertexAttribArray(sPositionHandle);
				GLES20.glEnableVertexAttribArray(sTexCoordHandle);
				setDrawPrepared(true);
			}
			catch (Exception e) {
				String msg = String.format(Locale.ENGLISH, "GLVideoTexture.preDraw() %s err=%s", name, e.getMessage());
				CoreApplication.logMsg(msg);
			}
		}
	}

	@Override
	public synchronized void postDraw() {
		// The flag is cleared first, so a GL failure below still leaves preDraw free to set the
		// state up again.
		if (isDrawPrepared()) {
			try {
				setDrawPrepared(false);
				GLES20.glDisableVertexAttribArray(sPositionHandle);
				GLES20.glDisableVertexAttribArray(sTexCoordHandle);
				GLES20.glUseProgram(0);
			}
			catch (Exception e) {
				String msg = String.format(Locale.ENGLISH, "GLVideoTexture.postDraw() %s err=%s", name, e.getMessage());
				CoreApplication.logMsg(msg);
			}
		}
	}

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Frames are counted instead of latched here because this callback need not run on the GL
		// thread.
		pendingFrames++;
	}

  private synchronized void mediaPlayerSetSurface() {
    // Once attached, repeated calls do nothing until mediaPlayerResetSurface or deinit clears the
    // flag.
    if (this.videoSurfaceInitialized) return;
		// A SurfaceTexture left from an earlier attachment is released before it is replaced or dropped.
		if (this.videoSurfaceTexture != null) this.videoSurfaceTexture.release();
    // With no player or no texture yet, the SurfaceTexture is dropped and attachment waits for the
    // missing piece.
    if (this.mediaPlayer == null || !isInitialized()) {
			this.videoSurfaceTexture = null;
			return;
    }
    this.videoSurfaceInitialized = true;
		// The SurfaceTexture is bound to the OES texture allocated in init, so updateTexImage
		// writes into externalTextureHandle.
		this.videoSurfaceTexture = new SurfaceTexture(getTextureHandle(0));
		this.videoSurfaceTexture.setOnFrameAvailableListener(this);
		Surface surface = new Surface(this.videoSurfaceTexture);
		this.mediaPlayer.setSurface(surface);
		surface.release();
  }

  /**
   * Forces a fresh SurfaceTexture and Surface to be handed to the current player.
   */
  public synchronized void mediaPlayerResetSurface() {
    this.videoSurfaceInitialized = false;
    this.mediaPlayerSetSurface();
  }

	@Override
	public synchronized void init() {
		if (isInitialized()) return;
		// The flag is set before mediaPlayerSetSurface runs, because that method refuses to attach
		// while isInitialized is false.
		setInitialized(true);
		try {
			allocTextures(1);
			externalTextureHandle = getTextureHandle(0);
			GLUtil.createExternalTexture(externalTextureHandle);
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.init() textureHandle=%d data=%s", externalTextureHandle,
					(mediaPlayer == null ? "null" : mediaPlayer.getFilePath()));
			CoreApplication.logMsg(msg, true);
			// Attaches only when a player was already set. Otherwise setMediaPlayer does it later.
			mediaPlayerSetSurface();
		}
		catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.init() %s err=%s", name, e.getMessage());
			CoreApplication.logMsg(msg);
		}
	}

	@Override
	public synchronized void deinit() {
		if (!isInitialized()) return;
		setInitialized(false);
		try {
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.deinit() textureHandle=%d data=%s", externalTextureHandle,
					(mediaPlayer == null ? "null" : mediaPlayer.getFilePath()));
			CoreApplication.logMsg(msg, true);
			this.deallocTextures();
			externalTextureHandle = -1;
			// Cleared so the next init or setMediaPlayer builds a new SurfaceTexture for the new
			// texture.
			videoSurfaceInitialized = false;
			if (mediaPlayer != null) mediaPlayer.setSurface(null);
			if (videoSurfaceTexture != null) videoSurfaceTexture.release();
			videoSurfaceTexture = null;
		}
		catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.deinit() %s err=%s", name, e.getMessage());
			CoreApplication.logMsg(msg);
		}
	}

	@Override
	public void renderTexture() {
    if (!isInitialized()) {
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() not initialized: textureHandle=%d file=%s", externalTextureHandle,
					(mediaPlayer != null ? mediaPlayer.getFilePath() : "-"));
			CoreApplication.logMsg(msg, true);
			return;
		}
    try {
			// after a render error, pause rendering before resetting the texture
			if (renderSuspend > 0) {
				// For example, an error at 10000 ms skips every render until the clock passes
				// 12000 ms, then rebuilds once.
				if (System.currentTimeMillis() > renderSuspend + 2000) { // 2 sec.
					renderSuspend = 0;
					String msg = String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() trying to reset: file=%s",
							(mediaPlayer != null ? mediaPlayer.getFilePath() : "-"));
					CoreApplication.logMsg(msg, true);
					deinit();
					init();
				} else {
					return;
				}
			}
			// The program, position and matrix uniforms are expected to be set up by the parent
			// class here.
			renderParams();
			GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureHandle);
			GLUtil.checkGlError("GLVideoTexture.renderTexture()", "glBindTexture GL_TEXTURE_EXTERNAL_OES handle=" + externalTextureHandle);
			synchronized (this) {
				// If three frames are pending, updateTexImage runs three times so the newest frame
				// ends up latched, and the matrix is read once afterwards.
				if (pendingFrames > 0 && videoSurfaceTexture != null) {
					while (pendingFrames > 0) {
						videoSurfaceTexture.updateTexImage();
						pendingFrames--;
					}
					videoSurfaceTexture.getTransformMatrix(mSTMatrix);
				}
			}
			// With no new frames, the last transform is reused and the previously latched image is
			// drawn again.
			GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
    }
    catch (Exception e) {
			// Any failure in the steps above starts the two-second suspension checked at the top
			// of this method.
			renderSuspend = System.currentTimeMillis();
			String msg = String.format(Locale.ENGLISH, "GLVideoTexture.renderTexture() textureHandle=%d file=%s err=%s", externalTextureHandle,
					(mediaPlayer != null ? mediaPlayer.getFilePath() : "-"),
					e.getMessage());
			CoreApplication.logMsg(msg, true);
    }
	}

}
