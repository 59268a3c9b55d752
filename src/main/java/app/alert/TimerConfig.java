/*
 * Stores the check-in timer's settings in TimerPreferences under fixed keys, fetching that store
 * through the application context on every call. Each setter commits at once, and each getter
 * supplies its own default when the key is absent. The picker values come in two independent sets,
 * plain and list_, kept under separate keys so changing one set never touches the other.
 */
package app.alert;

import com.landavik.R;
import com.landavik.utils.LonerApplication;

public class  TimerConfig {
	
	private  static  TimerConfig timerConfig;
	
	/**
	 * Lazily creates the one instance. It holds no state of its own, so every value lives in the
	 * preference file.
	 */
	public static synchronized  TimerConfig getInstance(){
		if(timerConfig ==null){
			timerConfig  = new TimerConfig();
		}
		return timerConfig;
		
	}
	
	public void setRepeatType(String repeatType){
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putString("repeat_type", repeatType);
	}
	
	public void setSpecificTimeToCheckIn(String specificTimeToCheckIn){
		// The key must stay spelled exactly as here and in getSpecificTimeToCheckIn, or values
		// already stored will no longer be found.
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putString("specfic_time_to_check_in", specificTimeToCheckIn);
	}
	
	public void setTimerEnabled(boolean timerEnabled){
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putBoolean("timer_enable", timerEnabled);
	}
	
	public void setTimerFirstTime(boolean timerFirstTime){
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putBoolean("set_timer_first_time", timerFirstTime);
	}
	
	public void setYearDatePicker(int year){
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("year_date_picker", year);
	}
	
	public int getDayDatePicker(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("day_date_picker", 0);
	}
	
	public int getHourPickerValue(){
		// Defaults to 1 rather than 0, unlike the other picker values.
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("hour_picker_value", 1);
	}
	
	public int getListDayDatePicker(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("list_day_date_picker", 0);
	}
	
	
	public int getListHourPickerValue(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("list_hour_picker_value", 1);
	}
	
	public int getListMinutePickerValue(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("list_minute_picker_value", 0);
	}
	
	public int getListMonthDatePicker(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("list_month_date_picker", 0);
	}
	
	/**
	 * Defaults to the localized "never" string, so the default follows the app language while a
	 * stored value keeps the text it was saved with.
	 */
	public String getListRepeatType(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getString("list_repeat_type", String.valueOf(LonerApplication.getAppContext().getText(R.string.never)));
	}
	
	public int getListYearDatePicker(){
		  return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("list_year_date_picker", 0);
	}
	
	public int getMinutePickerValue(){
		 return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("minute_picker_value", 0);
	}
	
	public int getMonthDatePicker(){
		 return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("month_date_picker", 0);
	}
	
	/**
	 * Same default as getListRepeatType, but under the separate repeat_type key.
	 */
	public String getRepeatType(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getString("repeat_type", String.valueOf(LonerApplication.getAppContext().getText(R.string.never)));
	}
	
	public String getSpecificTimeToCheckIn(){
		// Defaults to a single space, not an empty string, when no time has been saved.
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getString("specfic_time_to_check_in", " ");
	}
	
	public int getYearDatePicker(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getInt("year_date_picker", 0);
	}
	
	/**
	 * Reads as disabled until setTimerEnabled stores true.
	 */
	public boolean isTimerEnabled(){
		return  TimerPreferences.getInstance(LonerApplication.getAppContext()).getBoolean("timer_enable", false);
	}
	
	public boolean isTimerFirstTime(){
		return TimerPreferences.getInstance(LonerApplication.getAppContext()).getBoolean("set_timer_first_time", false);
	}

	public void setDayDatePicker(int day) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("day_date_picker", day);
		
	}
	
	public void setHourPickerValue(int hour) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("hour_picker_value", hour);
	}
	
	public void setListDayDatePicker(int day) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("list_day_date_picker", day);
		
	}
	
	public void setListHourPickerValue(int hour) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("list_hour_picker_value", hour);
	}
	
	public void setListMinutePickerValue(int minute) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("list_minute_picker_value", minute);
	}
	
	public void setListMonthDatePicker(int month) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("list_month_date_picker", month);
	}
	
	public void setListRepeatType(String repeatType) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putString("list_repeat_type", repeatType);
	}
	
	public void setListYearDatePicker(int year) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("list_year_date_picker", year);
	}
	
	public void setMinutePickerValue(int minute) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("minute_picker_value", minute);
	}
	
	public void setMonthDatePicker(int month) {
		TimerPreferences.getInstance(LonerApplication.getAppContext()).putInt("month_date_picker", month);
	}

}
