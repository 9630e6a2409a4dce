/*
 * Sends one HTTP POST whose body is encoded in the given charset, and reads the whole reply back
 * as text in that same charset.
 */
package com.dormeno.fishing3D;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {
    // POST 请求，返回应答的内容，失败时返回 null
    public static String sendPost(String url, String param, String charset) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Both waits give up after ten seconds; a timeout, an error status that makes
            // getInputStream throw, or an unknown charset all end in null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            OutputStream out = conn.getOutputStream();
            out.write(param.getBytes(charset));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read gives -1 only at the end of the stream, so the loop copies the reply in 4 KB
            // pieces until then.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString(charset);
        } catch (Exception e) {
            return null;
        }
    }
}
