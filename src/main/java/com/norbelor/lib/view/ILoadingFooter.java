/*
 * Contract for a list footer that reports loading and moves among four states.
 */
package com.norbelor.lib.view;

public interface ILoadingFooter {
    enum State {
        NORMAL, END, LOADING, ERROR
    }
    boolean isLoading();
    void onError(String text);
    void onLoadingFinish(boolean hasMore);
    void setState(State state);
    State getState();
}
