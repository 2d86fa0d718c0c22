/*
 * A fragment where the user sets a presence state (available, busy, away or closed), writes a
 * status note and changes the profile picture. onCreateView restores the state and note from the
 * "MobileDialer" preferences and shows the picture. It also registers a local "uploadComplete"
 * receiver that redraws the picture; onDestroyView unregisters it. Choosing a state or editing the
 * note runs updateStatusSelection and then postStatus, which saves both values and broadcasts a
 * changestatus intent. For the picture, openImageChooser prepares a camera file and opens a
 * chooser with request 100; onActivityResult resolves the picked image and passes its path to
 * ProfilePictureUploader.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.itelmobiledialer.util.ImageFileHelper;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ImsStatusFragment extends Fragment implements
        OnClickListener {

	private ViewGroup rootView = null;
	private CheckedTextView availableCheck, busyCheck, awayCheck, offlineCheck;
	private LinearLayout statusLayout;
	/**
	 * Static, so every instance and other classes share the last chosen state, which is one of
	 * available, busy, away or closed.
	 */
	public static String presenceStatus = "";
	public static String presenceNote = "";

	private SharedPreferences preferences;

	/**
	 * Runs when an upload finishes and decodes the saved picture at the image view's current
	 * height and width.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			File file = ProfilePictureUploader.getProfilePictureFile(context, null);
			ownerImage.setImageBitmap(ProfilePictureUploader.decodeBitmap(file.getAbsolutePath(),
					ownerImage.getHeight(), ownerImage.getWidth()));
		}
	};
	public static String profilePictureUrl = "https://203.0.113.10/billing/profilePictureHandler.do";
	private String username = "";
	private String password = "";
	Uri imageUri;
	private String selectedFilePath;
	TextView statusText;
	private TextView currentStateText;
	private ImageView ownerImage;

	// offers the camera apps next to the content picker
	private void openImageChooser() {
		try {
			// The camera output file is created first. If creating it fails, nothing is opened.
			imageUri = Uri.fromFile(ImageFileHelper.createImageFile());
		} catch (IOException e) {
			Log.e("ProfileImage", "Expetion creating Image File " + e);
			e.printStackTrace();
			return;
		}
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Builds one explicit intent per installed camera app, each pointing EXTRA_OUTPUT at
		// imageUri, so whichever camera the user picks writes to the same file.
		for (ResolveInfo info : getActivity().getPackageManager()
				.queryIntentActivities(captureIntent, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			cameraIntents.add(intent);
		}
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");
		// The camera intents are listed in the chooser beside the content picker.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[0]));
		// Request code 100 is the value onActivityResult checks for.
		startActivityForResult(chooserIntent, 100);
	}

	private static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		return file.delete();
	}

	/**
	 * Remembers which item is checked between calls. The local variable in updateStatusSelection
	 * shadows it.
	 */
	private CheckedTextView selectedCheck = null;

	/**
	 * Maps a check id to its view, its icon and a presenceStatus value. An unknown id returns
	 * before anything changes. For example, the busy id sets presenceStatus to busy, unchecks the
	 * other items and shows the busy text with the busy icon.
	 */
	private void updateStatusSelection(int id) {
		CheckedTextView selectedCheck;
		int drawableRef;
		switch (id) {
		case R.id.ims_status_available_chek:
			selectedCheck = availableCheck;
			drawableRef = android.R.drawable.presence_online;
			presenceStatus = "available";
			break;
		case R.id.ims_status_busy_chek:
			selectedCheck = busyCheck;
			drawableRef = android.R.drawable.presence_busy;
			presenceStatus = "busy";
			break;
		case R.id.ims_status_away_chek:
			selectedCheck = awayCheck;
			drawableRef = android.R.drawable.presence_away;
			presenceStatus = "away";
			break;
		case R.id.ims_status_offline_chek:
			selectedCheck = offlineCheck;
			drawableRef = android.R.drawable.presence_offline;
			presenceStatus = "closed";
			break;
		default:
			return;
		}
		CheckedTextView[] checks = { availableCheck, busyCheck, awayCheck, offlineCheck };

		// Unchecks every other item, so at most one state is ever checked.
		for (int i = 0; i < checks.length; i++) {
			if (checks[i] != selectedCheck
					&& selectedCheck.getId() != checks[i].getId()) {
				if (checks[i].isChecked()) {
					checks[i].toggle();
				}
			}
		}
		// Toggles only when the selection changes. Tapping busy twice skips the second toggle, so
		// busy stays checked and is not switched off.
		if (this.selectedCheck != selectedCheck) {
			selectedCheck.toggle();

			this.selectedCheck = selectedCheck;
		}
		currentStateText.setText(selectedCheck.getText().toString());
		currentStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				drawableRef, 0);
	}

	// builds the status view
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.ims_status_change_new_layout, null);
		preferences = getActivity().getSharedPreferences("MobileDialer",
				Context.MODE_PRIVATE);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		statusText = (TextView) rootView
				.findViewById(R.id.ims_status_textview);
		currentStateText = (TextView) rootView
				.findViewById(R.id.ims_status_current_state);

		availableCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = (CheckedTextView) rootView
				.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		// Falls back to available when no state has been saved.
		presenceStatus = preferences.getString("presence_status", "available");
		presenceNote = preferences.getString("presence_note", "");

		// A stored value outside the four known ones leaves every item unchecked and
		// currentStateText unchanged.
		if (presenceStatus.equals("available")) {
			updateStatusSelection(R.id.ims_status_available_chek);
		} else if (presenceStatus.equals("busy")) {
			updateStatusSelection(R.id.ims_status_busy_chek);
		} else if (presenceStatus.equals("away")) {
			updateStatusSelection(R.id.ims_status_away_chek);
		}
		else if (presenceStatus.equals("closed")) {
			updateStatusSelection(R.id.ims_status_offline_chek);
		}
		statusLayout = (LinearLayout) rootView
				.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		statusText.setText(Emoticons.format(getActivity(),
				preferences.getString("presence_note", "")));

		ownerImage = (ImageView) rootView.findViewById(R.id.ownerImage);
		File file = ProfilePictureUploader.getProfilePictureFile(getActivity(), null);
		// The view has not been laid out at this point, so its height and width are still 0. The
		// picture source is tried in order: the saved profile picture, then the owner's contact
		// photo, then a placeholder.
		Bitmap bmp = ProfilePictureUploader.decodeBitmap(file.getAbsolutePath(),ownerImage.getHeight(),ownerImage.getWidth());
		if(bmp != null){
			ownerImage.setImageBitmap(bmp);
		}else{
			Uri u = ContactDataHelper.getOwnerPhotoUri(getActivity());
			if (u != null) {
				ownerImage.setImageURI(u);
			}else{
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
		}
		ImageView uploadImage = (ImageView) rootView
				.findViewById(R.id.upload_image);
		uploadImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openImageChooser();
			}
		});
		// The receiver is registered each time the view is built and is paired with the unregister
		// call in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				uploadReceiver, new IntentFilter("uploadComplete"));
		return rootView;
	}

	/**
	 * Reads the note back from statusText and saves it together with presenceStatus using a
	 * synchronous commit, before the broadcast is sent.
	 */
	public final void postStatus() {
		presenceNote = statusText.getText().toString();
		preferences.edit().putString("presence_note", presenceNote)
				.putString("presence_status", presenceStatus).commit();

		Intent i = new Intent(
				"com.elvalio.itelmobiledialer.dialerguiintent");
		// The intent is identified by its changestatus key; the value is an empty array.
		i.putExtra("changestatus", new String[0]);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		statusText.setTextKeepState(Emoticons.format(getActivity(),
				presenceNote));
		Toast.makeText(getActivity(), R.string.status_posted,
				Toast.LENGTH_LONG).show();
	}

	// handles the result of the image chooser
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d("ProfileImage", "On activity result");
				Uri selectedImageUri = null;
				// A missing data intent, or one whose action is image capture, is treated as a
				// camera result.
				boolean noImageData = data == null, imageFromCamera = false;
				if (!noImageData) {
					String action = data.getAction();
					if (action == null) {
						imageFromCamera = false;
					} else {
						imageFromCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				// A camera result uses imageUri. A picker result uses the returned URI, and the
				// unused camera file is deleted.
				if (noImageData || imageFromCamera) {
					selectedImageUri = imageUri;
				} else {
					selectedImageUri = data == null ? null : data.getData();
					deleteFile(FileUtils.getPath(getActivity(), imageUri));
				}

				Log.d("ProfileImage", "Image uri " + selectedImageUri);

				if (selectedImageUri != null) {
					selectedFilePath = FileUtils.getPath(getActivity(),
							selectedImageUri);
					File selectedFile = selectedFilePath == null ? null
							: new File(selectedFilePath);

					// The upload starts only when the URI resolves to a file that exists;
					// otherwise a toast explains why nothing happened.
					if (selectedFilePath != null && selectedFile.exists()) {
						new ProfilePictureUploader(getActivity()).upload(profilePictureUrl,
								ownerImage, username, password, selectedFilePath);
					} else {
						Toast.makeText(getActivity(),
								"Selected file path could not be resolved",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "No image was selected",
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), "No image was selected",
						Toast.LENGTH_SHORT).show();
				// On cancel, the camera file created before the chooser opened is deleted.
				deleteFile(FileUtils.getPath(getActivity(), imageUri));
			}
		}
	}

	@Override
	public final void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				uploadReceiver);
		super.onDestroyView();
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.ims_status_layout:
			// posting custom status
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_status);
			final EditText statusInputText = new EditText(getActivity());
			statusInputText.setText(statusText.getText().toString());
			// Limits the note to 500 characters and places the cursor at the end of the existing
			// text.
			statusInputText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							500) });
			statusInputText.setSelection(statusInputText.getText().toString()
					.length());
			builder.setView(statusInputText);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The text is copied into statusText first because postStatus reads
							// the note from there.
							statusText.setText(statusInputText.getText()
									.toString());
							postStatus();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;

		default:
			// Any other id here is one of the four checks. Each tap posts straight away, even when
			// the tapped state is already selected.
			updateStatusSelection(view.getId());
			postStatus();
			break;
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard when the fragment leaves the screen, so it does not stay open over
		// the next view.
		inputManager.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}
}
