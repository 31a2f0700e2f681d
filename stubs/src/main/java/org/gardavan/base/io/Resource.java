// Stand-in for the maker's base library: a readable resource (class path or file).
package org.gardavan.base.io;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    InputStream getInputStream() throws IOException;
}
