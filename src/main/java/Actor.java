/** Where a unit stands on the map (world pixels, its top-left), its layer, and its walking frame. */
public class Actor {
    int x;
    int y;
    /** 0 on the ground, 1 in the air (flying). */
    int layer;
    /** The walking frame, 0 to 3. */
    int frame;

    void step() {
        frame = (frame + 1) % 4;
    }
}
