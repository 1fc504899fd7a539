/*
 * Checks that each chip's buffer from TestImage(2000) decodes to the matching 256x256 tile of the
 * 516-wide pattern in buff.
 */
package com.norrivan.util;

import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TestImageTest {
    @Test
    void chipBuffersDecodeToThePattern() {
        TestImage ti = new TestImage( 2000 );
        int[] out = new int[65536*4] ;
        // first pixel and direction of each chip's tile in the 516x516 pattern
        int[][] start = { {515,515}, {515,255}, {0,0}, {0,260} };
        for( int dev=0 ; dev<4 ; dev++ ) {
            // The offset dev*65536 gives each chip its own quarter of out.
            new MPX3PixelCollector( out, dev*65536, false ).accept( ti.bufferFromChip( dev ).asLongBuffer() );
            // Chips 0 and 1 walk the pattern backwards: chip 0, row 0, col 1 is pattern row 515,
            // col 514.
            int step = dev < 2 ? -1 : 1 ;
            for( int row=0 ; row<256 ; row++ )
                for( int col=0 ; col<256 ; col++ )
                    assertEquals( ti.buff[ (start[dev][0] + step*row)*516 + start[dev][1] + step*col ],
                            out[ dev*65536 + row*256 + col ], "chip " + dev + " row " + row + " col " + col );
        }
    }
}
