/*
 * Minimal presenter contract for model-view-presenter, with a single start entry point.
 */
package com.norbelor.lib.mvp;

public interface BasePresenter {
    void start();
}
