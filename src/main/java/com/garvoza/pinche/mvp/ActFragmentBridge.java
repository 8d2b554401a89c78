package com.garvoza.pinche.mvp;

/**
 * What RunningFragment asks of the trip screen.
 */
public interface ActFragmentBridge {

    void locRefresh();

    void cancelOrder();
}
