/*
 * Exposes a byte-level serial link: callers write byte arrays, and a single registered listener
 * receives incoming chunks and disconnect notices.
 */
package com.brasavel.app;

import java.io.IOException;

/** Byte-level serial connection that reports received chunks to a listener. */
interface SerialTransport {
    interface Listener {
        void onBytes(byte[] chunk);
        void onDisconnected();
    }

    int maxWriteBytes();

    void setListener(Listener listener);

    boolean isOpen();
    void write(byte[] bytes) throws IOException;
    void close();
}
