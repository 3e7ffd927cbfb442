/*
 * Lets a string array serve as a Hashtable key, as StringIdMap uses it.
 */
package com.valtevo.trax.registry;

/** a key made of several strings that are compared
 * element by element.
 * */
public final class
StringArrayKey
{
	public String[] parts;
	
	public StringArrayKey( String[] parts )
	{
		this.parts = parts;
	}
	
	public boolean
	equals( Object o )
	{
		StringArrayKey other = (StringArrayKey)o;
		
		if( parts.length != other.parts.length )
			return false;
		
		for( int i=0; i<parts.length; i++ )
		{
			if( !parts[i].equals( other.parts[i] ) )
				return false;
		}
		
		return true;
	}
	
	public int
	hashCode()
	{
		// The hash multiplies the element hashes, so order does not change it: keys {a,b} and
		// {b,a} share a hash but are not equal.
		int val = parts[0].hashCode();
		for( int i=1; i<parts.length; i++ )
		{
			val *= parts[i].hashCode();
		}
		
		return val;
	}
}
