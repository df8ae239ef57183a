import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A text table: a UTF-8 stream with one entry per line.
 */
public class Table {
    int size;
    private final Vector lines = new Vector();

    public Table(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            lines.addElement(line);
            start = end + 1;
        }
        size = lines.size();
    }

    public String get(int index) {
        return (String) lines.elementAt(index);
    }

    /**
     * Breaks text into lines no wider than width pixels in Screen.font, at most maxLines of them.
     * [0] is the line count and [i + 1] the length of line i. The letters A to D are the colour
     * marks drawText switches on, so they take no width.
     */
    public static byte[] wrap(String text, int width, int maxLines) {
        byte[] result = new byte[maxLines + 1];
        int lineWidth = 0;
        int length = 0;
        for (int i = 0; i < text.length() && result[0] < maxLines; i++) {
            char ch = text.charAt(i);
            int w = ch >= 'A' && ch <= 'D' ? 0 : Screen.font.charWidth(ch);
            if (lineWidth + w > width && length > 0) {
                result[++result[0]] = (byte) length;
                lineWidth = 0;
                length = 0;
                if (result[0] == maxLines) break;
            }
            lineWidth += w;
            length++;
        }
        if (length > 0 && result[0] < maxLines) {
            result[++result[0]] = (byte) length;
        }
        return result;
    }
}
