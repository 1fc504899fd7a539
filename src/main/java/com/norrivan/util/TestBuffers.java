/*
 * Holds one generated test frame for four devices, pre-split into datagram-sized direct buffers,
 * and sends them over UDP. Device dev goes from its own channel to port 8192+dev on the given
 * address. Before each frame, setFrameCnt stamps a frame number into the stored last packet of
 * every device, and send then transmits each chunk once. sendInfo sends an info header packet
 * instead.
 */
package com.norrivan.util;

import com.norrivan.spidr.mpx3.InfoHeader;
import com.norrivan.spidr.mpx3.OMR;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;

/** Four tiles of bare data as on-the-wire bytes.
 */
public class TestBuffers {
    int [] nChunks = new int[NDEV] ;
    protected static final int NDEV=4 ;
    InetSocketAddress[] isa = new InetSocketAddress[NDEV] ;
    DatagramChannel [] channels = new DatagramChannel[NDEV];
    ByteBuffer [][] buf = new ByteBuffer[NDEV][] ;
    final int maxLen ;
    /**
     * Each channel binds to an ephemeral local port. high is the pixel value of set pattern cells.
     */
    public TestBuffers(InetAddress address, int packetSize, int high) throws IOException {
        TestImage ti = new TestImage( high );
        int maxLen=0 ;
        for( int dev=0 ; dev<NDEV ; dev++ ) {
            isa[dev] = new InetSocketAddress( address, 8192+dev ) ;
            channels[dev] = DatagramChannel.open();
            channels[dev].bind(null);
            ByteBuffer bb = ti.bufferFromChip(dev);
            int len = bb.limit() ;
            // Rounds up, so a chip buffer one byte over packetSize needs two chunks, the last of
            // them 1 byte.
            int chunks = ( len + packetSize-1 ) / packetSize ;
            nChunks[dev] = chunks ;
            if( len > maxLen ) maxLen = len ;
            buf[dev] = new ByteBuffer[ chunks ] ;
            byte[] buffer = bb.array();
            int offset = 0 ;
            for( int j=0 ; j<chunks ; j++ ) {
                int chunkLen = Math.min(len-offset,packetSize) ;
                buf[dev][j] = ByteBuffer.allocateDirect( chunkLen ) ;
                buf[dev][j].put(buffer,offset,chunkLen) ;
                buf[dev][j].flip();
                offset += packetSize ;
            }
        }
        // Longest chip buffer in bytes over all devices.
        this.maxLen = maxLen ;
    }

    public void setFrameCnt( int i ) {
        for( int dev=0 ; dev<NDEV ; dev++ ) {
            // duplicate() shares the content, so the write lands in the stored chunk. It starts
            // big-endian, so the order is set to match the little-endian frame layout.
            ByteBuffer bb = buf[dev][ nChunks[dev]-1 ].duplicate() ;
            bb.order( ByteOrder.LITTLE_ENDIAN );
            int p = bb.limit() - 8 ;
            bb.position( p );
            // Clears bits 36 to 51 of the frame's last word, the end word of row 255, which holds
            // a pixel, row number and header outside those bits. It then stores the low 16 bits
            // there, e.g. 70000 becomes 4464.
            long l = bb.getLong() & ~0xffff000000000L ;
            l |= ((long)(i&0xffff))<<36;
            bb.position(p);
            bb.putLong( l );
        }
    }

    public void send( int dev ) throws IOException {
            // Sends each chunk once in order. duplicate() leaves the stored buffers at position 0
            // for the next frame.
            for (int i = 0; i < maxLen; i++) {
                if (i < nChunks[dev])
                    channels[dev].send(buf[dev][i].duplicate(), isa[dev]);
            }
    }

    public void sendInfo( int dev, OMR omr ) throws IOException {
        // A null OMR means all bits zero.
        if( omr == null ) omr = new OMR(0);
        ByteBuffer b = ByteBuffer.allocate( 80 );
        InfoHeader info = new InfoHeader( dev, omr );
        info.write( b );
        b.flip();
        // One datagram holding what InfoHeader wrote.
        int sent = channels[dev].send( b, isa[dev] );
        System.out.println( "Sent " + sent + " of " + b.limit() );
    }
}
