package media;

import java.io.IOException;

/**
 * Media player that remembers the file it plays.
 */
public class MediaPlayer extends android.media.MediaPlayer {

    private String filePath = null;

    @Override
    public void setDataSource(String path) throws IOException {
        // The path is stored before the call, so it is kept even if loading throws.
        filePath = path;
        super.setDataSource(path);
    }

    public String getFilePath() {
        return filePath;
    }
}
