package adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landavik.R;
import com.landavik.model.Remainder;

import java.util.ArrayList;

/**
 * Reminder rows: time, note, days and the daily on/off switch. A tap on the row edits it, the
 * delete button removes it.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderHolder> {

    /**
     * Each callback gets the row's adapter position at tap time. It can be
     * RecyclerView.NO_POSITION (-1) while the row is being removed or laid out.
     */
    public interface ReminderAdapterListener {
        void onDeleteClick(int position);

        void onDailyToggle(int position, boolean isDailyOn);

        void onEditClick(int position);
    }

    /**
     * Kept by reference, not copied. Whoever changes this list must notify the adapter, or
     * getItemCount and the rows fall out of step.
     */
    private final ArrayList<Remainder> reminders;
    private final ReminderAdapterListener listener;

    public ReminderAdapter(ArrayList<Remainder> reminders, ReminderAdapterListener listener) {
        this.reminders = reminders;
        this.listener = listener;
    }

    @Override
    public ReminderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReminderHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reminder_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ReminderHolder holder, int position) {
        Remainder reminder = reminders.get(position);
        holder.time.setText(reminder.getAlarm_time());
        holder.message.setText(reminder.getMessage());
        // Entries are joined with a comma and a space: two entries A and B show as "A, B", and an
        // empty list shows nothing.
        holder.days.setText(TextUtils.join(", ", reminder.getDay()));
        // The listener is cleared first so setting the stored state does not report a toggle.
        holder.daily.setOnCheckedChangeListener(null);
        holder.daily.setChecked(reminder.is_daily_remainder_on());
        holder.daily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The position is read when the switch flips, not taken at bind time, so a row
                // moved by an insert or delete still reports its current index.
                listener.onDailyToggle(holder.getAdapterPosition(), isChecked);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDeleteClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEditClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    /**
     * Each inflated row looks up its views once; rebinding only changes their contents.
     */
    static class ReminderHolder extends RecyclerView.ViewHolder {
        final TextView time, message, days;
        final Switch daily;
        final View delete;

        ReminderHolder(View row) {
            super(row);
            time = row.findViewById(R.id.reminderTime);
            message = row.findViewById(R.id.reminderMessage);
            days = row.findViewById(R.id.reminderDays);
            daily = row.findViewById(R.id.reminderDailySwitch);
            delete = row.findViewById(R.id.reminderDelete);
        }
    }
}
