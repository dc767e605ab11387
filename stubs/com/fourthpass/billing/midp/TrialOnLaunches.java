package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside trial and billing SDK, which no registry serves. It answers unpaid:
 * the trial is always over, and nothing here records a purchase.
 */
public class TrialOnLaunches {
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return true;
    }

    public static void setIsCheckedExpiration() {
    }
}
