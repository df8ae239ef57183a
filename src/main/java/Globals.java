/** The game mode that the ending resets. */
public class Globals {
    static int mode;
}
