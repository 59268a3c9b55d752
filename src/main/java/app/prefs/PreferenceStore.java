package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceStore {
	

	/**
	 * Returns the given default when the key is absent; a key stored with another type throws
	 * ClassCastException.
	 */
	public static boolean getBoolean(Context context, String sharedVariable,boolean flag){
	    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(sharedVariable, flag);
	    
	}
	
	public static void putBoolean(Context context, String sharedVariable,boolean flag){
		// commit writes synchronously and blocks until the value is on disk; every setter in
		// AppSettings pays that cost.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(sharedVariable, flag).commit();
	   
	    
	}
	
	public static long getLong(Context context, String sharedVariable,long value){
	    return PreferenceManager.getDefaultSharedPreferences(context).getLong(sharedVariable, value);
	    
	}
	
	public static void putLong(Context context, String sharedVariable,long value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(sharedVariable, value).commit();
	   
	    
	}
	
	public static int getInt(Context context, String sharedVariable,int value){
	    return PreferenceManager.getDefaultSharedPreferences(context).getInt(sharedVariable, value);
	    
	}
	
	public static void putInt(Context context, String sharedVariable,int value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(sharedVariable, value).commit();
	   
	    
	}
	
	public static String getString(Context context, String sharedVariable,String value){
	    return PreferenceManager.getDefaultSharedPreferences(context).getString(sharedVariable, value);
	    
	}
	
	/**
	 * The default argument is ignored; returns null when the key is absent.
	 */
	public static String getStringOrNull(Context context, String sharedVariable,String value){
	    return PreferenceManager.getDefaultSharedPreferences(context).getString(sharedVariable, null);
	    
	}
	
	public static void putString(Context context, String sharedVariable,String value){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(sharedVariable,value).commit();
	   
	    
	}

}
