/*
 * Thin static wrappers over the app's default SharedPreferences: each getter returns the stored
 * value, or the given default when the key is absent, and each setter opens a fresh editor, writes
 * one key and commits it synchronously, ignoring commit's result.
 */
package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceStore {
	

	public static boolean getBoolean(Context context, String key,boolean defaultValue){
	    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	    
	}
	
	public static void putBoolean(Context context, String key,boolean value){
		// commit blocks until the write is persisted, so a getter right after sees the value; a
		// run of setters costs one write each.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	   
	    
	}
	
	public static long getLong(Context context, String key,long defaultValue){
	    return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
	    
	}
	
	public static void putLong(Context context, String key,long value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
	   
	    
	}
	
	/**
	 * Reading a key stored as another type throws ClassCastException, so every caller of one key
	 * must agree on its type.
	 */
	public static int getInt(Context context, String key,int defaultValue){
	    return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	    
	}
	
	public static void putInt(Context context, String key,int value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	   
	    
	}
	
	public static String getString(Context context, String key,String defaultValue){
	    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	    
	}
	
	public static String getStringOrNull(Context context, String key,String defaultValue){
	    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	    
	}
	
	public static void putString(Context context, String key,String value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key,value).commit();
	   
	    
	}

}
