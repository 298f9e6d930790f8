/*
 * KnobView reports onChangingAngle on each move and onChangeAngle after release.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public interface IKnobView {
	void onChangeAngle(KnobView sender, double angle);
	void onChangingAngle(KnobView sender, double angle);
}
