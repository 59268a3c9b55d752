/*
 * Supplies spinner rows that show a name with an optional description beneath it. names and
 * descriptions are parallel lists read at the same position. The closed spinner and its drop-down
 * both go through getItemView, so they look alike.
 */
package app.alert;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.activities.ChangeConfigurationActivity;

import java.util.ArrayList;

public class ConfigurationSpinnerAdapter extends ArrayAdapter<String> {

	/**
	 * Raw lists; getItemView calls toString on their entries, so elements of any type can be
	 * shown.
	 */
	private ArrayList descriptions;
	private ArrayList names;
	private LayoutInflater inflater;

	public Resources resources;

	public ConfigurationSpinnerAdapter(ChangeConfigurationActivity changeConfigurationActivity,
										   int resource, ArrayList names, ArrayList descriptions, Resources resources) {
		super(changeConfigurationActivity, resource, names);
		this.names = names;
		this.descriptions = descriptions;

		this.resources = resources;
		this.inflater = (LayoutInflater) changeConfigurationActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Gets a View that displays into the list
	@Override
	public View getView(int position, View target_view, ViewGroup parent) {
		return getItemView(position, target_view, parent);
	}

	// Gets a View that displays in the spinner's drop-down list
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	/**
	 * Inflates a new row on every call instead of reusing target_view. descriptions must have an
	 * entry at every position that names has.
	 */
	public View getItemView(int position, View target_view, ViewGroup parent) {
		View layout = inflater.inflate(
				R.layout.spinner_item_configuration_no_motion_sensitivity,
				parent, false);

		// Get all the required views!
		TextView name = layout.findViewById(R.id.item_name);
		TextView description = layout
				.findViewById(R.id.item_description);

		// Put Proper Values In
		name.setText(names.get(position).toString());

		// if there is no description don't show it
		if (descriptions.get(position).toString().equals("")) {
			// GONE rather than INVISIBLE, so an empty description takes no space and the name sits
			// alone.
			description.setVisibility(View.GONE);
		} else {
			description.setText(descriptions.get(position).toString());
			description.setVisibility(View.VISIBLE);
		}

		return layout;
	}
}
