/*
 * A download progress tile on the bottom edge of the screen that slides into its slot and grows or
 * shrinks toward a wanted scale. updateDimensions picks the slot from an index.
 * forceUpdateDimensions snaps the tile there. Each gameStep eases x and the scale toward their
 * wanted values. These three methods synchronize on the instance, so an index change cannot land
 * in the middle of a step. It also holds the download task, state flags, a file name and a queue
 * of runnables meant for after the download.
 */
package game.elements;

import android.graphics.PointF;

import game.GameHelper;

import java.util.LinkedList;
import java.util.Queue;

import network.DownloadTask;

/**
 * Vizualizuje na obrazovke stav sťahovania
 */
public class DownloadVisualizer extends ProgressVisualizer {
    private boolean initialized = false;
    private boolean finished = false;
    /**
     * Runnables are only added here; the getter hands out this same queue to whoever runs them.
     */
    private Queue<Runnable> postDownloadRunnables = new LinkedList<Runnable>(); 
    public String filename = "";

    private DownloadTask downloadTask = null;
    
    private PointF intendedPosition = new PointF(0, 0);
    /**
     * The sizes are scale factors multiplied by SIZE. Both start at 0, so the tile has no size
     * until setSizing gives it a wanted size.
     */
    private float currentSize = 0, intendedSize = 0;
    private float sizingSpeed = 0.2f;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
    public Queue<Runnable> getPostDownloadRunnables() {
        return postDownloadRunnables;
    }
    public void addPostDownloadRunnable(Runnable postDownloadRunnable) {
        postDownloadRunnables.add(postDownloadRunnable);
    }
    public DownloadTask getDownloadTask() {
        return downloadTask;
    }
    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    private PointF getIntendedPosition() {
        return intendedPosition;
    }

    /**
     * sizingSpeed is the scale change per second, e.g. a wanted size of 1 at 0.2 takes 5 s to grow
     * from 0.
     */
    public void setSizing(float newSize, float newSizingSpeed) {
        intendedSize = newSize;
        sizingSpeed = newSizingSpeed;
    }
    
    public synchronized void updateDimensions(int index) {
        float y = GameHelper.GAME_HEIGHT - PADDING - SIZE / 2.0f;
        // Slot centres are spaced PADDING+SIZE apart from the left, so index 0 sits one padding
        // in, and y is one padding above the bottom edge.
        float x = PADDING + SIZE/2.0f + index * (PADDING + SIZE);
        getIntendedPosition().x = x;
        getIntendedPosition().y = y;
    }
    
    /**
     * Jumps straight to the wanted position. It is the only way y is applied, because gameStep
     * eases only x.
     */
    public synchronized void forceUpdateDimensions() {
        getPosition().x = getIntendedPosition().x;
        getPosition().y = getIntendedPosition().y;
    }

    @Override
    public void gameStep(double timeElapsed) {
        synchronized(this) {
            super.gameStep(timeElapsed);

            // pri vacsej vzdialenosti sa pohyb zrychli, najviac dvojnasobne
            float moveSpeed = MOVE_SPEED;
            double lerpDistance = getIntendedPosition().x - getPosition().x;
            float lerpTime = (float)Math.abs(lerpDistance/moveSpeed);
            if(lerpTime > 2) {
                lerpTime = 2;
            }
            if(lerpTime> 1) {
                moveSpeed = moveSpeed * lerpTime;
            }

            if(lerpDistance < 0) {
                getPosition().x = getPosition().x - (float)timeElapsed * moveSpeed;
                // Clamping stops the tile from overshooting and then oscillating around its slot.
                if(getPosition().x < getIntendedPosition().x) {
                    getPosition().x = getIntendedPosition().x;
                }       
            } else if(lerpDistance > 0) {
                getPosition().x = getPosition().x + (float)timeElapsed * moveSpeed;
                if(getPosition().x > getIntendedPosition().x) {
                    getPosition().x = getIntendedPosition().x;
                }       
            }

            double lerpSize = intendedSize - currentSize;
            if(lerpSize < 0) {
                currentSize = currentSize - (float)timeElapsed * sizingSpeed;
                if(currentSize < intendedSize) {
                    currentSize = intendedSize;
                }       
            } else if(lerpSize > 0) {
                // The scale is clamped the same way as x, so it settles exactly on intendedSize.
                currentSize = currentSize + (float)timeElapsed * sizingSpeed;
                if(currentSize > intendedSize) {
                    currentSize = intendedSize;
                }       
            }

            getSize().set(currentSize * SIZE, currentSize * SIZE);

        }
    }
    
}
