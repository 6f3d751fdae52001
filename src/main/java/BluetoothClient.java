/*
 * Connects to a remote Bluetooth service over L2CAP through a chain of asynchronous steps driven
 * by the DiscoveryListener callbacks. The constructor starts a thread whose run only launches a
 * device inquiry. Discovered devices collect in foundDevices, and inquiry completion hands them
 * one at a time to searchServices. servicesDiscovered keeps any btl2cap record it sees, and a
 * completed search opens the connection from that record and starts the static sender and
 * receiver, which reach the connection and buffers through the static accessors.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Each finished step triggers the next: run starts an inquiry, then a service search, then a
 * connection. GameBase.clientStep becomes -1 on any failure and 2 once connected.
 */
public class BluetoothClient implements Runnable, DiscoveryListener {

    private Thread thread;
    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;
    /**
     * Written by servicesDiscovered and read by openConnection; when several records are btl2cap,
     * the last one wins.
     */
    private ServiceRecord serviceRecord;
    private L2CAPConnection connection;

    /**
     * Holds devices from the inquiry, each only once; searchServices takes them from the front and
     * removes them, so the list only shrinks while searching.
     */
    private Vector foundDevices;
    private Vector pendingDevices;
    private UUID[] serviceUuids;

    private byte[] sendBuffer;
    private byte[] receiveBuffer;
    private boolean connected;

    int[] attributeIds;
    static SendThread sender;
    static ReceiverThread receiver;

    BluetoothClient() {
        try {
            foundDevices = new Vector();
            pendingDevices = new Vector();

            sendBuffer = new byte[5];
            receiveBuffer = new byte[128];

            // thread.start comes after every field and helper is set up, so run and the callbacks
            // it triggers find them initialized.
            thread = new Thread(this);
            sender = new SendThread(this);
            receiver = new ReceiverThread(this);
            thread.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void inquiryCompleted(int discType) {
        // A completed inquiry moves on even when no device was found; searchServices then finds an
        // empty list and reports failure.
        switch (discType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                searchServices();
                break;

            case DiscoveryListener.INQUIRY_TERMINATED:
                GameBase.clientStep = -1;
                break;

            case DiscoveryListener.INQUIRY_ERROR:
                GameBase.clientStep = -1;
                break;
        }
    }

    @Override
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        if (foundDevices.indexOf(remoteDevice) == -1) {
            foundDevices.addElement(remoteDevice);
        }
    }

    @Override
    public void serviceSearchCompleted(int transID, int respCode) {
        // An error and a device with no matching records both call searchServices again, which
        // tries the next queued device because the failed one was already removed; only a
        // completed search connects.
        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                openConnection();
                break;

            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                GameBase.clientStep = -1;
                break;

            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                searchServices();
                break;

            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                searchServices();
                break;
        }
    }

    @Override
    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        for (int i = 0; i < serviceRecords.length; i++) {
            attributeIds = serviceRecords[i].getAttributeIDs();
            String connectionURL = serviceRecords[i].getConnectionURL(0, false);
            String protocol = connectionURL.substring(0, connectionURL.indexOf(":"));

            if (protocol.equals("btl2cap")) {
                serviceRecord = serviceRecords[i];
            }
        }
    }

    public void run() {
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            // GIAC requests a general inquiry; startInquiry returns at once, and the results
            // arrive through deviceDiscovered and inquiryCompleted.
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            GameBase.clientStep = -1;
        }
    }

    /**
     * Searches the found devices one at a time: a device without the service moves on to the next,
     * and none left is a failure. attributeIds stays null until servicesDiscovered has run, and a
     * null attribute set requests only the default attributes.
     */
    public void searchServices() {
        UUID[] serviceUuids = new UUID[1];
        serviceUuids[0] = new UUID("F0E0D0C0B0A000908070", false);

        while (foundDevices.size() > 0) {
            RemoteDevice device = (RemoteDevice) foundDevices.elementAt(0);
            // The device is removed before its search starts, so a retry from
            // serviceSearchCompleted never asks the same device twice.
            foundDevices.removeElementAt(0);

            try {
                discoveryAgent.searchServices(attributeIds, serviceUuids, device, this);
                // A search that started returns here, and its result comes later through
                // serviceSearchCompleted; one that throws falls through to the next device.
                return;
            } catch (Exception e) {
            }
        }
        GameBase.clientStep = -1;
    }

    private void openConnection() {
        // The first argument 1 is ServiceRecord.AUTHENTICATE_NOENCRYPT, so this URL asks for
        // authentication, unlike the one read in servicesDiscovered.
        String connectionURL = this.serviceRecord.getConnectionURL(1, false);

        try {
            connection = (L2CAPConnection) Connector.open(connectionURL);
            new Thread(receiver).start();
            new Thread(sender).start();

            GameBase.clientStep = 2;
            connected = true;

        } catch (Exception e) {
            GameBase.clientStep = -1;
        }
    }

    /**
     * After this, getSendBuffer and getReceiveBuffer return null. The connection is nulled after
     * closing, so a second call skips it.
     */
    public void close() {
        receiveBuffer = null;
        sendBuffer = null;
        foundDevices.removeAllElements();
        pendingDevices.removeAllElements();

        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
        }
        thread = null;
        localDevice = null;
        discoveryAgent = null;
        serviceUuids = null;
    }

    /**
     * These static accessors let code holding a client reach its private connection and buffers;
     * setSendBuffer returns the new array so the call can sit inside an expression.
     */
    static L2CAPConnection getConnection(BluetoothClient client) {
        return client.connection;
    }

    static byte[] getSendBuffer(BluetoothClient client) {
        return client.sendBuffer;
    }

    static byte[] setSendBuffer(BluetoothClient client, byte[] newBuffer) {
        client.sendBuffer = newBuffer;
        return newBuffer;
    }

    static byte[] getReceiveBuffer(BluetoothClient client) {
        return client.receiveBuffer;
    }
}
