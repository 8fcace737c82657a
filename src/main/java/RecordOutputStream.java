/*
 * Buffers written bytes in memory and writes all of them to the existing record store named by the
 * MemoryMonitor when flushed; close flushes first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordOutputStream extends OutputStream
{
	private ByteArrayOutputStream	buffer;
	private MemoryMonitor				descriptor;
	private boolean					flushed;

	public RecordOutputStream(MemoryMonitor desc)
	{
		descriptor = desc;
		buffer = new ByteArrayOutputStream();
	}

	public final void write(int value) throws IOException
	{
		buffer.write( value );
		// Any write makes the next flush rewrite both records.
		flushed = false;
	}

	public final void flush() throws IOException
	{
		// flushed starts false, so the first flush always writes; a later flush with no new writes
		// does nothing.
		if( !flushed )
		{
			try
			{
				RecordStore store= RecordStore.openRecordStore(descriptor.storeName, false);
				try
				{
					buffer.flush();
					byte[] bytes= buffer.toByteArray();
					// record 1 holds the data length, record 2 the data
					byte[] s= String.valueOf(bytes.length).getBytes();
					store.setRecord(1, s, 0, s.length );
					store.setRecord(2, bytes, 0, bytes.length );
					flushed = true;
				}
				finally
				{
					store.closeRecordStore();
				}
			}
			catch( Exception e )
			{
				// Any failure, including a missing store or record, becomes a bare IOException,
				// and flushed stays false.
				throw new IOException();
			}
		}
	}

	public final void close() throws IOException
	{
		flush();
		buffer.close();
	}
}
