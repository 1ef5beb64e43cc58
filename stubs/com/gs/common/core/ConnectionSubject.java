// Stand-in for the device SDK (the desk phone vendor's SDK, not in this tree): only the members the given code calls.
package com.gs.common.core;

import java.util.Observable;

/**
 * Connection state to the phone's services; every set notifies the observers.
 */
public class ConnectionSubject extends Observable {

    private boolean state;

    public void set(boolean state) {
        this.state = state;
        setChanged();
        notifyObservers();
    }

    public boolean getState() {
        return state;
    }
}
