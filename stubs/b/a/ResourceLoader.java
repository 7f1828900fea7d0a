package b.a;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing SDK the game calls: no billing service is reached. Activation always
 * answers unpaid, and exit ends the MIDlet.
 */
public class ResourceLoader {
    String config;

    public void init(String config) {
        this.config = config;
    }

    public void exit(MIDlet midlet) {
        midlet.notifyDestroyed();
    }

    public boolean requestActivation(MIDlet midlet, String billingInfo, int price, String title, int mode) {
        return false;
    }
}
