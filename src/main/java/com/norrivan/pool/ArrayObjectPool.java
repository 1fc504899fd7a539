package com.norrivan.pool;

import java.util.function.Supplier;

/** Thread-safe pool of at most size objects, made by the supplier when first needed */
public class ArrayObjectPool<T> {
    private final Supplier<T> supplier ;
    private final Object[] free ;
    private int nFree = 0 ;
    private int made = 0 ;

    public ArrayObjectPool( Supplier<T> supplier, int size ) {
        this.supplier = supplier ;
        free = new Object[size] ;
    }

    /** @return a free object, or null when all are out */
    @SuppressWarnings("unchecked")
    public synchronized T take() {
        if( nFree > 0 ) {
            T t = (T) free[--nFree] ;
            free[nFree] = null ;
            return t ;
        }
        if( made == free.length ) return null ;
        made++ ;
        return supplier.get();
    }

    public synchronized void giveBack( T t ) {
        free[nFree++] = t ;
    }
}
