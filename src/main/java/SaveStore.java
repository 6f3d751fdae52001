/*
 * Keeps profile data in static arrays and copies it to and from one record store. The constructor
 * seeds an empty store through saveAll, saveEntry and saveLanguage overwrite one record each,
 * loadAll reads everything back into the arrays, and matchName looks a label up among the four
 * entries. Each store method opens the store, closes it before returning and swallows any
 * Exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stores four entries as records 1 to 4, each holding a score, a level and label bytes, and
 * language as record 5, all in store "7s_Derby_3D". These ids hold only when the records were
 * added in order to an empty store.
 */
public final class SaveStore {

    /**
     * Indexed 0..3 like records 1..4; these initial values are what an empty store is seeded with.
     */
    public static int[] money = {200, 200, 200, 200};
    /**
     * Label bytes are stored raw after the two ints, so loadAll recovers their length from the
     * record size.
     */
    public static byte[][] nameBytes = {{42, 47, 40, 46}, {45, 33, 50, 43}, {48, 47, 52, 52, 37, 50}, {51, 33, 45},
            {35, 50, 37, 33, 52, 37, 0, 48, 50, 47, 38, 41, 44, 37}};
    public static int[] levels = {1, 1, 1, 1};
    public static int language = 0;
    private RecordStore store = null;
    private static boolean initialized = true;

    public SaveStore() {
        try {
            store = RecordStore.openRecordStore("7s_Derby_3D", true);
            // Only a store without records is seeded, so existing saves are kept.
            if (store.getNumRecords() == 0) {
                saveAll();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private final void saveAll() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            store = RecordStore.openRecordStore("7s_Derby_3D", true);
            byte[] rowData = null;
            int i = 0;
            while (i < 4) {
                dataOut.writeInt(money[i]);
                dataOut.writeInt(levels[i]);
                dataOut.write(nameBytes[i]);
                // Entry 0 with a 4-byte label gives a record of 4 + 4 + 4 = 12 bytes.
                rowData = byteOut.toByteArray();
                store.addRecord(rowData, 0, rowData.length);
                // Resetting the buffer before the next entry keeps each record from also holding
                // the bytes of earlier entries.
                byteOut.reset();
                dataOut.flush();
                i++;
            }
            dataOut.writeInt(language);
            rowData = byteOut.toByteArray();
            store.addRecord(rowData, 0, rowData.length);
            byteOut.reset();
            dataOut.flush();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Throwable th) {
            // Errors also close the store before being rethrown.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            throw th;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * slot 0 to 3 maps to record slot + 1. The store is opened without create, so a
     * missing store makes this a silent no-op.
     */
    public final void saveEntry(int slot) {
        byte[] rowData = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            store = RecordStore.openRecordStore("7s_Derby_3D", false);
            dataOut.writeInt(money[slot]);
            dataOut.writeInt(levels[slot]);
            dataOut.write(nameBytes[slot]);
            rowData = byteOut.toByteArray();
            // A slot outside 0..3 throws at the array access and is caught, so nothing is written.
            store.setRecord(slot + 1, rowData, 0, rowData.length);
            byteOut.reset();
            dataOut.flush();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Throwable th) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            throw th;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void saveLanguage() {
        byte[] rowData = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            store = RecordStore.openRecordStore("7s_Derby_3D", false);
            dataOut.writeInt(language);
            rowData = byteOut.toByteArray();
            // Language is a single 4-byte int in record 5.
            store.setRecord(5, rowData, 0, rowData.length);
            byteOut.reset();
            dataOut.flush();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Throwable th) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            throw th;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void loadAll() {
        // One 400-byte buffer is reused for every record and the stream is reset to its start
        // after each read; a record over 400 bytes makes getRecord throw, ending the load.
        byte[] rowData = new byte[400];
        ByteArrayInputStream byteIn = new ByteArrayInputStream(rowData);
        DataInputStream dataIn = new DataInputStream(byteIn);
        try {
            store = RecordStore.openRecordStore("7s_Derby_3D", false);
            if (store.getNumRecords() > 0) {
                store.getRecord(5, rowData, 0);
                language = dataIn.readInt();
                byteIn.reset();
                // Entries are read from the record count minus 2 down to 0, the last record being
                // language: with 5 records i runs 3..0 over records 4..1.
                int i = store.getNumRecords() - 2;
                while (i >= 0) {
                    store.getRecord(i + 1, rowData, 0);
                    money[i] = dataIn.readInt();
                    levels[i] = dataIn.readInt();
                    // Label length is the record size minus the two 4-byte ints; a 12-byte record
                    // yields a 4-byte label.
                    nameBytes[i] = new byte[store.getRecordSize(i + 1) - 8];
                    dataIn.read(nameBytes[i]);
                    byteIn.reset();
                    i--;
                }
            }
        } catch (Exception e) {
            try {
                byteIn.close();
                dataIn.close();
                store.closeRecordStore();
                return;
            } catch (Exception ignored) {
                return;
            }
        } catch (Throwable th) {
            try {
                byteIn.close();
                dataIn.close();
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            throw th;
        }
        try {
            byteIn.close();
            dataIn.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Compares by length and then byte by byte against the four saved labels. On the first full
     * match it sets GameBase.profileIndex to that entry (0..3). An empty target matches the first empty
     * label.
     */
    public boolean matchName(byte[] target) {
        int i = 0;
        while (i < 4) {
            // A null target throws NullPointerException here, which is not caught.
            if (target.length == nameBytes[i].length) {
                int j = 0;
                while (j < target.length && target[j] == nameBytes[i][j]) {
                    j++;
                }
                if (target.length == j) {
                    GameBase.profileIndex = i;
                    return true;
                }
            }
            i++;
        }
        // With no match, profileIndex keeps its previous value.
        return false;
    }
}
