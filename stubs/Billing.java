/**
 * Stand-in for the billing service, which cannot be had here: it answers every purchase as not
 * paid. Nothing in the program makes it answer otherwise.
 */
public class Billing {
    /** Asks the service to charge for paid feature id; true once it is paid. */
    public boolean pay(int id) {
        return false;
    }
}
