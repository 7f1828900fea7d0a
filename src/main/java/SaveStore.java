/*
 * getFlag returns null for a missing, empty or unreadable store, while setFlag creates the store
 * on first use and later overwrites the same record.
 */
import javax.microedition.rms.RecordStore;

/**
 * The activation flag, kept as text in record 1 of its own record store.
 */
public class SaveStore {
    private static final String storeName = "flag";

    public String getFlag() {
        try {
            // Passing false makes a missing store throw, so getFlag yields null until setFlag has
            // run once.
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            String flag = rs.getNumRecords() > 0 ? new String(rs.getRecord(1)) : null;
            rs.closeRecordStore();
            return flag;
        } catch (Exception e) {
            return null;
        }
    }

    public void setFlag(int flag) {
        try {
            byte[] data = String.valueOf(flag).getBytes();
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            // In a new store addRecord gives ID 1, which setRecord(1) then reuses.
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
