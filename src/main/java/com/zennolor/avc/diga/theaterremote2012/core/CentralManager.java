/*
 * Keeps one shared store of session objects and string settings for the remote app. It maps
 * integer keys to values in memory and copies the settings to and from two private preference
 * files. Settings enter the cache through reload, the context-taking getSaveData or setSaveData,
 * and save writes the whole cache back to the main file. The second file holds only what
 * setDefaultDestination writes. Screen descriptors are comma-separated tags such as "T:", "V:" and
 * "I:" naming resources, which getTagString extracts and convertToLocationId resolves, first
 * trying a variant suffixed with the saved destination name.
 */
package com.zennolor.avc.diga.theaterremote2012.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.zennolor.avc.diga.theaterremote2012.widget.GestureLayout;
import com.zennolor.avc.diga.theaterremote2012.widget.ShuttleLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class CentralManager {
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static CentralManager sInstance = null;
	/**
	 * Session-only objects; nothing in this class writes them to preferences.
	 */
	private Hashtable<Integer, Object> mCurrentData = new Hashtable<Integer, Object>();
	/**
	 * String settings cache; a key with no entry means no value, because Hashtable cannot hold
	 * null.
	 */
	private Hashtable<Integer, String> mSaveData = new Hashtable<Integer, String>();

	/**
	 * Landscape descriptors for the three era screens, each a V: layout plus an I: icon; the Pad
	 * variants below name tablet layouts.
	 */
	private final static String s70Generation = "V:retro_view_70,I:retro_select_btn_icon_70s";
	private final static String s80Generation = "V:retro_view_80,I:retro_select_btn_icon_80s";
	private final static String s90Generation = "V:retro_view_90,I:retro_select_btn_icon_90s";
	private final static String s70GenerationPad = "V:retro_view_70_parts,I:retro_select_btn_icon_70s";
	private final static String s80GenerationPad = "V:retro_view_80_parts,I:retro_select_btn_icon_80s";
	private final static String s90GenerationPad = "V:retro_view_90_parts,I:retro_select_btn_icon_90s";
	
	/**
	 * File written only by setDefaultDestination and read by reload and the destination fallback
	 * in getSaveData.
	 */
	private final static String mFileNameF = "PanasonicTheater2012-f";
	/**
	 * Main file, rewritten in full by save.
	 */
	private final static String mFileName = "PanasonicTheater2012-n";

	// constants for topbar
	private final static String sAlmighty = "T:tabview_btn_almighty,V:almighty_sp_layout,I:tabbar_almightymode";
	private final static String sSurround = "T:tabview_btn_surround,V:surround_view,I:tab_sound";
	private final static String sFullRemote = "T:tabview_btn_fullremote,V:fullremote_view,I:tab_controller";
	private final static String sKeypad = "T:tabview_btn_keypad,V:keypad_view,I:tab_keypad";
	private final static String sAlmightyPad = "T:tabview_btn_tab_almighty,V:almighty_tab_layout,I:tabbar_almightymode";
	/**
	 * Appended after the base tabs in every list returned by getAllFuncButtonAttr.
	 */
	private final static String[] sOtherFunc = {
		"T:tabview_btn_bdplayback,V:bdplayback_view,I:tab_bdplayback",
		"T:tabview_btn_shuttle,V:shuttle_view,I:tab_shuttle",
		"T:tabview_btn_slope,V:slope_view,I:tab_slope",
		"T:tabview_btn_gesture,V:gesture_view,I:tab_gesture",
		"T:tabview_btn_shake,V:shake_view,I:tab_shake",
		"T:tabview_btn_timer,V:timer_view,I:tab_timer"
	};

	// save data constants
	private final static Integer sTab1Key = 100001;
	/**
	 * Tab keys are consecutive from 100001, so setCurrentTopButtonAttr can compute sTab1Key +
	 * index; index 2 maps to 100003.
	 */
	private final static Integer sTab2Key = 100002;
	private final static Integer sTab3Key = 100003;
	private final static Integer sTab4Key = 100004;
	/**
	 * Holds the destination name that convertToLocationId appends to layout and array names.
	 */
	private final static Integer sDestinationKey = 1;

	private CentralManager() {
	}

	public static CentralManager getInstance() {
		if (sInstance == null) {
			sInstance = new CentralManager();
		}
		return sInstance;
	}

	/**
	 * Removing first and putting only non-null values makes a null aObj act as a delete.
	 */
	public void setCurrentObject(Integer aId, Object aObj) {
		if (mCurrentData.containsKey(aId))
			mCurrentData.remove(aId);
		if (aObj != null)
			mCurrentData.put(aId, aObj);
	}

	public Object getCurrentObject(Integer aId) {
		return mCurrentData.get(aId);
	}

	/**
	 * Loads the default-destination file first and the main file second, so main-file values
	 * overwrite entries with the same key. Every key is parsed with Integer.valueOf, so a
	 * non-numeric key throws NumberFormatException.
	 */
	public synchronized void reload(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(mFileNameF,
                Context.MODE_PRIVATE);
		Map<String, ?> allData = preferences.getAll();
		if(allData!=null){
			Set<String> allKey = allData.keySet();
			for(String strKey : allKey){
				String strValue = allData.get(strKey).toString();
				if(strValue!=null)
					setSaveData(Integer.valueOf(strKey), strValue);
			}
		}

        preferences = context.getSharedPreferences(mFileName, Context.MODE_PRIVATE);
        allData = preferences.getAll();
		if(allData!=null){
			Set<String> allKey = allData.keySet();
			for(String strKey : allKey){
				String strValue = allData.get(strKey).toString();
				if(strValue!=null)
					setSaveData(Integer.valueOf(strKey), strValue);
			}
		}
	}

	/**
	 * Uses the cache first; on a miss it reads the main file and caches the result. With def
	 * "dest_na" and nothing stored, the result is "dest_na", so the fallback below runs only when
	 * the stored value or def is empty. If the fallback is empty as well, the key is removed from
	 * the cache and the next call reads preferences again.
	 */
	public synchronized String getSaveData(Context context, Integer aId, String def) {
		String result = null;
		if (mSaveData.containsKey(aId)) {
			result = mSaveData.get(aId);
		} else {
			SharedPreferences preferences = context.getSharedPreferences(mFileName,
                    Context.MODE_PRIVATE);
			result = preferences.getString(aId.toString(), def);
			if (result != null)
				setSaveData(aId, result);
			// an empty destination falls back to the one stored by setDefaultDestination
            if (aId.equals(sDestinationKey) && (result == null || result.length() == 0)) {
                preferences = context.getSharedPreferences(mFileNameF, Context.MODE_PRIVATE);
                result = preferences.getString(sDestinationKey.toString(), "");
                if (result != null && result.length() > 0)
                {
					setSaveData(aId, result);
				}
                else
                    setSaveData(aId, null);
			}
		}
		return result;
	}

	/**
	 * Cache-only variant: on a miss it stores def, so later calls return def until reload or
	 * setSaveData replaces it.
	 */
	private String getSaveData(Integer aId, String def) {
		String result = null;
		if (mSaveData.containsKey(aId)) {
			result = mSaveData.get(aId);
		} else {
			setSaveData(aId, def);
			result = def;
		}
		return result;
	}

	/**
	 * Same delete-on-null rule as setCurrentObject.
	 */
	public void setSaveData(Integer aId, String value) {
		if (mSaveData.containsKey(aId))
			mSaveData.remove(aId);
		if (value != null)
			mSaveData.put(aId, value);
	}

	/**
	 * clear() before writing makes the main file mirror the cache, so keys dropped from the cache
	 * disappear from the file. The default-destination file is left unchanged.
	 */
	public synchronized void save(Context context) {
    	SharedPreferences preferences = context.getSharedPreferences(mFileName,
                Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.clear();
    	
		Set<Integer> whole = mSaveData.keySet();
		for (Integer itemId : whole) {
			String value = mSaveData.get(itemId);
			if (value != null)
				editor.putString(itemId.toString(), value);
		}
    	
		editor.commit();
	}

	/**
	 * Empties the cache and removes every key from the main file. The default-destination file
	 * keeps its value, so the destination fallback in getSaveData still works.
	 */
	public synchronized void reset(Context context) {
		mSaveData.clear();
		SharedPreferences preferences = context.getSharedPreferences(mFileName,
                Context.MODE_PRIVATE);
		Map<String, ?> allData = preferences.getAll();
		
		Set<String> allKey = allData.keySet();
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : allKey) {
			editor.putString(key, null);
		}
		editor.commit();
	}

	/**
	 * Returns the rest of the first field starting with tag; for example src "V:a,I:b" with tag
	 * "I:" gives "b". Returns null if no field matches or if an argument is null.
	 */
	public String getTagString(String src, String tag) {
		String result = null;
		if (src == null || tag == null) {
			return result;
		}
		String[] strings = src.split(",", -1);
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].startsWith(tag)) {
				result = strings[i].replaceFirst(tag, "");
				break;
			}
		}
		return result;
	}

	/**
	 * Unknown prefixes yield "", which getIdentifier cannot match, so the lookup returns 0.
	 */
	public String getResourceTypeName(String tagInd) {
		return tagInd.equals("T:") ? "string" : (tagInd.equals("V:") ? "layout" : (tagInd
				.equals("I:") ? "drawable" : (tagInd.equals("C:") ? "string" : (tagInd.equals("A:") ? "array" : ""))));
	}

	/**
	 * @param src
	 *            以逗號分隔的tag字符串，例如 "V:10,I:11,T:12"
	 * @param tagInd
	 *            tag字符串("V:"等ID)
	 * @param addtional
	 *            tag字符串內部其他關鍵字串(null:不考慮該項目)
	 * @param attachment
	 *            tag字符串內部追加項目(null:不考慮該項目)
	 * @return 返回資源的Id，找不到tag時返回-1
	 */
	public int getResourceId(Context context, String src, String tagInd, String addtional,
			String attachment) {
		int result = -1;
		String resourceName = null;
		resourceName = getTagString(src, tagInd);
		if (resourceName == null) {
			result = -1;
		} else {
			// Example: with resourceName "shuttle_view", addtional "shuttle_view" and attachment
			// "_x", the lookup name becomes "shuttle_view_x".
			if ((addtional != null) && (attachment != null)
					&& (resourceName.equals(addtional))) {
				resourceName = resourceName.concat(attachment);
			}
			result = convertToLocationId(context, resourceName, tagInd, false);
		}
		return result;
	}

	/**
	 * For "V:" and "A:" it first tries src + "_" + destination; for example "keypad_footer" with
	 * destination "dest_na" tries "keypad_footer_dest_na". getIdentifier returns 0 when a name is
	 * not found.
	 */
	public int convertToLocationId(Context context, String src, String tagInd, Boolean new_mode) {
		int result;
		if (tagInd.equals("V:") || tagInd.equals("A:")) {
			String destName = getSaveData(sDestinationKey, "dest_na");
			if (destName != null) {
				String newSrc = src + "_" + destName;
				result = context.getResources().getIdentifier(newSrc,
						getResourceTypeName(tagInd), context.getPackageName());
				if (result > 0)
					return result;
				
				// In new mode with a non-default destination, a missing suffixed resource returns
				// 0 instead of falling back to the plain name, so callers can tell that no
				// destination-specific resource exists.
				if (new_mode && !destName.equals("dest_na"))
					return 0;
			}
		}
		return context.getResources().getIdentifier(src, getResourceTypeName(tagInd),
				context.getPackageName());
	}

	/**
	 * Portrait lists the saved tab choices with built-in defaults: four on phones, three on
	 * tablets. Because of the cache-only getSaveData, each default is cached as a side effect.
	 * Landscape always returns the three fixed era descriptors.
	 */
	public String[] getCurrentTopButtonAttr(int orientation, Context context) {
		ArrayList<String> result = new ArrayList<String>();
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			boolean tablet = CentralManager.isTablet(context);
			if (!tablet) {
				String attr = getSaveData(sTab1Key, sAlmighty);
				result.add(attr);
				attr = getSaveData(sTab2Key, sSurround);
				result.add(attr);
				attr = getSaveData(sTab3Key, sFullRemote);
				result.add(attr);
				attr = getSaveData(sTab4Key, sKeypad);
				result.add(attr);
			}
			else {
				String attr = getSaveData(sTab1Key, sAlmightyPad);
				result.add(attr);
				attr = getSaveData(sTab2Key, sFullRemote);
				result.add(attr);
				attr = getSaveData(sTab3Key, sKeypad);
				result.add(attr);
			}

		} else {
			if (!CentralManager.isTablet(context)) {
				result.add(s70Generation);
				result.add(s80Generation);
				result.add(s90Generation);
			} else {
				result.add(s70GenerationPad);
				result.add(s80GenerationPad);
				result.add(s90GenerationPad);
			}
		}
		return result.toArray(new String[0]);
	}

	public void setCurrentTopButtonAttr(int index, String attr) {
		// Ignores a null attr and any index outside 0 to 4.
		if (index >= 0 && index < 5 && attr != null)
			setSaveData(sTab1Key + index, attr);
	}

	/**
	 * Recycles only an exact BitmapDrawable, not a subclass, then clears the image so the view
	 * does not draw a recycled bitmap.
	 */
	public void recycleInImageView(ImageView view) {
		if(view!=null){
			Drawable d = view.getDrawable();
			if (d != null && d.getClass() == BitmapDrawable.class) {
				((BitmapDrawable) d).getBitmap().recycle();
			}
			view.setImageBitmap(null);
		}
	}
	
	/**
	 * Unlike recycleInImageView, this leaves the background attached to the view after its bitmap
	 * is recycled.
	 */
	public void recycleImageInBackgroundDrawable(View view) {
		if(view!=null){
			Drawable d = view.getBackground();
			if (d != null && d.getClass() == BitmapDrawable.class) {
				((BitmapDrawable) d).getBitmap().recycle();
			}
		}
	}

	public String[] getAllFuncButtonAttr(Context context) {
		// Result is positive if a keypad_footer layout exists for the saved destination, or the
		// plain layout exists while the destination is still "dest_na". Only then is the keypad
		// tab offered; a phone with a keypad gets 4 + 6 = 10 entries.
		int keypad = convertToLocationId(context, "keypad_footer", "V:", true);
		String[] buttonInfos;
		if (keypad <= 0) {
			if (!CentralManager.isTablet(context))
			{
				buttonInfos = new String[] {
					sAlmighty,
					sSurround,
					sFullRemote
				};
			}
			else
			{
				buttonInfos = new String[] {
					sAlmightyPad,
					sFullRemote
				};
			}
		} else {
			if (!CentralManager.isTablet(context))
			{
				buttonInfos = new String[] {
						sAlmighty,
						sSurround,
						sFullRemote,
						sKeypad
				};
			}
			else
			{
				buttonInfos = new String[] {
						sAlmightyPad,
						sFullRemote,
						sKeypad
				};
			}	
		}
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(buttonInfos));
		list.addAll(Arrays.asList(sOtherFunc));
		return list.toArray(new String[0]);
	}

	public String getEditAttr() {
		return "V:main_edit_view,I:icon";
	}

	public static void initAppFlags() {
		GestureLayout.setInitParameter();
		ShuttleLayout.setInitParameter();
	}

	/**
	 * The stored destination name is itself a string resource name; the method returns "" when no
	 * such string exists.
	 */
	public String getDestinationName(Context context) {
		String destName = getSaveData(context, sDestinationKey, "dest_na");
		int id = context.getResources().getIdentifier(destName, "string",
				context.getPackageName());
		if (id > 0)
			return context.getResources().getString(id);
		else
			return "";
	}

	public synchronized boolean isFirstStart(Context context) {
		return false;
	}
	
	/**
	 * Writes only the default-destination file and leaves the cache alone, so getSaveData sees the
	 * value only through its fallback or after reload.
	 */
	public synchronized void setDefaultDestination(Context context, String dest) {
		SharedPreferences preferences = context.getSharedPreferences(mFileNameF,
                Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString(sDestinationKey.toString(), dest);
		ed.commit();
	}

	/**
	 * Each descriptor pairs a label and an icon with a "C:" command name, which
	 * getResourceTypeName maps to the string type.
	 */
	public String[] getInputSelectorItems() {
		return new String[] {
			"T:inputselector_bd,I:input_bddvd_n,C:COMMAND_INPUT_BD",
			"T:inputselector_usb,I:input_usb_n,C:COMMAND_INPUT_USB",
			"T:inputselector_sd,I:input_sd_n,C:COMMAND_INPUT_SD",
			"T:inputselector_viera,I:input_vieraconnect_n,C:COMMAND_INPUT_VIERA",
			"T:inputselector_dlna,I:input_dlna_n,C:COMMAND_INPUT_DLNA",
			"T:inputselector_ipod,I:input_ipod_n,C:COMMAND_INPUT_IPOD",
			"T:inputselector_arc,I:input_arc_n,C:COMMAND_INPUT_ARC",
			"T:inputselector_hdmi1,I:input_hdmi1_n,C:COMMAND_INPUT_HDMI1",
			"T:inputselector_hdmi2,I:input_hdmi2_n,C:COMMAND_INPUT_HDMI2",
		};
	}

	/**
	 * 過濾重複：返回src中不在discard內的第index個項目
	 */
	public String getIndexItemByNoOverlapping(String[] src, String[] discard, int index) {
		// Example: src {A,B,C,D}, discard {B} and index 1 skip B and return C; index 3 passes this
		// check but returns null because only three items remain.
		if (src == null || src.length <= index)
			return null;
		
		String result = null;
		if (discard == null || discard.length == 0) {
			result = src[index];
		} else {
			int j = 0;
			for (int i = 0; i < src.length; i++) {
				Boolean found = false;
				for (int k = 0; k < discard.length; k++) {
					if (src[i].equals(discard[k])) {
						found = true;
						break;
					}
				}
				if (!found)
				{
					if (j == index) {
						result = src[i];
						break;
					}
					else
						j++;
				}
			}
		}
		return result;
	}

	public static boolean isTablet(Context context) {
	    // Size classes large and above count as tablets, because the masked size values increase
	    // with screen size.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? true : false;
	}
}
