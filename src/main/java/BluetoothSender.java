/*
 * Sends packets over an L2CAP connection from its own thread with the reader's handshake: queue
 * stores one packet and sets pending, and the thread, polling every 50 ms, sends it and clears
 * pending.
 */
import javax.bluetooth.L2CAPConnection;

public class BluetoothSender implements Runnable {

    private L2CAPConnection connection;
    private Thread thread;
    private byte[] outgoing;
    private boolean running;
    private volatile boolean pending;

    public BluetoothSender(L2CAPConnection conn) {
        connection = conn;
        outgoing = new byte[32];
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    public void run() {
        try {
            while (running) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (pending) {
                    connection.send(outgoing);
                    pending = false;
                }
            }
        } catch (Exception e) {
            System.out.println(connection + " Error in Server data\t" + e);
        }
    }

    public void queue(byte[] data) {
        // While a packet is still pending, a new one is dropped rather than replacing it.
        if (!pending) {
            outgoing = data;
            pending = true;
        }
    }

    public void close() {
        outgoing = null;
        // Only stops the loop; the connection is not closed here.
        running = false;
        connection = null;
        thread = null;
    }
}
