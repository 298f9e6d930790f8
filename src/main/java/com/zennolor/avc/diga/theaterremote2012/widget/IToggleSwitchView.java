/*
 * Callback telling a listener a ToggleSwitchView moved up or down.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public interface IToggleSwitchView {
	void onChangeToggle(ToggleSwitchView sender, boolean up);
}
