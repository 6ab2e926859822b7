/*
 * Runs on the thread DownloadManager starts for it and streams an HTTP GET into a ".part" file
 * next to the target, updating the visualizer after every chunk and renaming the file to the
 * target on success. The finally block always disconnects and marks the visualizer finished, and
 * on any failure deletes the part file and zeroes the total; DownloadManager.updateVisualizers
 * then removes the ring and runs its post-download runnables.
 */
package network;

import app.CoreApplication;

import game.elements.DownloadVisualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads one URL into a file through a ".part" file, showing the progress on its visualizer,
 * which is marked finished at the end (its total is zeroed on failure).
 */
public class DownloadTask implements Runnable {

    private final URL url;
    private final File file;
    private final DownloadVisualizer visualizer;

    public DownloadTask(URL url, File file, DownloadVisualizer visualizer) {
        this.url = url;
        this.file = file;
        this.visualizer = visualizer;
    }

    @Override
    public void run() {
        // Until the rename, the target does not exist, so MediaManager.mediaFile never takes a
        // partial download for a present file.
        File part = new File(file.getPath() + ".part");
        boolean ok = false;
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) url.openConnection();
            // Waits 15 s for the connection and 30 s per read, so a stalled server ends in an
            // exception instead of blocking the thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200, such as 404, becomes an IOException and a failed
            // download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            // getContentLength returns -1 when the length is unknown; it is clamped to 0.
            visualizer.setTotalValue(Math.max(0, connection.getContentLength()));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                long done = 0;
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    done += len;
                    visualizer.setProgress(done);
                    visualizer.updateGraphic();
                }
            }
            // renameTo returns false on failure, leaving ok false so the finally block cleans up.
            ok = part.renameTo(file);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask %s -> %s ok=%b", url, file, ok));
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask %s err=%s", url, e.getMessage()), true);
        } finally {
            if (connection != null)
                connection.disconnect();
            if (!ok) {
                part.delete();
                visualizer.setTotalValue(0);
            }
            // Set last, after the total has been zeroed on failure, so whoever sees it finished
            // also sees the final total.
            visualizer.setFinished(true);
        }
    }
}
