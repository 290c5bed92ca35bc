// Stand-in for the app's own HTTP API server (a stand-in, see ApiServer): reads the request bodies the app sends
// (url-encoded forms and multipart/form-data) and writes the JSON replies, with no library beyond the JDK.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * read picks the parser from the Content-Type: url-encoded pairs are split on "&" and decoded with
 * the declared charset (UTF-8 if none), while multipart parts are split on the boundary, with
 * parts that carry a filename going to Body.files and the rest to Body.fields as UTF-8 text. json
 * walks maps, collections and scalars recursively, escaping strings through quote and printing
 * whole doubles below 1e15 without a fraction.
 */
final class Wire {
    private Wire() {
    }

    /** The fields of a request body, and the data of its file parts by name. */
    static final class Body {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
    }

    static Body read(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        Body body = new Body();
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(raw, param(type, "boundary"), body);
        } else {
            // The app's forms say their charset: ISO-8859-1 for the download side and deletes, UTF-8 for adds/changes.
            String charset = param(type, "charset");
            Charset cs = charset == null ? UTF_8 : Charset.forName(charset);
            for (String pair : new String(raw, ISO_8859_1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                body.fields.put(URLDecoder.decode(key, cs), URLDecoder.decode(value, cs));
            }
        }
        return body;
    }

    static String param(String header, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "=(\"?)([^\";]*)\\1").matcher(header);
        return m.find() ? m.group(2) : null;
    }

    private static void multipart(byte[] raw, String boundary, Body body) {
        if (boundary == null) return;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        // The first delimiter has no CRLF before it.
        int pos = indexOf(raw, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= raw.length || (raw[start] == '-' && raw[start + 1] == '-')) break;
            start += 2;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(raw, delimiter, headerEnd + 2);
            if (next < 0) break;
            String headers = new String(raw, start, headerEnd - start, UTF_8);
            byte[] data = Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, next));
            String disposition = header(headers, "Content-Disposition");
            String name = disposition == null ? null : param(disposition, "name");
            if (name != null) {
                String filename = param(disposition, "filename");
                if (filename == null) {
                    body.fields.put(name, new String(data, UTF_8));
                } else {
                    body.files.put(name, data);
                }
            }
            pos = next + 2;
        }
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A JSON object from key, value pairs, in that order. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Writes maps, collections, strings, numbers, booleans and null as JSON. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object o : (Collection<?>) value) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else {
            sb.append(value); // null, Boolean, Integer, Long
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
