/*
 * Emulates a SPIDR readout board's TCP control interface so client code can run without hardware.
 * It listens on port 50000 and serves each connection on its own thread, which reads a request,
 * decodes a fixed header of big-endian ints and builds the reply with TcpIO.assemble. Commands
 * read or update the in-memory register file, DAC table and acquisition settings held in the
 * fields. A start command launches a sender thread that streams a generated test frame for four
 * devices as UDP through TestBuffers until stopped or the trigger count is reached. Connection
 * threads and the sender thread all work on the same fields.
 */
package com.norrivan.spidr;

import com.norrivan.util.TestBuffers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Emulate basic SPIDR functions including mpx3 control
public class Emulator {
    private static final Logger logger = LoggerFactory.getLogger(Emulator.class);
    /**
     * Bound in the constructor. run() then accepts on it forever and hands each accepted
     * connection to a new thread.
     */
    final ServerSocketChannel serverSocketChannel ;

// Configuration
    private int decoders = 1 ;
    int genConfig = 0 ;
    /**
     * Returned by command 0x564 and replaced by 0x563.
     */
    int readoutSpeed = 0x0280 ;
    /**
     * Set to 0, 1 or 2 by commands 0x445, 0x446 and 0x447.
     */
    int readout = 0 ;

    /**
     * One id per device. Command 0x110 returns the entry at devnr and 0x111 returns all four.
     */
    int[] deviceIds = new int[] { 0x2a8, 0x2a9, 0x2aa, 0x2ab };
    /**
     * Indexed by byte address, so per-device registers sit 4 apart (devnr<<2). Commands 0x783 and
     * 0x784 index it directly with arg1, so valid addresses are 0 to 0x10bf.
     */
    int regs[] = new int[0x10c0] ;
    /**
     * Four devices with 64 DAC codes each. The code index comes from the upper 16 bits of arg1.
     */
    int dacs[][] = new int[4][64] ;
    /**
     * Two generators sending to the loopback address with 9000-byte packets. They differ only in
     * the value given to set pattern pixels (2511 or 2000), and command 0x561 picks between them.
     */
    TestBuffers [] tb2 = new TestBuffers[] { new TestBuffers(InetAddress.getByAddress(new byte[]{127,0,0,1}), 9000,2511),
            new TestBuffers(InetAddress.getByAddress(new byte[]{127,0,0,1}), 9000,2000) };
    /**
     * Field initialisers run in textual order, so decoders is already 1 here and the second set is
     * used until 0x561 changes it.
     */
    TestBuffers tb = tb2[decoders] ;
    Emulator() throws IOException {
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.socket().bind(new InetSocketAddress(50000));
        // Preset values for read-back. 0x902 returns regs[0x2cc], and 0x901 replies with the same
        // constant stored at 0x2ec.
        regs[0x2ec] = 0x17112314 ;
        regs[0x2cc] = 0x18052510 ;

        regs[0x2c0] = 0x01601730 ;
        // The per-device word at 0x140+4*dev, returned by commands 0x112 and 0x114.
        for( int i=0 ; i<4 ; i++ )
            regs[0x140+4*i] = 0x7f000001 ;
        // Command 0x117 returns the upper 16 bits of these, e.g. devnr 1 reads regs[0x184] =
        // 0x20010000 and replies 0x2001.
        regs[0x180] = 0x20000000 ;
        regs[0x184] = 0x20010000 ;
        regs[0x188] = 0x20020000 ;
        regs[0x18c] = 0x20030000 ;

    }

    private void run() throws IOException {
        for( ; ; ) {
        final SocketChannel socketChannel = serverSocketChannel.accept();
            // Blocking mode makes read() wait until a request arrives instead of returning 0 at
            // once.
            socketChannel.configureBlocking(true);
            final Thread handler = new Thread( () -> {
                // Each connection has its own request and reply buffers, so handlers share no
                // buffers, only the emulator fields.
                ByteBuffer inp = ByteBuffer.allocate(9000);
                ByteBuffer otp = ByteBuffer.allocate(512);
                for( ; ; ) {
                    // clear() resets position so the next read fills the buffer from the start.
                    inp.clear();
                    int nread ;
                    try {
                        nread = socketChannel.read(inp);
                    } catch (IOException iox) {
                        System.out.println( "Exception " + iox );
                        break ;
                    }
                    // Fewer than 4 bytes, including -1 at end of stream, ends this connection.
                    if( nread < 4 ) {
                        System.out.println( "Empty" );
                        break ;
                    }
                    try {
                        process(inp, otp);
                    } catch (IOException iox) {
                        System.out.println("IOX:" + iox);
                        break;
                    }
                    // flip() limits the write to the bytes that assemble put into the reply
                    // buffer.
                    otp.flip();
                    try {
                        socketChannel.write(otp);
                    } catch (IOException iox) {
                        System.out.println("IOX:" + iox);
                        break;
                    }
                }
                // Reached on every exit from the loop, so the socket is closed whichever step
                // failed.
                try {
                    socketChannel.close();
                } catch (IOException iox) {
                    System.out.println("IOX:" + iox);
                }
            });
            handler.start();
        }
    }

    private void process(ByteBuffer inp, ByteBuffer otp) throws IOException {
        // read() left the position after the received bytes, so it is reset before decoding. The
        // ints are read in big-endian order, the ByteBuffer default.
        inp.position(0);
        int cmd = inp.getInt() ;
        System.out.println( "Command " + String.format( "%8x", cmd ));
        // The second header int is read and discarded.
        inp.getInt() ;
        int reqId = inp.getInt() ;
        int devnr = inp.getInt() ;
        int arg1 = inp.getInt() ;
        // Replies use the request code with bit 16 set, e.g. 0x110 becomes 0x10110.
        int cmd1 = cmd | 0x10000;
        switch( cmd ) {
/*  general */
            case 0x110: // dev id
                // devnr must be 0 to 3 here and in every per-device case, or the array access
                // throws.
                TcpIO.assemble(otp,cmd1,reqId,devnr,deviceIds[devnr]) ;
                break ;
            case 0x111: // dev id list
                TcpIO.assemble(otp,cmd1,reqId,devnr,deviceIds) ; // all!
                break ;
            case 0x112:
            case 0x114:
                // devnr 2 reads regs[0x148].
                TcpIO.assemble(otp,cmd1,reqId,devnr,regs[0x140+(devnr<<2)]) ;
                break ;
            case 0x117:
                TcpIO.assemble(otp,cmd1,reqId,devnr,regs[0x180+(devnr<<2)]>>>16) ;
                break ;
            case 0x11a: // get dac
                // The reply keeps the DAC index from arg1 and puts the stored code in the low
                // half, e.g. arg1 0x00050000 with dacs[dev][5] = 0x123 replies 0x00050123.
                TcpIO.assemble(otp,cmd1,reqId,devnr,(arg1&0xFFFF0000) | dacs[devnr][arg1>>>16]) ;
                break  ;
            case 0x11b: // set dac
                System.out.println( "Set dac" );
                // arg1 0x00050123 stores 0x123 as code 5. Only the low 16 bits are kept.
                dacs[devnr][arg1>>>16] = arg1&0xFFFF ;
                // Sends an info packet with a default OMR through the currently selected buffer
                // set.
                tb.sendInfo(devnr,null);
                TcpIO.assemble(otp,cmd1,reqId,devnr,(arg1&0xFFFF0000) | dacs[devnr][arg1>>>16]) ;
                System.out.println( "Report dac" );
                break  ;
            case 0x122: // get sense dac
                TcpIO.assemble(otp,cmd1,reqId,devnr,regs[0x1034]) ;
                break ;
            case 0x123: // set sense dac
                // The sense DAC is kept in register 0x1034, so 0x784 on that address changes it
                // too.
                regs[0x1034] = arg1 ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,regs[0x1034]) ;
                break ;
            case 0x124:
            case 0x125:
            case 0x908:
            case 0x909:
            case 0x90a:
            case 0x90b:
                // These commands get the short reply form, carrying only 0.
                TcpIO.assemble(otp,0) ;
                break ;
            case 0x126:
            case 0x331:
            case 0x334:
            case 0x335:
            case 0x336:
            case 0x337:
            case 0x339:
            case 0x33c:
            case 0x55f:
            case 0x560:
                // These commands are accepted and answered by echoing arg1.
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x22a:
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x22e:
            case 0x558:
            case 0x907:
                TcpIO.assemble(otp,cmd1,reqId,devnr,0);
                break ;
/*  mpx3 */
            case 0x330:
                // A value of 1 makes the sender loop ignore the trigger count and run until
                // stopped.
                crw = arg1 ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x441: // set mode & trig config
                mode = arg1 ;
                // This command carries three more ints after arg1: length, frequency and trigger
                // count, all used by sendFrames.
                length_us = inp.getInt() ;
                freq_mhz = inp.getInt() ;
                triggers = inp.getInt() ;
                delay_ns = 0 ;
                System.out.println( "trig conf "+mode+", "+length_us+", "+freq_mhz+", "+triggers);
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x442: // start acquisition
                // A start while already running starts no second sender and only replies.
                if( !running ) {
                    running = true;
                    sendFrames();
                }
                TcpIO.assemble(otp, cmd1, reqId, devnr);
                break;
            case 0x443: // stop acquisition
                // The sender checks this flag before each frame, so it stops after the frame in
                // progress.
                running = false;
                TcpIO.assemble(otp,cmd1,reqId,devnr,0) ;
                break ;
            case 0x445:
            case 0x446:
            case 0x447:
                // 0x445, 0x446 and 0x447 map to 0, 1 and 2.
                readout = cmd - 0x445 ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x549:
            case 0x54a:
            case 0x568:
                TcpIO.assemble(otp,cmd1,reqId,devnr,40000) ;
                break ;
            case 0x54b:
            case 0x54c:
            case 0x54d:
            case 0x54f:
            case 0x56c:
            case 0x56d:
                TcpIO.assemble(otp,cmd1,reqId,devnr,1500,4,600) ;
                break ;
            case 0x54e:
                TcpIO.assemble(otp,cmd1,reqId,devnr,10) ;
                break ;
            case 0x550:
                TcpIO.assemble(otp,cmd1,reqId,devnr,0);
                break ;
            case 0x561: // set decoders
                // Only the low bit is used, so any odd value selects tb2[1].
                decoders = arg1 & 1 ;
                System.out.println( "Set decoders " + decoders );
                // The sender reads tb each frame, so a running acquisition switches buffer sets
                // from its next frame.
                tb = tb2[decoders] ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x563: // put readout speed
                readoutSpeed = arg1 ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,readoutSpeed) ;
                break ;
            case 0x564: // get readout speed
                TcpIO.assemble(otp,cmd1,reqId,devnr,readoutSpeed) ;
                break ;
/*  memory */
            case 0x783:
                // Returns the address followed by the stored value.
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1,regs[arg1]) ;
                break ;
            case 0x784:
                // The value to write is the sixth int of the request.
                regs[arg1] = inp.getInt() ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
/* Others */
            case 0x901:
                TcpIO.assemble(otp,cmd1,reqId,devnr,0x17112314) ;
                break ;
            case 0x902:
                TcpIO.assemble(otp,cmd1,reqId,devnr,regs[0x2cc]);
                break ;
            case 0x903:
                TcpIO.assemble(otp,cmd1,reqId,devnr,1);
                break ;
            case 0x905:
                // Per-device word at 0x250+4*devnr, written by 0x906.
                TcpIO.assemble(otp,cmd1,reqId,devnr,regs[0x250+(devnr<<2)]) ;
                break ;
            case 0x906:
                regs[0x250+(devnr<<2)] = arg1 ;
                TcpIO.assemble(otp,cmd1,reqId,devnr,arg1) ;
                break ;
            case 0x90d:
                TcpIO.assemble(otp,cmd1,reqId,devnr,0x4) ;
                break ;
            case 0x90f:
                TcpIO.assemble(otp,cmd1,reqId,devnr,0x51000039) ;
                break ;
            default:
                // Unknown commands are logged and still answered, echoing arg1.
                logger.warn("Not expected " + cmd);
                System.out.println("Not expected");
                TcpIO.assemble(otp, cmd1, reqId, devnr, arg1);
        }
    }

    /**
     * Not reset between acquisitions, so frame numbers continue across starts.
     */
    private int frameCnt = 0 ;
    /**
     * Set by command 0x441. delay_ns is reset there but not read elsewhere.
     */
    private int mode, length_us, freq_mhz, triggers, delay_ns ;
    /**
     * volatile because connection threads write it and the sender thread reads it.
     */
    private volatile boolean running = false ;
    private int crw = 0 ;
    /**
     * Identifies the current sender. An older thread whose reference was replaced stops at its
     * next loop test.
     */
    private volatile Thread sender ;

    /**
     * Works out the frame interval, then starts a thread that sends frames on a fixed schedule.
     */
    protected void sendFrames() {
        long interval_ns ;
        if( length_us == 0 ) {
            // With length_us 0 the interval comes from register 0x1008 in 25 ns ticks, e.g. 40000
            // ticks gives 1,000,000 ns.
            int ticks = regs[0x1008] ;
            System.out.println( "Send continuous (" + ticks + ") after " + frameCnt);
            interval_ns = ticks*25 ;
        } else {
            System.out.println( "Send " + triggers + " after " + frameCnt);
            // Otherwise the interval is 10^12 / freq_mhz ns, e.g. 1000 gives 10^9 ns. freq_mhz
            // must be nonzero here.
            interval_ns = 1_000_000_000_000L / freq_mhz ;
        }
        sender = new Thread( () -> {
            long nano0 = System.nanoTime() ;
            // Runs while acquisition is on and this thread is still the current sender, for
            // triggers frames or without limit when crw is 1.
            for( int rep=0 ; running && sender == Thread.currentThread() && ( rep < triggers || crw == 1 ) ; rep++ ) {
                try {
                    // The frame number is stamped into every device's last packet before any of
                    // them is sent.
                    tb.setFrameCnt(++frameCnt);
                    // The four devices are sent one after another, each as its sequence of chunk
                    // packets.
                    IntStream.range(0, 4).forEach(dev -> {
                        try {
                            tb.send(dev);
                        } catch (IOException ex1) {
                            System.out.println("IOX:" + ex1);
                        }
                    });
                    // Deadlines are counted from the previous deadline, not from now, so send time
                    // does not add up as drift.
                    long nano1 = nano0 + interval_ns;
                    long toWait = nano1 - System.nanoTime();
                    // Sleeps only if more than 50 ns remain, split into milliseconds and
                    // nanoseconds, e.g. 1,500,000 ns becomes sleep(1, 500000).
                    if (toWait > 50) {
                        Thread.sleep(toWait / 1000000, (int) (toWait % 1000000));
                    }
                    nano0 = nano1 ;
                } catch( InterruptedException ex ) {
                    ex.printStackTrace();
                }
            }
            System.out.println( "done " );
            // Only the current sender clears the flag, so a replaced thread cannot stop its
            // successor.
            if( sender == Thread.currentThread() ) running = false ;
        });
        sender.start();
    }

    public static void main(String [] args) throws IOException {
        // Binds port 50000 and blocks forever serving connections.
        new Emulator().run();
    }
}
