package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditViewLayout extends RootLayout {

	public EditViewLayout(Context context) {
		super(context);
	}

	public EditViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
