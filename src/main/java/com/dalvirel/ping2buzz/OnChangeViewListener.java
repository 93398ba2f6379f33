/*
 * Declares one callback that takes an int position to make the current view item.
 */
package com.dalvirel.ping2buzz;

public interface OnChangeViewListener {
	void setCurrentViewItem(int pos);
}
