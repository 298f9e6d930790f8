/*
 * Hosts a row of up to five tab buttons and a frame that shows one inflated remote-control layout
 * (a RootLayout) at a time. init reads the button attribute strings from the shared CentralManager
 * and tags the buttons, and in portrait it may turn the fifth slot into a More button. It also
 * restores the layout last shown in the current orientation, and changeRemoconView resolves a
 * button's tag to a layout id that changeRemocon swaps into the frame. Lifecycle, back-key and
 * options-menu events are forwarded to the current layout, which can ask for a reload through flag
 * bits. Beside this, a shake filter on sensor events sends a stored command, saved timer entries
 * are scheduled on background Timers and their commands are sent on the main thread, and drag and
 * drop from the edit layout swaps the tags of the top buttons and saves the result.
 */
package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.HttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.TransferDeviceState;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;
import com.zennolor.avc.diga.theaterremote2012.widget.DragLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.EditViewLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.IDragLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.IImageButtonWithAction;
import com.zennolor.avc.diga.theaterremote2012.widget.IRootLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.ImageButtonWithAction;
import com.zennolor.avc.diga.theaterremote2012.widget.MoreViewLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.RootLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.ShakeLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.TimerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives button clicks as the delegate registered in onCreate, child-layout events as each
 * layout's delegate set in changeRemocon, drag progress from DragLayout, sensor events through the
 * Utility registration in startShake, and timer callbacks through NotifyThread.
 */
public class MainTabActivity extends RootActivity implements IImageButtonWithAction, IRootLayout, IDragLayout, SensorEventListener, INotifyThread
{
    /**
     * Base name passed to getResourceId with the "V:" prefix each time a button or layout tag is
     * resolved to a layout resource id.
     */
    private static final String FULL_REMOCON = "fullremote_view";
    /**
     * The what code passed to NotifyThread.handlingOnMainThread for timer entries;
     * processingOnMainThread acts only on this code.
     */
    private static final int sTimerKick = 1;

    /**
     * Suffix passed to getResourceId only when Utility.isIPOD() is false; otherwise an empty
     * string is passed in its place.
     */
    private static final String FULL_REMOCONUSB = "_usb";

    /**
     * Tag given to the fifth slot when it becomes the More button; it is resolved like any other
     * tag, so "V:" selects the more list layout and "T:" its title.
     */
    private static final String MORE_ATTR = "T:tabview_btn_more,V:more_view,I:tab_menu";

    /**
     * Shared singleton that stores the selected tab id per orientation and the item picked from
     * the More list, so both survive the rebuild in onConfigurationChanged.
     */
    private CentralManager mManager = CentralManager.getInstance();

    private ImageButtonWithAction mMoreBtn = null;
    private ImageButtonWithAction mFirstBtn = null;
    private ImageButtonWithAction mSecondBtn = null;
    private ImageButtonWithAction mThirdBtn = null;
    private ImageButtonWithAction mFourthBtn = null;
    private ImageButtonWithAction mFifthBtn = null;
    /**
     * Filled by init with all five slots in order, the fifth whether it acts as More or as a fifth
     * tab; the drag handlers loop only to length - 1, so that slot is never a drop target.
     */
    private ImageButtonWithAction[] mBtnArray = null;

    /**
     * Bitmap copy of the pressed button shown while dragging; created when a drag starts and
     * recycled in onTouchEnd.
     */
    private Bitmap mDragImage = null;

    /**
     * Smoothed change of the sensor magnitude; a shake is detected when it exceeds 7.
     */
    private float mAccel = 0;
    private float mAccelCurrent = SensorManager.GRAVITY_EARTH;
    private float mAccelLast = SensorManager.GRAVITY_EARTH;
    /**
     * Time of the last command sent by a shake; 0 after startShake, so the first shake is never
     * held back by ACTION_SHAKE_DELAY.
     */
    private long mAccelTime = 0;

	/**
	 * Timers started by startTimerEvent, one per scheduled entry; null until the first call.
	 */
	private ArrayList<Timer> mTimers = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_frame);

        // init looks up views in main_frame, so it must run after setContentView.
        init();
        // Registers this activity as a delegate, so button clicks reach onClick.
        ImageButtonWithAction.addDelegate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        RootLayout rl = getCurrentLayout();
        if (rl != null)
        {
            // The old layout is told about the change before it is ended and removed below.
            rl.onConfigurationChanged(newConfig);
        }
        // The whole frame is rebuilt so the new orientation's resources and button set are used;
        // init then restores the tab stored for this orientation.
        removeCurrentLayout();
        setContentView(R.layout.main_frame);

        init();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        RootLayout rl = getCurrentView();
        if (rl != null)
        {
            // Forwarded to the layout currently in the frame, if any.
            rl.onRestart();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Both settings are read again on every resume, so changes made on other screens take
        // effect; startTimerEvent cancels earlier timers before it schedules new ones.
        startShake();
        startTimerEvent();

        RootLayout rl = getCurrentView();
        if (rl != null)
        {
            rl.onResume();
        }
    }
    
    @Override
    protected void onPause()
    {
        // When the activity is finishing, the delegates are cleared and the layout is ended and
        // removed; the frame is then empty, so the rl.onPause call below does not run in that
        // case.
        if (isFinishing())
        {
        	ImageButtonWithAction.clearDelagate();
            removeCurrentLayout();
        }
        
        super.onPause();

        RootLayout rl = getCurrentView();
        if (rl != null)
        {
            rl.onPause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        RootLayout rl = getCurrentView();
        if (rl != null)
        {
            // Forwarded to the current layout so it can react to focus changes.
            rl.onActivityFocusChanged(hasFocus);
        }
    }

    /**
     * Looks up the same view as getCurrentLayout: the RootLayout inside the first child of
     * main_view_area, or null if there is no frame or no child.
     */
    private RootLayout getCurrentView()
    {
        RootLayout layout = null;
        FrameLayout mainView = (FrameLayout) findViewById(R.id.main_view_area);
        if (mainView != null)
        {
            ViewGroup current = (ViewGroup) mainView.getChildAt(0);
            if (current != null)
            {
                layout = (RootLayout) current
                        .findViewById(R.id.tab_main_view);
            }
        }
        return layout;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Sensor listening and timers stop while the activity is not visible; onResume sets both
        // up again.
        Utility.removeOrientationSensor(this, this);

        clearTimerEvent();
    }

    // //////////////////////////////////////////////
    // event call back methods
    // //////////////////////////////////////////////

    // 短いクリック/タッチアップ 通知
    @Override
    public boolean onClick(ImageButtonWithAction sender)
    {
        boolean ret = true;

        // The top-right button only sends the power command and does not switch the layout.
        if (sender.getId() == R.id.main_top_right_button)
        {
            Utility.sendCommand(this, R.string.COMMAND_POWER, null);
        }
        else if (sender.isChild(findViewById(R.id.main_button_area)))
        {
            changeRemoconView(sender, true);
        }
        else
        {
            ret = false;
        }
        
        return ret;
    }

    /**
     * Chooses the layout for sender. When sender is the More button and an item picked from the
     * More list is stored, moreCheck with More already active clears that item, and the recursive
     * call then goes to the else branch and shows the more list from MORE_ATTR. Otherwise the
     * stored item is shown. Example: with tab 2 checked, a tap on More shows the stored item
     * directly; a second tap on More returns to the list.
     */
    private void changeRemoconView(ImageButtonWithAction sender, boolean moreCheck)
    {
        String preRemocon = (String) mManager.getCurrentObject(DefineValues.CURDATA_MORE_REMOCON);

        if ((sender == mMoreBtn) && (preRemocon != null))
        {
            // isMoreButtonChecked is true when none of the first four tabs is checked, which in
            // portrait with a More button means More is the active tab.
            if (moreCheck && isMoreButtonChecked())
            {
                mManager.setCurrentObject(DefineValues.CURDATA_MORE_REMOCON, null);
                changeRemoconView(mMoreBtn, true);
            }
            else
            {
                int resId = mManager.getResourceId(
                        this,
                        preRemocon,
                        "V:",
                        FULL_REMOCON,
                        (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
                changeButtonState(sender);
                changeRemocon(resId);
            }
        }
        else
        {
            int resId = mManager.getResourceId(
                    this,
                    (String) sender.getTag(),
                    "V:",
                    FULL_REMOCON,
                    (Utility.isIPOD() ? "" : FULL_REMOCONUSB));

            // A tag that resolves to no layout leaves both the buttons and the frame unchanged.
            if (resId > 0)
            {
                changeButtonState(sender);
                changeRemocon(resId);
            }
        }
    }

    // 長押し 通知
    @Override
    public boolean onLongPress(ImageButtonWithAction sender)
    {

        // Long presses are not handled here.
        return false;
    }

    /**
     * Looks only at the first four slots; it is true when none of them is checked, including when
     * all of them are null.
     */
    private boolean isMoreButtonChecked()
    {
        return ((mFirstBtn == null || !mFirstBtn.isChecked())
                && (mSecondBtn == null || !mSecondBtn.isChecked())
                && (mThirdBtn == null || !mThirdBtn.isChecked()) && (mFourthBtn == null || !mFourthBtn
                .isChecked()));
    }

    /**
     * Returns the first checked button in slot order, ending with More, or null if none is
     * checked.
     */
    private ImageButtonWithAction getCurrentButton()
    {
        return (mFirstBtn != null && mFirstBtn.isChecked()) ? mFirstBtn
                : (mSecondBtn != null && mSecondBtn.isChecked()) ? mSecondBtn
                        : (mThirdBtn != null && mThirdBtn.isChecked()) ? mThirdBtn
                                : (mFourthBtn != null && mFourthBtn
                                        .isChecked()) ? mFourthBtn
                                        : (mFifthBtn != null && mFifthBtn
                                                .isChecked()) ? mFifthBtn
                                        : (mMoreBtn != null && mMoreBtn
                                                .isChecked()) ? mMoreBtn
                                                : null;
    }

    // ////////////////////////////////////
    // private method

    // 指定リソースIDのレイアウトに切り替える
    private void changeRemocon(int resMainId)
    {
        // 古いレイアウトとビューを削除
        System.gc();

        // A zero or negative id is ignored and the current layout stays.
        if (resMainId > 0)
        {
            // The old layout gets end() before it is removed, as in removeCurrentLayout.
            FrameLayout mainView = (FrameLayout) findViewById(R.id.main_view_area);
            ViewGroup oldLayout = (ViewGroup) mainView.getChildAt(0);
            if (oldLayout != null)
            {
                RootLayout rootLayout = (RootLayout) oldLayout
                        .findViewById(R.id.tab_main_view);
                if (rootLayout != null)
                {
                    rootLayout.end();
                }
            }
            mainView.removeAllViews();

            // Inflated without a parent and then added as the single child of the frame, which
            // getCurrentLayout and getCurrentView rely on.
            View v = View.inflate(this, resMainId, null);
            mainView.addView(v);

            RootLayout root = (RootLayout) v
                    .findViewById(R.id.tab_main_view);
            // The root's tag is an attribute string; its "T:" part resolves to the title string
            // resource.
            String title = (String) root.getTag();
            // 新しいレイアウトのタイトルを取得して設定
            int resId = mManager.getResourceId(this, title,
                    "T:", null, null);
            if (resId > 0)
            {
                TextView tv = (TextView) findViewById(R.id.main_tab_title);
                if (tv != null)
                {
                    tv.setText(getResources().getString(resId));
                }
            }

            // サブタイトルの設定
            TextView tv = (TextView) findViewById(R.id.main_tab_subtitle);
            // A tag that contains "L:" shows the destination name as the subtitle; otherwise the
            // subtitle is hidden with INVISIBLE, so it keeps its space.
            if (tv != null
                    && title != null
                    && title.indexOf("L:") >= 0)
            {
                tv.setText(mManager.getDestinationName(this));
                tv.setVisibility(View.VISIBLE);
            }
            else if (tv != null)
            {
                tv.setVisibility(View.INVISIBLE);
            }

            // The delegate is set before start, so the layout already reports to this activity
            // while it starts.
            root.setDelegate(this);
            root.start(this);

            // The id is stored as a String under a separate key for each orientation, so portrait
            // and landscape each remember their own tab; init parses it back with Integer.valueOf.
            if (Utility.getOrientation(this) == Configuration.ORIENTATION_PORTRAIT)
            {
                mManager.setCurrentObject(DefineValues.CURDATA_SEL_TAB,
                        String.valueOf(resMainId));
            }
            else
            {
                mManager.setCurrentObject(DefineValues.CURDATA_SEL_RETRO,
                        String.valueOf(resMainId));
            }
        }
    }

    // 選択されたボタンと選択が解除したボタンのステートを切り替える
    private void changeButtonState(ImageButtonWithAction selected)
    {
        // Works like a radio group: only the selected button ends up checked, and a null or
        // unknown selected leaves all of them unchecked.
        if (mFirstBtn != null)
        {
            mFirstBtn.setChecked(mFirstBtn == selected);
        }
        if (mSecondBtn != null)
        {
            mSecondBtn.setChecked(mSecondBtn == selected);
        }
        if (mThirdBtn != null)
        {
            mThirdBtn.setChecked(mThirdBtn == selected);
        }
        if (mFourthBtn != null)
        {
            mFourthBtn.setChecked(mFourthBtn == selected);
        }
        if (mFifthBtn != null)
        {
            mFifthBtn.setChecked(mFifthBtn == selected);
        }
        if (mMoreBtn != null)
        {
            mMoreBtn.setChecked(mMoreBtn == selected);
        }
    }

    // 本レイアウトの初期化
    private void init()
    {
        TransferDeviceState.instance(true, this);

        // 上段ボタンのリソース設定
        String[] info = mManager.getCurrentTopButtonAttr(
                Utility.getOrientation(this), this);
        String[] all = mManager.getAllFuncButtonAttr(this);

        // Clears any layout left in the frame before the buttons are set up again.
        removeCurrentLayout();

        LinearLayout ll = (LinearLayout) findViewById(R.id.main_button_area);
        if (ll != null)
        {
            // The weight sum equals the number of buttons shown, so they share the width evenly;
            // it is raised by one when More is added.
            ll.setWeightSum(info.length);
        }

        ImageButtonWithAction currentBtn = null;

        int orientation = Utility.getOrientation(this);

        int currentId = 0;
        // A missing stored value (null) or a non-numeric one makes Integer.valueOf throw; the
        // catch turns that into 0, which means no remembered tab.
        try
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                currentId = Integer.valueOf((String) mManager
                        .getCurrentObject(DefineValues.CURDATA_SEL_TAB));
            }
            else
            {
                currentId = Integer.valueOf((String) mManager
                        .getCurrentObject(DefineValues.CURDATA_SEL_RETRO));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            currentId = 0;
        }

        // Each slot i takes info[i] when it exists and is hidden with GONE otherwise; a slot whose
        // tag resolves to currentId becomes currentBtn, and a later slot wins when two resolve to
        // the same id.
        mFirstBtn = (ImageButtonWithAction) findViewById(R.id.main_tabbtn_1);
        if (mFirstBtn != null)
        {
            if (info.length > 0)
            {
                mFirstBtn.setTag(info[0]);
                mFirstBtn.setVisibility(View.VISIBLE);

                int resId = mManager.getResourceId(this,
                        (String) mFirstBtn.getTag(), "V:",
                        FULL_REMOCON, (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
                if (currentId > 0 && currentId == resId)
                {
                    currentBtn = mFirstBtn;
                }
            }
            else
            {
                mFirstBtn.setVisibility(View.GONE);
            }
        }

        mSecondBtn = (ImageButtonWithAction) findViewById(R.id.main_tabbtn_2);
        if (mSecondBtn != null)
        {
            if (info.length > 1)
            {
                mSecondBtn.setTag(info[1]);
                mSecondBtn.setVisibility(View.VISIBLE);

                int resId = mManager.getResourceId(this,
                        (String) mSecondBtn.getTag(), "V:",
                        FULL_REMOCON, (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
                if (currentId > 0 && currentId == resId)
                {
                    currentBtn = mSecondBtn;
                }
            }
            else
            {
                mSecondBtn.setVisibility(View.GONE);
            }
        }

        mThirdBtn = (ImageButtonWithAction) findViewById(R.id.main_tabbtn_3);
        if (mThirdBtn != null)
        {
            if (info.length > 2)
            {
                mThirdBtn.setTag(info[2]);
                mThirdBtn.setVisibility(View.VISIBLE);

                int resId = mManager.getResourceId(this,
                        (String) mThirdBtn.getTag(), "V:",
                        FULL_REMOCON, (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
                if (currentId > 0 && currentId == resId)
                {
                    currentBtn = mThirdBtn;
                }
            }
            else
            {
                mThirdBtn.setVisibility(View.GONE);
            }
        }

        mFourthBtn = (ImageButtonWithAction) findViewById(R.id.main_tabbtn_4);
        if (mFourthBtn != null)
        {
            if (info.length > 3)
            {
                mFourthBtn.setTag(info[3]);
                mFourthBtn.setVisibility(View.VISIBLE);

                int resId = mManager.getResourceId(this,
                        (String) mFourthBtn.getTag(),
                        "V:", FULL_REMOCON, (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
                if (currentId > 0 && currentId == resId)
                {
                    currentBtn = mFourthBtn;
                }
            }
            else
            {
                mFourthBtn.setVisibility(View.GONE);
            }
        }

        // The fifth slot is held in temp because its role, fifth tab or More, is decided only
        // after the loop.
        ImageButtonWithAction temp = (ImageButtonWithAction) findViewById(R.id.main_tabbtn_5);
        if (temp != null)
        {
            if (info.length > 4)
            {
                temp.setTag(info[4]);
                temp.setVisibility(View.VISIBLE);
                int resId = mManager.getResourceId(this, (String) temp.getTag(),
                        "V:", FULL_REMOCON, (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
                if (currentId > 0 && currentId == resId)
                {
                    currentBtn = temp;
                }
            }
            else
            {
                temp.setVisibility(View.GONE);
            }
        }

        // More ボタンの設置
        if (all.length > info.length && orientation == Configuration.ORIENTATION_PORTRAIT && temp != null)
        {
            mMoreBtn = temp;
            mFifthBtn = null;
            mMoreBtn.setTag(MORE_ATTR);
            mMoreBtn.setVisibility(View.VISIBLE);
            ll.setWeightSum(info.length + 1);
        }
        else
        {
            mMoreBtn = null;
            mFifthBtn = temp;
        }

        // The fifth slot goes in at index 4 whichever role it has.
        mBtnArray = new ImageButtonWithAction[] { mFirstBtn, mSecondBtn,
                mThirdBtn, mFourthBtn, temp };

        // リモコンレイアウトの設置
        if (currentBtn != null)
        {
            changeRemoconView(currentBtn, true);
        }
        else if (mFirstBtn != null)
        {
            changeRemoconView(mFirstBtn, true);
        }

        // ネットワーク処理インジケータの設定
        ProgressBar pb = (ProgressBar) findViewById(R.id.main_net_progress);
        if (pb != null)
        {
            pb.setVisibility(View.INVISIBLE);
            HttpCom.setIndicator(pb);
        }
    }

    // 現在のレイアウトを削除する
    private void removeCurrentLayout()
    {
        // Ends the current layout before it is removed from the frame, and expects main_view_area
        // to be present.
        FrameLayout mainView = (FrameLayout) findViewById(R.id.main_view_area);
        ViewGroup oldLayout = (ViewGroup) mainView.getChildAt(0);
        if (oldLayout != null)
        {
            RootLayout rootLayout = (RootLayout) oldLayout
                    .findViewById(R.id.tab_main_view);
            if (rootLayout != null)
            {
                rootLayout.end();
            }
        }
        mainView.removeAllViews();
    }

    @Override
    public void onBackPressed()
    {
        // The current layout decides the result through flag bits and is told whether More is the
        // active tab.
        RootLayout r = getCurrentLayout();
        if (r != null)
        {
            int ret = r.onBackPressed(mMoreBtn != null && mMoreBtn.isChecked());
            // A reload shows the current tab again with moreCheck true, so from an item picked
            // under More, back returns to the more list.
            if ((ret & DefineValues.BACKPRESSED_RELOAD) == DefineValues.BACKPRESSED_RELOAD)
            {
                ImageButtonWithAction btn = getCurrentButton();
                if (btn != null)
                {
                    changeRemoconView(btn, true);
                }
            }
            // Both flags may be set, in which case the layout is reloaded and then the default
            // back handling runs as well.
            if ((ret & DefineValues.BACKPRESSED_OK) == DefineValues.BACKPRESSED_OK)
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    // //////////////////////////////////////////////////////
    // IRootLayout
    // //////////////////////////////////////////////////////
    @Override
    public int onEventNotification(RootLayout sender, Object value, Object param)
    {
        // The match is on the exact class, so subclasses of these layouts fall through and are
        // ignored; the method always returns 0.
        if (sender.getClass() == MoreViewLayout.class)
        {
            // value is the attribute string of the item picked in the more list; it is stored only
            // when it resolves to a layout, and moreCheck false makes changeRemoconView show it
            // rather than reset to the list.
            int resId = mManager.getResourceId(this, (String) value,
                    "V:", FULL_REMOCON, (Utility.isIPOD() ? "" : FULL_REMOCONUSB));
            if (resId > 0)
            {
                mManager.setCurrentObject(DefineValues.CURDATA_MORE_REMOCON, value);
                changeRemoconView(mMoreBtn, false);
            }
        }
        else if (sender.getClass() == EditViewLayout.class && value != null)
        {
            // param carries the drag phase: 0 starts a drag, 1 or 3 ends it, and any other code is
            // ignored.
            int code = (Integer) param;
            if (code == 0)
            {
                DragLayout dv = (DragLayout) findViewById(R.id.main_all_layout);

                if (dv != null)
                {
                    // The invisible ImageView carries a bitmap copy and the tag of the pressed
                    // button; onTouchEnd reads that tag through getDragView.
                    ImageButtonWithAction target = (ImageButtonWithAction) value;
                    ImageView iv = new ImageView(this);
                    mDragImage = target.getNewBitmap(
                            -1, null, false);
                    iv.setImageBitmap(mDragImage);
                    iv.setTag(target.getTag());
                    iv.setVisibility(View.INVISIBLE);

                    dv.addView(iv);
                    dv.startDragView(iv, this);
                }
            }
            else if (code == 1
                    || code == 3)
            {
                DragLayout dv = (DragLayout) findViewById(R.id.main_all_layout);
                dv.endDragView();
            }
        }
        else if (sender.getClass() == ShakeLayout.class)
        {
            // Shake settings changed, so the saved enable flag is read again and the listener is
            // added or removed.
            startShake();
        }
        else if (sender.getClass() == TimerLayout.class)
        {
            // Timer settings changed, so all timers are cancelled and scheduled again from the
            // saved entries.
            startTimerEvent();
        }

        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_view_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        boolean ret = false;

        RootLayout r = getCurrentLayout();
        if (r != null)
        {
            // The current layout rates each item: 1 shows it enabled, 2 shows it disabled, and any
            // other value hides it.
            int count = menu.size();
            for (int i = 0; i < count; i++)
            {
                int m = r.isEnableMenuItem(menu.getItem(i).getItemId());
                if (m == 1)
                {
                    menu.getItem(i).setEnabled(true);
                    menu.getItem(i).setVisible(true);
                    ret = true;
                }
                else if (m == 2)
                {
                    menu.getItem(i).setEnabled(false);
                    menu.getItem(i).setVisible(true);
                    ret = true;
                }
                else
                {
                    menu.getItem(i).setVisible(false);
                }
            }
        }

        // True only when at least one item is visible; with no current layout every item keeps its
        // state and false is returned.
        return ret;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        super.onMenuItemSelected(featureId, item);

        RootLayout r = getCurrentLayout();
        if (r != null)
        {
            // The SELECTEDITEM_RELOAD bit shows the current tab again with moreCheck false, so an
            // item picked under More stays shown.
            int ret = r.onSelectMenuItem(item.getItemId());
            if ((ret & DefineValues.SELECTEDITEM_RELOAD) == DefineValues.SELECTEDITEM_RELOAD)
            {
            	ImageButtonWithAction btn = getCurrentButton();
            	if (btn != null){
            		changeRemoconView(btn, false);
            	}
            }
            
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    // //////////////////////////////////////////////////
    // IDragLayout
    // //////////////////////////////////////////////////
    @Override
    public void onMoving(DragLayout sender, float x, float y)
    {
        // Only the first four slots are tested; the button under the pointer is checked and the
        // others unchecked as a highlight. The bounds come from getLocationOnScreen, so x and y
        // are used as screen coordinates.
        for (int i = 0; i < mBtnArray.length - 1; i++)
        {

            if (mBtnArray[i] != null)
            {
                int[] location = new int[2];
                mBtnArray[i].getLocationOnScreen(location);

                Rect rect = new Rect(location[0], location[1], location[0]
                        + mBtnArray[i].getWidth(), location[1]
                        + mBtnArray[i].getHeight());
                if (rect.contains((int) x, (int) y))
                {
                    mBtnArray[i].setChecked(true);
                }
                else
                {
                    mBtnArray[i].setChecked(false);
                }
            }
        }
    }

    @Override
    public void onTouchEnd(DragLayout sender, float x, float y)
    {
        // The tag set on the drag view in onEventNotification, that is, the tag of the button that
        // was pressed in the edit layout.
        String tag = (String) sender.getDragView().getTag();
        for (int i = 0; i < mBtnArray.length - 1; i++)
        {
            if (mBtnArray[i] != null)
            {
                int[] location = new int[2];
                mBtnArray[i].getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0]
                        + mBtnArray[i].getWidth(), location[1]
                        + mBtnArray[i].getHeight());
                if (rect.contains((int) x, (int) y))
                {
                    for (int m = 0; m < mBtnArray.length - 1; m++)
                    {
                        // Whichever button already holds the dragged tag takes the tag of the
                        // target button, so the two buttons swap and no tag ends up on two
                        // buttons. A button without a tag (the hidden fourth one on tablets)
                        // matches nothing.
                        if (tag.equals(mBtnArray[m].getTag()))
                        {
                            Object temp = mBtnArray[i].getTag();
                            mBtnArray[m].setTag(temp);
                            mManager.setCurrentTopButtonAttr(m, (String) temp);
                            break;
                        }
                    }
                    // The drop target takes the dragged tag, and the new order is stored at the
                    // same index as mBtnArray and saved. Example: dragging the tag of slot 0 onto
                    // slot 2 gives slot 0 the old tag of slot 2, and slot 2 the dragged tag. A
                    // drop outside the four slots changes nothing.
                    mBtnArray[i].setChecked(false);
                    mBtnArray[i].setTag(tag);
                    mManager.setCurrentTopButtonAttr(i, tag);
                    mManager.save(this);
                    break;
                }
            }
        }

        // The drag bitmap is recycled after every drop, whether or not it landed on a button.
        if (mDragImage != null && !mDragImage.isRecycled())
        {
            mDragImage.recycle();
            mDragImage = null;
        }
    }

    /**
     * Returns the RootLayout inside the frame's single child, or null when there is no frame or no
     * child.
     */
    private RootLayout getCurrentLayout()
    {
        FrameLayout mainView = (FrameLayout) findViewById(R.id.main_view_area);
        if (mainView != null)
        {
            ViewGroup currentLayout = (ViewGroup) mainView.getChildAt(0);
            if (currentLayout != null)
            {
                return (RootLayout) currentLayout
                        .findViewById(R.id.tab_main_view);
            }
        }
        return null;

    }

    // /////////////////////////////////////////////////
    // SensorEventListener
    // /////////////////////////////////////////////////
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        RootLayout r = getCurrentLayout();
        // Events are skipped until ACTION_SHAKE_DELAY ms have passed since the last command sent,
        // and they are tested only when there is no layout or the current layout returns 1 for
        // ISACTION_SHAKE.
        if ((System.currentTimeMillis() - mAccelTime) >= DefineValues.ACTION_SHAKE_DELAY
                && (r == null || r.isAction(DefineValues.ISACTION_SHAKE) == 1))
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            mAccelLast = mAccelCurrent;
            // The magnitude of the three values is compared with the previous one, and mAccel
            // keeps 90% of its old value plus the new change. Example: from rest at GRAVITY_EARTH
            // (about 9.81), a reading of magnitude 20 adds about 10.19 and passes 7, while a
            // reading of 15 adds about 5.19 and does not on its own.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            mAccel = mAccel * 0.9f + delta;
            if (mAccel > 7)
            {
                // After a detection the filter is reset to the resting baseline, so the next
                // change is measured from rest.
                mAccel = 0;
                mAccelCurrent = SensorManager.GRAVITY_EARTH;
                mAccelLast = SensorManager.GRAVITY_EARTH;

                // The saved shake info is an attribute string whose "C:" part resolves to the
                // command string resource; nothing happens if none is saved or if it does not
                // resolve.
                String info = mManager.getSaveData(this,
                        DefineValues.SAVEDATA_SHAKE_INFO, null);
                if (info != null)
                {
                    int resId = mManager.getResourceId(this, info,
                            "C:", null, null);
                    if (resId > 0)
                    {
                        // The trailer command starts Trailer instead of sending a command; only
                        // the send branch updates mAccelTime, so the trailer path does not start
                        // the delay.
                        if (resId == R.string.COMMAND_PLAYBACK_TRAILER)
                        {
                            Trailer trailer = new Trailer();
                            trailer.start(this);
                        }
                        else
                        {
                            Utility.sendCommand(this, resId, null);
                            mAccelTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    private void startShake()
    {
        // Only the saved value "1" enables shaking; the default "0" or any other value removes the
        // listener.
        if (mManager.getSaveData(this, DefineValues.SAVEDATA_SHAKE_ENABLE, "0")
                .equals("1"))
        {
            Utility.setOrientationSensor(this, this);

            // Resets the filter so that a fresh start does not count earlier motion, and clears
            // mAccelTime so no delay applies.
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
            mAccelTime = 0;
        }
        else
        {
            Utility.removeOrientationSensor(this, this);
        }
    }

    // /////////////////////////////////////////////////////////////
    // タイマーイベント処理
    // /////////////////////////////////////////////////////////////
    protected void clearTimerEvent()
    {
        // Cancels and forgets every scheduled timer; it does nothing before the first
        // startTimerEvent.
        if (mTimers != null)
        {
            for (Timer item: mTimers)
            {
                item.cancel();
            }
            mTimers.clear();
        }
    }

    private void startTimerEvent()
    {
        // Clearing first keeps repeated calls from onResume and from TimerLayout notifications
        // from scheduling the same entry twice.
        clearTimerEvent();

        if (mTimers == null)
        {
            mTimers = new ArrayList<Timer>();
        }
        if (mManager.getSaveData(this, DefineValues.SAVEDATA_TIMER_ENABLE, "0")
                .equals("1"))
        {
            String value = mManager.getSaveData(this,
                    DefineValues.SAVEDATA_TIMER_INFO, null);
            if (value != null)
            {

                // The saved info holds entries separated by "!", and the "M:" part of each is
                // parsed as epoch milliseconds.
                String[] items = value.split("!");
                for (int i = 0; i < items.length; i++)
                {
                    // A missing or non-numeric "M:" part throws and is caught, which skips only
                    // that entry.
                    try
                    {
                        String datetime = mManager.getTagString(items[i],
                                "M:");
                        Date date = new Date(Long.parseLong(datetime));

                        // Only times accepted by Utility.isDatetimeInCurrentAndJust get a Timer of
                        // their own, and the whole entry string is handed to the task.
                        if (Utility.isDatetimeInCurrentAndJust(date))
                        {
                            Timer t = new Timer();
                            t.schedule(new EventTask(items[i]), date);
                            mTimers.add(t);
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread and only hands its entry string on to timerEventProc.
     */
    class EventTask extends TimerTask
    {
        private String mCommand;

        public EventTask(String command)
        {
            mCommand = command;
        }

        @Override
        public void run()
        {
            timerEventProc(mCommand);
        }
    }

    protected void timerEventProc(String command)
    {
        // Passes the entry and sTimerKick to NotifyThread.handlingOnMainThread;
        // processingOnMainThread checks for that same code.
        NotifyThread.handlingOnMainThread(this, command, sTimerKick, 0L, false);
    }

    // /////////////////////////////////
    // インタフェース INotifyThread 実装
    // /////////////////////////////////
    @Override
    public boolean preMethod(NotifyThread sender, int procId)
    {
        // The background-work callbacks of INotifyThread are not used here; only
        // processingOnMainThread acts.
        return false;
    }

    @Override
    public boolean runMethod(NotifyThread sender, int procId)
    {
        return false;
    }

    @Override
    public void endMethod(NotifyThread sender, int procId)
    {
    }

    @Override
    public void exceptionMethod(NotifyThread sender, int procId)
    {
    }

    @Override
    public void processingOnMainThread(Object arg, int what)
    {
        // A timer command is sent only when a layout is shown and it returns 1 for ISACTION_TIMER,
        // unlike shaking, which also fires with no layout.
        if (what == sTimerKick)
        {
            String command = (String) arg;
            RootLayout l = getCurrentLayout();
            if (l != null
                    && l.isAction(DefineValues.ISACTION_TIMER) == 1)
            {
                // The command comes from the "C:" part of the entry string that was scheduled.
                int resId = mManager.getResourceId(this, command,
                        "C:", null, null);
                Utility.sendCommand(this, resId, null);
            }
        }
    }
    
    /////////////////////////////////////////
    ///IImageButtonWithAction 実装
    /////////////////////////////////////////

    // タッチダウン 通知
    @Override
    public boolean onTouchDown(ImageButtonWithAction sender)
    {
        // Returns false for every button; touch-down is not acted on here.
        return false;
    }

    // タッチアップ 通知
    @Override
    public boolean onTouchUp(ImageButtonWithAction sender)
    {
        // Returns false for every button; clicks are handled in onClick instead.
        return false;
    }

}
