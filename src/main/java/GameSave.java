/*
 * Persists four profile entries in a record store, one record per entry, each laid out as a level
 * int, a count int and then the raw name bytes. The constructor creates the store and writes the
 * defaults from the static arrays when it holds no records. saveRecord(i) rewrites record i + 1
 * from the arrays, and loadRecords reads the records back into them. matchRecord compares a byte
 * name against the names now held and sets MenuCanvas.profileIndex on a hit. Every store call
 * swallows its exceptions, so a failed read or write is silent and the arrays keep whatever they
 * held.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameSave {
    /**
     * levels, counts and encodedNames are parallel arrays indexed by entry 0 to 3; these values
     * are the defaults written to a fresh store.
     */
    public static int[] levels = new int[]{200, 200, 200, 200};
    /**
     * Five rows are declared, but every loop stops at 4, so only rows 0 to 3 are ever stored or
     * matched.
     */
    public static byte[][] encodedNames = new byte[][]{
            {42, 47, 40, 46},
            {45, 33, 50, 43},
            {48, 47, 52, 52, 37, 50},
            {51, 33, 45},
            {35, 50, 37, 33, 52, 37, 0, 46, 37, 55, 0, 48, 50, 47, 38, 41, 44, 37}
    };
    public static int[] counts = new int[]{1, 1, 1, 1};
    private RecordStore store = null;

    public GameSave() {
        try {
            // Passing true creates the store if it is missing, so an empty store is what triggers
            // writing the defaults.
            this.store = RecordStore.openRecordStore("7s_Derby_3D", true);
            if (this.store.getNumRecords() == 0) {
                this.initRecords();
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * On a fresh store the first added record gets ID 1, so adding entries 0 to 3 in order gives
     * IDs 1 to 4, the index + 1 mapping saveRecord and loadRecords rely on. The store is opened
     * again here, and the close in finally pairs with this open.
     */
    private void initRecords() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            this.store = RecordStore.openRecordStore("7s_Derby_3D", true);

            for(int i = 0; i < 4; ++i) {
                dataStream.writeInt(levels[i]);
                dataStream.writeInt(counts[i]);
                dataStream.write(encodedNames[i]);
                byte[] data = byteStream.toByteArray();
                this.store.addRecord(data, 0, data.length);
                // Without the reset, each record would also carry the bytes of every earlier
                // entry; e.g. record 2 would start with entry 0's data.
                byteStream.reset();
                dataStream.flush();
            }
        } catch (Exception e) {
            ;
        } finally {
            try {
                this.store.closeRecordStore();
            } catch (Exception ignored) {
                ;
            }

        }

    }

    public final void saveRecord(int index) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            // false means a missing store throws instead of being created, and the write is then
            // skipped silently.
            this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
            dataStream.writeInt(levels[index]);
            dataStream.writeInt(counts[index]);
            dataStream.write(encodedNames[index]);
            byte[] data = byteStream.toByteArray();
            // Entry index maps to record ID index + 1, e.g. index 2 updates record 3.
            this.store.setRecord(index + 1, data, 0, data.length);
            byteStream.reset();
            dataStream.flush();
        } catch (Exception e) {
            ;
        } finally {
            try {
                this.store.closeRecordStore();
            } catch (Exception ignored) {
                ;
            }

        }

    }

    public final void loadRecords() {
        // One 400-byte buffer is reused for every record; the stream always reads from its start,
        // and a record larger than the buffer makes getRecord throw, which ends loading.
        byte[] data = new byte[400];
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
            if (this.store.getNumRecords() > 0) {
                // Reads from the last record down; with 4 records, i runs 3, 2, 1, 0 and fills the
                // arrays at those indices.
                for(int i = this.store.getNumRecords() - 1; i >= 0; --i) {
                    this.store.getRecord(i + 1, data, 0);
                    levels[i] = dataStream.readInt();
                    counts[i] = dataStream.readInt();
                    // The two ints take 8 bytes, so the rest is the name; e.g. a 14-byte record
                    // yields a 6-byte name.
                    encodedNames[i] = new byte[this.store.getRecordSize(i + 1) - 8];
                    dataStream.read(encodedNames[i]);
                    // Rewinds the stream to the start of the shared buffer so the next record is
                    // read from byte 0.
                    byteStream.reset();
                }
            }
        } catch (Exception e) {
            ;
        } finally {
            try {
                byteStream.close();
                dataStream.close();
                this.store.closeRecordStore();
            } catch (Exception ignored) {
                ;
            }

        }

    }

    /**
     * Returns on the first entry, in index order, whose bytes equal name exactly; entries of a
     * different length are skipped without comparing bytes.
     */
    public static boolean matchRecord(byte[] name) {
        for(int i = 0; i < 4; ++i) {
            if (name.length == encodedNames[i].length) {
                int j;
                // Stops at the first differing byte, so j reaches name.length only when every byte
                // matched.
                for(j = 0; j < name.length && name[j] == encodedNames[i][j]; ++j) {
                    ;
                }

                if (name.length == j) {
                    MenuCanvas.profileIndex = i;
                    return true;
                }
            }
        }

        return false;
    }
}
