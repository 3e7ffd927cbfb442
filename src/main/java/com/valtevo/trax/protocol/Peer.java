package com.valtevo.trax.protocol;

import com.valtevo.trax.config.ServerConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** one end of the link to the tracking service.
 *
 * run() gets the streams from the dispatcher, then reads units
 * until the link is lost, waits the reconnection timeout and
 * connects again, until stopped. every event goes through the
 * dispatcher.
 *
 * a unit is a channel byte: channel 0 is a frame as a pdu,
 * channel 1 the ping, channels 2 to 5 typed packets of exactly
 * ServerConfig.frameSizes[channel] bytes.
 * */
public final class
Peer implements Runnable
{
	private Dispatcher dispatcher;
	private StreamSender listener;
	private long reconnectionTimeout;
	private long pingPeriod;
	
	private boolean stopped;
	private Thread thread;
	private DataInputStream in;
	private DataOutputStream out;
	
	public
	Peer( Dispatcher dispatcher, long reconnectionTimeout, long pingPeriod )
	{
		this.dispatcher = dispatcher;
		this.reconnectionTimeout = reconnectionTimeout;
		this.pingPeriod = pingPeriod;
	}
	
	public void
	setListener( StreamSender listener )
	{
		this.listener = listener;
	}
	
	public void
	setPingPeriod( long pingPeriod )
	{
		this.pingPeriod = pingPeriod;
	}
	
	public void
	setReconnectionTimeout( long reconnectionTimeout )
	{
		this.reconnectionTimeout = reconnectionTimeout;
	}
	
	public synchronized boolean
	isOpen()
	{
		return out != null;
	}
	
	public void
	run()
	{
		thread = Thread.currentThread();
		while( !stopped )
		{
			try
			{
				StreamPair streams = dispatcher.getStreams( this );
				// no streams: the client gave up
				if( streams == null )
					return;
				
				DataInputStream input = new DataInputStream( streams.getInput() );
				synchronized( this )
				{
					in = input;
					out = new DataOutputStream( streams.getOutput() );
				}
				dispatcher.connected( this );
				startPings( out );
				
				for( ;; )
				{
					byte channel = input.readByte();
					if( channel == 0 )
						dispatcher.receive( PduCodec.readPdu( input ), this );
					else if( channel >= 2 && channel < ServerConfig.frameSizes.length )
						dispatcher.receiveTyped( channel, PduCodec.readFully( input, ServerConfig.frameSizes[channel] ), this );
					else if( channel != 1 )
						throw new IOException( "unknown channel: " + channel );
				}
			}
			catch( IOException x )
			{
				// the link is lost, or could not be made
			}
			close();
			if( stopped )
				return;
			dispatcher.disconnected( this );
			try
			{
				Thread.sleep( reconnectionTimeout );
			}
			catch( InterruptedException e )
			{
			}
		}
	}
	
	/** sends a ping every pingPeriod while this link stays open */
	private void
	startPings( final DataOutputStream link )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					for( ;; )
					{
						Thread.sleep( pingPeriod );
						if( !write( link, (byte)1, new byte[0], 0 ) )
							return;
					}
				}
				catch( InterruptedException e )
				{
				}
			}
		} ).start();
	}
	
	public void
	send( byte[] frame )
	{
		write( out, (byte)0, frame, -1 );
	}
	
	public void
	sendTyped( byte[] data, byte type )
	{
		write( out, type, data, ServerConfig.frameSizes[type] );
	}
	
	/** writes one unit on the link, if it is still the open one; a failed write closes it.
	 * length -1 sends data as a pdu. */
	private synchronized boolean
	write( DataOutputStream link, byte channel, byte[] data, int length )
	{
		if( link == null || link != out )
			return false;
		try
		{
			out.writeByte( channel );
			if( length < 0 )
				PduCodec.writePdu( out, data );
			else
				out.write( data, 0, length );
			out.flush();
			return true;
		}
		catch( IOException x )
		{
			close();
			return false;
		}
	}
	
	private synchronized void
	close()
	{
		try
		{
			if( in != null )
				in.close();
			if( out != null )
				out.close();
		}
		catch( IOException x )
		{
		}
		in = null;
		out = null;
	}
	
	public void
	stop()
	{
		stopped = true;
		close();
		if( thread != null )
			thread.interrupt();
	}
}
