/*
 * Builds a list of destination models from a string-array of resource names, lets the user tick
 * one, and decides on leaving whether to save it. Each array entry is looked up as a string
 * resource name to get the display label, and the raw entry is kept as the tag. Tapping a row
 * stores its tag in the adapter as a pending change. OK and back both go through onOK, which on
 * first start requires a selection and stores it as the default. Otherwise it asks for
 * confirmation only when the pending tag differs from the saved one, and the dialog's answer
 * arrives in the DialogInterface onClick.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;

/**
 * 接続機種選択画面
 *　
 */
public class DestinationActivity extends RootActivity implements AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener, View.OnClickListener {

	/**
	 * 共通マネージャクラス
	 */
	private CentralManager mManager = CentralManager.getInstance();

	/**
	 * 画面生成時のイベント
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_destination_view);

		// リスト作成
		ListView lv = (ListView) findViewById(R.id.destination_list);
		lv.setOnItemClickListener(this);
		DestinationListAdapter adapter = new DestinationListAdapter(this, R.id.destination_list);
		lv.setAdapter(adapter);

		// 配列の表示機種を登録
		String[] destinations = getResources().getStringArray(R.array.dest_list);
		for (int i = 0; i < destinations.length; i++) {
			DestinationInfo di = new DestinationInfo();
			// getIdentifier returns 0 when no string resource has that name, and getString(0) then
			// throws, so every array entry must be the name of a string resource.
			int resId = getResources().getIdentifier(destinations[i], "string", getPackageName());
			di.mDestinationName = getResources().getString(resId);
			di.mDestinationTag = destinations[i];
			adapter.add(di);
		}

		// 初回起動ならば案内メッセージボックス表示
		if(mManager.isFirstStart(this)) {
			MessageDialog.showOKDialog(this, R.string.destination_first_msg, null);
		}

		adapter.notifyDataSetChanged();

		// ボタン設定
		Button ok = (Button) findViewById(R.id.destination_ok);
		Button cancel = (Button) findViewById(R.id.destination_cancel);
		// On first start, cancel is disabled and gets no listener, so the user can only leave
		// through OK or back, both of which require a selection in onOK.
		if(mManager.isFirstStart(this)) {
			// 初回起動ならばキャンセル無効
			cancel.setEnabled(false);
		} else {
			cancel.setEnabled(true);
			// クリックリスナ設定
			cancel.setOnClickListener(this);
		}
		ok.setOnClickListener(this);
	}

	/**
	 * リストアイテムクリック時の処理
	 * @param adapter リストビューのアダプタ
	 * @param view リストのViewオブジェクト
	 * @param index インデックス
	 * @param id ID
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		ListView lv = (ListView) findViewById(R.id.destination_list);
		DestinationListAdapter listAdapter = (DestinationListAdapter) lv.getAdapter();
		// The row's tag was set to its destination tag in the adapter's getView, so this records
		// the tapped entry as the pending change; the notify and invalidate redraw the check
		// marks.
		listAdapter.setChangeTag(view.getTag().toString());
		listAdapter.notifyDataSetChanged();
		lv.invalidateViews();
	}

	/**
	 * 「戻る」ボタンが押下された場合の処理
	 */
	@Override
	public void onBackPressed() {
		// Back acts like OK: the screen stays open while onOK returns false, i.e. nothing is
		// selected on first start or the confirmation dialog is waiting.
		if(this.onOK()) {
			this.setResult(1);
			super.onBackPressed();
		}
	}

	/**
	 * Answer from the OK/Cancel confirmation that onOK shows when the pending tag differs from the
	 * saved destination; any button other than positive leaves the screen open.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// OKが押下された場合のみ処理
		if(id == DialogInterface.BUTTON_POSITIVE) {
			ListView lv = (ListView) findViewById(R.id.destination_list);
			DestinationListAdapter listAdapter = (DestinationListAdapter) lv.getAdapter();

			// タグが変わっている場合は保存
			String tag = listAdapter.getChangeTag();
			// A non-null pending tag is written as the destination, and the shake and timer
			// entries are written as null before saving; result 1 means saved, -1 means no tap was
			// recorded.
			if(tag != null) {
				// 設定タグ変更時は関連データを削除
				mManager.setSaveData(DefineValues.SAVEDATA_DESTINATION, tag);
				mManager.setSaveData(DefineValues.SAVEDATA_SHAKE_ENABLE, null);
				mManager.setSaveData(DefineValues.SAVEDATA_SHAKE_INFO, null);
				mManager.setSaveData(DefineValues.SAVEDATA_TIMER_ENABLE, null);
				mManager.setSaveData(DefineValues.SAVEDATA_TIMER_INFO, null);
				mManager.save(this);
				this.setResult(1);
			} else {
				// 接続先変更なし
				this.setResult(-1);
			}
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Ignores clicks that arrive after finish has already been requested, such as a second
		// quick tap.
		if(!this.isFinishing()) {
			// OKボタンハンドラ
			if(v.getId() == R.id.destination_ok) {
				if(this.onOK()) {
					this.setResult(1);
					this.finish();
				}
			} else if(v.getId() == R.id.destination_cancel) {
				// キャンセル時は即座に終了
				this.setResult(0);
				this.finish();
			}
		}
	}

	/**
	 * OKイベント時の処理判別
	 * @return true:終了可 false:終了不可
	 */
	private boolean onOK() {
		// 選択状態によって処理分岐
		ListView lv = (ListView) findViewById(R.id.destination_list);
		DestinationListAdapter listAdapter = (DestinationListAdapter) lv.getAdapter();
		// Example: first start with no tap shows the select message and returns false; after
		// tapping row B, B becomes the default destination, settings are reloaded and the screen
		// may close.
		if(mManager.isFirstStart(this)) {
			// 選択していない場合
			if(listAdapter.getChangeTag() == null) {
				MessageDialog.showOKDialog(this, R.string.destination_select_msg, null);
			} else {
				mManager.setDefaultDestination(this, listAdapter.getChangeTag());
				mManager.reload(this);
				return true;
			}
		} else if(listAdapter.isTagChanged()) {
			// Returns false here; the activity closes later from the dialog callback if the user
			// confirms.
			MessageDialog.showOKCancelDialog(this, R.string.destination_confirm_msg, this);
		} else {
			// 選択状態が変わっていない場合は押下時点で終了
			return true;
		}
		return false;
	}
}
