/** The purchase-screen counter that main-menu entry 4 resets. */
public class Counter {
    static int value;
}
