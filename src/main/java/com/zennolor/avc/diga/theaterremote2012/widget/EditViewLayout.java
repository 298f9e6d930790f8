package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

/**
 * タブ編集画面
 * <br>Shows every function in a grid. Pressing a cell tells the delegate to start dragging it
 * (Integer 0, MotionEvent.ACTION_DOWN) and lifting the finger there ends it (Integer 1,
 * ACTION_UP); the delegate's DragLayout carries the drag onto a tab.
 */
public class EditViewLayout extends RootLayout implements View.OnTouchListener {

	public EditViewLayout(Context context) {
		super(context);
	}

	public EditViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void start(RootActivity parent) {
		super.start(parent);
		// The cells are the strings from getAllFuncButtonAttr. Each cell's image carries its
		// string as a tag, so the delegate knows which function is being dragged.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, R.layout.main_edit_grid_item,
				mManager.getAllFuncButtonAttr(parent)) {
			@Override
			public View getView(int position, View convertView, ViewGroup group) {
				if (convertView == null) {
					convertView = View.inflate(getContext(), R.layout.main_edit_grid_item, null);
				}
				View button = convertView.findViewById(R.id.main_edit_grid_itemimage);
				button.setTag(getItem(position));
				// The tag and listener are set on every call, recycled cells included, so a reused
				// cell never carries the previous item's string.
				button.setOnTouchListener(EditViewLayout.this);
				return convertView;
			}
		};
		GridView gv = (GridView) findViewById(R.id.main_edit_grid);
		gv.setAdapter(adapter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_CANCEL is not passed on: the cell gets it when DragLayout takes the touch over for
		// the drag, and DragLayout then ends the drag itself when the finger is lifted.
		if ((mDelegate != null)
				&& (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)) {
			mDelegate.onEventNotification(this, v, Integer.valueOf(event.getAction()));
		}
		// Returns false, so the event still reaches the cell and the grid. The notification is
		// only a side effect.
		return false;
	}
}
