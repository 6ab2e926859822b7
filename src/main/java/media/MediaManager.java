package media;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.BaseGameState;

import java.io.File;
import java.util.Locale;

/**
 * Plays the sound effects, the long-play music while a game runs and the ambient noise in the
 * other states. Files live in the media folder; a missing one is skipped (and downloaded when
 * the config folder names a download address).
 */
public class MediaManager {

    public enum Media {
        /**
         * NONE has no file, and play ignores it.
         */
        NONE(null),
        FX_POLICE("police.ogg"),
        FX_AMBULANCE("ambulance.ogg"),
        FX_ALERT1("alert1.ogg"),
        FX_CARLEFT("carleft.ogg"),
        FX_DOLAR("dolar.ogg"),
        FX_MEDIKIT("medikit.ogg"),
        FX_COCKTAIL("cocktail.ogg"),
        FX_DEATH("death.ogg"),
        FX_BEER("beer.ogg"),
        FX_INFOTRON("infotron.ogg");

        private final String file;

        Media(String file) {
            this.file = file;
        }
    }

    private static final String MUSIC = "music.ogg";
    private static final String[] NOISES = { "noise1.ogg", "noise2.ogg" };

    private int noiseIndex = 0;
    private MediaPlayer music = null;
    private MediaPlayer noise = null;

    /**
     * Returns the media file, or null when it is missing; then it is downloaded if possible and
     * onDownloaded (may be null) runs on the UI thread afterwards.
     */
    public static File mediaFile(String name, Runnable onDownloaded) {
        // A file counts as present only by exists(). DownloadTask writes to a separate ".part"
        // file, so this never sees a half-written one.
        File file = new File(BaseApplication.getAppStoragePath() + "/media/" + name);
        if (file.exists())
            return file;
        // Without a download manager, a missing file simply yields null.
        if (BaseGame.downloadManager() != null)
            BaseGame.downloadManager().download(name, file, onDownloaded);
        return null;
    }

    private static MediaPlayer open(String name, Runnable onDownloaded) {
        File file = mediaFile(name, onDownloaded);
        if (file == null)
            return null;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(file.getPath());
            mp.prepare();
            return mp;
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManager.open() %s err=%s", name, e.getMessage()));
            // A player that failed to load is released, not kept.
            mp.release();
            return null;
        }
    }

    public synchronized void play(Media media) {
        if (media.file == null)
            return;
        MediaPlayer mp = open(media.file, null);
        if (mp == null)
            return;
        try {
            // Each effect gets its own player, released when it completes, so effects can overlap.
            mp.setOnCompletionListener(android.media.MediaPlayer::release);
            mp.start();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManager.play() %s err=%s", media, e.getMessage()));
            mp.release();
        }
    }

    /**
     * Music while the game runs, noise otherwise; both silent while the activity is stopped or
     * the settings are open.
     */
    public synchronized void updateMusicOrNoise() {
        BaseGameState state = BaseGame.state();
        // Not audible while there is no state, the activity is stopped, or the settings are open.
        boolean audible = state != null && !state.isStoppedActivityOnStop() && !state.isSettingsFragmentActive();
        boolean running = audible && state.isGameRunning();
        // Tracks are opened lazily. A missing file leaves the field null, and the download
        // callback calls this method again to open it.
        if (running && music == null)
            music = openTrack(MUSIC);
        if (audible && !running && noise == null)
            noise = openTrack(NOISES[noiseIndex]);
        // At most one of music and noise plays at a time.
        setPlaying(music, running);
        setPlaying(noise, audible && !running);
    }

    /**
     * Starts the long-play music from its beginning.
     */
    public synchronized void updateMusicLongplay() {
        try {
            // A player in an error or released state throws here. It is then dropped and reopened
            // below if the game runs.
            if (music != null)
                music.seekTo(0);
        } catch (IllegalStateException e) {
            music = release(music);
        }
        updateMusicOrNoise();
    }

    /**
     * Moves on to the next noise track; it starts with the next updateMusicOrNoise.
     */
    public synchronized void changeNoise() {
        // Released now; the next track is opened lazily. With two tracks the index goes 0, 1, 0.
        noise = release(noise);
        noiseIndex = (noiseIndex + 1) % NOISES.length;
    }

    private MediaPlayer openTrack(String name) {
        // After a download this runs on the UI thread and picks the track up.
        MediaPlayer mp = open(name, this::updateMusicOrNoise);
        if (mp != null)
            mp.setLooping(true);
        return mp;
    }

    private static void setPlaying(MediaPlayer mp, boolean on) {
        if (mp == null)
            return;
        try {
            if (on && !mp.isPlaying())
                mp.start();
            else if (!on && mp.isPlaying())
                mp.pause();
        } catch (IllegalStateException e) {
            // getFilePath is why this subclass exists: the log names the failing file.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManager.setPlaying() %s err=%s", mp.getFilePath(), e.getMessage()));
        }
    }

    private static MediaPlayer release(MediaPlayer mp) {
        if (mp != null)
            mp.release();
        return null;
    }
}
