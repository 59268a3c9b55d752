/*
 * Supplies a list view with one row per flag resource, showing the flag, the label text in a font
 * loaded from assets, and a check box. A row is checked when its label text equals the language
 * name saved under the "langauge_name" preference, which defaults to "English". A tap on the row
 * reports its position to the listener. Rows are recycled through a view holder kept in the row
 * tag, so inflation and view lookup happen only for new rows.
 */
package app.alert;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.PreferenceStore;
import com.landavik.R;

public class CountryListAdapter extends BaseAdapter {

    /**
     * Parallel arrays: position i uses flagIds[i] and labelIds[i], so labelIds must be at least as
     * long as flagIds, whose length sets the row count.
     */
    int[] flagIds,labelIds;
    Context context;
    OnIndexSelectedListener listener;

    public CountryListAdapter(Context context, int[] flagIds, int[] labelIds,OnIndexSelectedListener listener) {
        this.context = context;
        this.flagIds = flagIds;
        this.labelIds = labelIds;
        this.listener = listener;
    }

    @Override
    public int getCount() {
       return flagIds.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns null because rows are built from the arrays by position, not from item objects.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }



    protected Typeface getTypeface() {
        // Creates a new Typeface from assets on each call; getView calls it only when a row is
        // first inflated.
        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder = null;

        if (row == null) {
            viewHolder = new ViewHolder();
            row = LayoutInflater.from(context).inflate(R.layout.country_list, parent, false);
            viewHolder.flagView = row.findViewById(R.id.flagEnglish);
            viewHolder.nameView = row.findViewById(R.id.tvEnglish);
            viewHolder.nameView.setTypeface(getTypeface());
            // Retrieve the check box
            viewHolder.checkBox = row.findViewById(R.id.checkEnglish);
            viewHolder.layout = row.findViewById(R.id.layEnglish);
            row.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        viewHolder.flagView.setImageResource(flagIds[position]);
        viewHolder.nameView.setText(String.valueOf(context.getText(labelIds[position])));

        // The listener is set again on every bind because a recycled row must report its current
        // position, not the one it had when it was inflated.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onIndexSelected(position);
            }
        });
        // The comparison uses the localized label text, so it matches only if the saved name was
        // stored in the same language the label resolves to now.
        if (String.valueOf(context.getText(labelIds[position])).equals(PreferenceStore.getString(context, "langauge_name", "English"))) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        return row;
    }



    private static class ViewHolder {
        ImageView flagView;
        TextView nameView;
        CheckBox checkBox;
        RelativeLayout layout;
    }


}
