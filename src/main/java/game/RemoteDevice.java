package game;

/**
 * A remote controller (a player's phone) connected to the game.
 */
public abstract class RemoteDevice {

    public int txPacketCounter = 0;
    public int rxPacketCounter = 0;
    private long txTimestamp = 0;   // time of the last message sent to the device

    public abstract boolean isConnected();

    /**
     * @return the id the connector knows the device by
     */
    public abstract String getIdString();

    public void updateTxTimestamp() {
        // This is wall-clock time, unlike the uptime the game clock uses.
        txTimestamp = System.currentTimeMillis();
    }
}
