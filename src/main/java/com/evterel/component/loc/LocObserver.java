package com.evterel.component.loc;

import com.evterel.component.entity.EmLoc;

/**
 * 定位观察者, registered with {@link LocReceiver#addObserver(LocObserver)}.
 */
public interface LocObserver {
    void receiveLoc(EmLoc loc);
}
