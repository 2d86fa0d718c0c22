/*
 * Makes a tap anywhere on the row toggle its check box; toggling goes through setChecked, which
 * also fires the box's change listener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A tap on a people-selection row toggles its check box. */
final class RowClickListener implements View.OnClickListener {
	final ContactRowHolder holder;

	RowClickListener(ImsPeopleCursorAdapter adapter, ContactRowHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		holder.selectionCheckBox.toggle();
	}
}
