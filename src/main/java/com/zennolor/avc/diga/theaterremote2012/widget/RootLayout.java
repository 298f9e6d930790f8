/*
 * Base RelativeLayout for the app's screens. It turns clicks on ImageButtonWithAction buttons
 * whose tag is a string into device commands. It scales child positions, text size and image
 * matrices by a ratio, and tears down its own view tree when it leaves the window. start records
 * the activity and registers the layout as a button delegate; end undoes that, frees drawables and
 * bitmaps through the tree and clears the lists. Resizing runs from repositionControl to
 * repositionViewGroup to repositionView, which check the except lists and use mFontList so that
 * each TextView's text is scaled at most once until end.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.HttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.IHttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * レイアウトのクラスのルートクラス
 *
 */
public class RootLayout extends RelativeLayout implements IImageButtonWithAction, IHttpCom{
	/**
	 * マトリクス操作を禁止する場合に使用するフラグ
	 */
	protected static int NORESIZE_MTX = 1;
	/**
	 * テキストサイズ変更操作を禁止する場合に使用するフラグ
	 */
	protected static int NORESIZE_TXT = 2;
	/**
	 * イベント通知用デリゲート
	 */
	protected IRootLayout mDelegate = null;
	/**
	 * 親アクティビティーに接続しているか確認するために使用
	 */
	protected RootActivity mParent = null;
	/**
	 * 主機能へのインスタンス
	 */
	protected CentralManager mManager = CentralManager.getInstance();
	/**
	 * 文字拡大率を設定済みビューを保持するリスト
	 */
	protected ArrayList<View>mFontList = null;
	/**
	 * 変換から外すViewのリスト
	 */
	private ArrayList<View>mExceptList = null;
	/**
	 * 変換から外すViewGroupのリスト
	 */
	private ArrayList<ViewGroup>mExceptVGList = null;
	/**
	 * Activity終了フラグ
	 */
	protected boolean mIsEnd = false;
	
	/**
	 * コンストラクター
	 * @param context 親からのコンテキスト
	 */
	public RootLayout(Context context) {
		// Every constructor calls init after the superclass is built, so a subclass can put its
		// setup in an override of init.
		super(context);
		init(context);
	}
	/**
	 * コンストラクター
	 * @param context 親からのコンテキスト
	 * @param attrs 属性情報
	 */
	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * コンストラクター
	 * @param context 親からのコンテキスト
	 * @param attrs 属性情報
	 * @param defStyle スタイル
	 */
	public RootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	/**
	 * コントロール初期設定
	 * @param context 親からのコンテキスト
	 */
	protected void init(Context context) {
		
	}

	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.widget.IImageButtonWithAction#onClick(com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction)
	 */
	@Override
	public boolean onClick(ImageButtonWithAction sender) {
		// Acts only after start has set an activity that is not finishing. The string tag is
		// resolved with the "C:" prefix, and a positive id is sent with this layout as the
		// IHttpCom, returning true. A non-string tag, an id of 0 or less, or a missing or
		// finishing parent all give false.
		if ((mParent != null) && (!mParent.isFinishing())){
			if (sender.isTagString()) {
				String sTag = (String)sender.getTag();
				int Id = mManager.getResourceId(mParent, sTag, "C:", null, null);
				if (Id > 0) {
					Utility.sendCommand(mParent, Id, this);
					return true;
				}
			}
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.widget.IImageButtonWithAction#onTouchDown(com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction)
	 */
	@Override
	public boolean onTouchDown(ImageButtonWithAction sender) {
		// Touch down, touch up and long press are left unhandled here and return false, so
		// subclasses can override them.
		return false;
	}

	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.widget.IImageButtonWithAction#onTouchUp(com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction)
	 */
	@Override
	public boolean onTouchUp(ImageButtonWithAction sender) {
		return false;
	}

	/* (非 Javadoc)
	 * @see com.zennolor.avc.diga.theaterremote2012.widget.IImageButtonWithAction#onLongPress(com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction)
	 */
	@Override
	public boolean onLongPress(ImageButtonWithAction sender) {
		return false;
	}
	public void setDelegate(IRootLayout delegate) {
		// RootLayout never calls the delegate itself; subclasses such as ShakeLayout notify it,
		// and end sets it back to null.
		mDelegate = delegate;
	}
	/**
	 * 初期設定が有効になった時に実行されるコード
	 * <br>タッチリスナーを設定
	 * @param parent 親アクティビティー 
	 */
	public void start(RootActivity parent) {
		// start must run before clicks count: onClick ignores events while mParent is null, and
		// adding the delegate is what routes button events to this layout.
		mParent = parent;
		ImageButtonWithAction.addDelegate(this);
	}
	/**
	 * 終了時に実行されるコード
	 * <br>タッチリスナーを削除
	 */
	public void end() {
		// 終了場合
		mIsEnd = true;
		// Unregistering first stops button callbacks during teardown; unbindLayout then empties
		// every nested group, so the layout has no children left afterwards.
		ImageButtonWithAction.removeDelegate(this);
		unbindLayout(this);
		mParent = null;
		mDelegate = null;
		if (mFontList != null) {
			mFontList.clear();
		}
		if (mExceptList != null) {
			mExceptList.clear();
		}
		if (mExceptVGList != null) {
			mExceptVGList.clear();			
		}
		// メモリーの回収を促す。
		System.gc();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mIsEnd = true;
		// Leaving the window calls end, so end can run both from a caller and from here.
		end();
	}
	/**
	 * Activityの復帰時に実行されるコード
	 */
	public void onRestart() {
		
	}
	/**
	 * Activityが再開したときに実行されるコード
	 */
	public void onResume() {
		
	}
	/**
	 * Activityが休止した時に実行されるコード
	 */
	public void onPause() {
		
	}
	/**
	 * コンフィギュレーションが変わった場合に実行される
	 * @param newConfig 新しいコンフィギュレーション
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	}
	/**
	 * Activityがフォーカス（ウインドウフォーカス、ウインドウ表示）を得た時に呼ばれるメソッド
	 * 
	 * @param hasFocus : フォーカスの状態
	 */
	public void onActivityFocusChanged(boolean hasFocus) {
	}
	/**
	 * サーバーからの応答がなかった場合に呼び出される
	 * @param sender 呼び出し元
	 */
	@Override
	public void onCancel(HttpCom sender) {
		
	}
	/**
	 * サーバーからの応答が完了したことを通知するイベント
	 * @param sender 呼び出し元
	 */
	@Override
	public void onResponse(HttpCom sender) {
		
	}
	/**
	 * ファイナライズ処理
	 * @throws Throwable エラーが発生
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	/**
	 * 変換から外すViewを追加する
	 * @param view 追加するView
	 */
	protected void addExceptView(View view) {
		// The list is created on first use, and the contains check keeps each view in it at most
		// once.
		if (mExceptList == null) {
			mExceptList = new ArrayList<View>();
		}
		if (!mExceptList.contains(view)) {
			mExceptList.add(view);
		}
	}
	/**
	 * 変換から外すViewGroupを追加する　<br>
	 * 注意：このViewGroupに属する子コントロールはリサイズされるが、元々変換から外しているコントロールは外されたまま状態を変更しない
	 * @param vg 追加するVewGroup
	 */
	protected void addExceptViewGroup(ViewGroup vg) {
		// Same lazy creation and duplicate check as addExceptView, for whole groups.
		if (mExceptVGList == null){
			mExceptVGList = new ArrayList<ViewGroup>();
		}
		if (!mExceptVGList.contains(vg)) {
			mExceptVGList.add(vg);
		}
	}
	/**
	 * 変換から外すViewを削除する
	 * @param view 外すView
	 */
	protected void removeExceptView(View view) {
		// A null list means nothing was ever excluded, so there is nothing to remove.
		if (mExceptList != null) {
			if (mExceptList.contains(view)) {
				mExceptList.remove(view);
			}
		}
	}
	/**
	 * 変換から外すViewGroupを削除する
	 * @param vg 外すViewGroup
	 */
	protected void removeExceptViewGroup(ViewGroup vg) {
		if (mExceptVGList != null) {
			if (mExceptVGList.contains(vg)) {
				mExceptVGList.remove(vg);
			}
		}
	}
	/**
	 * レイアウトを開放する
	 * @param view　対象のViewGroup  
	 */
	protected void unbindLayout(View view) {
		// This list only holds the bitmap of the view passed in; each child gets its own list in
		// its own recursive call.
		ArrayList<Bitmap>bmpList = new ArrayList<Bitmap>();

		if (view != null) {
			Drawable drawable = view.getBackground();
			if (drawable != null) {
				// Clearing the callback and unscheduling detaches the background drawable so that
				// it no longer calls back into the view.
				drawable.setCallback(null);
				view.unscheduleDrawable(drawable);
			}
			// 画像コントロールの場合は画像を解放対象にする
			if (view instanceof ImageView) {
				ImageView iv = (ImageView)view;
				drawable = iv.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bmp = (BitmapDrawable)drawable;
					Bitmap temp = bmp.getBitmap();
					if (temp != null) {
						// 非表示にしてから再利用しないようにする
						bmp.setVisible(false,  false);
						// 後で解放するためにデコード済み画像を保存
						bmpList.add(temp);
					}
				}
				// The ImageView's drawable is cleared after its bitmap has been queued for
				// release.
				iv.setImageDrawable(null);
			}
		}
		// ViewGroupの場合は子供もViewを捜査
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			// Children are unbound before removeAllViews so they can still be reached with
			// getChildAt; an exception from the removal is printed and ignored.
			for (int i = 0; i < vg.getChildCount(); i++) {
				unbindLayout(vg.getChildAt(i));
			}
			try {
				vg.removeAllViews();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// Non-group views are hidden with GONE rather than removed from their parent.
			view.setVisibility(View.GONE);
		}
		// Lollipop未満の場合のみリサイクルする。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later the collected bitmaps are not recycled; only the list is
			// cleared.
			for (int i = 0; i < bmpList.size(); i++) {
				Bitmap bmp = bmpList.get(i);
				if ((bmp != null) && (!bmp.isRecycled())) {
					bmp.recycle();
				}
			}
		}
		bmpList.clear();
	}
	/**
	 * メニューバックが押された場合の処理
	 * @param moreSelected trueなら選択中のオブジェクトをクリアする
	 * @return 選択をクリアした場合は2 それ以外は1
	 */
	public int onBackPressed(boolean moreSelected) {
		boolean rc = false;
		int result;
		
		// Returns 2 only when moreSelected is true and a CURDATA_MORE_REMOCON object existed and
		// was cleared. For example, moreSelected false always gives 1.
		if (moreSelected) {
			// 選択階層があるなら、選択をクリア
			if (mManager.getCurrentObject(DefineValues.CURDATA_MORE_REMOCON) != null) {
				mManager.setCurrentObject(DefineValues.CURDATA_MORE_REMOCON, null);
				rc = true;
			}
		}
		if (rc)
			result = 2;
		else
			result = 1;
		return result;
	}
	/**
	 * メニュー項目の有効/無効を判定する
	 * @param itemId 項目ID
	 * @return 判定結果（既定は3）
	 */
	public int isEnableMenuItem(int itemId) {
		// The menu and action queries return fixed defaults: 3, 0 and 1. Subclasses override them
		// with screen-specific answers.
		return 3;
	}
	/**
	 * メニュー項目が選択された場合に呼び出される
	 * @param itemId 選択された項目ID
	 * @return 処理結果（既定は0）
	 */
	public int onSelectMenuItem(int itemId) {
		return 0;
	}
	/**
	 * アクションの処理可能判定
	 * @param actionId アクションID
	 * @return 判定結果（既定は1）
	 */
	public int isAction(int actionId) {
		return 1;
	}
	/**
	 * レイアウトのリサイズ
	 * ViewGroupの子供をすべて変換
	 * @param wRatio 横拡張率
	 * @param hRatio 縦拡張率
	 */
	protected void repositionControl(float wRatio, float hRatio) {
		// Starts the walk at this layout with a null flag list, so both image matrices and text
		// sizes are scaled.
		repositionViewGroup(this, wRatio, hRatio, null);
	}
	/**
	 * レイアウトのリサイズ
	 * ViewGroupの子供をすべて変換
	 * @param ratio 縦横の拡張率
	 */
	protected void repositionControl(float ratio) {
		// Uniform scaling: with ratio 1.5, a child at left 100 and top 40 moves to 150 and 60.
		repositionControl(ratio, ratio);
	}
	/**
	 * レイアウトのリサイズ
	 * @param vg 対象のViewGroup
	 * @param wRatio 横拡張率
	 * @param hRatio 縦拡張率
	 * @param resizeList 変換を除く対象リスト
	 */
	protected void repositionViewGroup(ViewGroup vg, float wRatio, float hRatio, ArrayList<Integer>resizeList) {
		if (vg == null) {
			return;
		}
		if (mExceptVGList != null) {
			// An excluded group is still moved and sized by its parent's loop through
			// repositionView, but this early return leaves all of its children unchanged.
			if (mExceptVGList.contains(vg)) {
				return; // この段は読み飛ばす。
			}
		}
		if (mFontList == null) {
			// Created here because changeTextSize reads mFontList without a null check.
			mFontList = new ArrayList<View>();
		}
		
		int ViewCount = vg.getChildCount();
		// Each child is repositioned before its own children are. Child coordinates are relative
		// to their parent, so nested views are scaled inside the already scaled parent.
		for (int i = 0; i < ViewCount; i++) {
			View view = vg.getChildAt(i);
			// 子供がGroupならば、サイズ変更のフラグ
			boolean ViewGrouping = view instanceof ViewGroup;
			// この物に対するRatioの適用
			repositionView(vg, view, wRatio, hRatio, resizeList);
			if (ViewGrouping) {
				repositionViewGroup((ViewGroup)view, wRatio, hRatio, resizeList);
			}	
		}
	}
	/**
	 * レイアウトのリサイズ
	 * @param parent 対象のビューの親
	 * @param view 対象のビュー
	 * @param wRatio 横拡張率
	 * @param hRatio 縦拡張率
	 * @param resizeList 変換を除く対象のID
	 */
	protected void repositionView(ViewGroup parent, View view, float wRatio, float hRatio, ArrayList<Integer>resizeList) {
		// 縮小をしないViewの場合
		if (view == null) {
			return;
		}
		// A view in mExceptList keeps its position, size, image matrix and text size.
		if (mExceptList != null) {
			if (mExceptList.contains(view)) {
				return; // この物は拡大・縮小の対象にしない。
			}
		}
		float vx;
		float vy;
		float vw;
		float vh;

		//スクロールビュー判定するのでサイズ変更しないようにする
		if (view instanceof ScrollView) {
		    // Vertical scroll views get a scaled origin but take this root layout's current width
		    // and height as their size. For example, left 20 with ratio 2 and a root width of 480
		    // gives left 40 and right 520.
		    vx = view.getLeft() * wRatio;
	        vy = view.getTop() * hRatio;
	        int w = getWidth();
	        int h = getHeight();
			view.layout((int)vx, (int)vy, (int)(w + vx), (int)(h + vy));
			return;
		}
		//スクロールビュー（横スクロール）判定するのでサイズ変更しないようにする
		if (view instanceof HorizontalScrollView) {
		    // Horizontal scroll views are handled the same way: scaled origin, sized to this
		    // layout's width and height.
		    vx = view.getLeft() * wRatio;
	        vy = view.getTop() * hRatio;
	        int w = getWidth();
	        float h = getHeight();
			view.layout((int)vx, (int)vy, (int)(w + vx), (int)(vy + h));
			return;
		}
		if (view instanceof SurfaceView) {
			// SurfaceViewは変換の対象にしない。
			return; 
		}
	    // Origin and size both scale, then truncate to int. For example, left 10 and width 101 at
	    // ratio 1.5 give left 15 and right 166, since 15 + 151.5 is cut to 166.
	    vx = view.getLeft() * wRatio;
        vy = view.getTop() * hRatio;
        vw = view.getWidth() * wRatio;
        vh = view.getHeight() * hRatio;
        
		view.layout((int)vx, (int)vy, (int)(vx + vw), (int)(vy + vh));
		// resizeList holds the NORESIZE_MTX and NORESIZE_TXT flag values; null means both the
		// image matrix and the text are scaled. Text follows hRatio only.
		if ((resizeList == null) || (!resizeList.contains(NORESIZE_MTX))) {
			changeImageOnImageView(view, wRatio, hRatio);
		}
		if ((resizeList == null) || (!resizeList.contains(NORESIZE_TXT))) {
			changeTextSize(view, hRatio);
		}
		// Re-measuring after layout makes a TextView's measured size match its new bounds.
		changeMeasure(view);
	}
	/**
	 * サイズの変更を予定されたサイズを再計算する。
	 * @param view 再計算するView
	 */
	private void changeMeasure(View view) {
		if (view == null) {
			return;
		}
		// Only TextViews are measured, with EXACTLY specs equal to their width and height after
		// layout; any exception is swallowed.
		if (view instanceof TextView) {
			try {
				int width = view.getWidth();
				int height = view.getHeight();
				view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			} catch (Exception e) {
				
			}
		}
	}
	/**
	 * テキストサイズ変更を適用する。
	 * @param view 変更を適用するView
	 * @param hRatio 縦拡張率
	 */
	private void changeTextSize(View view, float hRatio) {
		if (view == null)
			return;
		if (view instanceof TextView) {
			// A view already in mFontList is skipped, so repeated resizes do not compound. For
			// example, 20px text at hRatio 1.5 becomes 30px once and stays there on later passes,
			// until end empties the list.
			if (!mFontList.contains(view)) {
				mFontList.add(view);
				try {
					TextView tv = (TextView)view;
					float fontsize = tv.getTextSize() * hRatio;
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				}
				catch (Exception e) {

				}
			}
		}
	}
	/**
	 * ImageViewに対するマトリクスの変換
	 * @param view ImageViewに相当するView
	 * @param wRatio 横倍率
	 * @param hRatio 縦倍率
	 */
	private void changeImageOnImageView(View view, float wRatio, float hRatio) {
		if (view == null) {
			return;
		}
		// 画像コントロールの場合のみ
		if (view instanceof ImageView) {
			// マトリクス操作種別をdefault＝操作するから
			Boolean isSetMatrixWhenResize = true;
			try {
				// A view class with a public no-argument isSetMatrixWhenResize decides for itself;
				// if the lookup or call fails, the default of true applies.
				Method method = view.getClass().getMethod("isSetMatrixWhenResize");
				isSetMatrixWhenResize = (Boolean)method.invoke(view);
			} catch (Exception e) {
				// メソッドがない場合はデフォルト（操作する）
			}
			// マトリクス操作が許可（デフォルト）の場合
			if (isSetMatrixWhenResize)
			{
				try {
					ImageView iv = (ImageView)view;
					Matrix ma = new Matrix();
					// The new matrix replaces any earlier image matrix rather than combining with
					// it. ImageView only applies it when the scale type is MATRIX.
					ma.setScale(wRatio, hRatio);
					iv.setImageMatrix(ma);
				}
				catch (Exception e) {

				}
			}
		}
	}
}
