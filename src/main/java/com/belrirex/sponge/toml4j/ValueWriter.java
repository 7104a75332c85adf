/*
 * Writer contract: canWrite selects a writer for a value, and write outputs it.
 */
package com.belrirex.sponge.toml4j;

interface ValueWriter {
    
    boolean canWrite(Object value);

    void write(Object value, WriterContext writerContext);

    boolean isPrimitiveType();
}
