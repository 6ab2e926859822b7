/*
 * Moves a muted, looping video across the sky in an arc, fading in on restart and out at the end.
 * The constructor hands a MediaPlayer to a GLVideoTexture and starts loading. The prepared
 * listener sets a flag that drawing, restarting and the rendering hooks check. gameStep advances
 * the crossing, and place turns it into a position. Adding and removing the element start and
 * pause playback.
 */
package game.elements;

import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.BaseGame;
import game.GameHelper;

import java.io.File;
import java.util.Locale;

import media.MediaManager;
import media.MediaPlayer;

/**
 * Background video of the moon, the sun or Jupiter: it fades in at the left of the sky, crosses
 * it in an arc and leaves at the right. Drawn only once its video is prepared.
 */
public class EffectMoon extends SceneElement {

    public static boolean videoJupiter = false;

    private static final double CROSS_TIME = 60.0; // seconds
    private static final double FADE_TIME = 5.0;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Written by the prepared listener and read by other methods; volatile makes that write
     * visible across threads.
     */
    private volatile boolean prepared = false;
    /**
     * Fraction of the crossing, 0 at the left; it reaches 1 after CROSS_TIME seconds of unpaused
     * steps and keeps growing while leaving.
     */
    private double progress = 0;

    private EffectMoon(String name, String file, float size) {
        setName(name);
        getSize().set(size, size);
        GLVideoTexture texture = new GLVideoTexture();
        texture.setName(name);
        texture.setMediaPlayer(mediaPlayer);
        setGlElement(texture);
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // A video that finishes preparing after the element is DONE is not started.
            if (getElementState() != State.DONE)
                mp.start();
        });
        load(file);
    }

    public static EffectMoon createMoon() {
        return new EffectMoon("moon", "moon.mp4", 160f);
    }

    public static EffectMoon createSun() {
        return new EffectMoon("sun", "sun.mp4", 200f);
    }

    public static EffectMoon createJupiter() {
        return new EffectMoon("jupiter", "jupiter.mp4", 180f);
    }

    private void load(final String name) {
        // A null file ends the call here; the lambda lets load run again later with the same name.
        File file = MediaManager.mediaFile(name, () -> load(name));
        if (file == null)
            return;
        try {
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "EffectMoon.load() %s err=%s", name, e.getMessage()));
        }
    }

    public void restartVideo() {
        // Before preparation the player cannot seek or start, so the call is ignored.
        if (!prepared)
            return;
        try {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            CoreApplication.logMsg("EffectMoon.restartVideo() err=" + e.getMessage());
        }
    }

    /**
     * Back to the start of the crossing, entering again.
     */
    public void restart() {
        progress = 0;
        setFadeAlpha(0f);
        place();
        elementEnter(FADE_TIME);
    }

    private void place() {
        float t = (float) progress;
        // For example, t = 0 gives x 100 at 0.4 of the height, t = 0.5 gives x 500 at 0.15 (the
        // top of the arc), and t = 1 gives x 900 back at 0.4.
        getPosition().set(100f + 800f * t, GameHelper.GAME_HEIGHT * (0.4f - 0.25f * (float) Math.sin(Math.PI * t)));
    }

    @Override
    public void gameStep(double dt) {
        super.gameStep(dt);
        State state = getElementState();
        if (state == State.INIT || state == State.DONE || BaseGame.state().isGamePaused())
            return;
        progress += dt / CROSS_TIME;
        // The state check keeps elementLeave from being called again on each step after progress
        // passes 1.
        if (progress >= 1.0 && state != State.LEAVING)
            elementLeave(FADE_TIME);
        place();
    }

    @Override
    public void render() {
        if (prepared)
            super.render();
    }

    @Override
    public void initRendering() {
        super.initRendering();
        if (prepared && getElementState() != State.DONE && !mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    @Override
    public void deinitRendering() {
        super.deinitRendering();
        if (prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    @Override
    public void onAdd() {
        initRendering();
    }

    @Override
    public void onRemove() {
        deinitRendering();
        BaseGame.game().removeRenderingElement(this);
    }
}
