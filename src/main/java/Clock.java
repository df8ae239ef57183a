import java.io.DataInputStream;
import java.io.IOException;

/** The scene events and their schedule. */
public class Clock {
    static void readSchedule(DataInputStream in) throws IOException {
    }

    static void readEvents(DataInputStream in) throws IOException {
    }
}
