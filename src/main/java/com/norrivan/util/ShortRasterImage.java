package com.norrivan.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/** Grey image of width x height counts, row by row, scaled so that the largest is white */
public class ShortRasterImage extends BufferedImage {
    public ShortRasterImage( short[] pixels, int width, int height ) {
        super( width, height, TYPE_USHORT_GRAY );
        int n = width*height ;
        int max = 1 ;
        for( int i=0 ; i<n ; i++ )
            max = Math.max( max, pixels[ i ] & 0xffff );
        short[] grey = ((DataBufferUShort) getRaster().getDataBuffer()).getData();
        for( int i=0 ; i<n ; i++ )
            grey[ i ] = (short) ( (pixels[ i ] & 0xffff) * 0xffffL / max );
    }
}
