/*
 * Sends a string to the browser as a UTF-8 file download.
 */
package org.gardavan.brackets.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class DownloadUtils {

    public static void downDataByFile(String fileName, String data, HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/octet-stream");
        // The file name is URL-encoded as UTF-8 so non-ASCII names survive in the header;
        // URLEncoder turns spaces into plus signs.
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
        OutputStream out = response.getOutputStream();
        out.write(data.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
