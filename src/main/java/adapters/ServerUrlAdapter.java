package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.utils.AlertConstants;

import app.alert.OnIntValueListener;

/**
 * Server domain picker rows. urls and names are parallel arrays; the row whose url is the
 * current server url is checked.
 */
public class ServerUrlAdapter extends BaseAdapter {

    /**
     * names must have at least as many entries as urls, since getCount uses urls.length and names
     * is read at the same index.
     */
    String[] urls, names;
    Context context;
    OnIntValueListener listener;

    public ServerUrlAdapter(Context context, String[] urls, String[] names, OnIntValueListener listener) {
        this.context = context;
        this.urls = urls;
        this.names = names;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    @Override
    public Object getItem(int position) {
        return urls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, check mark and click listener, so all three are set
        // again on every call.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.server_url_row, parent, false);
        }
        ((TextView) row.findViewById(R.id.serverUrlName)).setText(names[position]);
        ((CheckBox) row.findViewById(R.id.serverUrlCheck))
                .setChecked(urls[position].equals(AlertConstants.getServerUrl(context)));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position indexes urls and names, so the listener can look up both.
                listener.onIntValue(position);
            }
        });
        return row;
    }
}
