/**
 * One sound of the game, the MIDI file snd/<id>.mid. Screen plays it.
 */
public class State {
    final int id;

    public State(int id) {
        this.id = id;
    }
}
