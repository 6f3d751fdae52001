/**
 * Background sender that wakes every 50 ms and sends the owner's buffer when one is pending. It
 * ends once the owner's connection is null or a send throws. enqueue ignores new buffers while one
 * waits.
 */
class SendThread implements Runnable {
  volatile boolean pending;
  private final BluetoothClient owner;

  public SendThread(BluetoothClient owner) {
    this.owner = owner;
  }

  public void run() {
    try {
      while (true) {
        try {
          Thread.sleep(50L);
        } catch (Exception e) { }

        if (BluetoothClient.getConnection(owner) == null)
          return;
          
        if (pending) {
          BluetoothClient.getConnection(owner).send(BluetoothClient.getSendBuffer(owner));
          pending = false;
        }
      }
    } catch (Exception ex) { }
  }

  public void enqueue(byte[] buffer) {
    // A buffer is stored only when the previous one has been sent.
    if (!pending) {
      BluetoothClient.setSendBuffer(owner, buffer);
      pending = true;
    }
  }
}
