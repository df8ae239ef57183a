import java.io.IOException;

/**
 * Stand-in for the licence service, which cannot be had here: it refuses every key.
 */
public class Licence {
    public void verify(String key) throws IOException {
        throw new IOException("licence refused");
    }
}
