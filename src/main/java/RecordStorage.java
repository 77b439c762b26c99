/*
 * Wraps one named RMS record store that holds one UTF string per record. The constructor opens or
 * creates the store. If opening fails, store stays null and every method returns its empty result
 * (0, null or false) instead of throwing. writeRecord overwrites a record by id and falls back to
 * appending when that id does not exist yet. close releases the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class RecordStorage {

    private RecordStore store;

    public RecordStorage(String name) {
        store = null;

        try {
            // The true flag creates the store when it is missing. All exceptions are swallowed and
            // leave store null.
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException rsfe) {
        } catch (RecordStoreNotOpenException rsnoe) {
        } catch (RecordStoreException rse) {
        }
    }

    public final int getRecordCount(){
        if (store != null) {
            try {
                // Store failures are reported as zero records, the same as a missing store.
                return store.getNumRecords();
            } catch (RecordStoreNotOpenException rsnoe) {
            } catch (RecordStoreException rse) {
            }
        }
        return 0;
    }

    public final String readRecord(int id) {
        // Сохранения или еще нет, или вышли с ошибкой
        String ret = null;
        if (store != null) {
            try {
                byte[] data = store.getRecord(id);
                // Only the record's reported size is read. readUTF then expects the two-byte
                // length prefix that writeRecord's writeUTF puts in front of the text.
                ByteArrayInputStream bis = new ByteArrayInputStream(data,
                        0, store.getRecordSize(id));
                DataInputStream dis = new DataInputStream(bis);
                ret = dis.readUTF();
            } catch (IOException ioe) {
                ret = null;
            } catch (RecordStoreException rse) {
                ret = null;
            }
        }
        return ret;
    }

    public final boolean writeRecord(int id, String text) {
            if (store != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                try {
                    // Добавляем строку записи
                    dos.writeUTF(text);
                    // Записываем строку в запись с номером id
                    store.setRecord(id, bos.toByteArray(), 0,
                            bos.toByteArray().length);
                } catch (IOException ioe) {
                    return false;
                } catch (InvalidRecordIDException irie) {
                    // записи с таким номером не существует - добавляем эту запись
                    try {
                        // addRecord takes the store's next free id rather than id. The text lands
                        // at id only when id is that next id, and Settings writes ids in ascending
                        // order starting at 1.
                        store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
                    } catch (RecordStoreException rse) {
                        // Не записалось
                        return false;
                    }
                } catch (RecordStoreException rse) {
                    return false;
                }
                return true;
            }
        return false;
    }

    public final boolean close() {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    // Clearing store makes later calls act as if opening had failed, so a second
                    // close returns false.
                    store = null;
                } catch (RecordStoreException rse) {
                    return false;
                }
                return true;
            }
        return false;
    }

}
