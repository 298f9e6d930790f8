package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GestureLayout extends RootLayout {

	public GestureLayout(Context context) {
		super(context);
	}

	public GestureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static void setInitParameter() {
	}
}
