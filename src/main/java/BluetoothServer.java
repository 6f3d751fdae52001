/*
 * Runs an L2CAP server on its own thread, which the constructor starts: it makes the local device
 * discoverable, opens a connection notifier and waits for one client. When a client connects, the
 * link is wrapped in the static sender and receiver that the rest of the game reads. The loading
 * screen, if any, is stopped and GameBase.serverStep is set to 2. A failed accept sets
 * GameBase.serverStep to -1 instead, and stop() can end the wait from another thread by closing
 * the notifier.
 */
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer implements Runnable {
    /**
     * Static and shared, so other classes reach the session through the class; both stay null
     * until a client connects.
     */
    public static BluetoothReader receiver = null;
    public static BluetoothSender sender = null;
    private LocalDevice localDevice;
    private Thread thread;
    private L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;
    private boolean running;
    /**
     * Set after a successful accept and cleared once the sessions are built, so the session block
     * runs once per accepted link.
     */
    private boolean connected = false;

    public BluetoothServer() {
        this.thread = new Thread(this);
        // running is set before start so the loop sees true on its first check.
        this.running = true;
        this.thread.start();
    }

    public final void run() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.getDiscoveryAgent();
            this.localDevice.setDiscoverable(10390323);
            this.notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:F0E0D0C0B0A000908070;ReceiveMTU=96;TransmitMTU=96");
        } catch (Exception e) {
            // If this setup fails, notifier stays null, so the first acceptAndOpen throws and the
            // loop ends with serverStep -1.
            System.out.println("Discoveraable Mode .." + e);
        }

        while(this.running) {
            try {
                // A 50 ms pause before each accept attempt; an interrupt only cuts the pause
                // short.
                Thread.sleep(50L);
            } catch (Exception e) {
                ;
            }

            // Cleared each pass so a failed accept leaves no earlier link in the field.
            this.connection = null;

            try {
                // Blocks until a client connects; a failure ends the loop and sets
                // serverStep to -1.
                this.connection = this.notifier.acceptAndOpen();
                this.connected = true;
            } catch (Exception e) {
                this.running = false;
                GameBase.serverStep = -1;
                System.out.println("Conn lost...\t" + e);
            }

            if (this.connected) {
                L2CAPConnection link = this.connection;

                try {
                    sender = new BluetoothSender(link);
                    receiver = new BluetoothReader(link);
                    // Only one connection is accepted; the loop stops once the sessions exist, and
                    // the notifier closes so that its service record does not outlive this link.
                    this.running = false;
                    if (GameView.loadingScreen != null) {
                        GameView.loadingScreen.stop();
                    }

                    // A value of 2 tells the game the link is ready; the failure path above uses
                    // -1.
                    GameBase.serverStep = 2;
                    this.connected = false;
                    this.notifier.close();
                } catch (Exception e) {
                    System.out.println("Server connection creation..." + e);
                }
            }
        }

    }

    public final void stop() {
        this.connection = null;
        this.running = false;
        this.thread = null;
        try {
            // Ends a wait in acceptAndOpen and withdraws the service record.
            this.notifier.close();
        } catch (Exception e) {
        }
    }
}
