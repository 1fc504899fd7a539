package com.norrivan.spidr.mpx3;

import java.nio.LongBuffer;
import java.util.function.Consumer;

/**
 * Decodes Medipix3 pixel words, 12-bit counts five to a word, into a 256x256 image at out[offset + row*256 + col].
 * A frame may come in several buffers: row and column are kept between calls.
 */
public class MPX3PixelCollector implements Consumer<LongBuffer> {
	private final int[] out ;
	private final int offset ;
	private final boolean add ;
	private int row = 0 ;
	private int col = 0 ;

	/** @param add true: decoded counts are added to what @param out holds */
	public MPX3PixelCollector( int[] out, int offset, boolean add ) {
		this.out = out ;
		this.offset = offset ;
		this.add = add ;
	}

	@Override
	public void accept( LongBuffer words ) {
		while( words.hasRemaining() ) {
			long w = words.get();
			switch( (int)(w>>>60) ) {
				case 0xB: // start of frame
					row = 0 ;
				case 0xA: // first word of a row
					col = 0 ;
				case 0x3:
					for( int shift=0 ; shift<60 ; shift+=12 )
						put( (int)(w>>>shift) & 0xfff );
					break ;
				case 0xE: // end of row: column 255 and the row number
				case 0x7: // end of frame
					put( (int)w & 0xfff );
					row++ ;
					col = 0 ;
					break ;
				default: // info header
			}
		}
	}

	private void put( int count ) {
		if( row > 255 || col > 255 ) return ; // a frame joined across lost packets runs past the image
		int ix = offset + row*256 + col++ ;
		out[ ix ] = add ? out[ ix ] + count : count ;
	}
}
