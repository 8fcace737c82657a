// reference-counted cache of image loaders keyed by file name; grows by 5 slots when full

public final class RefCache
{
	/**
	 * Parallel arrays: slot i holds keys[i], refCounts[i] and items[i], and a null item marks a
	 * free slot.
	 */
	private String[]				keys;
	private int[]					refCounts;
	private ImageLoader[]			items;

	public RefCache()
	{
		int initial= 10;
		
		keys= new String[initial];
		refCounts= new int[initial];
		items= new ImageLoader[initial];
	}
	
	/**
	 * A name already cached gets its count raised and its shared loader returned. Otherwise the
	 * first free slot is used. If every slot is full, the arrays grow by 5 and the new loader goes
	 * at the old length: a full 10 becomes 15, using slot 10.
	 */
	public final ImageLoader acquire(String fileName) throws Exception
	{
		// look for existing item ref
		for(int i=0; i<items.length; i++) 
		{
			if( keys[i] != null && keys[i].equals(fileName) )
			{
				refCounts[i]++;
				return items[i];
			}
		}
		
		// or find an open slot
		int slot= -1;
		for(int i=0; i<items.length; i++) 
		{
			if( items[i] == null )
			{
				slot = i;
				break;
			}
		}
		// or grow arrays by 5
		if( slot < 0 )
		{
			int newSize= items.length;
			
			String[] newKeys= new String[newSize + 5];
			int[] newCounts= new int[newSize + 5];
			ImageLoader[] objs= new ImageLoader[newSize + 5];
			
			slot = newSize;
			for(int i= items.length; --i >= 0; )
			{
				newKeys[i]= keys[i];
				newCounts[i]= refCounts[i];
				objs[i]= items[i];
			}
			keys= newKeys;
			refCounts= newCounts;
			items= objs;
		}
		
		// load item
		ImageLoader loader= items[slot] = new ImageLoader(fileName);
		keys[slot]= fileName;
		refCounts[slot]= 1;
		return loader;
	}
	
	/**
	 * Matches by identity; when the count reaches zero the slot is freed for reuse.
	 */
	public final void release(ImageLoader objRef)
	{
		for(int i= items.length; --i >= 0;) 
		{
			if( items[i] == objRef )
				if( --refCounts[i] == 0)
				{
					keys[i] = null;
					items[i] = null;
				}
		}
	}
	
	/**
	 * Drops every entry whatever its count.
	 */
	public final void clear()
	{
		for(int i= items.length; --i >= 0;)
		{
			keys[i]= null;
			items[i]= null;
			refCounts[i]= 0;
		}
	}
}
