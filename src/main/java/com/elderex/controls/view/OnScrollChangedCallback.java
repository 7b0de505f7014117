/*
 * Callback invoked with two scroll values, dx and dy.
 */
package com.elderex.controls.view;

public interface OnScrollChangedCallback {

    void onScroll(int dx, int dy);
}
