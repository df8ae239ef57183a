/** Where a unit stands on the map, and its walking frame. */
public class Actor {
    void step() {
    }
}
