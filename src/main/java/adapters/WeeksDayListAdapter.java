package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.landavik.R;
import com.landavik.model.WeeksDays;

import java.util.ArrayList;

/**
 * Week-day rows, each a check box with the day name; ticking one reports the row's new state.
 */
public class WeeksDayListAdapter extends RecyclerView.Adapter<WeeksDayListAdapter.DayHolder> {

    /**
     * day is the name bound to the row and selected is the check box's new state.
     */
    public interface OnWeeksDayChangeListener {
        void onWeeksDayChanged(int position, String day, boolean selected);
    }

    /**
     * Kept by reference, not copied. Whoever changes this list must notify the adapter.
     */
    private final ArrayList<WeeksDays> days;
    private final OnWeeksDayChangeListener listener;

    public WeeksDayListAdapter(ArrayList<WeeksDays> days, OnWeeksDayChangeListener listener) {
        this.days = days;
        this.listener = listener;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of weeks_day_row must itself be a CheckBox, or this cast throws
        // ClassCastException.
        return new DayHolder((CheckBox) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.weeks_day_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final DayHolder holder, int position) {
        final WeeksDays day = days.get(position);
        // The listener is cleared first so setting the stored state does not report a change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(day.getDay());
        holder.checkBox.setChecked(day.getSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The position is read at tap time, while the day name is the one captured at
                // bind. Rebinding replaces this listener, so the two stay paired.
                listener.onWeeksDayChanged(holder.getAdapterPosition(), day.getDay(), isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        DayHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
