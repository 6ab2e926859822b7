/*
 * Handles phone messages on the main looper and builds the replies. A HANDLER_CONN message carries
 * the RemoteDevice whose connection changed; a HANDLER_BLE message carries the device address
 * under "BLE" and one JSON line under "MSG", resolved to a RemoteDevice through the Bluetooth
 * connector and then to a player by identity with each PlayerInfo's remote. A join creates and
 * lists a player; buttons, pause and colour act only for a device that already has one. Replies go
 * through the connector's sendRemoteMessage, and every bad or failing message is logged and
 * dropped. Nothing is handled before setGameController has been called.
 */
package network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.BaseGameState;
import game.Controller;
import game.GameController;
import game.PlayerInfo;
import game.RemoteDevice;
import game.SpriteFactory;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Messages between the game and the players' phones: one JSON object per line.
 *
 * Phone -> game:
 *   {"msg":"join"}                                 join the game as a new player
 *   {"msg":"buttons","pressed":["UP","LEFT"]}      currently pressed Controller.Button names
 *   {"msg":"pause"}                                pause / resume the game
 *   {"msg":"color"}                                next player colour
 * Game -> phone:
 *   {"msg":"player","number":n,"color":argb,"score":s,"lives":l}
 *   {"msg":"state","state":"PLAYING|PAUSED|GAMEOVER"}   (GAMEOVER also answers a refused join)
 *   {"msg":"health","health":h}
 *   {"msg":"collision","value":v}
 *   {"msg":"die"}
 * Identity (GATT read / indicate, not a line):
 *   {"msg":"identity","id":appRandomId,"name":appName,"join":canJoin}
 */
public class ControlHandler extends Handler {

    /**
     * Sent to the phone by name() as the "state" value.
     */
    public enum PlayerState { PLAYING, PAUSED, GAMEOVER }

    public enum MessageType {
        /**
         * The int value is used as Message.what and mapped back by fromInt.
         */
        HANDLER_BLE(1, "HANDLER_BLE"),     // a line written by a phone
        HANDLER_CONN(2, "HANDLER_CONN");   // a remote device connected or disconnected

        private int value;
        private String name;

        MessageType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            return name;
        }

        /**
         * Returns null for a value no type has.
         */
        public static MessageType fromInt(int i) {
            for (MessageType t : MessageType.values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            return null;
        }
    }

    private GameController gameController = null;

    /**
     * Binds to the main looper, so messages posted from other threads are handled one at a time on
     * the UI thread, where the game state is changed.
     */
    public ControlHandler() {
        super(Looper.getMainLooper());
    }

    public void setGameController(GameController gameController) {
        this.gameController = gameController;
    }

    /**
     * Joining needs a game controller, a game open to connections and room for another player; the
     * same result is reported as "join" in the identity.
     */
    private boolean canJoin() {
        return gameController != null && BaseGame.canConnectToGame() && BaseGame.state().canAddPlayerInfo();
    }

    public JSONObject getIdentityInfo() {
        JSONObject info = new JSONObject();
        // On a JSONException the partly filled object is still returned.
        try {
            info.put("msg", "identity");
            info.put("id", CoreApplication.getAppRandomIdStr());
            info.put("name", CoreApplication.instance().getString(R.string.app_name));
            info.put("join", canJoin());
        } catch (JSONException e) {
            CoreApplication.logMsg("ControlHandler.getIdentityInfo() error " + e.getMessage());
        }
        return info;
    }

    @Override
    public void handleMessage(Message msg) {
        MessageType type = MessageType.fromInt(msg.what);
        // Without a game controller every message is dropped, connection changes included.
        if (type == null || gameController == null) return;
        if (type == MessageType.HANDLER_CONN) {
            connectionChanged((RemoteDevice) msg.obj);
            return;
        }
        String address = msg.getData().getString("BLE");
        String line = msg.getData().getString("MSG");
        BluetoothConnector bc = BaseApplication.getBluetoothConnector();
        // A missing connector or address gives null, and the line is ignored below.
        RemoteDevice rd = (bc == null || address == null) ? null : bc.getBLERemote(address);
        if (rd == null) {
            CoreApplication.logMsg("ControlHandler: line from unknown device " + address + " ignored");
            return;
        }
        try {
            // A null line becomes an empty string, which JSONObject rejects with JSONException; an
            // unknown button name makes Button.valueOf throw IllegalArgumentException before
            // setButtons, so the whole message is dropped and the player's buttons stay as they
            // were.
            handleLine(rd, new JSONObject(line == null ? "" : line.trim()));
        } catch (JSONException | IllegalArgumentException e) {
            CoreApplication.logMsg("ControlHandler: bad line from " + address + " ignored: " + line);
        }
    }

    private void handleLine(RemoteDevice rd, JSONObject json) throws JSONException {
        // A line without "msg" throws JSONException here and is logged as a bad line.
        String name = json.getString("msg");
        BaseGameState state = BaseGame.state();
        PlayerInfo pi = findPlayer(rd);
        if ("join".equals(name)) {
            // A repeated join from a device that already has a player only re-sends that player's
            // info.
            if (pi == null) {
                if (!canJoin()) {
                    CoreApplication.logMsg("ControlHandler: join of " + rd.getIdString() + " refused");
                    // A refused join is answered with the GAMEOVER state.
                    txPlayerState(rd, PlayerState.GAMEOVER);
                    return;
                }
                pi = state.createPlayerInfo();
                pi.setController(new Controller());
                // The remote is set before addPlayer so that findPlayer, used by txPlayerInfo
                // below, can find the new player.
                pi.setRemote(rd);
                state.addPlayer(pi);
            }
            txPlayerInfo(rd);
            return;
        }
        // Unknown names are thrown as JSONException so handleMessage logs them as bad lines.
        if (!"buttons".equals(name) && !"pause".equals(name) && !"color".equals(name)) {
            throw new JSONException("unknown message " + name);
        }
        if (pi == null) {
            CoreApplication.logMsg("ControlHandler: " + name + " from " + rd.getIdString() + " without a player ignored");
        } else if ("buttons".equals(name)) {
            JSONArray names = json.getJSONArray("pressed");
            // The EnumSet drops repeated names, so ["UP","UP"] counts as one button.
            EnumSet<Controller.Button> pressed = EnumSet.noneOf(Controller.Button.class);
            for (int i = 0; i < names.length(); i++) {
                pressed.add(Controller.Button.valueOf(names.getString(i)));
            }
            Controller c = pi.getController();
            // A player without a controller gets a new one here rather than failing.
            if (c == null) {
                c = new Controller();
                pi.setController(c);
            }
            // Compares with the buttons from the previous message before setButtons replaces them:
            // previous {UP}, now {UP, LEFT} creates arrows for LEFT only.
            if (state.isGameSelection()) {
                // newly pressed buttons are shown as arrows to test the controls
                for (Controller.Button b : pressed) {
                    if (!c.getButtons().contains(b)) SpriteFactory.createMatrixArrows(b);
                }
            }
            setButtons(pi, pressed);
        } else if ("pause".equals(name)) {
            state.togglePauseGame(false);
        } else {
            // The info is sent again so the phone shows the new colour.
            state.changePlayerColor(pi);
            txPlayerInfo(rd);
        }
    }

    private void setButtons(PlayerInfo pi, EnumSet<Controller.Button> pressed) {
        Controller c = pi.getController();
        // Each message carries the full set of pressed buttons, not a change; an empty array
        // releases them all.
        c.getButtons().clear();
        c.getButtons().addAll(pressed);
        c.setChanged(true);
        pi.controllerChanged();
    }

    /**
     * A disconnected phone releases its buttons, so its figure stops; the player stays listed.
     */
    private void connectionChanged(RemoteDevice rd) {
        CoreApplication.logMsg("ControlHandler: " + rd.getIdString() + (rd.isConnected() ? " connected" : " disconnected"), true);
        PlayerInfo pi = findPlayer(rd);
        // Only a disconnection acts; after reconnecting the buttons stay empty until the next
        // buttons message.
        if (pi != null && !rd.isConnected() && pi.getController() != null) {
            setButtons(pi, EnumSet.noneOf(Controller.Button.class));
        }
    }

    private PlayerInfo findPlayer(RemoteDevice rd) {
        if (rd == null || BaseGame.state() == null) return null;
        SparseArray<PlayerInfo> players = BaseGame.state().getPlayers();
        // Scans under the players array's own lock; devices are compared with ==, so the same
        // RemoteDevice instance must be used throughout.
        synchronized (players) {
            for (int i = 0; i < players.size(); i++) {
                PlayerInfo pi = players.valueAt(i);
                if (pi != null && pi.getRemote() == rd) return pi;
            }
        }
        return null;
    }

    public void txPlayerInfo(RemoteDevice rd) {
        PlayerInfo pi = findPlayer(rd);
        // A device without a player gets no info.
        if (pi == null) return;
        send(rd, "player", "number", pi.getPlayerNumber(), "color", pi.getPlayerColorValue(),
                "score", pi.getScore(), "lives", pi.getLives());
    }

    public void txPlayerState(RemoteDevice rd, PlayerState playerState) {
        send(rd, "state", "state", playerState.name());
    }

    public void txPlayerHealth(RemoteDevice rd, float health) {
        send(rd, "health", "health", health);
    }

    public void txCollision(RemoteDevice rd, int value) {
        send(rd, "collision", "value", value);
    }

    public void playerDie(RemoteDevice rd) {
        send(rd, "die");
    }

    /**
     * Builds one line from the message name and key/value pairs and sends it to the device.
     */
    private void send(RemoteDevice rd, String name, Object... keyValues) {
        BluetoothConnector bc = BaseApplication.getBluetoothConnector();
        if (rd == null || bc == null) return;
        try {
            JSONObject json = new JSONObject().put("msg", name);
            // Consumes the pairs two at a time and ignores a trailing odd key: with three values
            // only the first pair is added.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                // A key that is not a String throws ClassCastException, which the RuntimeException
                // catch logs.
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
            bc.sendRemoteMessage(rd, json.toString());
        } catch (JSONException | RuntimeException e) {
            // a closed GATT server must not stop the game loop
            CoreApplication.logMsg("ControlHandler.send() error " + e.getMessage(), true);
        }
    }
}
