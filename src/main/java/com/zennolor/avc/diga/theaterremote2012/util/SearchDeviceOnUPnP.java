/*
 * Searches the network for UPnP MediaRenderer devices on a NotifyThread worker and reports each
 * newly seen one to an ISearchDevice delegate. start stores the delegate and timeout and launches
 * the worker with this object as its callback. Each runMethod pass lazily starts the separate
 * ControlPoint mCP, sends M-SEARCH requests at 0, 10 and 40 s, sleeps 300 ms and scans the device
 * list. endMethod sends finishSearching and stops mCP.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

public class SearchDeviceOnUPnP extends ControlPoint implements INotifyThread{
	private ISearchDevice mDelegate = null;
	private int mTimeout = 0;
	private int mEndTime = 0;
	private ControlPoint mCP = null;
	private long mStartTime = 0;
	private NotifyThread mThread = null;
	private ArrayList<Device> mExistsDev = new ArrayList<Device>();
	private int mMSearch = 0;
	private int mPreDeviceCount = 0;
	private int mNowDeviceCount = 0; 

	public void start(RootActivity parent,ISearchDevice notify,int timeout){
		mDelegate = notify;
		mTimeout = timeout;
		// Clearing the seen list lets a new search report the same devices again.
		mExistsDev.clear();
		mThread = new NotifyThread(this, parent, 0);
		mThread.start();
	}
	public void end(){
		if (mThread != null) {
			mThread.end();
		}
	}
	
	@Override
	public boolean preMethod(NotifyThread sender, int procId) {
		mStartTime = System.currentTimeMillis();
		mMSearch = 0;
		mPreDeviceCount = 0;
		mNowDeviceCount = 0;
		mEndTime = 40*1000;
		return true;
	}

	@Override
	public boolean runMethod(NotifyThread sender, int procId) {
		boolean ret = true;
    	// With a nonzero timeout, the search stops once elapsed time reaches mEndTime and the
    	// previous pass found nothing new; otherwise the deadline moves 5 s later. For example,
    	// with timeout 60000 and a device found at 12 s, mEndTime rises from 40000 to 60000, and
    	// at 60 s a pass with no new device ends the search. With timeout 0 the loop runs until
    	// end().
    	if (mTimeout != 0 && System.currentTimeMillis() - mStartTime >= mEndTime) {
    		if (mPreDeviceCount == mNowDeviceCount) {
    			ret = false;
    			return ret;
    		} else {
    			mEndTime += 5000;
    		}
    	}
		if (mCP == null) {
			mCP = new ControlPoint();
			mCP.setSearchMx(5);
			mCP.start();
		}
    	if (mMSearch == 0) {
    		mCP.search("urn:schemas-upnp-org:device:MediaRenderer:1");
    		mMSearch++;
    	} else if (mMSearch == 1 && System.currentTimeMillis() - mStartTime >= 10*1000) {
    		mCP.search("urn:schemas-upnp-org:device:MediaRenderer:1");
    		mMSearch++;
    	} else if (mMSearch == 2 && System.currentTimeMillis() - mStartTime >= 40*1000) {
    		mCP.search("urn:schemas-upnp-org:device:MediaRenderer:1");
    		mMSearch++;
    	}

    	try {
			Thread.sleep(300);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

    	// Taken before the scan, so the deadline check on the next pass can tell whether this pass
    	// added a device.
    	mPreDeviceCount = mNowDeviceCount;
    	DeviceList dl = mCP.getDeviceList();
    	for (int i = 0; i < dl.size(); i++) {
    		Device dev = dl.getDevice(i);
    		if (dev == null) continue;
    		if (!dev.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) continue;
    		// Checks and records in one step: a location already in the list is skipped, and a new
    		// device is added to it.
    		if (isExistsDevice(dev)) continue;
    		if (mDelegate != null) {
    			mDelegate.findDevice(dev);
    			mNowDeviceCount++;
    			if (mEndTime < mTimeout) {
    				mEndTime = mTimeout;
    			}
    		}
    	}
		return ret;
	}
	@Override
	public void endMethod(NotifyThread sender, int procId) {
		if (mDelegate != null) {
			mDelegate.finishSearching();
		}
		if (mCP != null) {
			mCP.stop();
			mCP = null;
		}
	}

	@Override
	public void exceptionMethod(NotifyThread sender, int procId)  { }
	@Override
	public void processingOnMainThread(Object obj, int what)  { }

	private boolean isExistsDevice(Device dev) {
		boolean ret = false;
		if (dev != null) {
			synchronized (mExistsDev) {
				for (Device adev : mExistsDev) {
					if (adev == null) continue;
					if (adev.getLocation().equals(dev.getLocation())) return true;
				}
			}
			mExistsDev.add(dev);
		}
		return ret;
	}
}
