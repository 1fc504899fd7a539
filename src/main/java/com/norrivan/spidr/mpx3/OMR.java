package com.norrivan.spidr.mpx3;

/**
 * Operation Mode Register of a Medipix3 chip, accessed as bit fields of a long.
 */
public class OMR {
	/** Wrap the raw register value */
	public OMR( long c ) { content = c ; }
	private long content ;

	/** @return value in bit field @param shift and @param mask */
	private int bits( int shift, int mask ) {
		return (int)((content>>shift)&mask);
	}
	/** Store @param val in bit field @param shift and @param mask */
	private void setBits( int val, int shift, int mask ) {
		val &= mask ;
		content = ( content &~ ( ((long)mask)<<shift ) ) | ( ((long)val)<<shift );
	}

	public int getMode() { return bits(0,7) ; }
	public int getCRW_SRW() { return bits(3,1); }
	public int getPolarity() { return bits(4,1); }
	public void setPolarity( int p ) { setBits( p,4,1); }
	public int getPS() { return bits(5,3); }
	public int getDisc_CSM_SPM() { return bits(7,1); }
	public int getEnable_TP() { return bits(8,1); }
	public int getCountL() { return bits(9,3); }
	public void setCountL( int c ) { setBits( c,9,3 ); }
	public int getColumnBlock() { return bits(11,7); }
	public int getColumnBlockSel() { return bits(14,1); }
	public int getRowBlock() { return bits(15,7); }
	public int getRowBlockSel() { return bits(18,1); }
	public int getEqualization() { return bits(19,1); }
	public int getColourMode() { return bits(20,1); }
	public int getCSM_SPM() { return bits(21,1); }
	public int getInfoHeader() { return bits(22,1); }
	public void setInfoHeader( int i ) { setBits( i, 22,1); }
	public int getFuseSel() { return bits(23,0x1f); }
	public int getFusePulseWidth() { return bits(28,0x7f); }
	public int getGainMode() { return bits(35,3); }
	public int getSenseDAC() { return bits(37,0x1f); }
	public int getExtDAC() { return bits(42,0x1f); }
	public int getExtBGSel() { return bits(47,0x1); }
	public int getHighR() { return Integer.reverse( (bits(32,0xffff))<<16 ); }
	public int getLowR() { return Integer.reverse((int)content) ; }
}
