/*
 * Keeps one people-selection row's text, image and check-box views together so the row's views can
 * be looked up once and reused.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one people-selection row. */
final class ContactRowHolder {
	TextView nameText, statusText, notificationText;
	ImageView stateImage, contactImage;
	CheckBox selectionCheckBox;
}
