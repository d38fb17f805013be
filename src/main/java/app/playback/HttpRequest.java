/*
 * Reads the head of an HTTP request from a stream and parses it into a method, a path, a decoded
 * query map and a header map. parseRequest consumes bytes only up to and including the blank line
 * that ends the headers, so any body stays unread in the stream.
 */
package app.playback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public final class HttpRequest {
    public final HashMap<String, String> headers;
    public final String method;
    public final String path;
    public final HashMap<String, String> query;

    public HttpRequest(String method, String path, HashMap<String, String> query, HashMap<String, String> headers) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = headers;
    }

    public static HttpRequest parseRequest(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int matched = 0;
        // The head is capped at 32768 bytes, and reaching the cap without the terminator throws.
        // End of stream before the terminator returns null instead.
        while (outputStream.size() < 32768) {
            int value = in.read();
            if (value < 0) {
                return null;
            }
            outputStream.write(value);
            // matched tracks progress through CR LF CR LF. A CR in state 0 or 2 or an LF in state
            // 1 or 3 advances it, any other CR restarts at 1, and other bytes reset it to 0. For
            // example, CR CR LF CR LF still ends at 4.
            matched = ((matched == 0 || matched == 2) && value == '\r') ? matched + 1 :
                    ((matched == 1 || matched == 3) && value == '\n') ? matched + 1 :
                            value == '\r' ? 1 : 0;
            if (matched == 4) {
                break;
            }
        }
        if (matched != 4) {
            throw new IOException("HTTP headers too large");
        }
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail.
        String text = outputStream.toString(StandardCharsets.ISO_8859_1.name());
        String[] lines = text.split("\\r\\n");
        if (lines.length == 0) {
            throw new IOException("Missing request line");
        }
        // Only the method and target are used, so a missing protocol version is tolerated.
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) {
            throw new IOException("Malformed request line");
        }
        String method = requestLine[0].toUpperCase(Locale.ROOT);
        String target = requestLine[1];
        int questionMark = target.indexOf('?');
        String path = questionMark >= 0 ? target.substring(0, questionMark) : target;
        HashMap<String, String> query = new HashMap<>();
        if (questionMark >= 0 && questionMark + 1 < target.length()) {
            // Each pair splits at its first '='. A name without one maps to an empty value, and a
            // repeated name keeps its last value: ?a=1&a=2&b gives a=2, b="".
            for (String pair : target.substring(questionMark + 1).split("&")) {
                int equals = pair.indexOf('=');
                String name = equals >= 0 ? pair.substring(0, equals) : pair;
                String value = equals >= 0 ? pair.substring(equals + 1) : "";
                query.put(CastServer.urlDecode(name), CastServer.urlDecode(value));
            }
        }
        HashMap<String, String> headers = new HashMap<>();
        for (int index = 1; index < lines.length; index++) {
            int separator = lines[index].indexOf(':');
            // Names are lowercased and values trimmed. A line with no colon, or one that starts
            // with a colon, is ignored, and a repeated header keeps its last value.
            if (separator > 0) {
                headers.put(lines[index].substring(0, separator).trim().toLowerCase(Locale.ROOT),
                        lines[index].substring(separator + 1).trim());
            }
        }
        return new HttpRequest(method, path, query, headers);
    }
}
