package com.norrivan.spidr.mpx3;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Gathers one chip's packets, in arrival order, into frames: from a packet that starts with the info header
 * or the start-of-frame word to one that ends with the end-of-frame word. An unfinished frame is dropped.
 */
public class FrameAssembler implements Consumer<PacketContainer> {
	private final ArrayObjectPool<PacketContainer> pool ;
	private final BlockingQueue<List<PacketContainer>> frames = new LinkedBlockingQueue<>();
	private List<PacketContainer> frame = null ;

	public FrameAssembler( ArrayObjectPool<PacketContainer> pool ) { this.pool = pool ; }

	/** Take one received packet, flipped */
	@Override
	public void accept( PacketContainer pc ) {
		ByteBuffer b = pc.buffer.order( ByteOrder.LITTLE_ENDIAN );
		int first = (int)(b.getLong( 0 )>>>60) ;
		if( first == InfoHeader.TAG || first == 0xB ) { // info header or start of frame
			if( frame != null ) giveBack( frame );
			frame = new ArrayList<>();
		}
		if( frame == null ) {
			pool.giveBack( pc );
			return ;
		}
		frame.add( pc );
		if( b.getLong( b.limit()-8 )>>>60 == 0x7 ) { // end of frame
			frames.add( frame );
			frame = null ;
		}
	}

	/**
	 * Decode a queued frame into @param collector, the newest one if @param latest, waiting for one
	 * until @param deadlineMillis.
	 * @return false when no frame came in time
	 */
	public boolean readMatrix( MPX3PixelCollector collector, boolean latest, long deadlineMillis ) {
		List<PacketContainer> f ;
		try {
			f = frames.poll( deadlineMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
		} catch( InterruptedException ex ) {
			Thread.currentThread().interrupt();
			return false ;
		}
		if( f == null ) return false ;
		for( List<PacketContainer> newer ; latest && ( newer = frames.poll() ) != null ; f = newer )
			giveBack( f );
		for( PacketContainer pc : f )
			collector.accept( pc.buffer.asLongBuffer() );
		giveBack( f );
		return true ;
	}

	private void giveBack( List<PacketContainer> f ) {
		for( PacketContainer pc : f )
			pool.giveBack( pc );
	}
}
