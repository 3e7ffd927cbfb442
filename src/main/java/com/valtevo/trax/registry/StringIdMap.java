package com.valtevo.trax.registry;

import java.util.Hashtable;

/** maps string array keys to numeric string ids
 * and back.
 * */
public final class
StringIdMap
{
	private Hashtable idByKey;
	private Hashtable keyById;

	private Hashtable keyByNumber;
	private Hashtable usedNumbers;
	
	/**
	 * Starts at 0; ids are the decimal strings of these numbers.
	 */
	private int nextNumber;
	
	public StringIdMap()
	{
		this.idByKey = new Hashtable();
		this.keyById = new Hashtable();
		this.usedNumbers = new Hashtable();
		this.keyByNumber = new Hashtable();
	}
	
	private synchronized
	Integer nextFreeNumber()
	{
		// skip numbers that are still in use
		for( ; ; )
		{
			// Each number is stored as both key and value, so contains, which searches values,
			// matches by key here.
			final Integer i = new Integer( nextNumber++ );
			if( ! usedNumbers.contains( i ) )
			{
				usedNumbers.put( i, i );
				return i;
			}
		}
	}
	
	/** unknown keys are not "removed"
	 *
	 * @return the id of the key that has been removed, or null
	 * */
	public synchronized
	String removeKey( StringArrayKey key )
	{
		final String id = (String)idByKey.remove( key );
		if( id == null )
			return null;

		// Removes the number from usedNumbers, but nextNumber never goes back, so it is not handed
		// out again before the counter wraps.
		usedNumbers.remove( new Integer( Integer.parseInt( id ) ) );
		keyByNumber.remove( new Integer( Integer.parseInt( id ) ) );
		keyById.remove( id );
		return id;
	}
	
	/**
	 * A key keeps its id until removed; after removal it gets a new number.
	 */
	public synchronized
	String getOrAssignId( StringArrayKey key )
	{
		String val = (String) idByKey.get( key );
		if( val == null )
		{
			val = String.valueOf( nextFreeNumber().intValue() );
			idByKey.put( key, val );
			keyById.put( val, key );
			keyByNumber.put( new Integer( Integer.parseInt( val ) ), key );
		}

		return val;
	}
	
	public synchronized
	StringArrayKey findKeyByValue( String id )
	{
		return (StringArrayKey) keyById.get( id );
	}
	
	public synchronized
	StringArrayKey findKeyById( Integer id )
	{
		return (StringArrayKey) keyByNumber.get( id);
	}
}
