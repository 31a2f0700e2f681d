// Stand-in for the maker's util library: an in-memory output stream whose subclasses hand the bytes on when closed.
package org.gardavan.util.io;

import java.io.ByteArrayOutputStream;

public class VByteArrayOutputStream extends ByteArrayOutputStream {

    public VByteArrayOutputStream() {
        super();
    }
}
