package com.belrirex.sponge.toml4j;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used by the TOML reader to pick a parser: canRead must be checked before read.
 */
interface ValueReader {
    
    boolean canRead(String value);

    /**
     * The index is where the reader starts in value; the reader moves it past what it read.
     */
    Object read(String value, AtomicInteger index, Context context);
}
