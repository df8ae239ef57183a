import java.io.DataInputStream;
import java.io.IOException;

/**
 * The scene events and their schedule. The schedule says which events happen when: for a kind
 * of moment (2: a scene's dialogue ends) and its id (the scene), a run of events. An event is a
 * type and two values (Player.applyEvents).
 */
public class Clock {
    static final int MONEY = 0, ITEM = 1, EQUIP = 2, QUEST = 3, MEMBER = 4, LEARN = 5;

    static byte[] whenKind;
    static short[] whenId;
    static short[] firstEvent;
    static byte[] eventCount;

    static byte[] eventType;
    static short[] eventA;
    static short[] eventB;

    /** Short count, then an entry: byte kind, short id, short first event, byte event count. */
    static void readSchedule(DataInputStream in) throws IOException {
        int n = in.readShort();
        whenKind = new byte[n];
        whenId = new short[n];
        firstEvent = new short[n];
        eventCount = new byte[n];
        for (int i = 0; i < n; i++) {
            whenKind[i] = in.readByte();
            whenId[i] = in.readShort();
            firstEvent[i] = in.readShort();
            eventCount[i] = in.readByte();
        }
    }

    /** Short count, then an event: byte type, short a, short b. */
    static void readEvents(DataInputStream in) throws IOException {
        int n = in.readShort();
        eventType = new byte[n];
        eventA = new short[n];
        eventB = new short[n];
        for (int i = 0; i < n; i++) {
            eventType[i] = in.readByte();
            eventA[i] = in.readShort();
            eventB[i] = in.readShort();
        }
    }
}
