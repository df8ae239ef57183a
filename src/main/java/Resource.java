/*
 * Loads a folder of jar entries by its kind letter and a number. Data entries are opened one at a
 * time as DataInputStreams, and each open first closes the last one. PNG images are decoded and
 * kept in a small Hashtable cache.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One folder of the jar's resources, named by its kind: entry n is the file kind/n (kind/n.png for
 * images). openStream() opens the entries in order; decoded images are kept up to the cache size.
 */
public class Resource {
    /**
     * The image most recently returned by getImage, whether it came from the cache or was freshly
     * decoded.
     */
    Image lastImage;
    private final char kind;
    private final int count;
    private final int cacheSize;
    private final Hashtable images = new Hashtable();
    /**
     * The index the no-argument openStream uses next; it starts at 0.
     */
    private int nextEntry;
    /**
     * The one stream now open, if any. Every openStream closes it before opening another.
     */
    private InputStream open;

    public Resource(char kind, int count, int cacheSize) {
        this.kind = kind;
        this.count = count;
        this.cacheSize = cacheSize;
    }

    public DataInputStream openStream() throws IOException {
        // The post-increment moves the cursor even when the open throws. So successive calls read
        // entries 0, 1, 2 and so on, and a missing entry is skipped over.
        return openStream(nextEntry++);
    }

    public DataInputStream openStream(int index) throws IOException {
        close();
        open = getClass().getResourceAsStream("/" + kind + "/" + index);
        // A count of 0 or less sets no upper limit on index. On this throw, a stream that did open
        // stays in open until the next close.
        if (open == null || count > 0 && index >= count) {
            throw new IOException("no resource " + kind + "/" + index);
        }
        return new DataInputStream(open);
    }

    public void close() {
        try {
            if (open != null) open.close();
        } catch (IOException e) {
        }
        open = null;
    }

    public void release() {
        images.clear();
    }

    public Image getImage(int index) {
        Integer key = new Integer(index);
        lastImage = (Image) images.get(key);
        if (lastImage == null) {
            try {
                lastImage = Image.createImage("/" + kind + "/" + index + ".png");
            } catch (IOException e) {
                throw new RuntimeException("no image " + kind + "/" + index);
            }
            // A full cache is emptied whole rather than losing one entry. With cacheSize 2 holding
            // images 0 and 1, asking for 2 clears both and then stores 2 alone.
            if (images.size() >= cacheSize) images.clear();
            // A cacheSize of 0 keeps nothing, so every call decodes the PNG again.
            if (cacheSize > 0) images.put(key, lastImage);
        }
        return lastImage;
    }

    public int getWidth(int index) {
        return getImage(index).getWidth();
    }

    public int getHeight(int index) {
        return getImage(index).getHeight();
    }

    public Image getSprite(int index) {
        return getImage(index);
    }
}
