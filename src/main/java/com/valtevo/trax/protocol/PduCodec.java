package com.valtevo.trax.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** a pdu is an int field that gives the length,
 * followed by the payload.
 *
 * this class reads and writes such packets and
 * some primitive values. pdus are limited to 24000 bytes.
 * */
public final class
PduCodec
{
	/** shared result for reads of zero bytes */
	private static final byte[] emptyBytes = {};
	
	/** writes a double value into the buffer in big-endian
	 * order, starting at the given offset.
	 *
	 * @param b buffer to write the double value to
	 * @param o offset to use from the beginning of the buffer.
	 * @param v the value to write
	 * */
	public static void writeDouble(byte[] b, int o, double v)
	{
		// Most significant byte first, 8 bytes from o. For example, 1.0 has bits 3FF0000000000000,
		// so b[o] is 3F, b[o+1] is F0 and the rest are 0.
		long value = Double.doubleToLongBits(v);
		b[o+7] = (byte)value;
		b[o+6] = (byte)(value >>> 8);
		b[o+5] = (byte)(value >>> 16);
		b[o+4] = (byte)(value >>> 24);
		b[o+3] = (byte)(value >>> 32);
		b[o+2] = (byte)(value >>> 40);
		b[o+1] = (byte)(value >>> 48);
		b[o] = (byte)(value >>> 56);
	}

	/**
	 * reads an integer value from bytes 1 to 4 of the buffer.
	 * The integer is expected to be in NETWORK_BYTE order.
	 * @return int
	 */
	public static int
	readInt( byte[] buffer )
	{
		// Index 0 is not read. The lower three bytes are masked to 0..255, while buffer[1] keeps
		// its sign and decides the sign, so bytes 1..4 FF FF FF FE give -2.
		int val = (0x000000ff & buffer[4]) +
		          (0x000000ff & buffer[3]) * (1<<8) +
		          (0x000000ff & buffer[2]) * (1<<16) +
		           buffer[1] * (1<<24);

		return val;
	}
	
	/** helper method that grabs 'numberOfBytes' bytes out
	 * of the stream.
	 *
	 * @return byte[]
	 * @throws IOException if the stream ends before enough bytes were read
	 */
	public static byte[]
	readFully( DataInputStream aIn, int numberOfBytes )
	throws IOException
	{
		if( numberOfBytes == 0 )
			// notice: checked, single shared instance
			return emptyBytes;

		byte[] buffer=new byte[numberOfBytes];
		int    current=0;
		while( current<numberOfBytes )
		{
			// read may return fewer bytes than asked, so the loop runs until the count is reached;
			// -1 signals end of stream.
			int read = aIn.read( buffer, current, numberOfBytes-current);
			if( read < 0 )
				throw new IOException( "Stream closed, not enough bytes read" );
				
			current += read;
		}

		return buffer;
	}
	
	public static byte[]
	readPdu( DataInputStream in)
	{
		try
		{
			// A 4-byte big-endian length. Only 0..24000 is accepted, and it is checked before any
			// buffer is allocated.
			int len = in.readInt();
			
			if( len < 0 )
				throw new IOException( "invalid pdu length: " + len );

			if (len > 24000 )
				throw new IOException( "pdu too big: " + len +
					" bytes. Allowed are only "+24000 );

			return readFully( in, len );
		}
		catch( Throwable t )
		{
			// passed on unchecked since the method declares no exceptions
			throw PduCodec.<RuntimeException>rethrowUnchecked( t );
		}
	}
	
	/**
	 * The cast to T has no effect at runtime, so the checked exception propagates unwrapped. The
	 * return type only lets the caller write throw.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException
	rethrowUnchecked( Throwable thrown ) throws T
	{
		throw (T) thrown;
	}
	
	public static String
	readString( DataInputStream in ) throws IOException
	{
		// The length is one signed byte, so at most 127 bytes; writeString refuses longer ones.
		int len = in.readByte();
		if( len < 0 )
			throw new IOException( "invalid string length: " + len );
		byte[] buf = new byte[len];
		in.readFully( buf, 0, len );
		// Both directions use the platform default charset.
		return new String( buf );
	}
	
	public static void
	writeString( DataOutputStream out, String val )
	throws IOException
	{
		// the length prefix counts the encoded bytes, as readString expects
		byte[] bytes = val.getBytes();
		// Checked before anything is written, like a pdu that is too big.
		if( bytes.length > 127 )
			throw new IOException( "string too long: " + bytes.length +
				" bytes. Allowed are only 127" );
		out.writeByte( (byte)bytes.length );
		out.write( bytes );
	}
	
	public static void
	writePdu(DataOutputStream out, byte[] buffer)
	throws IOException
	{
		// null and empty both go out as length 0, which readPdu answers with the shared empty
		// array.
		if ( buffer == null || buffer.length == 0 )
		{
			// write only a packet of length 0
			out.writeInt( 0 );
		}
		else if ( buffer.length > 24000  )
		{
			// Checked before anything is written, so no partial pdu reaches the stream.
			throw new IOException( "pdu too big: " + buffer.length +
				" bytes. Allowed are only " + 24000 );
		}
		else
		{
			out.writeInt( buffer.length );
			out.write( buffer);
		}
	}

	public static byte[]
	serialize( Message msg )
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final MessageStream ms = new MessageStream();
		ms.setOutput( new DataOutputStream( out ) );
		
		try
		{
			msg.write( ms );
		}
		catch( Exception e )
		{
			// passed on unchecked, so no partly written message is returned
			throw PduCodec.<RuntimeException>rethrowUnchecked( e );
		}

		return out.toByteArray();
	}

	/**
	 * Read a line of characters from the supplied InputStream
	 * based on new line character '\n'.
	 * 
	 * (Less efficient than BufferedReader.readLine())
	 * 
	 * @return the read line, or null if it is empty
	 * @throws IOException
	 */
	public static String
	readLine( InputStream in ) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		for( ;; )
		{
			int b = in.read();
			if( b == -1 )
				break;
			
			// Each byte becomes one char, so only single-byte text survives, and a '\r' before
			// '\n' stays in the line.
			char c = (char) b;
			if( c == '\n' )
				break;
			
			buf.append( c );
		}
		
		// An empty line and end of stream both give null.
		return ( buf.length() == 0 )
			? null
			: buf.toString();				
	}
}
