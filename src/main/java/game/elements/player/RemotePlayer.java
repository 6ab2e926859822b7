package game.elements.player;

import app.BaseApplication;

import game.BaseGame;
import game.RemoteDevice;

public class RemotePlayer extends NeonPlayer {
    /**
     * Kept separately from the base class device. With both set, a score is sent twice and die()
     * notifies playerDie here and again when the game over timer expires.
     */
    RemoteDevice remoteDevice = null;
    public RemotePlayer(RemoteDevice remote) {
        super(null, remote);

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
        // Wall hits only notify the remote device; this never vibrates locally.
        if (remoteDevice != null) {
            BaseApplication.getControlHandler().txCollision(remoteDevice, 1);
        }
    }

    @Override
    public void die() {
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
