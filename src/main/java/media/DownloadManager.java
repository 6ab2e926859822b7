package media;

import app.CoreApplication;

import game.BaseGame;
import game.elements.DownloadVisualizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import network.DownloadTask;

/**
 * Downloads missing media files from the address in the config folder's media-url.txt, each on
 * its own thread with a progress ring along the bottom of the game.
 */
public class DownloadManager {

    private static final String URL_FILE = "media-url.txt";

    private final ArrayList<DownloadVisualizer> visualizers = new ArrayList<>();
    private final Set<String> requested = new HashSet<>();

    /**
     * Starts downloading the named file into file, once per name; does nothing without an
     * address.
     */
    synchronized void download(String name, File file, Runnable onDownloaded) {
        // A name is recorded before the attempt. So it is started at most once per manager, even
        // if the attempt fails.
        if (requested.contains(name))
            return;
        String base = readBaseUrl();
        // Without an address nothing is recorded, so a later call can still start the download
        // once the file names one.
        if (base == null)
            return;
        requested.add(name);
        try {
            // Exactly one slash joins the address and the name.
            URL url = new URL(base.endsWith("/") ? base + name : base + "/" + name);
            DownloadVisualizer v = new DownloadVisualizer();
            v.filename = name;
            if (onDownloaded != null)
                v.addPostDownloadRunnable(onDownloaded);
            final DownloadTask task = new DownloadTask(url, file, v);
            v.setDownloadTask(task);
            visualizers.add(v);
            // After the task ends, the refresh removes the finished ring and posts its runnables.
            new Thread(() -> {
                task.run();
                updateVisualizers();
            }, "download-" + name).start();
        } catch (IOException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadManager.download() %s err=%s", name, e.getMessage()));
        }
        // Shows the new ring at once, before any bytes arrive.
        updateVisualizers();
    }

    private static String readBaseUrl() {
        if (BaseGame.activity() == null)
            return null;
        // The config path is used as a prefix, so it must end with a separator.
        File file = new File(BaseGame.activity().getConfigPath() + URL_FILE);
        if (!file.exists())
            return null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // Only the first line counts, trimmed. A blank or empty file means no address.
            return (line == null || line.trim().isEmpty()) ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Puts each running download's ring in its slot and into the scene; finished ones leave and
     * their post-download runnables are posted to the UI thread.
     */
    public void updateVisualizers() {
        // Runnables are collected under the lock and posted after it is released.
        ArrayList<Runnable> done = new ArrayList<>();
        synchronized (this) {
            int index = 0;
            Iterator<DownloadVisualizer> it = visualizers.iterator();
            while (it.hasNext()) {
                DownloadVisualizer v = it.next();
                if (v.isFinished()) {
                    it.remove();
                    v.elementLeave(2.0);
                    v.updateGraphic();
                    done.addAll(v.getPostDownloadRunnables());
                    // Cleared so the same runnables are never posted twice.
                    v.getPostDownloadRunnables().clear();
                    continue;
                }
                // Only running rings take a slot, so the remaining rings close up after one
                // finishes.
                v.updateDimensions(index++);
                if (!v.isInitialized()) {
                    v.forceUpdateDimensions();
                    v.setInitialized(true);
                    v.setSizing(1f, 1f);
                }
                // a repeated add is harmless; after a scene reset it brings the ring back
                BaseGame.scene().addElement(v);
            }
        }
        for (Runnable r : done)
            CoreApplication.runOnUiThread(r);
    }
}
