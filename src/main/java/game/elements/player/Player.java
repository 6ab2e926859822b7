/*
 * Base for player sprites: turns controller button presses into a movement direction, tracks lives
 * through PlayerInfo and handles death with a delayed game over. lostLife either reincarnates the
 * player or calls die, which marks it dead and starts timeToGameover. gameStep counts that down
 * and, on reaching zero, ends the game for this player and, when a remote device is set, notifies
 * it on the UI thread. Scores and wall hits go to the remote device through the control handler
 * when one is set; otherwise a wall hit makes a short vibration.
 */
package game.elements.player;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.elements.LivingElement;
import game.elements.Sprite;

import java.util.Locale;

public abstract class Player extends Sprite implements LivingElement {
    /**
     * Shared by every player and exposed through getBaseSpeed.
     */
    static int STANDARDSPEED = 187;
    int STANDARDSIZE = 40;
    int MAXSIZE = 53;
    public boolean playerAlive = true;
    public boolean visible = true;
    public int playerColor = 0;

    /**
     * Countdown started by die; while it is positive the player is dying, and gameStep fires game
     * over once when it reaches zero.
     */
    public double timeToGameover = 0;

    public boolean isActive() {
        return visible && playerAlive;
    }

    public static int getBaseSpeed() {
        return STANDARDSPEED;
    }

    private float controllerDirection = 90; // controller direction in degrees
    public float getControllerDirection() {
        return controllerDirection;
    }
    public void setControllerDirection(float d) {
        controllerDirection = d;
    }

    private RemoteDevice remoteDevice = null;
    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    private int collideVibInterval = 0;
    private final PlayerInfo playerInfo;

    public Player(PlayerInfo playerInfo, RemoteDevice remote) {
        this.playerInfo = playerInfo;
        remoteDevice = remote;
        setzOrder(7);
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    public void controllerChanged() {
        Controller c = getPlayerInfo().getController();
        if (c == null) {
            CoreApplication.logMsg(String.format("Player[%s].controllerChanged() controller == null", getName()));
            return;
        }

        // The change flag is cleared before the buttons are read, marking this change as handled.
        c.setChanged(false);

        double dx = 0;
        double dy = 0;

        if (!c.getButtons().isEmpty()) {
            for (Controller.Button button : c.getButtons()) {
                // Each pressed button adds a unit vector at its angle, converted from degrees to
                // radians.
                double beta = button.getAngle();
                beta *= Math.PI;
                beta /= 180.0f;
                dx += Math.cos(beta);
                dy += Math.sin(beta);
            }
        }

        // A zero sum, with no buttons or only opposing ones, stops movement; sin and cos leave a
        // residue of about 1e-16 where opposing buttons cancel.
        if (Math.abs(dx) < 1e-6 && Math.abs(dy) < 1e-6) {
            setMoving(false);
        } else {
            // Example: buttons at 0 and 90 degrees sum to (1, 1), giving 45; the sprite direction
            // is set to the negated angle, -45.
            double angle = Math.atan2(dy, dx);
            double degrees = angle * 180f / Math.PI;

            setControllerDirection((float) degrees);
            setDirection((float) -degrees);
            setMoving(true);
        }
    }

    /**
     * Logs first and stops running actions even without PlayerInfo, then spends one life. With
     * lives left the player is reincarnated and the score sent; otherwise die runs. The score view
     * updates in either case.
     */
    public void lostLife() {
        if (playerInfo != null) {
            CoreApplication.logMsg(
              String.format(
                Locale.ENGLISH,
                "Player[%s].lostLife() score=%d, lives=%d",
                getName(),
                playerInfo.getScore(),
                playerInfo.getLives()
              ),
              true
            );
        }

        stopActions();

        if (playerInfo == null) {
            return;
        }
        playerInfo.lostLife();

        if (playerInfo.getLives() > 0) {
            reincarnate();
            sendScore();
        } else {
            die();
        }
        BaseActivity.updateScoreView();
    }

    @Override
    public void die() {
        // Once the player is dead, further calls do nothing.
        if (!playerAlive) { return; }
        // err records the last step reached, so the log shows where an exception came from: 0 up
        // to the log line, which reads playerInfo, 1 after it, 2 at sendScore.
        int err = 0;
        try {
            playerAlive = false;
            CoreApplication.logMsg("Player[" + getName() + "].die() score=" + playerInfo.getScore(), true);
            err = 1;
            timeToGameover = 3.0;
            err = 2;
            sendScore();
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "Player.die() err=%d msg=%s", err, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    public void sendScore() {
        if (remoteDevice != null) {
            BaseApplication.getControlHandler().txPlayerInfo(remoteDevice);
        }
    }

    @Override
    public void collideWall() {
        if (remoteDevice != null) {
            BaseApplication.getControlHandler().txCollision(remoteDevice, 1);
        } else {
            // Without a remote device a wall hit vibrates, then the next 0 to 3 hits (nextInt(4))
            // are skipped before it can vibrate again.
            if (collideVibInterval == 0) {
                long pattern[] = {0, 13};
                BaseGame.game().vibrate(pattern, -1);

                collideVibInterval = CoreApplication.rand.nextInt(4);
            } else {
                collideVibInterval--;
            }
        }
    }

    @Override
    public void gameStep(double deltaTime) {
        if (timeToGameover > 0) {
            timeToGameover -= deltaTime;
            // Clamping to zero makes the check below fire on the step that crosses zero (0.02 left
            // with deltaTime 0.033 gives 0), and never again, because the outer test then fails.
            if (timeToGameover < 0) { timeToGameover = 0; }
            if (timeToGameover == 0) {
                BaseGame.game().GameOver(this);
                if (remoteDevice != null) {
                    // The device notice is posted to the UI thread.
                    BaseGame.activity().runOnUiThread(() -> BaseApplication.getControlHandler().playerDie(remoteDevice));
                }
            }
        }
        super.gameStep(deltaTime);
    }
}
