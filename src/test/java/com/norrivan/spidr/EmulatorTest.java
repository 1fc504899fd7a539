/*
 * Runs the emulator on a daemon thread and checks its replies to control commands over TCP port
 * 50000, word by word. It then requires each chip's two triggered frames, received by UDP on ports
 * 8192 to 8195, to decode to that chip's buffer of TestImage(2000).
 */
package com.norrivan.spidr;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.mpx3.FrameAssembler;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;
import com.norrivan.util.TestImage;
import org.junit.jupiter.api.Test;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class EmulatorTest {
    DataOutputStream out ;
    DataInputStream in ;
    int reqId = 0 ;

    /**
     * A request is cmd, its length in bytes (16 for the four header ints plus 4 per arg), a
     * request id counting from 1, the device, then the args; flush sends it before readInt blocks.
     */
    int[] call( int cmd, int dev, int... args ) throws IOException {
        out.writeInt( cmd );
        out.writeInt( 16 + 4*args.length );
        out.writeInt( ++reqId );
        out.writeInt( dev );
        for( int a : args ) out.writeInt( a );
        out.flush();
        int[] reply = new int[2] ;
        reply[0] = in.readInt();
        reply[1] = in.readInt();
        // The second reply int is the byte length: 32 means eight ints, so six are still to read.
        reply = Arrays.copyOf( reply, reply[1]/4 );
        for( int i=2 ; i<reply.length ; i++ ) reply[i] = in.readInt();
        return reply ;
    }

    @Test
    void answersCommandsAndSendsFrames() throws Exception {
        // One pool of 1024 containers serves the receiver and all four assemblers.
        ArrayObjectPool<PacketContainer> pool = new ArrayObjectPool<>( () -> new PacketContainer( 9000 ), 1024 );
        UdpReceiver udp = new UdpReceiver( InetAddress.getLoopbackAddress(), pool );
        FrameAssembler[] fa = new FrameAssembler[4] ;
        for( int dev=0 ; dev<4 ; dev++ ) {
            udp.addPort( 8192 + dev );
            fa[dev] = new FrameAssembler( pool );
            udp.setConsumer( 8192 + dev, fa[dev] );
        }
        udp.start();
        Thread emulator = new Thread( () -> {
            try { Emulator.main( new String[0] ); } catch( IOException iox ) { throw new RuntimeException( iox ); }
        });
        emulator.setDaemon( true );
        emulator.start();
        Socket socket = null ;
        // Retries while the emulator starts: 52 attempts with 100 ms sleeps between them, about
        // 5.1 s, before the last failure is thrown.
        for( int tries=0 ; socket == null ; tries++ ) {
            try { socket = new Socket( InetAddress.getLoopbackAddress(), 50000 ); }
            catch( IOException iox ) { if( tries > 50 ) throw iox ; Thread.sleep( 100 ); }
        }
        try( Socket s = socket ) {
            out = new DataOutputStream( new BufferedOutputStream( s.getOutputStream() ) );
            in = new DataInputStream( s.getInputStream() );
            // Each reply repeats the command with 0x10000 set, then gives the length, the request
            // id and the device.
            assertArrayEquals( new int[] { 0x10111, 32, 1, 0, 0x2a8, 0x2a9, 0x2aa, 0x2ab }, call( 0x111, 0 ) );
            assertArrayEquals( new int[] { 0x1011b, 20, 2, 1, 0x50064 }, call( 0x11b, 1, 0x50064 ) );
            // The reply holds the value sent by the previous command, not this command's own
            // argument 0x50000.
            assertArrayEquals( new int[] { 0x1011a, 20, 3, 1, 0x50064 }, call( 0x11a, 1, 0x50000 ) );
            assertArrayEquals( new int[] { 0x10784, 20, 4, 0, 0x1008 }, call( 0x784, 0, 0x1008, 7 ) );
            assertArrayEquals( new int[] { 0x10783, 24, 5, 0, 0x1008, 7 }, call( 0x783, 0, 0x1008 ) );
            assertArrayEquals( new int[] { 0x10999, 20, 6, 0, 42 }, call( 0x999, 0, 42 ) );
            // two triggers at 100 Hz
            call( 0x441, 0, 0, 100, 100_000, 2 );
            call( 0x442, 0 );
        }
        TestImage ti = new TestImage( 2000 );
        for( int dev=0 ; dev<4 ; dev++ ) {
            int[] expected = new int[65536] ;
            new MPX3PixelCollector( expected, 0, false ).accept( ti.bufferFromChip( dev ).asLongBuffer() );
            for( int frame=0 ; frame<2 ; frame++ ) {
                int[] image = new int[65536] ;
                // With latest false, the two frames are taken in order, and both must match.
                assertTrue( fa[dev].readMatrix( new MPX3PixelCollector( image, 0, false ), false, System.currentTimeMillis() + 5000 ) );
                assertArrayEquals( expected, image, "chip " + dev );
            }
            // A timeout here shows that only two frames reached this chip.
            assertFalse( fa[dev].readMatrix( new MPX3PixelCollector( new int[65536], 0, false ), false, System.currentTimeMillis() + 300 ) );
        }
    }
}
