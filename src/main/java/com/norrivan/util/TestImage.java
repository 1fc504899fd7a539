/*
 * Generates a 516x516 Rasnik-style test pattern and packs 256x256 tiles of it into little-endian
 * 64-bit words, one tile per chip. Each word holds 12-bit pixels with a 4-bit header in bits 60 to
 * 63, after an info header. main decodes the four tiles 100 times in parallel with
 * MPX3PixelCollector, prints the time and shows each result in a window.
 */
package com.norrivan.util;

import com.norrivan.spidr.mpx3.InfoHeader;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import com.norrivan.spidr.mpx3.OMR;

import java.awt.Image;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.stream.IntStream;

/** Produces an MPX3 compatible bits-in-longs buffer from a generated Rasnik pattern */
public class TestImage {
    static class RasnikPattern {
        static boolean bit( int code, int position ) {
            // Positions 0, 9, 18 and so on along a code line are always set. The next eight give
            // the code's bits from most significant, e.g. position 1 is bit 7.
            int shift = position % 9;
            return shift == 0 || ((( code>>(8-shift))&1) != 0) ;
        }
        static boolean code( int x, int y ) {
            // Every ninth line carries its own index (x/9 or y/9) as a code. All other cells are
            // unset.
            return x%9 == 0 ? bit( x/9, y ) : y%9 == 0 ? bit( y/9, x ) : false ;
        }
        public static boolean value( int x, int y ) {
            // Checkerboard by parity, inverted where a code bit is set.
            return (((x^y)&1) != 0) != code(x,y)  ;
        }
    }
    static int siz = 516 ;
    short [] buff = new short[siz*siz] ;
    public TestImage( int high ) {
        // Each pattern cell covers 4x4 pixels with x shifted by 9. E.g. i=0, j=0 gives x=9, y=0, a
        // code position that is always set, on an odd parity cell, so the pixel is 0.
        for( int i=0, ix=0 ; i<siz ; i++ )
            for( int j=0 ; j<siz ; j++ )
                buff[ ix++ ] = (short) ( (RasnikPattern.value( i/4+9, j/4 ) )? high : 0 );
    }

    public static void main( String[] args ) {
        TestImage ti = new TestImage(2000);
        ByteBuffer[] bufs = new ByteBuffer[4];
        for (int dev = 0; dev < 4; dev++) {
            bufs[dev] = ti.bufferFromChip( dev );
        }
        int[] out = new int[65536*4];
        long t0 = System.currentTimeMillis() ;
        for( int rep=0 ; rep<100 ; rep++ ) {
            IntStream.range(0, 4).parallel().forEach(dev -> {
                MPX3PixelCollector col = new MPX3PixelCollector(out, dev * 65536, false);
                bufs[ dev ].rewind();
                // The view takes the buffer's little-endian order. Each device has its own
                // 65536-entry slice of out.
                col.accept(bufs[dev].asLongBuffer());
            });
        }
        long t1 = System.currentTimeMillis() ;
        long elapsed = t1-t0 ;
        System.out.println( "elapsed " + elapsed );
        for( int dev=0 ; dev<4 ; dev++ ) {
            short[] outs = new short[65536];
            int offset = dev * 65536 ;
            for( int ii=0 ; ii<65536 ; ii++ ) {
                outs[ ii ] = (short) out[ offset + ii ] ;
            }
            Image im = new ShortRasterImage( outs, 256,256 );
            ImageFrame ifr = new ImageFrame( "test " + dev );
            ifr.setImage( im );
            ifr.setVisible(true);
        }

    }

    public ByteBuffer bufferFromChip(int dev ) {
        int startIx ;
        // Start row/column and row/column strides per chip. Chips 0 and 1 read backwards from row
        // 515, so their tiles are turned 180 degrees. Pixel rows and columns 256 to 259 fall in no
        // tile.
        int[] start = new int[] { 515,515, 515,255, 0,0, 0,260 } ;
        int[] strid = new int[] { -516,-1, -516, -1, 516, 1, 516, 1 } ;
        startIx = siz*start[dev*2] + start[dev*2+1] ;
        int rs = strid[dev*2] ; int cs = strid[dev*2+1] ;
        // 256 rows of 52 words plus header
        int each = 256*52*8 + 64 ;
        OMR omr = new OMR(0) ;
        omr.setCountL(2);
        ByteBuffer bb = ByteBuffer.allocate( each );
        bb.order( ByteOrder.LITTLE_ENDIAN );
        new InfoHeader( 0x20828 + 4*dev, omr ).write( bb );
        // Pixels take 12 bits, so a word fills after five pixels at shifts 0 to 48.
        int nbits = 12;
        for( int row=0 ; row<256 ; row++ ) {
            int shift = 0 ;
            long word = 0 ;
            int ix = startIx ;
            for (int col = 0; col < 256; col++) {
                // Pixel values must fit in 12 bits or they spill into the next pixel's field.
                word |= ((long)buff[ ix ]) << shift ;
                ix += cs ; // Take next pixel
                shift += nbits ;
                long hdr = 0 ;
                // Column 255 is alone in the 52nd word after 51 five-pixel words, with the row
                // number in bits 52 to 59.
                if( col == 255 ) { // Indicate end-of-row
                    hdr = row==255 ? 7L : 14L ;
                    // put row number in the 8 bits below the header
                    word |= ((long)row) << 52 ;
                } else if( shift > 48 ) {
                    // The first flush of a row happens at column 4, so col < 6 marks the row's
                    // first word. Later flushes at 9, 14 and so on get header 3.
                    if (col < 6) // First word of the row
                        hdr = row==0 ? 11L : 10L ;
                    else // Indicate end of word and not end-of-row
                        hdr = 3L ;
                }
                if( hdr != 0 ) {
                    // The header goes in the top 4 bits, and the word and shift restart for the
                    // next pixels.
                    bb.putLong( word | (hdr << 60) ) ;
                    word = 0 ;
                    shift = 0 ;
                }
            }
            // Moves the start to the next source row in the chip's direction.
            startIx += rs ;
        }
        // The limit marks the bytes written: the info header plus 256 rows of 52 words.
        bb.flip() ;
        return bb ;
    }
}
