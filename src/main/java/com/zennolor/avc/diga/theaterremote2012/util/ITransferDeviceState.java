/*
 * Two callbacks that each receive a TransferDeviceState and a long id; endRequest also gets two
 * flags.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

public interface ITransferDeviceState {
	public void endRequest(TransferDeviceState state, long id,boolean getState,boolean success);
	public void removeRequest(TransferDeviceState state,long id,int value);
}
