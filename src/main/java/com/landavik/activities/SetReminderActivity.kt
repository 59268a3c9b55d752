/*
 * Runs a screen for creating or editing a weekly reminder: the user picks a time in a dialog,
 * ticks weekdays in a list and writes a note. onCreate chooses new or edit mode from the "Edit"
 * extra, fills the time label and the seven-entry weeksDays list, restores saved state, and only
 * then builds the adapter. The adapter reports ticks through onWeeksDayChanged. The time label's
 * text is state shared by the picker, the saved state and the save path. Saving checks the
 * network, note and days, then returns a SelectedDayWithTime (code 1000) or an UpdateReminder plus
 * position (code 1001) in the launching intent and finishes.
 */
package com.landavik.activities

import android.app.Activity
import android.app.TimePickerDialog
import android.content.res.Configuration
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landavik.R
import adapters.WeeksDayListAdapter
import app.alert.AndroidUtility
import app.alert.NetworkUtils
import com.landavik.model.Remainder
import com.landavik.model.SelectedDayWithTime
import com.landavik.model.UpdateReminder
import com.landavik.model.WeeksDays
import ui.binding.SetReminderBinding
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SetReminderActivity : Activity(), WeeksDayListAdapter.OnWeeksDayChangeListener {

    private lateinit var binding: SetReminderBinding
    private lateinit var weeksDayAdapter: WeeksDayListAdapter
    private var weeksDays: ArrayList<WeeksDays> = arrayListOf()
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private val calendar: Calendar = Calendar.getInstance()
    private val currentHour: Int = calendar.get(Calendar.HOUR_OF_DAY)
    private val currentMinute: Int = calendar.get(Calendar.MINUTE)
    private var timePickerDialog: TimePickerDialog? = null
    /**
     * Set only in edit mode; buildSelectedWeekDays and the edit save path dereference it with !!,
     * so they must run only when it is non-null.
     */
    private var remainder: Remainder? = null
    /**
     * Taken from the "Position" extra (0 when absent) and sent back unchanged with the 1001
     * result.
     */
    var position = 0
        private set
    private var isEditMode = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The whole screen is rebuilt on any configuration change; the picked time and days are
        // kept through onSaveInstanceState, and the note by its own field.
        recreate()
    }

    /**
     * One boolean per weekday, in list order; onCreate restores by index, so this order must match
     * the Monday-to-Sunday lists built below.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("AlarmTime", binding.alarmTime.text.toString())
        outState.putBooleanArray("SelectedDays", weeksDays.map { it.selected }.toBooleanArray())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SetReminderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Finishing here calls no setResult, so the caller gets the default cancelled result.
        binding.backImageButton.setOnClickListener { finish() }

        // An existing reminder passed in puts the screen into edit mode
        if (intent.getParcelableExtra<Remainder>("Edit") != null) {
        isEditMode = true
        remainder = intent.getParcelableExtra("Edit");
        position = intent.getIntExtra("Position", 0);
        }

        binding.alarmTime.setOnClickListener { prepareTimePicker() }
        if (!isEditMode) {
            binding.alarmTime.text = (AndroidUtility.getCurrentTimeString())
            // New reminders start with all seven days unticked.
            weeksDays = buildDefaultWeeksDays()
        } else {
            binding.alarmTime.setText(remainder?.alarm_time)
            // In edit mode the picker opens straight away (not again on a rebuild), seeded with
            // the stored alarm time, which must be in "hh:mm aa" form or parseTime throws.
            if (savedInstanceState == null) prepareTimePicker()
            weeksDays = buildSelectedWeekDays()
            binding.editEventNote.setText(remainder?.message.toString())

        }
        // A rebuilt screen shows the time and days picked before it.
        if (savedInstanceState != null) {
            binding.alarmTime.text = savedInstanceState.getString("AlarmTime")
            // Index i of the saved array maps to the same weekday because both lists use the same
            // seven-day order.
            savedInstanceState.getBooleanArray("SelectedDays")?.forEachIndexed { i, selected -> weeksDays[i] = WeeksDays(weeksDays[i].day, selected) }
        }

        binding.saveButton.setOnClickListener {
            // The network is checked before the note or days, so offline saves stop here whatever
            // was entered.
            if (!NetworkUtils.isNetworkConnected(this)) {
                AndroidUtility.showAlertDialog(
                    this,
                    AndroidUtility.getStringResource(R.string.error, this),
                    getText(R.string.check_internet_connection_text).toString(),
                    AndroidUtility.getStringResource(R.string.okay, this),
                    false
                )
            } else {

                val selectedWeekDays: ArrayList<WeeksDays> = arrayListOf()
                // Keeps the Monday-to-Sunday order of weeksDays in the collected days.
                weeksDays?.forEach {
                    if (it.selected) selectedWeekDays.add(it)
                }
                val dayNames = arrayListOf<String>()
                var message = binding.editEventNote.text.toString()
                // A note of only spaces, such as "   ", trims to length 0 and is rejected.
                if (message.trim().length == 0) {
                    AndroidUtility.showAlertDialog(
                        this,
                        AndroidUtility.getStringResource(R.string.error, this),
                        getText(R.string.enter_note_reminder_text).toString(),
                        AndroidUtility.getStringResource(R.string.okay, this),
                        false
                    )
                    return@setOnClickListener
                } else if (binding.editEventNote.text.contains("\\")) {
                    AndroidUtility.showAlertDialog(
                        this,
                        AndroidUtility.getStringResource(R.string.error, this),
                        getText(R.string.remove_slash_text).toString(),
                        AndroidUtility.getStringResource(R.string.okay, this),
                        false
                    )
                    return@setOnClickListener
                } else {
                    // At least one day must be ticked.
                    if (selectedWeekDays.isEmpty()) {
                        AndroidUtility.showAlertDialog(
                            this,
                            AndroidUtility.getStringResource(R.string.error, this),
                            getText(R.string.select_day_reminder_text).toString(),
                            AndroidUtility.getStringResource(R.string.okay, this),
                            false
                        )
                        return@setOnClickListener
                    }
                    if (!isEditMode) {
                        // New reminders send the label text as shown, e.g. "07:30 PM".
                        selectedWeekDays.forEach { dayNames.add(it.day) }
                        val selectedDayWithTime = SelectedDayWithTime(
                            dayNames,
                            binding.alarmTime.text.toString().trim(),
                            binding.editEventNote.text.toString().trim()
                        )
                        // The result goes into the intent that launched this screen, so its
                        // original extras travel back with it.
                        intent.putExtra("DayArray", selectedDayWithTime)
                        setResult(1000, intent)
                    } else {
                        selectedWeekDays.forEach { dayNames.add(it.day) }
                        // Edit mode passes the time through AndroidUtility.formatTo24Hour, adds
                        // the device's default time zone id and keeps the stored
                        // is_daily_remainder_on, which must be non-null.
                        val selectedDayWithTime = UpdateReminder(
                            dayNames,
                            AndroidUtility.formatTo24Hour(binding.alarmTime.text.toString().trim()),
                            binding.editEventNote.text.toString().trim(),
                            TimeZone.getDefault().id,
                            remainder?.is_daily_remainder_on!!
                        )
                        intent.putExtra("DayArray", selectedDayWithTime)
                        intent.putExtra("Position", position)
                        setResult(1001, intent)
                    }

                    finish()
                }
            }
        }

        // Built after any restore in onCreate, so the list shows the restored ticks.
        weeksDayAdapter =
            WeeksDayListAdapter(weeksDays, this)
        layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = weeksDayAdapter
        // The days are a vertical list, so the dividers go between rows.
        binding.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

    }

    // Converts a 12-hour time like "07:30 PM" into a Date holding the 24-hour time of day
    private fun parseTime(timeString: String): Date {
        // The AM/PM marker is read with English text so "PM" parses whatever the device language
        // is.
        val sdf12 = SimpleDateFormat("hh:mm aa", Locale.ENGLISH)
        val sdf24 = SimpleDateFormat("HH:mm:ss")
        var dt: Date? = null
        try {
            // Parses the 12-hour text and then round-trips it through "HH:mm:ss"; "07:30 PM" gives
            // "19:30:00", a Date whose only meaningful fields are hour and minute.
            dt = sdf24.parse(sdf24.format(sdf12.parse(timeString)))
            println(sdf24.format(dt))
        } catch (ex: ParseException) {
            ex.printStackTrace()
        }
        // If parsing fails, dt is still null and this throws, so the label must always hold a
        // parseable time when the picker opens.
        return dt!!
    }

    private fun buildSelectedWeekDays(): ArrayList<WeeksDays> {
        val weeksDays = arrayListOf<WeeksDays>()

        // Each weekday is ticked when remainder.day contains its name; remainder.day must be
        // non-null.
        weeksDays?.add(WeeksDays("Monday", remainder?.day!!.contains("Monday")))
        weeksDays?.add(WeeksDays("Tuesday", remainder?.day!!.contains("Tuesday")))
        weeksDays?.add(WeeksDays("Wednesday", remainder?.day!!.contains("Wednesday")))
        weeksDays?.add(WeeksDays("Thursday", remainder?.day!!.contains("Thursday")))
        weeksDays?.add(WeeksDays("Friday", remainder?.day!!.contains("Friday")))
        weeksDays?.add(WeeksDays("Saturday", remainder?.day!!.contains("Saturday")))
        weeksDays?.add(WeeksDays("Sunday", remainder?.day!!.contains("Sunday")))

        return weeksDays
    }

    private fun buildDefaultWeeksDays(): ArrayList<WeeksDays> {
        val weeksDays = arrayListOf<WeeksDays>()

        // Monday-first with every day off; the order must stay in step with buildSelectedWeekDays
        // and the saved boolean array.
        weeksDays.add(WeeksDays("Monday", false))
        weeksDays.add(WeeksDays("Tuesday", false))
        weeksDays.add(WeeksDays("Wednesday", false))
        weeksDays.add(WeeksDays("Thursday", false))
        weeksDays.add(WeeksDays("Friday", false))
        weeksDays.add(WeeksDays("Saturday", false))
        weeksDays.add(WeeksDays("Sunday", false))

        return weeksDays
    }

    private fun prepareTimePicker() {
        val cal = Calendar.getInstance()
        // The picker opens at whatever time the label currently shows.
        cal.time = parseTime(binding.alarmTime.text.toString().trim())
        showTimePicker(cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE])
    }

    private fun showTimePicker(initialHour: Int, initialMinute: Int) {

        // The final false puts the dialog in 12-hour mode.
        timePickerDialog = TimePickerDialog(
            this, R.style.MyTimePickerTheme, { view, hourOfDay, minute ->
                val cal = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                // Writes e.g. hour 19, minute 5 as "07:05 PM", a form parseTime can read back on
                // the next open.
                binding.alarmTime.text = SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(cal.time)
            }, initialHour, initialMinute, false
        )
        timePickerDialog?.show()
    }

    override fun onWeeksDayChanged(position: Int, day: String, selected: Boolean) {
        // Swaps in a new WeeksDays for the row, and the save path reads the selection from it;
        // notifyDataSetChanged then redraws every row.
        weeksDays[position] = WeeksDays(day, selected)
        weeksDayAdapter.notifyDataSetChanged()
    }
}
