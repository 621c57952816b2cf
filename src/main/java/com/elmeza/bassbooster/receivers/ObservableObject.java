package com.elmeza.bassbooster.receivers;

import java.util.Observable;

/** Hands a received broadcast on to the observers, such as MainActivity. */
public class ObservableObject extends Observable {
    private static final ObservableObject instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance;
    }

    public void updateValue(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
