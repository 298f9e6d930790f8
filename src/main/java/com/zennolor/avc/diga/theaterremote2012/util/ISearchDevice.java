/*
 * Receives each newly found MediaRenderer device, then one call when the search stops.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import org.cybergarage.upnp.Device;

public interface ISearchDevice {
	public void findDevice(Device dev);
	public void finishSearching();
}
