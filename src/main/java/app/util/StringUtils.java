package app.util;

import java.util.ArrayList;

public class StringUtils {

    public String sanitizeFileName(String s) { // Must also block "."
        if (s == null)
            return null;
        s = s.replace("\\", " ").replace("/", " ").replace(":", " ").replace("*", " ");
        s = s.replace("?", " ").replace("\"", " ").replace("<", " ").replace(">", " ");
        s = s.replace("|", " ").replace(".", " ").replace("+", " ").replace("\u0001", " ").replace("\u0002", " ");
        while (s.contains("  "))
            s = s.replace("  ", " ");
        return s.trim();
    }

    public String getParentPath(String path) {
        if (path == null)
            return null;
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    public String getFileName(String path) {
        if (path == null)
            return null;
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public float parseFloatOrZero(String s) {
        float val = 0;
        if (s == null)
            return val;
        try {
            val = Float.parseFloat(s.trim());
        } catch (NumberFormatException ignored) {
        }
        return val;
    }

    public int parseIntOrZero(String s) {
        int val = 0;
        if (s == null || s.length() == 0) {
            return val;
        }
        if (s.contains(".")) {
            return (int)parseFloatOrZero(s);
        }
        try {
            val = Integer.parseInt(s.trim());
        } catch (NumberFormatException ignored) {
        }
        return val;
    }

    public int indexOfFrom(String string, String substring, int startIndex) {
        return string.indexOf(substring, startIndex);
    }

    public int indexOf(String string, String substring) {
        return string.indexOf(substring);
    }

    public String substringFrom(String string, int start) {
        return string.substring(start);
    }

    public String substringLength(String string, int start, int length) {
        return string.substring(start, start + length);
    }

    public String substringTo(String string, int end) {
        return string.substring(0, end);
    }

    public String join(ArrayList list, String separator) {
        int length = list.size();
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String part : (ArrayList<String>) list) {
            builder.append(part);
            if (++count < length) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }
}
