/*
 * Contract for views that let callers register a scroll-change callback.
 */
package com.elderex.controls.view;

public interface ObservableScrollable {

	void setOnScrollChangedCallback(OnScrollChangedCallback callback);
}
