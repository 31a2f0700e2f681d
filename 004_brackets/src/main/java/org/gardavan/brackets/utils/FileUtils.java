/*
 * Reads resources and streams into memory and derives file names without their extensions.
 */
package org.gardavan.brackets.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.gardavan.base.io.DefaultResourceLoader;
import org.gardavan.base.io.Resource;
import org.gardavan.base.io.ResourceLoader;
import org.gardavan.datax.util.jdbc.DBConnectionSettings;

public class FileUtils {
    public static String fileToString(String file)
            throws IOException {
        ResourceLoader resourceLoader = new DefaultResourceLoader();

        Resource resource = resourceLoader.getResource(file);
        InputStream inputStream = resource.getInputStream();

        byte[] bytes = IOUtils.toByteArray(inputStream);
        // Decodes the bytes with the platform default charset.
        return new String(bytes);
    }

    public static byte[] readBytesFromInputStream(InputStream inputStream, int size)
            throws IOException {
        byte[] data = null;
        data = new byte[size];
        long position = 0;
        long remain = size;
        int num = 0;
        // A single read may return fewer bytes than asked for, so the loop advances until size
        // bytes are in or the stream ends, leaving any unfilled tail zero; e.g. size 10 read as 6
        // then 4 ends with remain 0.
        while ((num = inputStream.read(data, (int) position, (int) remain)) != -1) {
            remain -= num;
            position += num;
            if (remain == 0) {
                break;
            }

        }
        return data;
    }

    public static String getBaseName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // The dot must exist and not be the last character: report.csv gives report, archive.
            // and a null or empty name come back unchanged, and .bashrc gives an empty string.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }


    public static String upload(String id, DBConnectionSettings dbConnectionSettings) {
        return "";
    }
}
