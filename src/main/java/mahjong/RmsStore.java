/*
 * Keeps a one-byte flag and a six-byte state in a named record store. Each method opens the store,
 * does one read or write, and closes it in finally, so no handle stays open between calls. The
 * index-based methods expect records 1 and 2 to exist, and loadState creates both when the store
 * is empty. Failures are printed or swallowed, and reads then fall back to defaults.
 */
package mahjong;

import javax.microedition.rms.RecordStore;

public class RmsStore {
	
	RecordStore store = null;
	String storeName;
	public RmsStore(String name) {
		storeName = name;
	}
	// Record 1: one-byte flag; record 2: six-byte state
	public void loadState(boolean pre,byte[] state) {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// On first run the flag record gets pre and the state record gets six zeros, and the
			// caller's state array is left as passed in.
			if(store.getNumRecords()==0) { 
				byte[] t = new byte[1];
				t[0] = (byte) (pre?1:0);
				store.addRecord(t, 0, t.length);
				byte[] t2 = new byte[]{0,0,0,0,0,0};
				store.addRecord(t2, 0, t2.length);
			}else {
				// Record IDs start at 1 in a record store, so ID 2 is the state record written
				// above.
				byte[] t = store.getRecord(2);
				for(int i=0;i<6;i++)
					state[i]= t[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				store.closeRecordStore();
			} catch (Exception nn) {
			}
		}
	}
	public int readFlag(int index) {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] t = store.getRecord(index);
			// Returns the first byte of the record as is; on any exception control falls through
			// to return 0.
			return t[0];
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("music_rms_getValue have error." + e.toString());
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		return 0;
	}
	public void writeFlag(int index,boolean v) {
		int flag = v?1:0;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] rmsObjects = store.getRecord(index);
			rmsObjects[0] = (byte) flag;
			store.setRecord(index, rmsObjects, 0, rmsObjects.length);
		} catch (Exception e) {
			System.out
					.println("music_rms_modifyRMS have error." + e.toString());
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception re) {
			}
		}
	}
	/**
	 * Returns the array stored in record 2, or the fresh six-zero array if opening or reading
	 * fails.
	 */
	public byte[] readState() {
		byte[] sstate = new byte[6];
		try {
			store = RecordStore.openRecordStore(storeName, true);
			sstate  = store.getRecord(2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				store.closeRecordStore();
			} catch (Exception nn) {
			}
		}
		return sstate;
	}
	/**
	 * Replaces the whole record with state, and setRecord fails if record index does not exist
	 * yet.
	 */
	public void writeRecord(byte[] state,int index) {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.setRecord(index, state, 0, state.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				store.closeRecordStore();
			} catch (Exception nn) {
			}
		}
	}
}
