package com.belrirex.sponge.toml4j;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used by the TOML reader to pick a parser: canRead must be checked before read.
 */
interface ValueReader {
    
    boolean canRead(String value);

    /**
     * The lineCounter is shared, so a reader can advance it across several lines.
     */
    Object read(String value, AtomicInteger lineCounter, Context context);
}
