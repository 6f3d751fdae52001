/*
 * Receives L2CAP packets on its own thread through a one-slot handshake: takeData hands out the
 * buffer and clears dataReady, then the thread, polling every 50 ms, receives the next packet into
 * that same buffer and sets the flag again.
 */
import javax.bluetooth.L2CAPConnection;

public class BluetoothReader implements Runnable {

    private L2CAPConnection connection;
    private Thread thread;
    private byte[] buffer;
    private boolean running;
    /**
     * Starts true, so the first takeData returns the buffer before anything has been received.
     */
    private volatile boolean dataReady = true;

    public BluetoothReader(L2CAPConnection conn) {
        try {
            connection = conn;
            buffer = new byte[64];
            thread = new Thread(this);
            running = true;
            thread.start();
        } catch (Exception e) {
        }
    }

    public void run() {
        try {
            while (running) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (!dataReady) {
                    // Blocks until a packet arrives, then overwrites the same 64-byte array.
                    connection.receive(buffer);
                    dataReady = true;
                }
            }
        } catch (Exception e) {
            // A receive failure drops this reader from GameBase. Unless close() stopped it (a
            // lost link), it also resets the world to state 1, as ReceiverThread does.
            GameBase.linkServer = null;
            if (running) {
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                GameView.setState(1);
            }
        }
    }

    /**
     * Returns null while a receive is still outstanding; otherwise it returns the shared buffer
     * itself.
     */
    public byte[] takeData() {
        if (dataReady) {
            dataReady = false;
            return buffer;
        }
        return null;
    }

    public void close() {
        buffer = null;
        running = false;
        // With dataReady false, any takeData after close returns null.
        dataReady = false;
        thread = null;
        try {
            if (null != connection) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        connection = null;
    }
}
