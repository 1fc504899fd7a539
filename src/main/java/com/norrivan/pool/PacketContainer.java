package com.norrivan.pool;

import java.nio.ByteBuffer;

/** A reusable buffer for one received packet */
public class PacketContainer {
    public final ByteBuffer buffer ;
    public PacketContainer( int capacity ) { buffer = ByteBuffer.allocate( capacity ); }
}
