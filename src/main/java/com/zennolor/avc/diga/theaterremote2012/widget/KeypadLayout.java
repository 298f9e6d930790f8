package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 * キーパッド画面
 * <br>The numeric keys send their commands through RootLayout.onClick. The footer is the
 * keypad_footer layout of the saved destination. Text confirmed in keypad_input is sent to the
 * device by SendString.
 */
public class KeypadLayout extends RootLayout implements TextView.OnEditorActionListener {

	public KeypadLayout(Context context) {
		super(context);
	}

	public KeypadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeypadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		// 仕向け先のフッターを下端に置く
		View footer = View.inflate(parent, mManager.convertToLocationId(parent, "keypad_footer", "V:", false), null);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		// Added last, so it lies over earlier children where they overlap.
		addView(footer, lp);
		((TextView) findViewById(R.id.keypad_input)).setOnEditorActionListener(this);
	}

	@Override
	public void end() {
		// 送信途中の文字列は破棄
		SendString.getInstance().stop();
		super.end();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// 確定した文字列を機器に送信して入力欄を空にする
		if ((mParent != null) && (v.length() > 0)) {
			SendString.getInstance().inputData(mParent, v.getText().toString());
			v.setText("");
		}
		// False lets the text view also run its default editor action.
		return false;
	}

	@Override
	public int isEnableMenuItem(int itemId) {
		// Only the keypad item gets 1; every other item gets 3.
		return (itemId == R.id.main_menu_item_keypad) ? 1 : 3;
	}

	/**
	 * The keypad item opens the software keyboard on the text field.
	 */
	@Override
	public int onSelectMenuItem(int itemId) {
		if (itemId == R.id.main_menu_item_keypad) {
			View input = findViewById(R.id.keypad_input);
			input.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(input, 0);
		}
		// Returns 0 whether or not the item was handled.
		return 0;
	}
}
