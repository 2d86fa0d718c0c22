/*
 * Keeps the adapter's selectedNumbers in step with the check box of one row's number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CompoundButton;

/** Adds a row's number to the adapter's selection when checked, removes it when unchecked. */
final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {
	final ImsPeopleCursorAdapter adapter;
	final String number;

	SelectionChangeListener(ImsPeopleCursorAdapter adapter, String number) {
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Removing first and adding back only when checked keeps a number from being listed twice
		// if the box reports checked again.
		adapter.selectedNumbers.remove(number);
		if (checked)
			adapter.selectedNumbers.add(number);
	}
}
