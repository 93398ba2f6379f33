/*
 * Callback a host implements to switch modes; implementers treat 0 as Here.
 */
package com.dalvirel.fragment;

public interface OnChangeModeListener {
	public void onChangedMode(int mode);

}
