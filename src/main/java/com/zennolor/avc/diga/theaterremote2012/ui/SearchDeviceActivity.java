package com.zennolor.avc.diga.theaterremote2012.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.core.CentralManager;
import com.zennolor.avc.diga.theaterremote2012.util.DefineValues;
import com.zennolor.avc.diga.theaterremote2012.util.DeviceInfo;
import com.zennolor.avc.diga.theaterremote2012.util.HttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.IHttpCom;
import com.zennolor.avc.diga.theaterremote2012.util.INotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.ISearchDevice;
import com.zennolor.avc.diga.theaterremote2012.util.NotifyThread;
import com.zennolor.avc.diga.theaterremote2012.util.SearchDeviceOnUPnP;
import com.zennolor.avc.diga.theaterremote2012.util.Utility;

import java.util.ArrayList;

import org.cybergarage.upnp.Device;

/**
 * Search results arrive on worker threads; every touch of the device list is synchronized on
 * mDeviceList, and changes to the adapter happen in processingOnMainThread.
 */
public class SearchDeviceActivity extends RootActivity implements ISearchDevice, INotifyThread, IHttpCom, AdapterView.OnItemClickListener {
	private static final int sReqDest = 0;
	private int mMessageLateId = 0;
	private ProgressBar mProgressBar = null;
	private SearchDeviceOnUPnP mSearch = null;
	private ListView mDeviceList = null;
	private CentralManager mManager = CentralManager.getInstance();
	private Boolean mAutoEnable = true;
	private Boolean mShowMsg = false;
	/*
	 * Common methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Call the inherited function.
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.search_frame);

		// Checking the state of the first boot
		if (mManager.isFirstStart(this)) {
			// Launch destination selection screen
			Intent intent = new Intent(this, DestinationActivity.class);
			// The layout stays hidden until onActivityResult for this request code makes it
			// visible; isActive relies on that visibility.
			startActivityForResult(intent,sReqDest);
			// Hide the screen elements until a destination is selected.
			ViewGroup vg = (ViewGroup)findViewById(R.id.super_main_layout);
			vg.setVisibility(View.INVISIBLE);
		} else {
			// Display the screen element
			ViewGroup vg = (ViewGroup)findViewById(R.id.super_main_layout);
			vg.setVisibility(View.VISIBLE);
		}

		// Device list (initialization)
		mDeviceList = (ListView)findViewById(R.id.search_device_list);
		DeviceListAdapter adapter = new DeviceListAdapter(this, R.id.search_device_list);
		mDeviceList.setAdapter(adapter);
		mDeviceList.setOnItemClickListener(this);

		// Progress bar
		mProgressBar = (ProgressBar)findViewById(R.id.search_net_progress);
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		// start searching
		startFinding();
	}
	/*
	 * Judge for display active?
	 * [return] true=active, false=In the background
	 */
	private boolean isActive() {
		// Visibility of the main layout is used as the flag for whether the destination screen is
		// still in front.
		ViewGroup vg = (ViewGroup)findViewById(R.id.super_main_layout);
		return (vg.getVisibility() == View.VISIBLE);
	}
	/*
	 * Start searching for devices.
	 */
	private void startFinding() {
		// A search already running is not restarted; mSearch is cleared when the search ends, is
		// stopped, or a device is selected.
		if (mSearch == null) {
			// Clear the device list.
			synchronized (mDeviceList) {
				((DeviceListAdapter)mDeviceList.getAdapter()).clear();
				((DeviceListAdapter)mDeviceList.getAdapter()).notifyDataSetChanged();
				mDeviceList.invalidateViews();
			}
			// Wi-Fi Network status check
			if (!HttpCom.isWifiNetwork(this)) {
				// Show the message and the demo device
				processingOnMainThread(R.string.search_nowifi,0);
			} else {
				// Device Search Process
				mSearch = new SearchDeviceOnUPnP();
				// The search timeout is 70000 ms; finishSearching is called when it ends.
				mSearch.start(this, this, DefineValues.SEARCH_TIMEOUT);
				// Set progress bar
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.setIndeterminate(true);
				}
			}
		}
	}
	/*
	 * Start from the the thread to send an HTTP request of device information
	 * Note: thread
	 */
	@Override
	public void findDevice(Device device) {
		if (device != null) {
			synchronized (mDeviceList) {
				// Get the IP address from the URL.
				String ipAddr = HttpCom.splitIPAddrFromUrl(device.getLocation());
				// Create a device information.
				DeviceInfo di = new DeviceInfo();
				di.mDeviceName = device.getFriendlyName();
				di.mIPAddress = ipAddr;
				// Send an HTTP request.
				HttpCom http = new HttpCom(Utility.getCgiUrlForModel(ipAddr), this);
				http.setUserData(di);
				// The DeviceInfo travels as user data so that onResponse can tell which device and
				// which check phase a reply belongs to.
				http.send("", 70000, this, false, false, 0, false);
			}
		}
	}
	/*
	 * HTTP response process from the device
	 */
	@Override
	public void onResponse(HttpCom sender) {
		// Any parse failure, such as a short field list or a non-numeric value, is caught here and
		// the device is silently left out.
		try {
			ArrayList<String> res = sender.getResponseString();
			DeviceInfo di = (DeviceInfo)sender.getUserData();
			// mCheckPhase steps 0 → 1 → 2: model query, capability query, then added to the list.
			if (di.mCheckPhase == 0) {
				// Response to the model information request
				if (res != null && di != null && res.size() >= 2) {
					// The third comma field of the first line is the device number; with fewer
					// than three fields the index throws and the device is dropped.
					String deviceNumber = res.get(0).split(",")[2];
					if (!DefineValues.DEVICE_CHECK || deviceNumber.equals("0040")) {
						// Model information is stored in device information
						String[] split = res.get(1).split(",");
						if (split.length >= 4) {
							di.mDeviceKind = Integer.parseInt(split[0]);
							di.mCode = split[1];
							di.mExCode = deviceNumber;
							di.mSimpleName = split[3];
							// The fifth field is optional; with exactly four fields mConnectName
							// is left unchanged.
							if (split.length == 5) {
								di.mConnectName = split[4];
							}
							// Request the capability information next
							di.mCheckPhase = 1;
							HttpCom http = new HttpCom(Utility.getCgiUrlForFaculty(di.mIPAddress), this);
							http.setUserData(di);
							http.send("", 70000, this, false, false, 0, false);
						}
					}
				}
			} else if (di.mCheckPhase == 1) {
				// Response to the capability information request
				if (DefineValues.DEVICE_CHECK) {
					// The checks in this branch run only when DEVICE_CHECK is on; otherwise the
					// device is added without version, generation or area data.
					if (res.size() < 2) {
						return ;
					}
					// The first line is the version information
					String[] split = res.get(0).split(",");
					if (split.length < 1) {
						return ;
					}
					// Version information is stored in device information
					di.mVersionCode = Integer.parseInt(split[0]);
					// The second line is the model information
					split = res.get(1).split(",");
					if (split.length < 1) {
						return ;
					}
					// Only 12SP and 13SP models are supported.
					if (!split[0].equals("12SP") && !split[0].equals("13SP")) {
						return ;
					} else {
						// Store the model information
						di.mGeneration = split[0];
					}
					// The third line is the area information
					boolean noData = true;
					if (res.size() >= 3) {
						split = res.get(2).split(",");
						if (split.length >= 3) {
							// Area information is stored in device information
							di.mDestinationOrg = split[0];
							di.mDestination = Utility.changeFromDestinationToResName(split[0]);
							di.mSpeaker = Integer.parseInt(split[1]);
							di.mHdmi = Integer.parseInt(split[2]);
							// The fourth field is the iPod information
							// A 13SP reply with only three fields keeps the default (true).
							if (di.mGeneration.equals("13SP") && split.length > 3) {
								di.mIPod = (Integer.parseInt(split[3]) != 0);
							} else {
								di.mIPod = true;
							}
							// If the acquisition information is valid
							noData = false;
						}
					}
					// Without a usable third line, the area defaults to "P" with 6 speakers and 2
					// HDMI.
					if (noData) {
						// Set the default values
						di.mDestinationOrg = "P";
						di.mDestination = Utility.changeFromDestinationToResName("P");
						di.mSpeaker = 6;
						di.mHdmi = 2;
					}
				}
				// Addition to the device list
				di.mCheckPhase = 2;
				// what=1 asks the main thread to add the device to the list.
				NotifyThread.handlingOnMainThread(this, di, 1, 0, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * When HTTP communication has been stopped
	 */
	@Override
	public void onCancel(HttpCom sender) {
	}
	/*
	 * UPnP search completed
	 * Note: thread
	 */
	@Override
	public void finishSearching() {
		// Once the activity is finishing, the end notice and empty-list message are skipped.
		if (isFinishing()) {
			mSearch = null;
		} else {
			// Notify the end of the UPnP search
			NotifyThread.handlingOnMainThread(this, null, -1, 0, false);
			// Lock the device list
			synchronized (mDeviceList) {
				// If no device has been found
				if (mDeviceList.getAdapter().isEmpty() && mDeviceList != null) {
					// Display the message on the main thread
					NotifyThread.handlingOnMainThread(this, R.string.search_nodevice, 0, 0, false);
				}
				// Clearing mSearch inside the lock lets a later startFinding begin a new search.
				mSearch = null;
			}
		}
	}
	/*
	 * NotifyThread: Before processing
	 * Note: Thread
	 */
	@Override
	public boolean preMethod(NotifyThread sender, int procId) {
		return false;
	}
	/*
	 * NotifyThread: During processing
	 * Note: Thread
	 */
	@Override
	public boolean runMethod(NotifyThread sender, int procId) {
		return false;
	}
	/*
	 * NotifyThread: After processing
	 * Note: Thread
	 */
	@Override
	public void endMethod(NotifyThread sender, int procId) {
	}
	/*
	 * NotifyThread: The system exception occurs
	 * Note: Thread
	 */
	@Override
	public void exceptionMethod(NotifyThread sender, int procId) {
	}
	/*
	 * NotifyThread: Process the main thread
	 * Note: The main thread
	 */
	@Override
	public void processingOnMainThread(Object arg, int what) {
		// what values: -1 = search ended, 0 = message id plus demo device, 1 = found DeviceInfo.
		if (what == -1) {
			// UPnP search time-out notification
			if (mProgressBar != null) {
				// Stop the progress display
				mProgressBar.setIndeterminate(false);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		} else {
			// Lock the device list
			synchronized (mDeviceList) {
				// The demo device replaces the list only while the list is empty, so it never
				// hides devices that were found.
				if (what == 0 && arg != null && ((DeviceListAdapter)mDeviceList.getAdapter()).isEmpty()) {
					// Show the message now, or later when the screen becomes active.
					if (isActive()) {
						MessageDialog.showOKDialog(this, (Integer)arg, null);
					} else {
						// Deferred until the destination screen returns; onActivityResult shows it
						// then.
						mMessageLateId = (Integer)arg;
					}
					// Create the demo device information
					DeviceInfo di = new DeviceInfo();
					di.mIPod = true;
					di.mDemo = true;
					di.mCheckPhase = 2;
					di.mDeviceName = getResources().getString(R.string.search_demo_name1);
					di.mIPAddress = "0.0.0.0";
					di.mVersionCode = 1;
					di.mGeneration = "12SP";
					di.mDestinationOrg = "EB";
					di.mDestination = Utility.changeFromDestinationToResName(di.mDestinationOrg);
					di.mSpeaker = DefineValues.DEMO_SPEAKER;
					di.mHdmi = DefineValues.DEMO_HDMI;
					// Reflect in the device list
					((DeviceListAdapter)mDeviceList.getAdapter()).clear();
					((DeviceListAdapter)mDeviceList.getAdapter()).add(di);
					((DeviceListAdapter)mDeviceList.getAdapter()).notifyDataSetChanged();
					mDeviceList.invalidateViews();
				} else if (what == 1 && arg != null) {
					// The list holds at most 20 devices; the first reply past that shows one
					// overflow message and stops the search.
					if (((DeviceListAdapter)mDeviceList.getAdapter()).getCount() < DefineValues.MAX_SUPPOERT_DEVICE) {
						// Each device that is added re-arms the overflow message.
						mShowMsg = false;
						DeviceInfo di = (DeviceInfo)arg;
						// Add to the device list
						((DeviceListAdapter)mDeviceList.getAdapter()).add(di);
						((DeviceListAdapter)mDeviceList.getAdapter()).notifyDataSetChanged();
						mDeviceList.invalidateViews();
						try {
							// Acquisition of saved data
							String autoconnect = mManager.getSaveData(this, DefineValues.SAVEDATA_AUTOCONNECT, "true");
							// Auto-connect function is enable and the received response is from the last selected device selects the device
							if (mAutoEnable && Boolean.parseBoolean(autoconnect)) {
								String selectedIP = mManager.getSaveData(this, DefineValues.SAVEDATA_SELECTED_IP, "");
								if (di.mIPAddress.equals(selectedIP)) {
									selectDevice(di);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (!mShowMsg) {
							mShowMsg = true;
							// Overflow message
							if (isActive()) {
								MessageDialog.showOKDialog(this, R.string.search_overlimit, null);
							} else {
								mMessageLateId = R.string.search_overlimit;
							}
							// stop search
							if (mSearch != null) {
								mSearch.end();
								mSearch = null;
							}
						}
					}
				}
			}
		}
	}
	/*
	 * Operation when you select a device
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		synchronized (mDeviceList) {
			DeviceInfo di = ((DeviceListAdapter)mDeviceList.getAdapter()).getItem(position);
			selectDevice(di);
		}
	}
	/*
	 * Window menu creation
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.search_list_menu, menu);
		return true;
	}
	/*
	 * Window menu selection
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		if (item.getItemId() == R.id.search_menu_item_settings) {
			// [More] - [Settings]
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.search_menu_item_retry) {
			// [More] - [Re-search]
			startFinding();
		}
		return true;
	}
	/*
	 * Returning from a started activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Visibility is restored whatever the result code, so a cancelled destination choice still
		// shows the list.
		if (requestCode == sReqDest) {
			// Destination Select screen
			ViewGroup vg = (ViewGroup)findViewById(R.id.super_main_layout);
			vg.setVisibility(View.VISIBLE);
			// Show a deferred message, if any.
			if (mMessageLateId != 0) {
				MessageDialog.showOKDialog(this, mMessageLateId, null);
				mMessageLateId = 0;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/*
	 * The screen goes away: a search still running ends with it
	 */
	@Override
	protected void onDestroy() {
		if (mSearch != null) {
			mSearch.end();
			mSearch = null;
		}
		super.onDestroy();
	}
	/*
	 * Device selection
	 */
	private void selectDevice(DeviceInfo di) {
		if (di != null) {
			// If the version is not compatible
			if (DefineValues.DEVICE_CHECK && di.mVersionCode < 1) {
				// Message display and to start the remote control is cancelled
				MessageDialog.showOKDialog(this, R.string.search_notmatch_version, null);
			} else {
				// Stop the UPnP search
				if (mSearch != null) {
					// The search is stopped first so no further results arrive or auto-connect
					// while the remote screen starts.
					mSearch.end();
					mSearch = null;
				}
				// Setting the device
				mManager.setCurrentObject(DefineValues.CURDATA_DEVICE, di);
				// Initializer
				CentralManager.initAppFlags();
				mManager.setCurrentObject(DefineValues.CURDATA_SEL_TAB, "0");
				mManager.setCurrentObject(DefineValues.CURDATA_SEL_RETRO, "0");
				mManager.setCurrentObject(DefineValues.CURDATA_SEL_ALMIGHTYKIND, "-1");
				// Store the data
				mManager.setSaveData(DefineValues.SAVEDATA_DESTINATION, di.mDestination);
				mManager.setSaveData(DefineValues.SAVEDATA_SELECTED_IP, di.mIPAddress);
				// Save app data
				mManager.save(this);
				// Send a login command
				Utility.sendCommand(this, R.string.COMMAND_USER_CERTIFICATION, null);
				// Shift to the remote control and start
				Intent intent = new Intent(this, MainTabActivity.class);
				startActivity(intent);
				// Disable auto-connect
				mAutoEnable = false;
			}
		}
	}
}
