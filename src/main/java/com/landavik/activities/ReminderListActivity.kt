/*
 * Shows the user's reminders in a list and keeps that list in step with a remote reminder service.
 * On create it fetches every reminder, maps each to a Remainder row and binds the rows to a
 * ReminderAdapter, which reports delete, edit and daily-toggle taps back through the listener
 * methods. Adding and editing go through SetReminderActivity, and its result code picks the add
 * path (1000) or the edit path (1001). Network calls show the shared progress dialog and dismiss
 * it from their callbacks, and each call passes the auth token from AppSettings.
 */
package com.landavik.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.landavik.R
import com.landavik.model.AddReminder
import com.landavik.model.EventData
import com.landavik.model.Remainder
import com.landavik.model.SelectedDayWithTime
import com.landavik.model.UpdateReminder
import com.landavik.utils.AlertConstants

import app.network.ConnectionManager
import app.network.ReminderAddListener
import app.network.ReminderCallback
import app.network.ReminderFetchCallback

import app.prefs.AppSettings
import app.alert.AndroidUtility
import app.alert.LogFacade
import app.alert.NetworkUtils

import adapters.ReminderAdapter

import ui.binding.ReminderListBinding

import progress.ProgressHelper
import java.util.TimeZone

/**
 * The listener methods get adapter positions and use them as indexes into notificationEvents, so
 * that list and the adapter's rows must keep the same order and length.
 */
class ReminderListActivity : Activity(), ReminderAdapter.ReminderAdapterListener {
    /**
     * One dialog object serves every request, so overlapping requests show and dismiss the same
     * dialog.
     */
    val progressHelper: ProgressHelper = ProgressHelper(this)
    private lateinit var binding: ReminderListBinding
    private var adapter: ReminderAdapter? = null
    /**
     * Replaced by a new list on each successful load; add and delete then change that list in
     * place, so its indexes match adapter positions.
     */
    private var notificationEvents: ArrayList<Remainder> = ArrayList()
    private var layoutManager: RecyclerView.LayoutManager? = null

	/**
	 * Shared by the add, fetch, delete and toggle requests.
	 */
	private val reminderApi = ConnectionManager(this)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilding the activity runs onCreate again, which refetches the list from the server
        // rather than keeping the old rows.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogFacade.logWithContext(this,"ReminderListActivity :: onCreate")

        binding = ReminderListBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        binding.backImageButton.setOnClickListener {
            finish()
        }
        binding.addButton.setOnClickListener {
            val intent = Intent(this@ReminderListActivity, SetReminderActivity::class.java)
            // Both add and edit use the same request code; onActivityResult tells them apart by
            // result code.
            startActivityForResult(intent, AlertConstants.REMINDER_REQUEST_CODE)
        }
        layoutManager = LinearLayoutManager(this)
        binding.notificationEventList.layoutManager = layoutManager
        // Until this fetch succeeds, adapter stays null and the list shows nothing.
        loadReminders()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 1000 means a new reminder came back from SetReminderActivity.
        if (requestCode == AlertConstants.REMINDER_REQUEST_CODE && resultCode == 1000) {
            val remainder = data?.getParcelableExtra<SelectedDayWithTime>("DayArray")
            if (remainder != null) {
                // Reject a reminder whose time and day are already in the list
                if (hasMatchingReminder(remainder.alarm_time, remainder.day)) {
                    AndroidUtility.showAlertDialog(
                        this@ReminderListActivity,
                        AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                        "Found duplicate reminder with same time and day",
                        AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                        false
                    )
                    return
                }

                // The server copy gets the time in 24-hour form and the device's current time zone
                // id.
                val newReminder = AddReminder(
                    remainder.day,
                    AndroidUtility.formatTo24Hour(remainder.alarm_time),
                    remainder.alarm_msg,
                    TimeZone.getDefault().id
                )

                // The dialog is not shown once the activity is going away, because it cannot
                // attach to a closing window.
                if (!this@ReminderListActivity.isFinishing && !this@ReminderListActivity.isDestroyed) {
                    progressHelper.show(this@ReminderListActivity, "Please Wait...")
                }
                reminderApi.addReminder(
                    AppSettings.getInstance().getAuthToken(),
                    newReminder,
                    object : ReminderAddListener {
                        override fun onError(message: String) {
                            progressHelper.getDialog().dismiss()
                            AndroidUtility.showAlertDialog(
                                this@ReminderListActivity,
                                AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                                "Please enter note for remainder",
                                AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                                false
                            )
                        }

                        @SuppressLint("NotifyDataSetChanged")
                        override fun onSuccess(id: Int) {
                            // The local row takes the id returned by the server, keeps the time as
                            // it came from the picker, and starts with the daily flag on.
                            notificationEvents.add(
                                Remainder(
                                    id,
                                    remainder.alarm_time,
                                    remainder.alarm_msg,
                                    remainder.day,
                                    TimeZone.getDefault().id,
                                    true
                                )
                            )
                            // If no load has succeeded yet, adapter is null and this call does
                            // nothing, though the row is still kept in the list.
                            adapter?.notifyDataSetChanged()
                            if (!this@ReminderListActivity.isFinishing && !this@ReminderListActivity.isDestroyed) {
                                progressHelper.getDialog().dismiss()
                            }
                        }
                    }
                )
            }
        } else if (requestCode == AlertConstants.REMINDER_REQUEST_CODE && resultCode == 1001) {
            val remainder = data?.getParcelableExtra<UpdateReminder>("DayArray")
            // A missing Position extra reads as 0.
            val position = data?.getIntExtra("Position", 0)
            if (remainder != null && position != null) {
                // The server id is taken from the row currently at that position, so the list must
                // not have changed since the edit screen was opened.
                updateReminderAt(remainder, position, notificationEvents[position].id)
            }
        }
    }

    /**
     * A match needs the same time string and at least one shared day. For example, an existing
     * "08:30 AM" row whose days include "Mon" matches a new "08:30 AM" for ["Mon", "Tue"]. The
     * same time on ["Wed"] does not match.
     */
    private fun hasMatchingReminder(alarmTime: String, days: ArrayList<String>): Boolean =
        notificationEvents.any { it.alarm_time == alarmTime && days.any { day -> it.day.contains(day) } }

    override fun onDeleteClick(position: Int) {
        // The position is kept so that, once the server confirms the delete, the same row can be
        // removed locally.
        deleteReminder(notificationEvents[position].id, position)
    }

    override fun onDailyToggle(position: Int, isDailyOn: Boolean) {
        val event = notificationEvents[position]
        // Looks the row up again by id and changes it in place before the request, so the list
        // shows the new state at once.
        val remainder = notificationEvents.firstOrNull { it.id == event.id }
        remainder?.is_daily_remainder_on = isDailyOn
        // The time goes back to 24-hour form because rows hold the 12-hour text made by
        // toRemainders.
        val remainderData = UpdateReminder(
            event.day,
            AndroidUtility.formatTo24Hour(event.alarm_time),
            event.message,
            event.timeZone,
            isDailyOn,
        )
        // Success needs no list refresh here because the local flag was already set above; an
        // error from the server sets it back.
        updateReminder(remainderData, event.id)
    }

    override fun onEditClick(position: Int) {
        val event = notificationEvents[position]
        val intent = Intent(this@ReminderListActivity, SetReminderActivity::class.java)
        intent.putExtra("Edit", event)
        // SetReminderActivity is expected to return this position with the 1001 result so the edit
        // goes to the right row.
        intent.putExtra("Position", position)
        startActivityForResult(intent, AlertConstants.REMINDER_REQUEST_CODE)
    }

    /**
     * Refreshes the remainders list from the server and updates the RecyclerView adapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun loadReminders() {
        // With no connection only an alert is shown, and the current rows stay as they are.
        if (!NetworkUtils.isNetworkConnected(this@ReminderListActivity)) {
            AndroidUtility.showAlertDialog(
                this@ReminderListActivity,
                AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                "Please check your internet connection",
                AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                false
            )
        } else {
            progressHelper.show(this@ReminderListActivity, "Please Wait...")
            reminderApi.fetchReminders(
                AppSettings.getInstance().getAuthToken(),
                object : ReminderFetchCallback {
                    override fun onError(msg: String) {
                        progressHelper.getDialog().dismiss()
                        AndroidUtility.showAlertDialog(
                            this@ReminderListActivity,
                            AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                            msg,
                            AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                            false
                        )
                    }

                    override fun onSuccess(data: ArrayList<EventData>?) {
                        progressHelper.getDialog().dismiss()
                        // A null payload dismisses the dialog but leaves the list and adapter
                        // unchanged.
                        data?.let {
                            // Clearing empties the old list object, which the previous adapter was
                            // built from, before the field points at the fresh one.
                            notificationEvents.clear()
                            notificationEvents = it.toRemainders()
                            // A new adapter is built on the same list object that later add and
                            // removeAt calls change before notifyDataSetChanged.
                            adapter = ReminderAdapter(notificationEvents, this@ReminderListActivity)
                            binding.notificationEventList.adapter = adapter
                        }
                    }
                }
            )
        }
    }

    /**
     * Deletes a reminder from the API.
     */
    private fun deleteReminder(id: Int, position: Int) {
        // Check internet connectivity
        if (!NetworkUtils.isNetworkConnected(this@ReminderListActivity)) {
            AndroidUtility.showAlertDialog(
                this@ReminderListActivity,
                AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                "Please check your internet connection",
                AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                false
            )
        } else {
            // Show progress dialog while deleting
            progressHelper.show(this@ReminderListActivity, "Please Wait...")

            // The row is only removed in onSuccess, so a failed delete leaves the list as it was.
            reminderApi.deleteReminder(
                AppSettings.getInstance().getAuthToken(),
                id,
                object : ReminderCallback {

                    override fun onError(error: String) {
                        progressHelper.getDialog().dismiss()
                        AndroidUtility.showAlertDialog(
                            this@ReminderListActivity,
                            AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                            error,
                            AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                            false
                        )
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    override fun onSuccess() {
                        Toast.makeText(this@ReminderListActivity, "Reminder deleted", Toast.LENGTH_SHORT).show()
                        // Uses the position captured when the tap happened, which assumes no other
                        // change has shifted the rows since then.
                        notificationEvents.removeAt(position)
                        adapter?.notifyDataSetChanged()
                        progressHelper.getDialog().dismiss()
                    }
                }
            )
        }
    }


    private fun updateReminder(remainder: UpdateReminder, id: Int) {
        if (!NetworkUtils.isNetworkConnected(this@ReminderListActivity)) {
            AndroidUtility.showAlertDialog(
                this@ReminderListActivity,
                AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                "Please check your internet connection",
                AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                false
            )
        } else {
            progressHelper.show(this@ReminderListActivity, "Please Wait...")
            reminderApi.updateReminder(
                AppSettings.getInstance().getAuthToken(),
                id,
                remainder,
                object : ReminderCallback {
                    override fun onError(error: String) {
                        progressHelper.getDialog().dismiss()
                        // The server keeps the old value, so the list goes back to it.
                        notificationEvents.firstOrNull { it.id == id }?.is_daily_remainder_on = !remainder.is_remainder_on
                        // Redraws so the switch shows the restored value.
                        adapter?.notifyDataSetChanged()
                        AndroidUtility.showAlertDialog(
                            this@ReminderListActivity,
                            AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
                            error,
                            AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
                            false
                        )
                    }

                    override fun onSuccess() {
                        progressHelper.getDialog().dismiss()
                    }
                }
            )
        }
    }

	// Sends an edited reminder and reloads the whole list on success
	private fun updateReminderAt(remainder: UpdateReminder, position: Int, id: Int) {
		if (!NetworkUtils.isNetworkConnected(this@ReminderListActivity)) {
			AndroidUtility.showAlertDialog(
				this@ReminderListActivity,
				AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
				"Please check your internet connection",
				AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
				false
			)
		} else {
			val reminderApi = ConnectionManager(this)
			progressHelper.show(this@ReminderListActivity, "Please Wait...")
			reminderApi.updateReminder(
				AppSettings.getInstance().getAuthToken(),
				id,
				remainder,
				object : ReminderCallback {
					override fun onError(error: String) {
						progressHelper.getDialog().dismiss()
						AndroidUtility.showAlertDialog(
							this@ReminderListActivity,
							AndroidUtility.getStringResource(R.string.error, this@ReminderListActivity),
							error,
							AndroidUtility.getStringResource(R.string.okay, this@ReminderListActivity),
							false
						)
					}

					override fun onSuccess() {
						progressHelper.getDialog().dismiss()
						// A full reload replaces the list, so the edited row shows the server's
						// data, with times converted to 12-hour form.
						loadReminders()
					}
				}
			)
		}
	}

    override fun onDestroy() {
        // Closes any open progress dialog before the activity's window is torn down.
        progressHelper.getDialog().dismiss()
        super.onDestroy()
    }


    /**
     * Makes the display rows from the server payload in the same order. The list is presized to
     * the payload count, and each time is converted to 12-hour form; the toggle and edit paths
     * convert it back to 24-hour form before sending.
     */
    private fun List<EventData>.toRemainders(): ArrayList<Remainder> =
        ArrayList<Remainder>(size).also { result ->
            forEach {
                result.add(Remainder(it.id, AndroidUtility.formatTo12Hour(it.alarm_time), it.message, it.day, it.time_zone,it.is_remainder_on))
            }
        }

    override fun onPause() {
        super.onPause()
    }

}
