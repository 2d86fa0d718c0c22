/*
 * Builds a dialog fragment whose title is the group name and whose list shows the member strings.
 * Both travel in the fragment's arguments, so they are still there when the fragment manager
 * recreates the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Shows a group's name and its members. */
public class GroupMembersDialog extends DialogFragment {
	static GroupMembersDialog newInstance(String[] members, String groupName, String groupId) {
		GroupMembersDialog d = new GroupMembersDialog();
		Bundle args = new Bundle();
		args.putStringArray("members", members);
		args.putString("groupname", groupName);
		d.setArguments(args);
		return d;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The items get no click handler, so the list only displays the members.
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("groupname")).setItems(getArguments().getStringArray("members"), null).create();
	}
}
