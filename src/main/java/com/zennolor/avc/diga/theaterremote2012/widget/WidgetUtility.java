/*
 * Static helpers: dp and pixel conversions rounded to the nearest pixel, a fixed scale factor of
 * 1.0, and transferSound, which maps a sound-command string resource id to a request built by the
 * shared TransferDeviceState instance and sends it asynchronously.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

import android.content.Context;

import com.zennolor.avc.diga.theaterremote2012.R;
import com.zennolor.avc.diga.theaterremote2012.ui.RootActivity;
import com.zennolor.avc.diga.theaterremote2012.util.ITransferDeviceState;
import com.zennolor.avc.diga.theaterremote2012.util.TransferDeviceState;

public class WidgetUtility {
	/**
	 * DPI to Pixel
	 * @param context
	 * @param dpi
	 * @return float pixel
	 */
	public static float convertDpToPx(Context context, float dpi){
		float density = context.getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel. For example, 10dp at density 1.5 gives 15.
		float dp = (int)((dpi * density) + 0.5f);
		// A whole-number float, because of the int cast above.
		return dp;
	}
	/**
	 * DPI to Pixel
	 * @param context
	 * @param dpi
	 * @return int pixel
	 */
	public static int convertDpToPx(Context context, int dpi){
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; 3dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		int dp = (int)(dpi * density + 0.5f);
		return dp;
	}
	/**
	 * DPI to Pixel
	 * @param context
	 * @param dpi
	 * @return int pixel
	 */
	public static int convertDpToPx(Context context, int dpi, int from, int to){
		// Scales by to/from in float instead of display density, and context is not used; 100 with
		// from 160 and to 240 gives 150.
		float density = (to / (float)from);
		int dp = (int)(dpi * density + 0.5f);
		return dp;
	}
	/**
	 * pixel to DPI
	 * @param context
	 * @param pixel
	 * @return int dp
	 */
	public static int convertPxToDp(Context context, int pixel){
		float density = context.getResources().getDisplayMetrics().density;
		// Same rounding in the other direction; 45px at density 1.5 gives 30dp.
		int dp = (int)(pixel / density + 0.5f);
		return dp;
	}

	/**
	 * 拡縮の率を取得する（常に1.0）
	 * @param context
	 */
	public static float getDensityScale(Context context){
		return 1.0f;
	}


	//=======================================================================================================================
	// ================ 共通処理 ============================================
	//=======================================================================================================================
	public static long transferSound(final RootActivity parent, final int resSoundId, boolean getState, ITransferDeviceState delegate) {


		// Stays null when the id matches none of the commands below, and is still passed to
		// transferAsync.
		TransferDeviceState.TRANSFER_BASE request = null;
		// One shared state object builds every request and performs the transfer.
		TransferDeviceState state = TransferDeviceState.instance();

		// EQ commands map to 0-3 in branch order: flat, heavy, clear, soft.
		if(resSoundId == R.string.COMMAND_SOUND_EQFLAT){
			request = state.createEQ(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_EQHEAVY){
			request = state.createEQ(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_EQCLEAR){
			request = state.createEQ(2);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_EQSOFT){
			request = state.createEQ(3);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_WOOFER1){
			// WOOFER1-4 map to 0-3.
			request = state.createSubwoofer(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_WOOFER2){
			request = state.createSubwoofer(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_WOOFER3){
			request = state.createSubwoofer(2);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_WOOFER4){
			request = state.createSubwoofer(3);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_HBASSOFF){
			// HBass, whisper and center focus each use 0 for their off command and 1 for on.
			request = state.createHBass(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_HBASSON){
			request = state.createHBass(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_WHISPEROFF){
			request = state.createWhisper(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_WHISPERON){
			request = state.createWhisper(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_CFOCUSOFF){
			request = state.createCenterFocus(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_CFOCUSON){
			request = state.createCenterFocus(1);
		}

		// ステレオテレビ
		else if(resSoundId == R.string.COMMAND_SOUND_CD_OFF){
			// Stereo TV: the off command is 0, DTSOUND1-6 are 1-6 and REMASTER1-3 are 7-9.
			request = state.createSoundTv(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DTSOUND1){
			request = state.createSoundTv(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DTSOUND2){
			request = state.createSoundTv(2);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DTSOUND3){
			request = state.createSoundTv(3);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DTSOUND4){
			request = state.createSoundTv(4);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DTSOUND5){
			request = state.createSoundTv(5);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DTSOUND6){
			request = state.createSoundTv(6);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_REMASTER1){
			request = state.createSoundTv(7);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_REMASTER2){
			request = state.createSoundTv(8);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_REMASTER3){
			request = state.createSoundTv(9);
		}

		// サラウンドテレビ
		else if(resSoundId == R.string.COMMAND_SOUND_SURROUND_CD_OFF){
			// Surround TV: off is 0, then multi, super surround and the two Dolby logic modes take
			// 1-4.
			request = state.createSurroundTv(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_MULTI){
			request = state.createSurroundTv(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_SUPERSURROUND){
			request = state.createSurroundTv(2);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DOLBY_LOGIC_MOVIE){
			request = state.createSurroundTv(3);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_DOLBY_LOGIC_MUSIC){
			request = state.createSurroundTv(4);
		}
		// サラウンドBD
		else if(resSoundId == R.string.COMMAND_SOUND_SURROUND_BD_OFF){
			// Surround BD: off is 0, new cinema 1 and 7.1ch 2.
			request = state.createSurroundBD(0);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_NEWCINEMA){
			request = state.createSurroundBD(1);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_71CH){
			request = state.createSurroundBD(2);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_21CH){
			// 21CH sends 4 and 2CH sends 3, the reverse of their branch order.
			request = state.createSurroundBD(4);
		}
		else if(resSoundId == R.string.COMMAND_SOUND_2CH){
			request = state.createSurroundBD(3);
		}

		// Returns whatever transferAsync returns; getState and delegate are passed through
		// unchanged.
		return state.transferAsync(parent, request, getState, delegate);
	}

}
