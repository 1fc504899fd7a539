package com.norrivan.spidr.mpx3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Info header that precedes a chip's pixel words: eight 64-bit words, the chip id and its OMR.
 */
public class InfoHeader {
	/** Tag in the top 4 bits of every header word; no pixel word carries it */
	public static final int TAG = 0x5 ;
	private final int id ;
	private final OMR omr ;

	public InfoHeader( int id, OMR omr ) { this.id = id ; this.omr = omr ; }

	/** Put the header in @param b, little-endian like the pixel words */
	public void write( ByteBuffer b ) {
		b.order( ByteOrder.LITTLE_ENDIAN );
		long[] words = { id, omr.getLowR(), omr.getHighR(), 0, 0, 0, 0, 0 };
		for( long w : words )
			b.putLong( ( w & 0xffffffffL ) | ((long)TAG)<<60 );
	}
}
