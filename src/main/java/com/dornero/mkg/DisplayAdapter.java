package com.dornero.mkg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * One check box per display. Ticking appends the display to userDisplayList and unticking removes
 * it. The last chosen display can't be unticked, an unsupported one can't be ticked, and no more
 * than GeoObdDisplay.NUM_SCREENS can be chosen.
 */
class DisplayAdapter extends ArrayAdapter<DisplayChoice> {
	private final int layout;
	private final List<DisplayChoice> choices;
	private final List<DisplayList> userDisplayList;

	DisplayAdapter(Context context, int layout, ArrayList<DisplayChoice> choices, List<DisplayList> userDisplayList) {
		super(context, layout, choices);
		this.layout = layout;
		this.choices = choices;
		this.userDisplayList = userDisplayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		final DisplayChoice choice = getItem(position);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.displayCheckBox);
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setText(choice.choiceItem.getName());
		checkBox.setChecked(choice.isChosen);
		checkBox.setEnabled(choice.isChosen ? choice.isEnabled
				: (choice.isPidEnabled && userDisplayList.size() < GeoObdDisplay.NUM_SCREENS));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				choice.isChosen = isChecked;
				if (isChecked) {
					userDisplayList.add(choice.choiceItem);
				} else {
					userDisplayList.remove(choice.choiceItem);
				}
				// the same rule as DisplayChoice's constructor: chosen entries stay enabled only
				// while more than one is chosen
				for (DisplayChoice c : choices) {
					c.isEnabled = !c.isChosen || userDisplayList.size() > 1;
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
