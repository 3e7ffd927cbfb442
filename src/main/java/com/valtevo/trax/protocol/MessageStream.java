/*
 * a codec that reads and writes protocol messages through one set of hooks: a message passes
 * itself in, picks the write or writeAlternate overload for its class, and that overload goes
 * through the message's fields in wire order. every field helper reads a value from the input
 * while the reading flag is set, writes it to the output whenever one is set, and returns the
 * value so the hook can store it through the message's setter. the flag is the only shared state,
 * and transfer, readJob and readResponse set it just around one message. jobs and typed responses
 * put a type byte first; readJob and readResponse consume that byte, choose the class, and then
 * call only the body hook.
 */
package com.valtevo.trax.protocol;

import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.CircularZoneTrigger;
import com.valtevo.trax.job.DistanceJob;
import com.valtevo.trax.job.Job;
import com.valtevo.trax.job.PeriodicJob;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.job.ZoneJob;
import com.valtevo.trax.job.ZoneModeMessage;
import com.valtevo.trax.job.ZoneNameMessage;
import com.valtevo.trax.message.AbstractResponse;
import com.valtevo.trax.message.KnnResult;
import com.valtevo.trax.message.NameRequest;
import com.valtevo.trax.message.PositionUpdateResponse;
import com.valtevo.trax.message.PositionsResponse;
import com.valtevo.trax.message.ProximityEvent;
import com.valtevo.trax.message.ProximityResponse;
import com.valtevo.trax.message.RawPayload;
import com.valtevo.trax.message.StatusReport;
import com.valtevo.trax.message.StringArrayRequest;
import com.valtevo.trax.message.ZoneBasedPositionUpdateRequest;
import com.valtevo.trax.message.ZoneMessage;
import com.valtevo.trax.message.ZoneRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/** the codec every message calls back with itself: one
 * write or writeAlternate hook for each class.
 *
 * each hook writes its message to the output, when one is set.
 * while the stream is reading (transfer, readJob, readResponse)
 * a hook first fills its message from the input through the
 * message's setters; a message without setters has its bytes
 * consumed, and what was read is what goes to the output.
 * */
public final class
MessageStream
{
	/**
	 * used only while the reading flag is set; the no-argument constructor leaves it unset.
	 */
	private DataInputStream in;
	/**
	 * when null, every field helper skips writing, so a pass only fills the message.
	 */
	private DataOutputStream out;
	/**
	 * true only during transfer, readJob and readResponse, and cleared in their finally blocks, so
	 * a failed read does not leave later plain writes reading from the input.
	 */
	private boolean reading;
	
	/**
	 * both streams stay null until setOutput gives an output.
	 */
	public
	MessageStream()
	{
		
	}
	
	public
	MessageStream( DataInputStream in, DataOutputStream out )
	{
		this.in = in;
		this.out = out;
	}
	
	/**
	 * the output can be swapped between calls; the next message then goes to the new stream.
	 */
	public void
	setOutput( DataOutputStream out )
	{
		this.out = out;
	}
	
	/** fills the message from the input, then writes it to the output when one is set */
	public void
	transfer( Message m ) throws IOException
	{
		// must be set before the dispatch, because every field helper the message's hook reaches
		// checks it for each value.
		reading = true;
		try
		{
			// the message calls back into the overload for its own class, so the field order is
			// the one in that overload.
			m.write( this );
		}
		finally
		{
			reading = false;
		}
	}
	
	/** a status has no setters: it is only written, its bytes after the status byte as a pdu */
	public void
	transfer( StatusReport s ) throws IOException
	{
		// writes straight to the output without checking it or the reading flag, so an output must
		// be set.
		out.writeByte( s.getStatus() );
		PduCodec.writePdu( out, s.getMsg() );
	}
	
	/** reads a job as PduCodec.serialize wrote it: its type, then its body */
	public Job
	readJob() throws IOException
	{
		// byte 1 gives a periodic job, 2 a distance job and 3 a zone job; any other byte throws
		// before anything more is read.
		byte type = in.readByte();
		Job job;
		switch( type )
		{
			case 1: job = new PeriodicJob(); break;
			case 2: job = new DistanceJob(); break;
			case 3: job = new ZoneJob(); break;
			default: throw new IOException( "unknown job type: " + type );
		}
		reading = true;
		try
		{
			// only the body is read here, because the type byte is already consumed; write for the
			// same job would expect a second type byte.
			job.writeAlternate( this );
		}
		finally
		{
			reading = false;
		}
		return job;
	}
	
	/** reads a response as PduCodec.serialize wrote it: its type, then the body through acceptReply */
	public AbstractResponse
	readResponse() throws IOException
	{
		// byte 0 gives a proximity response, 4 a position update, 5 a name request and 6 a knn
		// result; any other byte throws.
		byte type = in.readByte();
		AbstractResponse response;
		switch( type )
		{
			case 0: response = new ProximityResponse(); break;
			case 4: response = new PositionUpdateResponse(); break;
			case 5: response = new NameRequest(); break;
			case 6: response = new KnnResult(); break;
			default: throw new IOException( "unknown response type: " + type );
		}
		reading = true;
		try
		{
			// the response reads its own body through the hook it passes this stream to.
			response.acceptReply( this );
		}
		finally
		{
			reading = false;
		}
		return response;
	}
	
	// --- the fields: each is read while reading, then written, and returned
	
	private byte
	byteField( byte v ) throws IOException
	{
		// v is the message's current value and is replaced by the input's value while reading, so
		// the write after it echoes what was read; for example a held mode 0 with input byte 2
		// writes 2 and returns 2.
		if( reading ) v = in.readByte();
		if( out != null ) out.writeByte( v );
		return v;
	}
	
	private boolean
	booleanField( boolean v ) throws IOException
	{
		if( reading ) v = in.readBoolean();
		if( out != null ) out.writeBoolean( v );
		return v;
	}
	
	private int
	intField( int v ) throws IOException
	{
		if( reading ) v = in.readInt();
		if( out != null ) out.writeInt( v );
		return v;
	}
	
	private long
	longField( long v ) throws IOException
	{
		if( reading ) v = in.readLong();
		if( out != null ) out.writeLong( v );
		return v;
	}
	
	private double
	doubleField( double v ) throws IOException
	{
		if( reading ) v = in.readDouble();
		if( out != null ) out.writeDouble( v );
		return v;
	}
	
	private float
	floatField( float v ) throws IOException
	{
		if( reading ) v = in.readFloat();
		if( out != null ) out.writeFloat( v );
		return v;
	}
	
	private String
	stringField( String v ) throws IOException
	{
		// strings and byte arrays use PduCodec's framing on both sides, so this stream stays
		// symmetric with it.
		if( reading ) v = PduCodec.readString( in );
		if( out != null ) PduCodec.writeString( out, v );
		return v;
	}
	
	private byte[]
	bytesField( byte[] v ) throws IOException
	{
		if( reading ) v = PduCodec.readPdu( in );
		if( out != null ) PduCodec.writePdu( out, v );
		return v;
	}
	
	private String[]
	stringsField( String[] v ) throws IOException
	{
		// the count goes through intField, so while reading it comes from the input, and a null
		// array counts as 0 when writing; a negative count read from the input makes the array
		// allocation throw NegativeArraySizeException.
		int n = intField( v == null ? 0 : v.length );
		if( reading ) v = new String[n];
		for( int i=0; i<n; i++ )
			v[i] = stringField( v[i] );
		return v;
	}
	
	private int[]
	intsField( int[] v ) throws IOException
	{
		int n = intField( v == null ? 0 : v.length );
		// same layout as the string arrays: an int count, then each element as an int.
		if( reading ) v = new int[n];
		for( int i=0; i<n; i++ )
			v[i] = intField( v[i] );
		return v;
	}
	
	// --- protocol
	
	public void
	write( Envelope e ) throws IOException
	{
		// the type byte, then the flags byte that decides the payload's form.
		e.setType( byteField( e.getType() ) );
		// flags 0 makes the payload a string and flags 1 an int, where a null Integer is written
		// as 0; any other flags value throws after the flags byte has already been read or
		// written.
		e.setFlags( byteField( e.getFlags() ) );
		// flags 0 carries a String, flags 1 an Integer
		if( e.getFlags() == 0 )
			e.setPayload( stringField( (String)e.getPayload() ) );
		else if( e.getFlags() == 1 )
			e.setPayload( new Integer( intField( e.getPayload() == null ? 0 : ((Integer)e.getPayload()).intValue() ) ) );
		else
			throw new IOException( "unknown envelope flags: " + e.getFlags() );
	}
	
	public void
	writeAlternate( EnvelopeBatch b ) throws IOException
	{
		Envelope[] elements = b.getElements();
		// an int count, then each envelope in turn.
		int n = intField( elements == null ? 0 : elements.length );
		if( reading )
			b.setElements( elements = new Envelope[n] );
		for( int i=0; i<n; i++ )
		{
			if( reading ) elements[i] = new Envelope();
			write( elements[i] );
		}
	}
	
	// --- geometry and fixes
	
	public void
	write( GeoPoint p ) throws IOException
	{
		// x and y are 8-byte doubles and z is a 4-byte float, so a point takes 20 bytes.
		p.setX( doubleField( p.getX() ) );
		p.setY( doubleField( p.getY() ) );
		p.setZ( floatField( p.getZ() ) );
	}
	
	public void
	write( PositionFix f ) throws IOException
	{
		// valid flag, reference system and quality come before the optional parts.
		f.setValid( booleanField( f.isValid() ) );
		f.setRefSystem( byteField( f.getRefSystem() ) );
		f.setQuality( byteField( f.getQuality() ) );
		// a fix may have no date and no point yet
		if( booleanField( f.getDate() != null ) )
			f.setDate( new Date( longField( reading ? 0 : f.getDate().getTime() ) ) );
		// like the date above, the point has a boolean presence flag first; while reading, that
		// flag comes from the input, and a fresh GeoPoint is created before it is filled. The date
		// is sent as epoch milliseconds, with a placeholder 0 while reading that the input
		// replaces.
		if( booleanField( f.getPoint() != null ) )
		{
			if( reading ) f.setPoint( new GeoPoint() );
			write( f.getPoint() );
		}
	}
	
	/**
	 * a fix has no type byte, so both hooks give the same bytes.
	 */
	public void
	writeAlternate( PositionFix f ) throws IOException
	{
		write( f );
	}
	
	// --- jobs: write gives the type, then the body that writeAlternate gives
	
	public void
	write( CircularZoneTrigger t ) throws IOException
	{
		// while reading, the trigger gets a new center for the point hook to fill.
		if( reading ) t.setCenter( new GeoPoint() );
		write( t.getCenter() );
		// the inner radius and then the outer radius, each as a 4-byte int.
		t.setInnerRadius( intField( t.getInnerRadius() ) );
		t.setOuterRadius( intField( t.getOuterRadius() ) );
	}
	
	public void
	write( PeriodicJob j ) throws IOException
	{
		// the returned byte is dropped because the job's type comes from its class; readJob
		// consumes this byte before it calls writeAlternate.
		byteField( j.getType() );
		writeAlternate( j );
	}
	
	public void
	writeAlternate( PeriodicJob j ) throws IOException
	{
		// the period is sent as an int.
		j.setMillis( intField( j.getMillis() ) );
	}
	
	public void
	write( DistanceJob j ) throws IOException
	{
		byteField( j.getType() );
		writeAlternate( j );
	}
	
	public void
	writeAlternate( DistanceJob j ) throws IOException
	{
		j.setDistance( intField( j.getDistance() ) );
	}
	
	public void
	write( ZoneJob j ) throws IOException
	{
		byteField( j.getType() );
		writeAlternate( j );
	}
	
	public void
	writeAlternate( ZoneJob j ) throws IOException
	{
		// the mode and trigger policy bytes, then the circular zone, which is created first while
		// reading.
		j.setMode( byteField( j.getMode() ) );
		j.setTriggerPolicy( byteField( j.getTriggerPolicy() ) );
		if( reading ) j.setZone( new CircularZoneTrigger() );
		write( j.getZone() );
	}
	
	public void
	write( ZoneModeMessage m )
	{
		try
		{
			// only the mode byte is sent, and the result is not stored; this hook declares no
			// IOException, so a failure comes out as a RuntimeException that carries only the
			// exception's text.
			byteField( m.getMode() );
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.toString() );
		}
	}
	
	public void
	writeAlternate( ZoneNameMessage m ) throws IOException
	{
		// the kind byte, then the name.
		m.setKind( byteField( m.getKind() ) );
		m.setName( stringField( m.getName() ) );
	}
	
	// --- requests
	
	public void
	write( ZoneRequest r ) throws IOException
	{
		// both zone request kinds share one layout.
		zoneMessage( r );
	}
	
	public void
	write( ZoneBasedPositionUpdateRequest r ) throws IOException
	{
		zoneMessage( r );
	}
	
	/** the three ids, then the job with its type */
	private void
	zoneMessage( ZoneMessage r ) throws IOException
	{
		// these ids have no setters here, so while reading they are only consumed.
		stringField( r.getFirstId() );
		stringField( r.getSecondId() );
		stringField( r.getThirdId() );
		// the target job's own write hook follows, and it puts the job's type byte before the
		// body.
		r.getTarget().write( this );
	}
	
	public void
	write( StringArrayRequest r ) throws IOException
	{
		// the array is not stored back, so while reading its strings are only consumed.
		stringsField( r.getStrings() );
	}
	
	public void
	writeAlternate( RawPayload p ) throws IOException
	{
		// the payload is framed by PduCodec as one block.
		p.setPayload( bytesField( p.getPayload() ) );
	}
	
	// --- responses: the type, then the body that acceptReply reads
	
	public void
	write( PositionsResponse r ) throws IOException
	{
		PositionFix[] positions = r.getPositions();
		// the count is taken from the array already held, and the fixes follow in order; the array
		// must not be null.
		intField( positions.length );
		for( int i=0; i<positions.length; i++ )
			write( positions[i] );
	}
	
	public void
	write( PositionUpdateResponse r ) throws IOException
	{
		// the type byte, then the single fix.
		byteField( r.getType() );
		write( r.getPosition() );
	}
	
	public void
	write( NameRequest r ) throws IOException
	{
		// the type byte, then the name through the body hook.
		byteField( r.getType() );
		writeAlternate( r );
	}
	
	public void
	writeAlternate( NameRequest r ) throws IOException
	{
		r.setName( stringField( r.getName() ) );
	}
	
	public void
	write( KnnResult r ) throws IOException
	{
		// the type byte, then the body that readResponse also uses.
		byteField( r.getType() );
		writeAlternate( r );
	}
	
	public void
	writeAlternate( KnnResult r ) throws IOException
	{
		// the names and then the min, max and last arrays, each with its own count, so the four
		// arrays may have different lengths.
		r.setNames( stringsField( r.getNames() ) );
		r.setMin( intsField( r.getMin() ) );
		r.setMax( intsField( r.getMax() ) );
		r.setLast( intsField( r.getLast() ) );
	}
	
	/**
	 * here the roles are reversed: writeAlternate adds the type byte, and write gives the body
	 * that acceptReply reads.
	 */
	public void
	writeAlternate( ProximityResponse r ) throws IOException
	{
		byteField( r.getType() );
		write( r );
	}
	
	public void
	write( ProximityResponse r ) throws IOException
	{
		ProximityEvent[] events = r.getProximities();
		// the same count-then-elements layout as EnvelopeBatch; while reading, a new array and
		// fresh events are created before they are filled.
		int n = intField( events == null ? 0 : events.length );
		if( reading )
			r.setProximities( events = new ProximityEvent[n] );
		for( int i=0; i<n; i++ )
		{
			if( reading ) events[i] = new ProximityEvent();
			write( events[i] );
		}
	}
	
	public void
	write( ProximityEvent e ) throws IOException
	{
		// the distance int, the event byte, then the two strings.
		e.setDistance( intField( e.getDistance() ) );
		e.setEvent( byteField( e.getEvent() ) );
		e.setMt1( stringField( e.getMt1() ) );
		e.setMt2( stringField( e.getMt2() ) );
	}
}
