/*
 * Sends a list of name/value pairs as a form POST through HttpURLConnection and reads the whole
 * reply into a string. The body is built in full first, so its exact byte length is known before
 * the connection is set up. The connection is then written and read, and it is disconnected on
 * every path.
 */
package rs.vallerel.orionring2.internet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Blocking HTTP form POST. Must not be called on the main thread.
 */
public class HttpRequest {

    private static final String CHARSET = "UTF-8";

    /**
     * Posts params as an application/x-www-form-urlencoded UTF-8 body and returns the response
     * body decoded as UTF-8. Pairs keep their list order; a pair with a null value is sent as its
     * name alone. A connection failure or an HTTP error status (400 and up) throws IOException.
     */
    public String postData(String url, List<? extends NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // The '&' goes before every pair except the first; an empty list gives an empty body
            // of length 0.
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(pair.getName(), CHARSET));
            if (pair.getValue() != null)
                form.append('=').append(URLEncoder.encode(pair.getValue(), CHARSET));
        }
        // URL-encoded text is plain ASCII, so the byte count here equals the character count and
        // is final before streaming starts.
        byte[] body = form.toString().getBytes(CHARSET);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + CHARSET);
            // Fixed-length mode sends this Content-Length and streams the body without buffering
            // it, so writing any other number of bytes fails.
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            // Reading starts only after the output stream is closed, which finishes sending the
            // request.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                }
                // Decoding happens only once every byte has been collected, so a multi-byte UTF-8
                // character split across two 4096-byte reads still decodes correctly.
                return response.toString(CHARSET);
            } finally {
                in.close();
            }
        } finally {
            // This runs on every exit, including an IOException from writing or reading.
            connection.disconnect();
        }
    }
}
