/*
 * With no members given, saves the typed text, flags a pending contact pick and dismisses; with
 * members but no group id yet, asks for the group to be created.
 */
package com.elvalio.itelmobiledialer.ims;

/** Runs after a create_group start: creates the new group, or (no numbers given) picks a contact to write to. */
final class OpenContactPickerTask implements Runnable {
	private final SendMessageActivity activity;

	OpenContactPickerTask(SendMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.groupMembers == null) {
			SendMessageActivity.pendingCompose = activity.messageInput.getText().toString();
			SendMessageActivity.contactPickPending = true;
			activity.onDismiss();
		} else if (SendMessageActivity.groupId == null)
			SendMessageActivity.createGroup(activity, activity.groupMembers, activity.groupName);
	}
}
