// Stand-in for the maker's util library: reads streams and resources whole.
package org.gardavan.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.gardavan.base.io.DefaultResourceLoader;

public abstract class InputStreamUtils {

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String readAsString(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** Reads a "classpath:" resource, a URL or a file. */
    public static byte[] readBytesFromResource(String resource) throws IOException {
        try (InputStream in = new DefaultResourceLoader().getResource(resource).getInputStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The bytes of a byte array, a stream (read whole) or the UTF-8 text of any other value. */
    public static byte[] toBytes(Object value) {
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof InputStream) {
            try {
                return IOUtils.toByteArray((InputStream) value);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
