package com.norrivan.spidr.mpx3;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.util.TestImage;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class FrameAssemblerTest {
    static final int CHUNK = 8952 ;
    // 12 packets a frame; a pool of 24 runs dry unless dropped packets come back
    final ArrayObjectPool<PacketContainer> pool = new ArrayObjectPool<>( () -> new PacketContainer( 9000 ), 24 );
    final FrameAssembler fa = new FrameAssembler( pool );

    void send( ByteBuffer frame, int from, int to ) {
        for( int n=from ; n<to ; n++ ) {
            PacketContainer pc = pool.take();
            pc.buffer.clear();
            pc.buffer.put( frame.array(), n*CHUNK, Math.min( CHUNK, frame.limit() - n*CHUNK ) ).flip();
            fa.accept( pc );
        }
    }

    @Test
    void lostPacketsCostTheirFrameAndLatestTakesTheNewest() {
        ByteBuffer low = new TestImage( 2000 ).bufferFromChip( 2 );
        ByteBuffer high = new TestImage( 2511 ).bufferFromChip( 2 );
        send( low, 0, 11 );     // last packet lost
        send( low, 0, 12 );
        send( high, 1, 12 );    // first packet lost: no frame to follow
        send( high, 0, 12 );
        int[] expected = new int[65536] ;
        new MPX3PixelCollector( expected, 0, false ).accept( high.asLongBuffer() );
        int[] out = new int[65536] ;
        assertTrue( fa.readMatrix( new MPX3PixelCollector( out, 0, false ), true, System.currentTimeMillis() + 1000 ) );
        assertArrayEquals( expected, out );
        long t0 = System.currentTimeMillis();
        assertFalse( fa.readMatrix( new MPX3PixelCollector( out, 0, false ), false, t0 + 200 ) );
        assertTrue( System.currentTimeMillis() >= t0 + 200 );
        send( low, 0, 6 );      // end of one frame and start of the next lost: joined, longer than an image
        send( high, 1, 12 );
        assertTrue( fa.readMatrix( new MPX3PixelCollector( out, 0, false ), false, System.currentTimeMillis() + 1000 ) );
    }
}
