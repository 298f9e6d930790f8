/*
 * Shows the help and rights screen, appending the installed package's versionName to a localized
 * prefix, and opens the support page when its button is tapped. The page URL comes from the
 * button's view tag in the layout, not from code.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;

/**
 * ヘルプ画面Activityクラス
 *　
 */
public class HelpRightsActivity extends RootActivity implements View.OnClickListener {

	/**
	 * 画面生成時のイベント
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_rights_view);

		// バージョン情報設定
		TextView tv  = (TextView) this.findViewById(R.id.help_app_version);
		if(tv != null) {
			try {
				// If the package lookup throws, the version text is blanked and the stack trace
				// printed instead of ending the activity.
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
				if(pInfo != null) {
					String version = this.getResources().getString(R.string.help_copyright_version);
					tv.setText(version + pInfo.versionName);
				} else {
					tv.setText("");
				}
			} catch (Exception e) {
				tv.setText("");
				e.printStackTrace();
			}
		}		
		
		// サポートページボタン登録
		Button b = (Button) findViewById(R.id.help_supportpage);
		if(b != null) {
			b.setOnClickListener(this);
		}
	}

	/**
	 * ボタンクリック時の処理
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			// サポートページ
			case R.id.help_supportpage:
				// The layout must set a tag on the support button; toString on a null tag would
				// throw.
				String url = v.getTag().toString();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// ACTION_VIEW hands the parsed URI to whichever installed app handles it;
				// startActivity throws ActivityNotFoundException if none does.
				startActivity(intent);
				break;
			default:
				break;
		}
	}

}
