/*
 * Loads record 2 of the existing record store named by the MemoryMonitor into memory when
 * constructed, then reads it byte by byte.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordInputStream extends InputStream {

	private ByteArrayInputStream is;

	public RecordInputStream(MemoryMonitor parent) throws IOException {
		try {
			final RecordStore rs = RecordStore.openRecordStore(parent.storeName, false);
			try {
				is = new ByteArrayInputStream(rs.getRecord(2));
			} finally {
				rs.closeRecordStore();
			}

		} catch (Exception e) {
			// Any failure, a missing store included, becomes a plain IOException.
			throw new IOException();
		}
	}

	public final int read() throws IOException {
		return is.read();
	}

	public final void close() throws IOException {
		is.close();
	}

}
