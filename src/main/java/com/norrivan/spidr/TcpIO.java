package com.norrivan.spidr;

import java.nio.ByteBuffer;

/** Replies of the SPIDR control protocol: big-endian ints, the second one the reply's length in bytes */
public class TcpIO {
    /** Write in @param otp the first of @param ints, the reply's length, then the other ints */
    public static void assemble( ByteBuffer otp, int... ints ) {
        otp.clear();
        otp.putInt( ints[0] ).putInt( 4*ints.length + 4 );
        for( int i=1 ; i<ints.length ; i++ )
            otp.putInt( ints[i] );
    }

    /** Reply of @param cmd, @param reqId and @param devnr, followed by every one of @param values */
    public static void assemble( ByteBuffer otp, int cmd, int reqId, int devnr, int[] values ) {
        assemble( otp, cmd, reqId, devnr );
        for( int v : values )
            otp.putInt( v );
        otp.putInt( 4, otp.position() );
    }
}
