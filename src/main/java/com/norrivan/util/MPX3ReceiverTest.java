/*
 * Throughput test for UDP frame reception. One thread sends a generated four-device test frame
 * over UDP to local ports 8192 to 8195 nFrames times. A second thread pulls matrices from the
 * per-port FrameAssembler consumers of a UdpReceiver and then prints a frames-per-second figure.
 * Both sides share a pool of 9000-byte packet containers. When reading ends, the last decoded
 * pixel matrix of each device is shown in its own window.
 */
package com.norrivan.util;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;
import com.norrivan.spidr.UdpReceiver;
import com.norrivan.spidr.mpx3.FrameAssembler;
import com.norrivan.spidr.mpx3.MPX3PixelCollector;

import java.awt.Image;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.stream.IntStream;

public class MPX3ReceiverTest {
    public static void main( String [] args ) throws UnknownHostException, IOException, InterruptedException {
        int bufSiz = 65536 ;
        // Pool of 65536 packet containers of 9000 bytes, shared by the receiver and the four
        // assemblers.
        ArrayObjectPool<PacketContainer> bufferPool = new ArrayObjectPool<>( () -> new PacketContainer(9000), bufSiz );
        UdpReceiver udp = new UdpReceiver( InetAddress.getLocalHost(), bufferPool );
        FrameAssembler[] fa = new FrameAssembler[4] ;
        for( int dev=0 ; dev<4 ; dev++ ) {
            // Device dev listens on port 8192+dev with its own assembler as consumer.
            int port = 8192 + dev;
            udp.addPort(port);
            FrameAssembler frameAssembler = new FrameAssembler(bufferPool);
            fa[dev] = frameAssembler ;
            udp.setConsumer(port, frameAssembler);
        }
        InetAddress address = InetAddress.getLocalHost();
        TestImage ti = new TestImage( 2000 );
        DatagramPacket[][] packets = new DatagramPacket[4][] ;
        for( int dev=0 ; dev<4 ; dev++ ) {
            ByteBuffer bb = ti.bufferFromChip(dev);
            byte [] array = bb.array();
            int len = bb.limit() ;
            // Each datagram carries at most 9000-48 = 8952 bytes, and npack rounds up so the last,
            // shorter chunk is counted.
            int chunk = 9000-48 ;
            int npack = ( len + chunk - 1 )/chunk ;
            packets[ dev ] = new DatagramPacket[npack] ;
            int ix=0 ;
            for( int off=0 ; off<bb.limit() ; off += chunk ) {
                // Packets reference slices of the chip buffer's backing array rather than copies.
                packets[ dev ][ ix++ ] = new DatagramPacket( array, off, Math.min( chunk, bb.limit()-off ), address, 8192+dev );
            }
        }
        DatagramSocket socket = new DatagramSocket();
        Random r = new Random() ;
        int [] dummy = new int[4] ;
        int nFrames = 100_000 ;
        udp.start();
        long t0 = System.currentTimeMillis() ;
        new Thread( () -> {
            // One int per pixel, 65536 per device. Each device's collector writes from offset
            // ix*65536.
            int [] out = new int[65536*4] ;
            for( int rep=0 ; rep<nFrames ; rep++ ) {
                IntStream.range(0, 4).parallel().forEach( ix -> {
                    // The four devices are read in parallel, once per frame.
                    fa[ix].readMatrix( new MPX3PixelCollector(out, ix * 65536, false), false, t0 + 100_000);
                });
            }
            long t1 = System.currentTimeMillis() ;
            long elapsed = t1-t0 ;
            // 1E08 is nFrames times 1000 ms, so e.g. 50,000 ms elapsed gives 2000 fps. The time
            // includes the start of sending.
            System.out.println( "Elapsed " + elapsed + " i.e. "+(1E08/elapsed) + " fps" );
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
        }).start();
        for( int rep=0 ; rep<nFrames ; rep++ ) {
           // Packets are interleaved across devices by index, using device 0's packet count for
           // all four.
           for( int n=0  ; n<packets[0].length ; n++ ) {
               for (int ix = 0; ix < 4; ix+=1 ) {
                   DatagramPacket p = packets[ix][n];
                   socket.send(p);
                   // Busy-wait between packets
                   for( int j=0 ; j<180 ; j++ ) {
                       // Spins on random numbers between sends to pace the packet rate.
                       dummy[ ix &3] += r.nextInt() ;
                   }
               }
           }
        }
    }
}
