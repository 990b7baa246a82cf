// Replacement of the app's REST backend, for running and testing the app here: a small parser of the
// multipart/form-data bodies that Ion sends for picture uploads.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    static final class Part {
        String name, filename;
        byte[] data;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** String parts by name. */
    final Map<String, String> fields = new HashMap<>();
    /** File parts (those with a filename), in body order. */
    final List<Part> files = new ArrayList<>();

    Multipart(String contentType, byte[] body) {
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw new IllegalArgumentException("not a multipart/form-data body");
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the delimiter and its CRLF (or the closing "--")
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            p.name = name.find() ? name.group(1) : "";
            p.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // the data ends with CRLF
            if (filename.find()) {
                p.filename = filename.group(1);
                files.add(p);
            } else {
                fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    /** The file part of that name, else the first file part, else null. */
    Part file(String name) {
        for (Part p : files) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return files.isEmpty() ? null : files.get(0);
    }

    int number(String name) {
        String v = fields.get(name);
        return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
