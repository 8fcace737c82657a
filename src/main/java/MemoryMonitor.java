import javax.microedition.rms.RecordStore;

// one RMS record store: record 1 holds the data length as text, record 2 the data

public final class MemoryMonitor
{
	public String	storeName;

	public MemoryMonitor(String name)
	{
		storeName= name;
	}

	public final boolean exists()
	{
		String[] names= RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no stores.
		for(int i= names == null ? 0 : names.length; --i >= 0;)
			if( names[i].equals(storeName) )
				return true;
		return false;
	}

	public final void create() throws Exception
	{
		RecordStore store= RecordStore.openRecordStore(storeName, true);
		try
		{
			// In a new store these get record IDs 1 and 2. On an existing store they are appended
			// with later IDs.
			store.addRecord("0".getBytes(), 0, 1);
			store.addRecord(null, 0, 0);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	// free bytes for this store; a store opened only to ask is deleted again
	public final int availableSize() throws Exception
	{
		// Checked before opening, because opening with create=true makes the store exist.
		boolean temp= !exists();
		RecordStore store= RecordStore.openRecordStore(storeName, true);
		int size= store.getSizeAvailable();
		store.closeRecordStore();
		if( temp )
			RecordStore.deleteRecordStore(storeName);
		return size;
	}
}
