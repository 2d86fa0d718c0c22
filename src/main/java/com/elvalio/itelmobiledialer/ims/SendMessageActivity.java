/*
 * Runs a chat screen for either one number or a group: messages come from a cursor loader into a
 * list, and typed text and group changes (create, rename, add or remove members) go out as local
 * broadcasts to the dialer, while a receiver listens on the message action. Several fields are
 * static and so are shared by every instance, including number, groupId, isGroup, sendingMessage
 * and resumed; onResume puts the instance's own ownNumber back into number and onDestroy may clear
 * it. Helper listener and task classes get the activity and call the package-level static methods
 * here, which reach straight into its fields. Most methods use views and fields that onCreate
 * sets, so they assume onCreate has already run.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.ContactManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForegroundTracker;
import com.elvalio.itelmobiledialer.util.ContactDataHelper;
import com.elvalio.itelmobiledialer.util.ContactPhoneReader;
import com.elvalio.itelmobiledialer.util.EmoticonEntry;
import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.itelmobiledialer.util.TextUtil;
import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SendMessageActivity extends FragmentActivity
  implements LoaderManager.LoaderCallbacks, PopupWindow.OnDismissListener
{
    /**
     * Title shown for a group; onCreate falls back to "Group" when the intent gives none, and
     * changeGroupName replaces it.
     */
    String groupName;
    int screenWidth;
    /**
     * Maps a normalized number to its contact name, or to the number itself when no name is found;
     * filled by onCreate and refreshRecipientNames.
     */
    HashMap nameCache;
    HashSet memberSet;
    ContactManager contactManager;
    public ImsOptionsPopup optionsPopup;
    
    MessageAdapter messageAdapter;
    
    /**
     * Paging state read by onLoadFinished: displayPosition is cursorPosition capped at pageSize,
     * atEnd marks that fewer than pageSize rows were left, and a difference between nextCount and
     * previousCount shows nextCount changed since the last load.
     */
    final int pageSize = 50;
    /**
     * Cursor row count remembered after a load that scrolled to the end or to a position; later
     * loads compare cursorPosition with it.
     */
    private int lastCount = 0;
    int cursorPosition = 0;
    int nextCount = 1;
    private int previousCount = 1;
    boolean atEnd = false;
    int displayPosition = 0;
    /**
     * Stays false until markListLoaded runs; until then onLoadFinished swaps cursors but never
     * scrolls.
     */
    boolean listLoaded = false;
    
    public static Long pendingMessageId;
    /**
     * Set by sendMessage just before the broadcast, so the next load scrolls to the end;
     * onLoadFinished clears it.
     */
    public static boolean sendingMessage = false;
    
    EditText messageInput = null;
    
    ListView messageList = null;
    
    ImageView menuButton;
    View optionsLayout;
    private LinearLayout showOptionsLayout = null;
    
    private ImageView avatarView = null;
    ImageView presenceIcon = null;
    TextView nameView = null;
    private TextView numberView = null;
    private LinearLayout contactInfoBar = null;
    
    private ImageButton sendButton = null;
    private ImageButton emoticonButton = null;
    
    boolean emoPadVisible = false;
    
    private Handler handler;
    /**
     * Static, so it tells whether any instance is in front: onResume sets it, onPause clears it,
     * onDestroy reads it.
     */
    public static boolean resumed = false;
    private volatile boolean active = true;
    
    Rect anchorRect;
    Rect popupRect;
    int popupXOffset;
    int popupYOffset;
    int popupMargin;
    int unusedOffset;
    
    GridView emoPad = null;
    
    /**
     * Static, so it holds the number of whichever conversation last ran onCreate or onResume; on a
     * group screen it is null, since onCreate copies it from an absent intent extra.
     */
    public static String number = "";
    private String ownNumber;
    /**
     * Static; null on one-to-one screens and on a group that is still being created, which is how
     * sendMessage chooses between a direct and a group message.
     */
    public static String groupId = "";
    String[] groupMembers = null;
    
    /**
     * True only when the intent had no number but had a selectednumbers array.
     */
    public static boolean isGroup = false;
    
    /**
     * Both default to allowed and are read from ContactManager only for an existing group, where a
     * flag value of 1 means allowed.
     */
    private boolean canRemoveMembers = true;
    private boolean canShowMenu = true;
    
    private String composeText = "";
    
    private BroadcastReceiver messageReceiver;
    /**
     * Copied into the compose extra of the conversation opened after a contact pick, so the draft
     * carries over.
     */
    public static String pendingCompose = "";
    
    public static String selectedNumber = "";
    /**
     * Request code for the system contact picker started in onDismiss; onActivityResult finishes
     * this screen once that pick returns.
     */
    private final int contactPickCode = 100;
    /**
     * Consumed by onDismiss, which clears it before starting the picker so a later dismissal does
     * not open it again.
     */
    public static boolean contactPickPending = false;
    
    public SendMessageActivity()
    {
        // Built once per instance so the same receiver object is registered in onCreate and
        // unregistered in onDestroy.
        this.messageReceiver = new MessageReceiver(this);
    }
    
    /**
     * Returns the view's bounds in screen pixels, or null when the view is null or the lookup
     * throws; a 100 by 50 view at screen point (10, 20) gives left 10, top 20, right 110, bottom
     * 70.
     */
    public static Rect rectOnScreen(View view)
    {
        Rect aRect = null;
        int[] coords = new int[2];
        if (view != null)
            try
            {
                view.getLocationOnScreen(coords);
                aRect = new Rect();
                aRect.left = coords[0];
                aRect.top = coords[1];
                aRect.right = aRect.left + view.getWidth();
                aRect.bottom = aRect.top + view.getHeight();
            } catch (NullPointerException e)
            {
                
            }
        return aRect;
    }
    
    /**
     * Broadcasts one string extra on the dialer action.
     */
    static void sendDialerExtra(SendMessageActivity activity, String key, String value)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
    
    /**
     * Sends the member list as a single string, joined by TextUtil.join with a ";" separator,
     * followed by the group name, in a two-element array under "creategroup".
     */
    static void createGroup(SendMessageActivity activity, String[] members, String name)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("creategroup", new String[]
        { TextUtil.join(";", members), name });
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
    
    /**
     * Every message and group request in this class goes through here: the key names the action
     * and the two strings are its arguments, in that order.
     */
    private void broadcastToDialer(String key, String first, String second)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, new String[]
        { first, second });
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * The local title changes at once after the broadcast, without waiting for any reply from the
     * dialer.
     */
    static void changeGroupName(SendMessageActivity activity, String newName)
    {
        activity.broadcastToDialer("changegroupname", groupId, newName);
        activity.groupName = newName;
        activity.nameView.setText(newName);
    }
    
    /**
     * The transaction goes on the back stack, so Back closes the dialog before it closes the
     * screen.
     */
    static void showGroupMembersDialog(SendMessageActivity activity, String[] members)
    {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Replace any dialog that is already showing
        Fragment previous = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null)
            transaction.remove(previous);
        transaction.addToBackStack(null);
        GroupMembersDialog.newInstance(members, activity.groupName, groupId).show(transaction, "dialog");
    }
    
    /**
     * Builds a comma-separated list of names, using the number where no name is found; members
     * {"111", "222"} with only 222 named Ann give "111, Ann", with no delimiter after the last. It
     * needs groupMembers, which onCreate sets only on group screens.
     */
    final void refreshRecipientNames()
    {
        String aggNames = "";
        for (int i = 0; i < groupMembers.length; i++)
        {
            String name = ContactDataHelper.getContactName(this, groupMembers[i]);
            String delim = ((i < groupMembers.length - 1) ? ", " : "");
            if (name == null || name.equals(""))
            {
                aggNames += groupMembers[i] + delim;
                nameCache.put(groupMembers[i], groupMembers[i]);
            } else
            {
                aggNames += name + delim;
                nameCache.put(groupMembers[i], name);
            }
        }
        
        numberView.setText(aggNames);
    }
    
    /**
     * Called from onPrepareOptionsMenu, so each time the menu is prepared the options panel flips
     * between shown and gone.
     */
    final void toggleOptions()
    {
        if (optionsLayout.getVisibility() == View.GONE)
            optionsLayout.setVisibility(View.VISIBLE);
        else
            optionsLayout.setVisibility(View.GONE);
    }
    
    /**
     * Reverses the hiding that onCreate applies when the group does not allow the menu.
     */
    static void showMessageControls(SendMessageActivity activity)
    {
        activity.menuButton.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }
    
    static void markListLoaded(SendMessageActivity activity)
    {
        activity.listLoaded = true;
    }
    
    /**
     * Nothing is sent when SIP is not registered (a toast is shown instead) or when the input is
     * empty; the emoticon pad is hidden in either case.
     */
    static void sendMessage(SendMessageActivity activity)
    {
        activity.findViewById(R.id.emo_pad).setVisibility(View.GONE);
        if (SIPProvider.registered)
        {
            if (!activity.messageInput.getText().toString().equals(""))
            {
                sendingMessage = true;
                if (groupId == null)
                    activity.broadcastToDialer("outgoingmessage", activity.contactManager.normalizeNumber(number), activity.messageInput.getText().toString());
                else
                    activity.broadcastToDialer("outgoinggroupmessage", groupId, activity.messageInput.getText().toString());
                // The input is cleared only after its text has gone into the broadcast.
                activity.messageInput.setText("");
            }
        } else
        {
            Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public final void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor when the loader is reset.
		messageAdapter.swapCursor(null);
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
        // A null cursor is ignored entirely, so sendingMessage and previousCount stay as they
        // were.
        if (cursor != null)
        {
            messageAdapter.swapCursor(cursor);
            
        	 // With pageSize 50, cursorPosition 30 gives displayPosition 30 and atEnd true, while
        	 // 120 gives displayPosition 50 and atEnd false.
        	 if ((cursorPosition < pageSize))
             {
                 displayPosition = cursorPosition;
                 atEnd = true;
                
             }
             else
             {
                 displayPosition = pageSize;
                 atEnd = false;
                
             }
             Log.d("Position", displayPosition + "");
             
            if (listLoaded)
            {
                // The user's own message just went out, so the list jumps to the newest row.
                if (sendingMessage)
                {
                    messageList.post(new ScrollToEndTask(this));
                    lastCount = cursor.getCount();
                } else if ((nextCount == previousCount) || (cursorPosition == lastCount))
                {
                    // nextCount is unchanged or the position equals the last remembered count. A
                    // changed nextCount with the position still at lastCount means nothing older
                    // arrived, so the list stays at the end and shows the latest; with nextCount
                    // unchanged it is only marked as at the end when the position equals
                    // previousCount.
                    if (nextCount != previousCount && cursorPosition == lastCount)
                    {
                    	atEnd = true;
                    	messageList.post(new ScrollToLatestTask(this));
                    }
                    else if (nextCount == previousCount && cursorPosition == previousCount)
                    	atEnd = true;
                }
                else 
                { 
                	// nextCount changed and the position moved, so a new page came in and the list
                	// scrolls to keep its place.
                	messageList.post(new ScrollToPositionTask(this));
                    lastCount = cursor.getCount();
                }
            }
            // Both resets happen on every non-null load, even before the list is marked loaded.
            sendingMessage = false;
            previousCount = nextCount;
        }
		
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		// The same loader type is returned for any id; onCreate starts it with id 0.
		return new MessageCursorLoader(this, this);
	}

	/**
	 * id indexes Emoticons.entries; the code is appended at the end of the text, not at the caret,
	 * and the caret then moves to the end.
	 */
	public final void insertEmoticon(int id)
    {
        EmoticonEntry emoticon = Emoticons.entries.get(id);
        messageInput.setText(messageInput.getText() + emoticon.code);
        messageInput.setSelection(messageInput.length());
    }
    
	/**
	 * Posts to the handler created in onCreate on the main thread, so callers on other threads can
	 * update the screen through it.
	 */
	public final void postToUi(String outGoingText) { 
		handler.post(new PostStatusTask(this, outGoingText)); 
	}

	/**
	 * The icon choice is made here, but the change itself is posted to the main-thread handler.
	 */
	public final void setActiveIcon(boolean isActive)
    {
        int imgResId = (isActive) ? R.drawable.active : R.drawable.inactive;
        
        handler.post(new SetActiveIconTask(this, imgResId));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1001 returns people to add. A group gets an add-member broadcast, while a one-to-one
        // chat closes and opens a new group screen with the picked numbers plus the current
        // number.
        if (requestCode == 1001)
        {
            if (resultCode == RESULT_OK)
            {
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");
                if (isGroup)
                {
                    broadcastToDialer("addgroupmember", groupId, TextUtil.join(";", selectedNumbers.toArray(new String[selectedNumbers.size()])));
                } else
                {
                    finish();
                    // number is the static current-conversation number, so the existing partner
                    // becomes a member of the new group.
                    selectedNumbers.add(number);
                    Log.d("MobileDialer", "Selected numbers " + selectedNumbers);
                    
                    Intent i = new Intent(this, SendMessageActivity.class);
                    i.putExtra("selectednumbers", selectedNumbers.toArray(new String[selectedNumbers.size()]));
                    i.putExtra("groupname", groupName);
                    // create_group makes the new screen's onCreate post OpenContactPickerTask.
                    // With no number extra that screen is a group with a null groupId, so its
                    // input stays disabled.
                    i.putExtra("create_group", true);
                    startActivity(i);
                }
            }
        } else if (requestCode == 1002)
        {
            // 1002 returns the members to remove, sent joined with ";".
            if (resultCode == RESULT_OK)
            {
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                broadcastToDialer("removegroupmember", groupId, TextUtil.join(";", selectedNumbers.toArray(new String[selectedNumbers.size()])));
            }
        } else if (requestCode == contactPickCode)
            if (resultCode == RESULT_OK)
            {
                // Fewer than two entries counts as no number found, exactly two uses the second
                // entry, and more asks ConfirmDialogue to choose, with request code 0.
                List<String> pickedNumbers = ContactPhoneReader.getInstance().getPhoneNumbers(this, data.getData());
                if (pickedNumbers.size() < 2)
                    Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                else if (pickedNumbers.size() == 2)
                {
                    Intent i = new Intent(this, SendMessageActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    // Non-digits are stripped, so "+1 555-0100" becomes "15550100".
                    i.putExtra("number", pickedNumbers.get(1).replaceAll("\\D", ""));
                    i.putExtra("compose", SendMessageActivity.pendingCompose);
                    startActivity(i);
                } else
                {
                    Bundle phoneListBundle = new Bundle();
                    phoneListBundle.putSerializable("PhoneList", (Serializable) pickedNumbers);
                    Intent pickFromMultipleContacts = new Intent(this, ConfirmDialogue.class);
                    pickFromMultipleContacts.putExtra("Action", "PickFromMultipleContactsForText");
                    pickFromMultipleContacts.putExtra("ListOfNumbers", phoneListBundle);
                    startActivityForResult(pickFromMultipleContacts, 0);
                    // Returns without finishing, so this screen stays until the confirm dialog
                    // replies with code 0 and the finish below runs.
                    return;
                }
            } else if (resultCode == RESULT_CANCELED)
                Toast.makeText(this, "No contacts selected.", Toast.LENGTH_SHORT).show();
        
        // The ConfirmDialogue reply is recognised by its Return Action extra, whatever the request
        // code.
        if (data != null)
            if (data.hasExtra("Return Action"))
                if (data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText"))
                {
                    String number = data.getStringExtra("NumberPicked");
                    Intent i = new Intent(this, SendMessageActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    i.putExtra("number", number.replaceAll("\\D", ""));
                    i.putExtra("compose", SendMessageActivity.pendingCompose);
                    startActivity(i);
                }
        // The screen that only served the pick (New message) is done once the pick is.
        if (requestCode == 0 || requestCode == contactPickCode)
            finish();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back closes the emoticon pad first, then the options panel, and only then leaves the
        // screen.
        if (emoPad.getVisibility() == View.VISIBLE)
            emoPad.setVisibility(View.GONE);
        else if (optionsLayout.getVisibility() == View.VISIBLE)
            optionsLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ims_message);
        
        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        handler = new Handler();
        
        contactManager = ContactManager.getInstance(this);
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");
        
        if ((groupName == null) || (groupName.length() == 0))
            groupName = "Group";
        number = getIntent().getStringExtra("number");
        number = contactManager.normalizeNumber(number);
        boolean contactPick = getIntent().getBooleanExtra("create_group", false);
        
        // At density 2.0, 40 dp gives popupXOffset -80 px and 5 dp gives popupMargin
        // 10 px.
        popupXOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, getResources().getDisplayMetrics());
        // At density 2.0, 190 dp gives popupYOffset -380 px.
        popupYOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190F, getResources().getDisplayMetrics());
        popupMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, getResources().getDisplayMetrics());
        optionsPopup = new ImsOptionsPopup(this);
        // Dismissing the popup calls onDismiss, which may open the contact picker.
        optionsPopup.setOnDismissListener(this);
        
        nameCache = new HashMap();
        // Read again from the intent: null here means a group screen built from the
        // selectednumbers extra, or neither.
        number = getIntent().getStringExtra("number");
        if (number == null)
        {
            String selectedNumbers[] = getIntent().getStringArrayExtra("selectednumbers");
            isGroup = selectedNumbers != null;
            if (selectedNumbers != null)
            {
                groupMembers = new String[selectedNumbers.length];
                Log.d("MobileDialer", "Group members ");
                for (int i = 0; i < selectedNumbers.length; i++)
                {
                    groupMembers[i] = contactManager.normalizeNumber(selectedNumbers[i]);
                    Log.d("MobileDialer", groupMembers[i] + "");
                }
                
            }
        } else
        {
            isGroup = false;
            number = contactManager.normalizeNumber(number);
        }
        // Kept per instance so onResume can put this screen's number back into the shared static
        // field.
        ownNumber = number;
        
        // Show options Layout
        showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
        showOptionsLayout.setVisibility(View.GONE);
        
        View emo = findViewById(R.id.emo_pad);
        emo.setVisibility(View.GONE);
        
        messageInput = (EditText) findViewById(R.id.message_out);
        messageInput.setOnEditorActionListener(new SendOnEnterListener(this));
        
        messageList = (ListView) findViewById(R.id.message_list);
        messageList.requestFocus();
        messageList.setOnScrollListener(new OlderMessagesScrollListener(this));
        
        messageAdapter = new MessageAdapter(this);
        messageList.setAdapter(messageAdapter);
        // Id 0 with this activity as callbacks leads to onCreateLoader, then onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        // Send Button
        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new SendClickListener(this));
        
        emoPad = (GridView) findViewById(R.id.emo_pad);
        
        // Adapt emopad
        int columns;
        Display display = getWindowManager().getDefaultDisplay();
        // Get Display size for each device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            
            Point size = new Point();
            display.getSize(size);
            columns = size.x;
            
        } else
        {
            columns = display.getWidth();
        }
        
        int colWidth = 50;
        float scale = getResources().getDisplayMetrics().density;
        // Columns are the screen width divided by 50 dp in pixels, truncated; 720 px at density
        // 2.0 gives 720 / 100 = 7 columns.
        columns = (int) (columns / (scale * colWidth));
        
        emoPad.setNumColumns(columns);
        
        emoPad.setAdapter(new EmoticonAdapter(this, Emoticons.adapterItems));
        
        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new EmoticonClickListener(this));
        
        presenceIcon = (ImageView) findViewById(R.id.state);
        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.number);
        
        if (isGroup)
            presenceIcon.setVisibility(View.GONE);
        // This icon is only a fallback: a presence state of 1 to 4 below replaces it.
        if (contactManager.getOnlineStatus(number) == 1)
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        else
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        if (!isGroup)
        {
            String name = ContactDataHelper.getContactName(this, number);
            if (name == null || name.equals(""))
            {
                nameView.setText(number);
                numberView.setText(R.string.unknown);
                nameCache.put(number, number);
            } else
            {
                nameView.setText(name);
                numberView.setText(number);
                nameCache.put(number, name);
            }
        } else
        {
            refreshRecipientNames();
            // A null groupId means the group is still being created, so typing is disabled and a
            // waiting hint is shown.
            if (groupId == null)
            {
                nameView.setText(groupName);
                
                messageInput.setEnabled(false);
                messageInput.setHint("Please wait...");
            } else
            {
                groupName = ContactManager.getInstance(this).getGroupName(groupId);
                nameView.setText(groupName);
            }
            
        }
        
        int userState = contactManager.getPresenceState(number);
        // Presence codes 1 online, 2 busy, 3 away and 4 offline pick the icon; any other value
        // keeps the one set above.
        if (userState == 1)
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        else if (userState == 4)
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        else if (userState == 2)
            presenceIcon.setImageResource(android.R.drawable.presence_busy);
        else if (userState == 3)
            presenceIcon.setImageResource(android.R.drawable.presence_away);
        
        // Contact information bar
        contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
        contactInfoBar.setOnClickListener(new ContactBarClickListener(this));
        
        menuButton = (ImageView) findViewById(R.id.imageViewMenu);
        menuButton.setOnClickListener(new MenuClickListener(this));
        
        optionsLayout = findViewById(R.id.include_options_layout);
        
        TextView addPeople = (TextView) findViewById(R.id.textViewAddPeople);
        TextView leaveChat = (TextView) findViewById(R.id.textViewLeaveChat);
        TextView removePeople = (TextView) findViewById(R.id.textViewRemovePeople);
        TextView changeGroupName = (TextView) findViewById(R.id.textViewChangeGroupName);
        
        // Leave, remove and rename only apply to groups; adding people stays available on a
        // one-to-one chat.
        if (!isGroup)
        {
            leaveChat.setVisibility(View.GONE);
            removePeople.setVisibility(View.GONE);
            changeGroupName.setVisibility(View.GONE);
        }
        if (groupId != null)
        {
            canRemoveMembers = ContactManager.getInstance(this).getMemberRemovalFlag(groupId) == 1;
            canShowMenu = ContactManager.getInstance(this).getGroupAccessFlag(groupId) == 1;
        }
        // A group without access loses both the menu and the whole sending area.
        if (!canShowMenu)
        {
            menuButton.setVisibility(View.GONE);
            findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
        }
        if (!canRemoveMembers)
            removePeople.setVisibility(View.GONE);
        
        optionsLayout = findViewById(R.id.include_options_layout);
        
        addPeople.setOnClickListener(new AddPeopleClickListener(this));
        removePeople.setOnClickListener(new RemovePeopleClickListener(this));
        leaveChat.setOnClickListener(new LeaveGroupClickListener(this));
        changeGroupName.setOnClickListener(new ChangeGroupNameClickListener(this));
        
        // A draft passed in the intent is placed in the input.
        if (getIntent().hasExtra("compose"))
        {
            composeText = getIntent().getStringExtra("compose");
            messageInput.setText(composeText);
        }
        // Registered before the changestatus broadcast is sent on the same action, so this
        // screen's own receiver is among those that get it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        Intent changeStatusIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        changeStatusIntent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(changeStatusIntent);
        
        setActiveIcon(ITelMobileDialerGUI.online);
        // Both calls post to the handler in order, so the icon finally shows
        // SIPProvider.registered.
        setActiveIcon(SIPProvider.registered);
        screenWidth = TextUtil.getScreenWidth(this);
        
        if (contactPick)
            handler.postDelayed(new OpenContactPickerTask(this), 100L);
        memberSet = new HashSet();
        
    }
    
    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // number is static, so it is cleared to keep it from outliving this screen, unless another
        // conversation is already in front again and has set its own.
        if (!resumed)
            number = "";
        super.onDestroy();
    }
    
    @Override
    public void onDismiss()
    {
        // Runs for every popup dismissal, but opens the system contact picker only when a pick was
        // requested.
        if (contactPickPending)
        {
            contactPickPending = false;
            startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI), contactPickCode);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returns the superclass result, while the visible effect is toggling the custom options
        // panel.
        toggleOptions();
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onResume()
    {
        // Static flag shared by all instances; onPause clears it. number is static too, and a screen
        // opened over this one changed it.
        resumed = true;
        number = ownNumber;
        super.onResume();
        // The show-options panel is hidden again each time the screen returns.
        showOptionsLayout.setVisibility(View.GONE);
        
        AppForegroundTracker.markForeground();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Pairs with markForeground in onResume.
        AppForegroundTracker.markBackground();
    }
    
}
