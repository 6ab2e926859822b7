/*
 * Player driven by a remote device, which it keeps in its own field; scores, wall collisions and
 * deaths go to that device through the control handler, and it never vibrates locally.
 */
package game.elements.player;

import app.BaseApplication;

import game.BaseGame;
import game.RemoteDevice;

public class RemotePlayer extends NeonPlayer {
    /**
     * Kept here only; the base class gets no device, so a score and a death reach the phone once.
     */
    RemoteDevice remoteDevice = null;
    public RemotePlayer(RemoteDevice remote) {
        super(null, null);

        // With a null device the name and flutter effect stay unset.
        if (remote != null) {
            remoteDevice = remote;

            setName("remote-player");
            initFlutterEffect(3f, 2f, 0f, 0f, 0.07f, 0.13f);
        }
    }

    @Override
    public void sendScore() {
        super.sendScore();
        if (remoteDevice != null) {
            BaseApplication.getControlHandler().txPlayerInfo(remoteDevice);
        }
    }

    @Override
    public void collideWall() {
        if (remoteDevice != null) {
            BaseApplication.getControlHandler().txCollision(remoteDevice, 1);
        }
    }

    @Override
    public void die() {
        // super.die sets the death state and the countdown; the device notice is posted to the UI
        // thread here.
        super.die();
        if (remoteDevice != null) {
            BaseGame.activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseApplication.getControlHandler().playerDie(remoteDevice);
                }
            });
        }
    }
}
