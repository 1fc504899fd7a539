/*
 * Reads UDP datagrams from every added port on one daemon thread through a single selector. Each
 * channel carries its port number, which picks the consumer. Each datagram goes to that consumer
 * in a flipped container from the shared pool, and the consumer then owns the container.
 */
package com.norrivan.spidr;

import com.norrivan.pool.ArrayObjectPool;
import com.norrivan.pool.PacketContainer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Receives the packets of several UDP ports in one thread and hands each, in a pooled container, to its port's consumer */
public class UdpReceiver {
    private final InetAddress address ;
    private final ArrayObjectPool<PacketContainer> pool ;
    private final Selector selector ;
    private final Map<Integer, Consumer<PacketContainer>> consumers = new HashMap<>();

    public UdpReceiver( InetAddress address, ArrayObjectPool<PacketContainer> pool ) throws IOException {
        this.address = address ;
        this.pool = pool ;
        selector = Selector.open();
    }

    public void addPort( int port ) throws IOException {
        DatagramChannel chan = DatagramChannel.open();
        // Asks for 67108864 bytes of kernel buffer, so datagrams can queue while this thread lags.
        chan.setOption( StandardSocketOptions.SO_RCVBUF, 64<<20 );
        chan.bind( new InetSocketAddress( address, port ) );
        // A selector only accepts non-blocking channels.
        chan.configureBlocking( false );
        chan.register( selector, SelectionKey.OP_READ, port );
    }

    public void setConsumer( int port, Consumer<PacketContainer> consumer ) {
        consumers.put( port, consumer );
    }

    public void start() {
        Thread receiver = new Thread( this::receive );
        receiver.setDaemon( true );
        receiver.start();
    }

    private void receive() {
        ByteBuffer drop = ByteBuffer.allocate( 65536 );
        try {
            for( ; ; ) {
                selector.select();
                for( SelectionKey key : selector.selectedKeys() ) {
                    DatagramChannel chan = (DatagramChannel) key.channel();
                    PacketContainer pc = pool.take();
                    if( pc == null ) { // pool empty: drop the packet
                        drop.clear();
                        // Reading the datagram anyway takes it off the channel; left there, it
                        // would make select return at once again.
                        chan.receive( drop );
                        continue ;
                    }
                    pc.buffer.clear();
                    // A non-blocking receive returns null when no datagram is waiting.
                    if( chan.receive( pc.buffer ) == null ) { // nothing there after all
                        pool.giveBack( pc );
                        continue ;
                    }
                    pc.buffer.flip();
                    // Every added port needs a consumer set here. Only one datagram is read per
                    // ready key; any more still queued make the next select return at once.
                    consumers.get( key.attachment() ).accept( pc );
                }
                // The selector never empties this set itself; keys left in it would be handled
                // again on the next round.
                selector.selectedKeys().clear();
            }
        } catch( IOException iox ) {
            System.out.println( "IOX:" + iox );
        }
    }
}
