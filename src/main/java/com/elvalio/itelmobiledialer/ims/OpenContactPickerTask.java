package com.elvalio.itelmobiledialer.ims;

/** Runs after a create_group start: creates the new group, or (no numbers given) picks a contact to write to. */
final class OpenContactPickerTask implements Runnable {
	private final SendMessageActivity a;

	OpenContactPickerTask(SendMessageActivity a) {
		this.a = a;
	}

	@Override
	public void run() {
		if (a.groupMembers == null) {
			SendMessageActivity.pendingCompose = a.messageInput.getText().toString();
			SendMessageActivity.contactPickPending = true;
			a.onDismiss();
		} else if (SendMessageActivity.groupId == null)
			SendMessageActivity.createGroup(a, a.groupMembers, a.groupName);
	}
}
