/*
 * Wraps the private "timer_prefence" SharedPreferences file with typed getters and putters. Each
 * putter writes through one shared editor and commits synchronously. The file and editor are
 * opened on the first getInstance call, so that call must come before any get or put; later calls
 * ignore the context they pass.
 */
package app.alert;

import android.content.Context;
import android.content.SharedPreferences;

public class TimerPreferences {
	private static SharedPreferences sp;
	private static TimerPreferences instance = new TimerPreferences();
	private static SharedPreferences.Editor editor;
	

	private TimerPreferences() {
		
	}

	public static TimerPreferences getInstance(Context context) {
		if (sp == null) {
			sp = context.getSharedPreferences("timer_prefence",
					Context.MODE_PRIVATE);
			editor = sp.edit();
			
			return instance;
		} else {
			return instance;
		}
	}
	
	/**
	 * Removes every key in the file, including all TimerConfig values.
	 */
	public void clearAll(){
		editor.clear();
		editor.commit();		
	}
	
	public  boolean getBoolean(String key,boolean defaultValue){
		return sp.getBoolean(key, defaultValue);
	}

	public  int getInt(String key,int defaultValue){
		return sp.getInt(key, defaultValue);
		
	
	}
	
	public String getString(String key,String defaultValue) {
		return sp.getString(key, defaultValue);
	}
	

	public void putBoolean(String key,boolean value){
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void putInt(String key,int value){
		editor.putInt(key,value);
		editor.commit();
		
	}
	
public void putString(String key,String value){
		
		editor.putString(key,value);
		editor.commit();
	}
	
	

}
