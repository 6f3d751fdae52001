/**
 * Uses the same handshake as BluetoothReader, but receives into the owner's receive buffer. The loop
 * ends quietly once the owner's connection is null.
 */
class ReceiverThread implements Runnable {

    private final BluetoothClient owner;
    volatile boolean ready;

    public ReceiverThread(BluetoothClient parentConn) {
        owner = parentConn;
        ready = true;
    }

    @Override
    public void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (BluetoothClient.getConnection(owner) == null) {
                    break;
                }
                if (!ready) {
                    BluetoothClient.getConnection(owner).receive(BluetoothClient.getReceiveBuffer(owner));
                    ready = true;
                }
            }
        } catch (Exception e) {
            // A receive failure on a lost link closes the owner, drops GameBase.linkClient and
            // resets the world to state 1. After the owner's own close (its receive buffer is
            // already null) the screen that closed it resets the world itself.
            if (BluetoothClient.getReceiveBuffer(owner) == null) {
                return;
            }
            owner.close();
            GameBase.linkClient = null;
            GameView.initLoadingScreen();
            GameView.loadingScreen.start();
            GameView.setState(1);
        }
    }

    public byte[] takeData() {
        if (ready) {
            ready = false;
            return BluetoothClient.getReceiveBuffer(owner);
        }
        return null;
    }
}
