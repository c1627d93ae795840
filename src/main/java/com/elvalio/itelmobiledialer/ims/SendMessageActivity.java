/*
 * Runs one chat screen, either one-to-one or group. It lists the stored messages from a cursor
 * loader in pages and sends text, files, photos, videos and voice recordings to the dialer side as
 * local broadcasts. onCreate reads the chat from the intent into the static fields number, groupId
 * and isGroup, which the rest of the class reads; onResume and onPause save and restore them per
 * instance so that several open chats do not mix them up. Paging runs in a loop: bindView reaching
 * the top row restarts the loader, and onLoadFinished updates the paging and scroll state.
 * Attachments come back through onActivityResult and onRecordingComplete into sendFile.
 * MessageAdapter draws each row by message type and file MIME type, and it plays audio in place
 * through one shared AudioPlayer.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.asyncloading.BitmapSize;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.asyncloading.StorageUtils;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmojiUtils;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each implemented callback ends in this activity's own fields or broadcasts. The loader callbacks
 * feed the message list, popup dismissal can start a contact pick, the emoticon pad appends text,
 * the recorder hands over a finished audio file, and the multimedia panel starts camera or picker
 * activities.
 */
public class SendMessageActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks,
        PopupWindow.OnDismissListener, EmoPadFragment.OnEmoClickListener, SoundRecorderFragment.OnRecordingListener,
        MultimediaShareFragment.OnOptionClickedListener {
    /**
     * Request codes passed to startActivityForResult and matched one by one in onActivityResult.
     * REQUEST_ADD_PEOPLE and REQUEST_REMOVE_PEOPLE appear only in that method; no launch with
     * those codes is made inside this class.
     */
    private static final int REQUEST_PICK_CONTACT = 100;
    private static final int REQUEST_CAPTURE_IMAGE = 101;
    private static final int REQUEST_PICK_FILE = 102;
    private static final int REQUEST_CAPTURE_VIDEO = 103;
    private static final int REQUEST_PICK_IMAGE = 104;
    private static final int REQUEST_ADD_PEOPLE = 1001;
    private static final int REQUEST_REMOVE_PEOPLE = 1002;
    /**
     * Set by sendMessage just before the outgoing text is broadcast, and cleared at the end of
     * every onLoadFinished that gets a non-null cursor. As a result, only the first load that
     * finishes after a send scrolls the list to the bottom.
     */
    public static boolean messageSent;
    /**
     * Holds the path of the photo file created before the camera is launched, or the video path
     * read back from the camera's result. Because the field is static, it is still set when this
     * activity is recreated while the camera runs, as long as the process lives.
     */
    private static String capturedMediaPath = null;
    /**
     * Subtracted, after conversion to pixels, from the screen width to give maxBubbleWidth in
     * onCreate.
     */
    private static float sideMarginDp = 150;
    /**
     * True from onResume to onPause. Because it is static and shared by every instance, it
     * reflects whichever instance ran one of those callbacks last.
     */
    public static boolean isVisible = false;
    /**
     * The peer number of the chat in front. It is formatted by ContactManager in onCreate, null
     * for a group chat, put back from chatNumber in onResume, and cleared in onDestroy.
     */
    public static String number = "";
    public static String groupId = null;
    public static boolean isGroup = false;
    /**
     * Sent as the "compose" extra into the new chat that opens after a contact is picked, so the
     * new chat starts with this text in its input.
     */
    public static String selectedMessage = "";
    public static String selectedNumber = "";
    public static Long selectedMessageId = null;
    /**
     * Read and cleared in onDismiss. When it is true at that moment, closing the options popup
     * opens the system contact picker.
     */
    public static boolean pickContactPending = false;
    /**
     * Page size for the paging check in onLoadFinished. A load that reports fewer rows than this
     * in loadedCount means no older messages remain.
     */
    final int pageSize = 50;
    /**
     * Set in onLoadFinished to the smaller of loadedCount and pageSize. For example, 30 loaded
     * rows give 30 and mark the chat all loaded, while 80 give 50 and leave allLoaded false.
     */
    int currentPosition;
    Rect anchorRect;
    Rect screenRect;
    ImageView menuButton;
    String groupName;
    /**
     * Popup placement values in pixels, converted from dp in onCreate. The two offsets are
     * negative.
     */
    int popupOffsetX;
    int popupOffsetY;
    int popupGap;
    int popupMargin;
    ListView messageList;
    View includeOptionsLayout;
    ContactManager contacts;
    ImageLoader imageLoader;
    AudioPlayer audioPlayer;
    EditText messageInput;
    ImageButton sendButton;
    String[] groupNumbers;
    /**
     * Maps a file path to the AudioMessage bound for it most recently. bindView fills it and
     * openFile reads it when a row is tapped.
     */
    Map<String, AudioMessage> audioMessages = new HashMap<String, AudioMessage>();
    /**
     * Counts down while an audio file plays. It is replaced for every start in openFile and
     * cancelled by AudioPlayer.stopPlayback.
     */
    CountDownTimer progressTimer;
    /**
     * Id of the attachment button that last opened the panel. A second tap on the same button
     * closes the panel instead of reopening it.
     */
    int lastButtonId;
    /**
     * Read by onLoadFinished as the number of rows the last load brought. No code in this class
     * writes it.
     */
    int loadedCount;
    /**
     * Incremented each time bindView asks for an older page. onLoadFinished compares it with
     * lastGeneration to tell a page load from a plain refresh.
     */
    int loadGeneration = 1;
    /**
     * Numbers whose contact photo must be reloaded once. bindView forces the reload and then
     * removes the number, so later binds use the cached bitmap again.
     */
    HashSet<String> refreshNumbers;
    TextView nameText;
    ImageView presenceIcon;
    FrameLayout emoPadContainer;
    MessageAdapter messageAdapter;
    public ImsOptionsPopup optionsPopup;
    private int screenWidth;
    private int screenHeight;
    private int maxBubbleWidth;
    private Bitmap imagePlaceholder;
    private Bitmap videoPlaceholder;
    private Bitmap fileIcon;
    private Bitmap audioIcon;
    private int thumbnailSize;
    private int thumbnailWidth;
    /**
     * Cursor size recorded by the last load that scrolled the list. When it is unchanged after a
     * new page, nothing older arrived.
     */
    private int lastCount = 0;
    private int lastGeneration = 1;
    private boolean allLoaded = false;
    private LinearLayout showOptionsLayout = null;
    /**
     * Maps a number to its display name, or to the number itself when no contact name exists.
     * onCreate, updateParticipants and bindView fill it, so each number is looked up in contacts
     * at most once while cached.
     */
    private HashMap<String, String> contactNames;
    private ImageView headerImage = null;
    private TextView numberText = null;
    private LinearLayout contactInfoBar = null;
    private ImageButton emoticonButton = null;
    private boolean isLoading = false;
    private volatile boolean running = true;
    private boolean canRemoveMembers = true;
    private boolean canSendMessages = true;
    private final int maxMessageLength = 100;
    private String initialText = "";
    /**
     * Created on the main thread in onCreate, so runnables posted to it run on that thread
     * whichever thread posts them.
     */
    private Handler handler;
    private boolean hasLoaded = false;
    ImageButton fileTransferButton;
    ImageButton soundButton;
    private BroadcastReceiver messageReceiver = new SendMessageReceiver(this);
    HashSet<String> updatedImageMessageIds = new HashSet<String>();
    // This chat's static state, put back when it shows again after another chat.
    private String chatNumber, chatGroupId;
    private boolean chatIsGroup;

    /**
     * Returns the view's rectangle in screen coordinates. For example, a 200 by 50 view at screen
     * point (100, 300) gives left 100, top 300, right 300, bottom 350. A null view, or a
     * NullPointerException from getLocationOnScreen, yields null.
     */
    public static Rect getViewBounds(View v) {
        int[] location = new int[2];

        if (v == null)
            return null;
        try {
            v.getLocationOnScreen(location);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + v.getWidth();
        rect.bottom = rect.top + v.getHeight();
        return rect;
    }

    /**
     * Does nothing for a null path. The result of delete is ignored and any exception is only
     * printed, so a cancelled capture never stops the activity here.
     */
    private static void deleteCapturedFile(String path) {
        if (path == null) {
            return;
        }
        try {
            new File(path).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries only the MediaStore DATA column for the Uri and returns that column from the first
     * row. The finally block closes the cursor even when a lookup throws, and the exception still
     * reaches the caller. It is used for the video Uri that the camera returns.
     */
    private static String getPathFromUri(final Context context, final Uri uri) {
        Cursor cursor = null;
        try {
            final String[] column = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().
                    query(uri, column, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null) {
            messageAdapter.swapCursor(cursor);
            // The page check: fewer rows than pageSize means the whole conversation is in the
            // cursor, so bindView stops asking for more.
            if (loadedCount < pageSize) {
                currentPosition = loadedCount;
                allLoaded = true;
            } else {
                currentPosition = pageSize;
                allLoaded = false;
            }
            Log.d("Position", currentPosition + "");
            if (hasLoaded) {
                // A text was just sent, so the list is scrolled to the bottom. The runnable is
                // posted so that it runs later on the main thread, after the current work, which
                // includes this cursor swap.
                if (messageSent) {
                    messageList.post(new ScrollToBottomRunnable(this));
                    lastCount = cursor.getCount();
                } else if (loadGeneration != lastGeneration && loadedCount != lastCount) {
                    messageList.post(new ScrollToPositionRunnable(this));
                    lastCount = cursor.getCount();
                } else if (loadGeneration != lastGeneration && loadedCount == lastCount) {
                    allLoaded = true;
                    messageList.post(new MarkAllLoadedRunnable(this));
                } else if (loadGeneration == lastGeneration && loadedCount == lastGeneration) {
                    allLoaded = true;
                }
            }
            // The send flag and the generation are both reset here, so each affects only the first
            // load that finishes after it changed.
            messageSent = false;
            lastGeneration = loadGeneration;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ims_message);

        // Keeps the soft keyboard hidden when the chat opens, even though the input field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        handler = new Handler();

        contacts = ContactManager.getInstance(this);

        // groupId is null for a one-to-one chat and for a group that is still being created. In
        // the second case the input is disabled further down with a "Please wait..." hint.
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");
        // A missing or empty group name falls back to "Group".
        if (groupName == null || groupName.length() == 0) {
            groupName = "Group";
        }
        number = getIntent().getStringExtra("number");
        number = contacts.formatNumber(number);
        boolean createGroup = getIntent().getBooleanExtra("create_group", false);
        // applyDimension multiplies dp by the display density. At density 3, for example, -40 dp
        // gives -120 px, -190 dp gives -570 px and the 5 dp gap gives 15 px. The casts drop any
        // fraction.
        popupOffsetX = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        popupOffsetY = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190,
                getResources().getDisplayMetrics());
        popupGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        optionsPopup = new ImsOptionsPopup(this);
        optionsPopup.setOnDismissListener(this);

        contactNames = new HashMap<String, String>();

        // number is read again here in raw form, replacing the formatted value from above. A null
        // number means the intent carries "selectednumbers" for a group chat.
        number = getIntent().getStringExtra("number");
        if (number == null)// This implies it's group communication
        {
            String[] groupNumbers = getIntent().getStringArrayExtra("selectednumbers");
            if (groupNumbers != null) {
                isGroup = true;
                // Each member number is formatted into the field array. The local variable of the
                // same name keeps the raw numbers from the intent.
                this.groupNumbers = new String[groupNumbers.length];
                Log.d("MobileDialer", "Group members ");
                for (int i = 0; i < groupNumbers.length; i++) {
                    this.groupNumbers[i] = contacts.formatNumber(groupNumbers[i]);
                    Log.d("MobileDialer", this.groupNumbers[i] + "");
                }

            }
        } else {
            isGroup = false;
            number = contacts.formatNumber(number);
        }

        // Screen width comes from the deprecated Display.getWidth below HONEYCOMB_MR2 and from
        // getSize from that version on. The height is read the same way just below.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
        } else {
            Point screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;
        }

        display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenHeight = display.getHeight();
        } else {
            Point screenSize = new Point();
            display.getSize(screenSize);
            screenHeight = screenSize.y;
        }
        // The widest a message bubble may be. For example, a 1080 px wide screen on which 150 dp
        // converts to 450 px gives 630 px.
        maxBubbleWidth = screenWidth - ImageUtils.dpToPx(sideMarginDp, this);
        showOptionsLayout = (LinearLayout) findViewById(R.id.include_options_layout);
        showOptionsLayout.setVisibility(View.GONE);
        findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        messageInput = (EditText) findViewById(R.id.message_out);
        messageInput.setOnEditorActionListener(new MessageEditorActionListener(this));
        // The watcher is added only for one-to-one chats with FILE_TRANSFER enabled. The same
        // condition, checked near the end of onCreate, hides the send button and keeps the file
        // and sound buttons.
        if (SIPProvider.getFeatures().FILE_TRANSFER && !isGroup) {
            messageInput.addTextChangedListener(new MessageTextWatcher(this));
        }
        messageList = (ListView) findViewById(R.id.message_list);
        messageList.requestFocus();
        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        // Loader id 0 is built by onCreateLoader. bindView restarts the same id to fetch older
        // pages, and every result arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new SendClickListener(this));

        emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);
        fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
        fileTransferButton.setOnClickListener(new AttachmentClickListener(this));

        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new AttachmentClickListener(this));

        soundButton = (ImageButton) findViewById(R.id.button_sound);
        soundButton.setOnClickListener(new AttachmentClickListener(this));

        presenceIcon = (ImageView) findViewById(R.id.state);
        nameText = (TextView) findViewById(R.id.name);
        numberText = (TextView) findViewById(R.id.number);
        if (isGroup) {
            presenceIcon.setVisibility(View.GONE);
        }
        // getOnlineState sets a first icon. The getPresence values 1 to 4 below then replace it,
        // and any other presence value keeps this first icon.
        if (contacts.getOnlineState(number) == 1) {
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        } else {
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        }

        // For a one-to-one chat, a contact with no name shows its number as the title and the
        // "unknown" string under it. Either way the name is cached in contactNames.
        if (!isGroup) {
            String contactName = ContactUtils.getContactName(this, number);
            if (contactName == null || contactName.equals("")) {
                nameText.setText(number);
                numberText.setText(R.string.unknown);
                contactNames.put(number, number);
            } else {
                nameText.setText(contactName);
                numberText.setText(number);
                contactNames.put(number, contactName);
            }
        } else {
            // updateParticipants reads groupNumbers, which onCreate fills only when the intent
            // carries "selectednumbers".
            updateParticipants();
            if (groupId == null) {
                nameText.setText(groupName);
                messageInput.setEnabled(false);
                messageInput.setHint("Please wait...");

            } else {
                groupName = ContactManager.getInstance(this).getGroupName(groupId);
                nameText.setText(groupName);

            }
        }
        int presence = contacts.getPresence(number);
        if (presence == 1) {
            presenceIcon.setImageResource(android.R.drawable.presence_online);
        } else if (presence == 4) {
            presenceIcon.setImageResource(android.R.drawable.presence_offline);
        } else if (presence == 2) {
            presenceIcon.setImageResource(android.R.drawable.presence_busy);
        } else if (presence == 3) {
            presenceIcon.setImageResource(android.R.drawable.presence_away);
        }
        contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
        contactInfoBar.setOnClickListener(new ContactInfoClickListener(this));

        menuButton = (ImageView) findViewById(R.id.imageViewMenu);
        menuButton.setOnClickListener(new MenuClickListener(this));
        includeOptionsLayout = findViewById(R.id.include_options_layout);
        TextView addPeopleView = (TextView) findViewById(R.id.textViewAddPeople);
        TextView leaveChatView = (TextView) findViewById(R.id.textViewLeaveChat);
        TextView removePeopleView = (TextView) findViewById(R.id.textViewRemovePeople);
        TextView changeGroupNameView = (TextView) findViewById(R.id.textViewChangeGroupName);
        if (!isGroup) {
            leaveChatView.setVisibility(View.GONE);
            removePeopleView.setVisibility(View.GONE);
            changeGroupNameView.setVisibility(View.GONE);
        }
        // Both flags are read from ContactManager only for a known group, and the value 1 means
        // yes. One-to-one chats keep the defaults, so they can always send and remove.
        if (groupId != null) {
            canRemoveMembers = (ContactManager.getInstance(this).getGroupAdminFlag(groupId) == 1);

            canSendMessages = (ContactManager.getInstance(this).getGroupActiveFlag(groupId) == 1);
        }

        // A group this user can no longer send to loses its menu and its whole sending area.
        // onGroupJoined shows them again through enableMessageSending.
        if (!canSendMessages) {
            menuButton.setVisibility(View.GONE);
            findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
        }
        if (!canRemoveMembers) {
            removePeopleView.setVisibility(View.GONE);
        }
        includeOptionsLayout = findViewById(R.id.include_options_layout);

        addPeopleView.setOnClickListener(new AddPeopleClickListener(this));
        removePeopleView.setOnClickListener(new RemoveMembersClickListener(this));
        leaveChatView.setOnClickListener(new LeaveGroupClickListener(this));
        changeGroupNameView.setOnClickListener(new ChangeGroupNameClickListener(this));

        // The placeholder and icon bitmaps are decoded once per activity. The adapter reuses them
        // for every row of the matching kind, and imagePlaceholder is also the image loader's
        // loading image.
        imagePlaceholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.placeholder_medium);
        videoPlaceholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.video_placeholder);

        fileIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_file_icon_big);
        audioIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_audio_file_icon);

        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // A quarter of the screen width, for example 270 px on a 1080 px wide screen. It sizes the
        // square slots for missing images and video thumbnails, and it is the image loader's
        // target size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            thumbnailWidth = disp.getWidth() / 4;
        } else {
            Point screenSize = new Point();
            disp.getSize(screenSize);
            thumbnailWidth = screenSize.x / 4;
        }

        messageList.setOnScrollListener(new MessageScrollListener(this));


        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
                "thumbs");
        // The memory cache gets a tenth of the heap limit, in kilobytes. A 256 MiB limit is
        // 268435456 bytes; divided by 1024 that is 262144, and a tenth of it rounds to 26214.
        cacheParams.memoryCacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);
        imageLoader = new ImageLoader(this, thumbnailWidth);

        imageLoader.setLoadingImage(imagePlaceholder);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        imageLoader.initCache();

        // A "compose" extra pre-fills the input, for example with a message carried over after a
        // contact pick.
        if (getIntent().hasExtra("compose")) {
            initialText = getIntent().getStringExtra("compose");
            messageInput.setText(initialText);
        }
        // Registered here and unregistered in onDestroy. Each instance has its own
        // SendMessageReceiver bound to itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

        // The "changestatus" broadcast goes out on the same action this activity has just
        // registered for, so its own receiver gets it too.
        Intent statusintent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        statusintent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusintent);
        // The status text and the registration icon start from the current global state. Both
        // updates are posted to the handler.
        updateStatusText(ITelMobileDialerGUI.statusText);
        setActiveState(SIPProvider.registered);

        thumbnailSize = DurationFormatter.getContactImageSize(this);
        // When the chat is opened to create a group, CreateGroupRunnable is posted to run 100 ms
        // after onCreate.
        if (createGroup) {
            handler.postDelayed(new CreateGroupRunnable(this), 100);
        }

        refreshNumbers = new HashSet<String>();
        if (SIPProvider.getFeatures().FILE_TRANSFER && !isGroup) {
            sendButton.setVisibility(View.GONE);
        } else {
            fileTransferButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }
        // Takes the per-instance copies that onPause refreshes and onResume writes back into the
        // static fields.
        chatNumber = number;
        chatGroupId = groupId;
        chatIsGroup = isGroup;
    }

    /** The user (re)joined the group: sending works again, with the group's members and name. */
    static void onGroupJoined(SendMessageActivity activity) {
        activity.canSendMessages = true;
        activity.enableMessageSending();
        activity.groupNumbers = activity.contacts.getGroupMembers(groupId);
        activity.updateParticipants();
        activity.groupName = activity.contacts.getGroupName(groupId);
        activity.nameText.setText(activity.groupName);
    }

    @Override
    protected void onResume() {
        // The statics are restored before super.onResume, so anything that reads them during the
        // resume already sees this chat.
        isVisible = true;
        number = chatNumber;
        groupId = chatGroupId;
        isGroup = chatIsGroup;
        super.onResume();
        showOptionsLayout.setVisibility(View.GONE);

        ForegroundTracker.activityResumed();

        // Lets the image loader run its tasks again after onPause told it to exit early.
        imageLoader.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        // Saves the statics back into this instance's copies before another chat can overwrite
        // them. The image loader is unpaused, told to exit early and has its cache flushed.
        super.onPause();
        isVisible = false;
        chatNumber = number;
        chatGroupId = groupId;
        chatIsGroup = isGroup;
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ForegroundTracker.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so no broadcast can reach this activity while it is
        // being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // The static number is cleared so that no chat counts as open after this one is destroyed,
        // unless another chat, resumed before this one ended, has set it to its own number.
        if (TextUtils.equals(number, chatNumber)) {
            number = "";
        }
        super.onDestroy();
        // The image cache is closed after super.onDestroy, as the last step.
        imageLoader.closeCache();
    }

    /**
     * Resolves a display name for every member and caches it in contactNames. The title line shows
     * only the count, for example "3 participants" for three members. The text input is hidden
     * when no member is left and shown again otherwise.
     */
    final void updateParticipants() {
        String participants = "";
        for (int i = 0; i < groupNumbers.length; i++) {
            String contactNumber = groupNumbers[i];
            String contactName = ContactUtils.getContactName(this, contactNumber);
            String comma = (i < groupNumbers.length - 1) ? ", " : "";
            if (contactName == null || contactName.equals("")) {
                participants += contactNumber + comma;
                contactNames.put(contactNumber, contactNumber);
            } else {
                participants += (contactName + comma);
                contactNames.put(contactNumber, contactName);
            }
        }
        numberText.setText(groupNumbers.length + " participants");

        if (groupNumbers.length <= 0) {
            // remove edit text to send message
            // section
            messageInput.setVisibility(View.GONE);
        } else {
            messageInput.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the emoticon panel first, then the options layout, and only then leaves the
        // chat.
        if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        } else if (showOptionsLayout.getVisibility() == View.VISIBLE) {
            showOptionsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new MessageCursorLoader(this, this);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        messageAdapter.swapCursor(null);
    }

    /**
     * Sends a file path under "outgoingfile" with the formatted chat number. When the phone is not
     * registered, nothing is sent and a toast is shown.
     */
    private void sendFile(String filepath) {
        if (SIPProvider.registered) {
            String dialernumber = contacts.formatNumber(number);
            broadcastToDialer("outgoingfile", dialernumber, filepath);
        } else {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onEmoClick(int iconResId) {
        // The pad reports the emoticon's icon. Its code is always appended at the end of the
        // text, not at the cursor.
        for (Emoticon emoticon : EmojiUtils.emoticons) {
            if (emoticon.iconResId == iconResId) {
                // Every emoticon whose icon matches is appended, so two entries with the same icon
                // would append two shortcuts. setTextKeepState keeps the field's view state while
                // the text is replaced.
                messageInput.setTextKeepState(messageInput.getText() + emoticon.shortcut);
            }
        }
    }

    @Override
    public final void onOptionClicked(int optionId) {
        // 0: take a photo, 1: record a video, 2: pick an image, 3: pick a file
        if (optionId == 0) {
            // When no camera app can handle the intent, resolveActivity gives null and nothing
            // happens.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    // The file name is "JPEG_" plus a GMT timestamp plus "_". createTempFile adds
                    // random digits between that prefix and ".jpg".
                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    sdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Create an image file name
                    String timeStamp = sdFormat.format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";

                    File storageDir = null;
                    // mkdir creates only the last level of the directory. If that fails,
                    // createTempFile throws, the IOException is logged and no camera is launched.
                    if (StorageUtils.isPublicStorageSupported()) {
                        storageDir = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (!storageDir.exists()) {
                            storageDir.mkdir();
                        }
                    } else {
                        storageDir = new File(Environment.getExternalStorageDirectory(),
                                "Pictures");
                        if (!storageDir.exists()) {
                            storageDir.mkdir();
                        }
                    }
                    photoFile = File.createTempFile(imageFileName, /* prefix */
                            ".jpg", /* suffix */
                            storageDir /* directory */
                    );

                    capturedMediaPath = photoFile.getAbsolutePath();

                } catch (IOException ex) {
                    Log.e("MobileDialer", String.valueOf(ex));
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // EXTRA_OUTPUT tells the camera where to write the photo, so onActivityResult
                    // uses capturedMediaPath for photos rather than the returned data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
                }
            }
        } else if (optionId == 1) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                // The camera names the video's file only when it returns, so no earlier photo's
                // path is kept for a cancel to delete.
                capturedMediaPath = null;
                startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
            }
        } else if (optionId == 3) {
            Intent intent = new Intent(this, FileChooserActivity.class);
            startActivityForResult(intent, REQUEST_PICK_FILE);
        } else if (optionId == 2) {
            // The gallery picker is started inside a try, so a missing picker is only printed and
            // does not crash the activity.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onRecordingComplete(String audiofilepath) {
        if (audiofilepath != null) {
            Log.d("MobileDialer", "Audio file path " + audiofilepath);
            emoPadContainer.setVisibility(View.GONE);
            sendFile(audiofilepath);
        }
    }

    /**
     * The payload is a two-element array, the number or group id followed by the content, stored
     * under the given tag on the "dialerguiintent" action.
     */
    final void broadcastToDialer(String tag, String number, String content) {
        Intent broadcastAction = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastAction.putExtra(tag, new String[]{number, content});
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastAction);
    }

    /**
     * Posted to the main-thread handler, so callers on any thread can update the status.
     */
    public final void updateStatusText(String statustext) {
        handler.post(new UpdateStatusRunnable(this, statustext));
    }

    /**
     * Picks the active or inactive drawable, then posts the change to the main-thread handler.
     */
    public final void setActiveState(boolean registered) {
        int drawableId = 0;
        if (registered) {
            drawableId = R.drawable.active;
        } else {
            drawableId = R.drawable.inactive;
        }
        handler.post(new RegistrationStatusUpdater(this, drawableId));
    }

    final void toggleOptions() {
        if (includeOptionsLayout.getVisibility() == View.GONE) {
            includeOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            includeOptionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_PEOPLE) {
            if (resultCode == RESULT_OK) {
                // In a group, the new members go to the dialer as "addgroupmember", joined with
                // ";". In a one-to-one chat, this chat finishes and a new chat starts with the
                // picked members plus the current number, and create_group makes its onCreate post
                // CreateGroupRunnable.
                ArrayList<String> newMembers = data.getStringArrayListExtra("selectednumbers");
                String groupName = data.getStringExtra("groupname");

                if (isGroup) {
                    String members = DurationFormatter.join(";",
                            newMembers.toArray(new String[newMembers.size()]));
                    broadcastToDialer("addgroupmember", SendMessageActivity.groupId, members);
                } else {
                    finish();
                    newMembers.add(SendMessageActivity.number);
                    Log.d("MobileDialer", "Selected numbers " + newMembers);
                    Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("selectednumbers",
                            newMembers.toArray(new String[newMembers.size()]));
                    intent.putExtra("groupname", groupName);
                    intent.putExtra("create_group", true);
                    startActivity(intent);
                }
            }
        } else if (requestCode == REQUEST_REMOVE_PEOPLE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> membersToRemove = data.getStringArrayListExtra("selectednumbers");
                String members = DurationFormatter.join(";",
                        membersToRemove.toArray(new String[membersToRemove.size()]));
                broadcastToDialer("removegroupmember", groupId, members);
            }
        } else if (requestCode == REQUEST_PICK_CONTACT) {
            if (resultCode == RESULT_OK) {
                // replaceAll("\\D", "") keeps only the digits, so "+1 (555) 010-2000" becomes
                // "15550102000". The new chat opens with selectedMessage ready to send.
                String number = ContactNumberReader.getInstance().readNumber(getApplicationContext(),
                        data.getData());
                if (number != null) {
                    Intent selectedContact = new Intent(this, SendMessageActivity.class);
                    selectedContact.putExtra("number", number.replaceAll("\\D", ""));
                    selectedContact.putExtra("compose", selectedMessage);
                    startActivity(selectedContact);
                } else {
                    Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                }

            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == RESULT_OK) {
                // capturedMediaPath can be null here if the file was never created, in which case
                // a toast is shown and nothing is sent.
                if (capturedMediaPath != null) {
                    String path = capturedMediaPath;
                    // The media scanner broadcast adds the new photo to the gallery. Any failure
                    // is only logged, and the file is sent anyway.
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    try {
                        Uri fileContentUri = Uri.fromFile(new File(path));
                        mediaScanIntent.setData(fileContentUri);
                        this.sendBroadcast(mediaScanIntent);
                    } catch (Exception e) {
                        Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
                        e.printStackTrace();
                    }

                    Log.d("MobileDialer", "On activity result ok for image capture");
                    Log.d("MobileDialer", "Current photo path : " + capturedMediaPath);

                    sendFile(capturedMediaPath);
                } else {
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled,
                        Toast.LENGTH_SHORT).show();
                // The camera was cancelled, so the empty file made in onOptionClicked is removed.
                deleteCapturedFile(capturedMediaPath);
                Log.d("MobileDialer", "Image capture canceled");
            }
        } else if (requestCode == REQUEST_PICK_FILE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // FileChooserUtils resolves the chosen Uri to a path. The path is sent and also
                // shown in a toast.
                String filepath = FileChooserUtils.getPath(this, uri);
                sendFile(filepath);
                Toast.makeText(this, filepath, Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.file_selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CAPTURE_VIDEO) {
            if (resultCode == RESULT_OK) {
                Log.d("MobileDialer", "On activity result ok for Video capture");
                // The video path is read from the returned Uri's DATA column and kept in
                // capturedMediaPath before it is sent.
                capturedMediaPath = getPathFromUri(this, data.getData());

                Log.d("MobileDialer", "Current video path " + capturedMediaPath);
                sendFile(capturedMediaPath);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), R.string.video_capture_cancelled,
                        Toast.LENGTH_SHORT).show();
                // onOptionClicked set capturedMediaPath to null before video capture, so a cancel
                // finds nothing to delete.
                deleteCapturedFile(capturedMediaPath);
                Log.d("MobileDialer", "Video capture canceled");
            }
        } else if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = data.getData();
                Log.d("MobileDialer", "Uri " + imageUri);
                String path = FileChooserUtils.getPath(this, imageUri);
                Log.d("MobileDialer", "File path " + path);
                // Only a non-empty path that FileChooserUtils reports as local is sent. Any other
                // path produces a toast.
                if (path == null || path.length() == 0 || !FileChooserUtils.isLocal(path)) {
                    Toast.makeText(this, R.string.selected_file_is_not_locally_stored,
                            Toast.LENGTH_LONG).show();
                } else {
                    sendFile(path);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        if (data == null)
            return;
        // A "Return Action" of PickFromMultipleContactsForText opens a chat with the picked
        // number, digits only, and carries selectedMessage over as in the contact-pick branch.
        if (data.hasExtra("Return Action")) {
            if (data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText")) {
                String number = data.getStringExtra("NumberPicked");
                Intent selectedContact = new Intent(this, SendMessageActivity.class);
                selectedContact.putExtra("number", number.replaceAll("\\D", ""));
                selectedContact.putExtra("compose", selectedMessage);
                startActivity(selectedContact);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        toggleOptions();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDismiss() {
        if (pickContactPending) {
            pickContactPending = false;
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_PICK_CONTACT);
        }
    }

    /**
     * Joins the numbers with ";" through DurationFormatter and sends them with the name under
     * "creategroup".
     */
    final void createGroup(String[] numbers, String name) {
        Intent broadcastAction = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastAction.putExtra("creategroup", new String[]{DurationFormatter.join(";", numbers), name});
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastAction);
    }

    /**
     * The text is trimmed, and blank input is ignored. A "[file]:" prefix is 7 characters long, so
     * "[file]:/sdcard/a.jpg" sends "/sdcard/a.jpg" as a file. Group chats with a groupId use
     * "outgoinggroupmessage". The input clears after every send, but it keeps its text when the
     * phone is not registered.
     */
    final void sendMessage() {
        String message = messageInput.getText().toString().trim();
        if (SIPProvider.registered) {
            if (!message.equals("")) {
                // a "[file]:" prefix carries a path to send as a file
                if (message.startsWith("[file]:")) {
                    sendFile(message.substring(7));
                } else {
                    messageSent = true;
                    if (groupId == null) {
                        broadcastToDialer("outgoingmessage", contacts.formatNumber(number), message);
                    } else {
                        broadcastToDialer("outgoinggroupmessage", groupId, message);
                    }
                }
                messageInput.setText("");
            }
        } else {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each time the panel opens, its fragment is replaced with a new instance, so switching
     * between emoticons, files and the recorder keeps no earlier panel state.
     */
    final void toggleAttachmentPanel(View view) {
        // a second tap on the same button closes the panel
        if (lastButtonId == view.getId() && emoPadContainer.getVisibility() == View.VISIBLE) {
            emoPadContainer.setVisibility(View.GONE);
            return;
        }
        lastButtonId = view.getId();
        emoPadContainer.setVisibility(View.VISIBLE);
        if (view.getId() == R.id.button_emoticon) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.emo_pad_container, new EmoPadFragment(), "emopadfragment").commit();
        } else if (view.getId() == R.id.button_filetransfer) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.emo_pad_container, new MultimediaShareFragment(), "filetransferfragment").commit();
        } else if (view.getId() == R.id.button_sound) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.emo_pad_container, new SoundRecorderFragment(), "soundrecorderfragment").commit();
        }
    }

    /**
     * Any earlier "dialog" fragment is removed in the same transaction, so at most one members
     * dialog exists. Adding the transaction to the back stack lets Back reverse it.
     */
    final void showMembersDialog(String[] numbers) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment previous = getSupportFragmentManager().findFragmentByTag("dialog");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);
        ImsGroupMembersFragment.newInstance(numbers, groupName, groupId).show(transaction, "dialog");
    }

    /**
     * Unlike broadcastToDialer, this puts a single string under the action key.
     */
    final void sendDialerCommand(String action, String value) {
        Intent broadcastAction = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastAction.putExtra(action, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastAction);
    }

    /**
     * The new name is broadcast and shown at once, without waiting for the dialer to confirm it.
     */
    final void changeGroupName(String newName) {
        broadcastToDialer("changegroupname", groupId, newName);
        groupName = newName;
        nameText.setText(newName);
    }

    /**
     * Reverses the hiding that onCreate does when the group is inactive.
     */
    final void enableMessageSending() {
        menuButton.setVisibility(View.VISIBLE);
        findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }

    /**
     * The listeners are attached only in onCreateView, so setOkListener and setCancelListener must
     * be called before the dialog's view is created. getGroupName returns null before that and
     * "Group" while the field is empty.
     */
    public static final class ChangeGroupNameDialog extends DialogFragment {
        private View.OnClickListener okListener = null;
        private View.OnClickListener cancelListener = null;
        private EditText groupNameInput = null;
        private Button cancelButton = null;
        private Button okButton = null;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // STYLE_NO_TITLE removes the dialog's title bar, and theme 0 keeps the default theme.
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout,
                    container, false);
            cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            okButton = (Button) view.findViewById(R.id.buttonOK);
            groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);
            if (okListener != null) {
                okButton.setOnClickListener(okListener);
            }
            if (cancelListener != null) {
                cancelButton.setOnClickListener(cancelListener);
            }
            return view;
        }

        public final ChangeGroupNameDialog setOkListener(View.OnClickListener okListener) {
            this.okListener = okListener;
            return this;
        }

        public final ChangeGroupNameDialog setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public final String getGroupName() {
            if (groupNameInput != null) {
                if (groupNameInput.getText().toString().length() > 0) {
                    return groupNameInput.getText().toString();
                } else {
                    return "Group";
                }
            } else
                return null;
        }
    }

    /**
     * One holder per row view, stored with setTag in newView and read back in bindView. The "me"
     * views serve messageType 0 rows and the "he" views serve messageType 1 rows.
     */
    static final class MessageViewHolder {
        LinearLayout timeHeader;
        RelativeLayout heLayout;
        RelativeLayout meLayout;
        RelativeLayout meMultimedia;
        RelativeLayout heMultimedia;
        TextView heName;
        TextView heMessage;
        TextView heTime;
        TextView meMessage;
        TextView meTime;
        TextView timeHeaderText;
        ImageView deliveryStatus;
        ImageView meImage;
        ImageView heImage;
        TextView systemMessage;

        // Audio
        ViewGroup meAudioLayout;
        ViewGroup heAudioLayout;
        ImageView mePlayIcon;
        ImageView hePlayIcon;
        TextView mePlayLabel;
        TextView hePlayLabel;
        TextView meDurationText;
        TextView heDurationText;

    }

    /**
     * Playback state for one audio row. position is the millisecond offset where the next play
     * starts, and durationMs is the file length read once in the constructor. The play views
     * belong to the row last bound for this path.
     */
    final class AudioMessage {
        String filePath;
        TextView durationText;
        long position = 0;
        long durationMs;
        boolean isPlaying = false;

        TextView playLabel;
        ImageView playIcon;

        public AudioMessage(String filePath) {
            this.filePath = filePath;
            this.durationMs = readDuration(filePath);
        }

        /**
         * Switches the row back to its play icon and label and marks it as not playing.
         */
        public final void showPlayState() {
            isPlaying = false;
            playIcon.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_message_audio_play));
            playLabel.setText(getResources().getString(R.string.play_audio_im));
        }

        /**
         * MediaMetadataRetriever gives the duration as a millisecond string. A source it rejects,
         * or a null or unparseable string, makes the method return 0.
         */
        private long readDuration(String filePath) {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(filePath);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mmr.release();
                    return 0;
                }
                String durationMsString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("Kofi", "Duration before parsing - " + durationMsString);
                mmr.release();
                return Long.parseLong(durationMsString);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return 0;
        }

        /**
         * For example, 125500 ms gives 5500 % 60000 / 1000 = 5 seconds and 125500 / 60000 = 2
         * minutes, which prints as "2:05". Zero or negative values print "0:00".
         */
        private String formatDuration(long duration) {
            if (duration <= 0) return "0:00";
            int seconds = (int) (duration % 60000) / 1000;
            int minutes = (int) duration / 60000;
            String s = "" + minutes + ":";
            if (seconds < 10) {
                s += "0" + seconds;
            } else {
                s += seconds;
            }

            Log.d("Kofi", "Duration after parsing - " + s);
            return s;
        }

        /**
         * Formats the file's full length the same way as formatDuration, so 59999 ms gives "0:59".
         * Any failure returns "00:00" instead of "0:00".
         */
        private String readDurationText(String filePath) {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(filePath);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mmr.release();
                    return "00:00";
                }
                String durationMsString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                Log.d("Kofi", "Duration before parsing - " + durationMsString);

                long duration = Long.parseLong(durationMsString);
                int seconds = (int) (duration % 60000) / 1000;
                int minutes = (int) duration / 60000;
                String s = "" + minutes + ":";
                if (seconds < 10) {
                    s += "0" + seconds;
                } else {
                    s += seconds;
                }

                Log.d("Kofi", "Duration after parsing - " + s);
                return s;
            } catch (Exception exp) {
            }
            return "00:00";
        }

        /**
         * Stores the resume offset and shows it in place of the total length.
         */
        public final void setPosition(long position) {
            this.position = position;
            updateDurationText(position);
        }

        public final void setPlayIcon(ImageView playIcon) {
            this.playIcon = playIcon;
            this.playIcon.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_message_audio_play));
        }

        public final void setPlayLabel(TextView playLabel) {
            this.playLabel = playLabel;
            this.playLabel.setText(R.string.play_audio_im);
        }

        /**
         * Shows the file's total length, padded with spaces and in parentheses, as for example "
         * (2:05)   ".
         */
        public final void setDurationView(TextView durationText) {
            this.durationText = durationText;
            this.durationText.setText("   (" + readDurationText(filePath) + ")   ");
        }

        public final void updateDurationText(long position) {
            this.durationText.setText("   (" + formatDuration(position) + ")   ");
        }

    }

    /**
     * The single MediaPlayer for all audio rows, on the music stream. currentAudio is the message
     * it started last, which openFile stops before starting another.
     */
    final class AudioPlayer extends MediaPlayer {
        AudioMessage currentAudio = null;

        public AudioPlayer() {
            super();
            setScreenOnWhilePlaying(true);
            setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * The current position is read before pause and reset, because reset returns the player to
         * idle and drops it. That saved position is where the next play of this message resumes.
         * progressTimer must already exist when this is called.
         */
        public final void stopPlayback(AudioMessage audioMessage) {
            audioMessage.setPosition(getCurrentPosition());
            pause();
            reset();
            audioMessage.isPlaying = false;

            audioMessage.showPlayState();
            progressTimer.cancel();
        }
    }

    /**
     * Starts with no cursor and no automatic requery. The loader callbacks supply and swap the
     * cursor.
     */
    final class MessageAdapter extends CursorAdapter {
        final SendMessageActivity activity = SendMessageActivity.this;
        DateFormat dateFormat;
        /**
         * Keyed by peer number or by "ownimage". A null value records that the lookup found no
         * photo, so the lookup is not repeated.
         */
        private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
        private Bitmap noImageBitmap;
        /**
         * LruCache with the default sizeOf, so it holds at most 100 paths with their image sizes.
         */
        private LruCache<String, BitmapSize> thumbnailCache;

        public MessageAdapter() {
            super(SendMessageActivity.this, null, false);
            // Dates are compared as formatted strings at day granularity. Two rows on the same day
            // format alike, so no header appears between them.
            dateFormat = new SimpleDateFormat("dd, MMM yyyy");
            noImageBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.pic_phonebook_no_image);
            thumbnailCache = new LruCache<String, BitmapSize>(
                    100);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            final MessageViewHolder holder = (MessageViewHolder) view.getTag();
            String message = cursor.getString(cursor.getColumnIndex("messagecontent"));
            Long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            Long time = cursor.getLong(cursor.getColumnIndex("date"));
            short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
            int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
            String filePath = null;
            // "[file]:" is 7 characters long, so the rest of the text is the file path.
            if (message.startsWith("[file]:")) {
                filePath = message.substring(7);
            }
            int position = cursor.getPosition();
            String currentTime = dateFormat.format(cursor.getLong(cursor
                    .getColumnIndex("date")));
            String previousTime = "";
            // At position 0, moveToPosition(-1) fails and previousTime stays empty, so the first
            // row always has a header. The cursor is then moved back, because the code below reads
            // the current row.
            if (cursor.moveToPosition(position - 1)) {
                previousTime = dateFormat.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
            }
            cursor.moveToPosition(position);

            boolean isNewDate = (previousTime.equalsIgnoreCase("") || (!currentTime
                    .equalsIgnoreCase(previousTime)));

            if (isNewDate) {
                String dateValue = dateFormat.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
                String today = dateFormat.format(new Date());
                // Yesterday is now minus 86400000 ms, formatted at day granularity and compared as
                // a string.
                String yesterday = dateFormat.format(new Date(System
                        .currentTimeMillis()
                        - (1000 * 60 * 60 * 24)));

                if (dateValue.equals(today)) {
                    dateValue = getString(R.string.today);
                } else if (dateValue.equals(yesterday)) {
                    dateValue = getString(R.string.yesterday);
                }
                holder.timeHeader.setVisibility(View.VISIBLE);
                holder.timeHeaderText.setText(dateValue);
            } else {
                holder.timeHeader.setVisibility(View.GONE);
            }

            // Type 1 is a received message, 0 a sent one and 2 a system line that shows only its
            // text.
            if (messageType == 1) {
                holder.meLayout.setVisibility(View.GONE);
                holder.heLayout.setVisibility(View.VISIBLE);
                holder.systemMessage.setVisibility(View.GONE);
                if (filePath == null) {
                    holder.heMessage.setText(EmojiUtils.toDisplayText(context, message));
                    holder.heMessage.setVisibility(View.VISIBLE);

                } else {
                    holder.heMessage.setVisibility(View.GONE);
                }


                holder.heTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
                        new Date(time)));
                // A number not yet cached is looked up once. A contact with no name is stored
                // under its own number.
                String contactName = contactNames.get(number);
                if (contactName == null) {
                    contactName = ContactUtils.getContactName(SendMessageActivity.this, number);
                    if (contactName == null || contactName.equals("")) {
                        contactNames.put(number, number);
                    } else {
                        contactNames.put(number, contactName);
                    }
                }
                holder.heName.setText(contactNames.get(number));
                holder.heLayout.setOnLongClickListener(new MessageLongClickListener(this, number, message, id));

                holder.heMultimedia.setOnClickListener(new ImageOpenListener(this, filePath));
                holder.heAudioLayout.setOnClickListener(new DocumentOpenListener(this, filePath));

            } else if (messageType == 0) {
                holder.heLayout.setVisibility(View.GONE);
                holder.meLayout.setVisibility(View.VISIBLE);
                holder.systemMessage.setVisibility(View.GONE);
                if (filePath == null) {
                    holder.meMessage.setText(EmojiUtils.toDisplayText(context, message));
                    holder.meMessage.setVisibility(View.VISIBLE);

                } else {
                    holder.meMessage.setVisibility(View.GONE);
                }

                holder.meTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(new Date(time)));
                // 404 shows failed, 200 success, 100 pending and -1 trying. Any other status sets
                // no icon here, so the row keeps whatever icon its view last held.
                if (deliveryStatus == 404) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);

                } else if (deliveryStatus == 200) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);

                } else if (deliveryStatus == 100) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);

                } else if (deliveryStatus == -1) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);

                }


                holder.meLayout.setOnLongClickListener(new MessageLongClickListener(this, number, message, id));
                holder.meMultimedia.setOnClickListener(new AudioOpenListener(this, filePath));
                holder.meAudioLayout.setOnClickListener(new VideoOpenListener(this, filePath));

            } else if (messageType == 2) {
                holder.meLayout.setVisibility(View.GONE);
                holder.heLayout.setVisibility(View.GONE);
                holder.systemMessage.setVisibility(View.VISIBLE);
                holder.systemMessage.setText(message);
            }
            if (filePath != null) {
                RelativeLayout multimediaLayout = null;
                // 100: image, 101: video, 102: audio, 103: any other file
                int multimediaType = 103;
                if (messageType == 0) {
                    multimediaLayout = holder.meMultimedia;
                } else {
                    multimediaLayout = holder.heMultimedia;
                }
                // Status 1000 shows a loading gif in a square. For example, with maxBubbleWidth
                // 630 and a 30 dp margin of 90 px, the side is 315 - 180 = 135 px.
                if (deliveryStatus == 1000) {
                    multimediaLayout.setVisibility(View.VISIBLE);
                    int margin = ImageUtils.dpToPx(30, SendMessageActivity.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            maxBubbleWidth / 2 - 2 * margin, maxBubbleWidth / 2 - 2 * margin);
                    params.setMargins(margin, margin, margin, margin);
                    ImageView imageView = new RecyclingImageView(SendMessageActivity.this);
                    imageView.setLayoutParams(params);
                    multimediaLayout.removeAllViews();
                    multimediaLayout.addView(imageView);

                    Glide.with(SendMessageActivity.this)
                            .load(Integer.valueOf(R.drawable.loading_image)).asGif().dontAnimate()
                            .into(imageView);

                } else {
                    File file = new File(filePath);
                    // The type is taken from the extension's MIME type by substring, so
                    // "video/mp4" counts as video. A null type stays 103, a generic file.
                    String mimeType = getMimeType(file);
                    if (mimeType != null) {
                        if (mimeType.contains("image")) {
                            multimediaType = 100;
                        } else if (mimeType.contains("video")) {
                            multimediaType = 101;
                        } else if (mimeType.contains("audio")) {
                            multimediaType = 102;
                        }
                    }
                    if (multimediaType == 100) {

                        boolean isFileExists = file.exists();
                        multimediaLayout.setVisibility(View.VISIBLE);
                        RecyclingImageView imageView = new RecyclingImageView(SendMessageActivity.this);
                        RelativeLayout.LayoutParams imageLayout;
                        float sizeMultiplier = 1.0f;
                        if (isFileExists) {
                            // Image sizes are cached by path, so a file's bounds are read only
                            // once.
                            BitmapSize size = getCachedThumbnail(filePath);
                            if (size == null) {
                                size = ImageUtils
                                        .getBitmapSize(filePath);
                                if (getCachedThumbnail(filePath) == null) {
                                    thumbnailCache.put(filePath, size);
                                }
                            }

                            // The image is scaled to bubble width, then capped at half the screen
                            // height. For example, a 315 by 1920 image with a bubble width of 630
                            // gives multiplierX 2.0 and height 3840. Capped at 960 on a 1920 px
                            // screen, multiplierY is 0.5 and the width is 158. Since multiplierY
                            // is below 1, Glide loads the image at 0.4 size.
                            float multiplierX = ((float) maxBubbleWidth) / size.width;
                            int imageHeight = (int) Math.ceil(size.height
                                    * multiplierX);
                            int imageWidth = maxBubbleWidth;
                            float multiplierY = 1.0f;
                            if (imageHeight > (screenHeight / 2)) {
                                imageHeight = (screenHeight / 2);
                                multiplierY = ((float) imageHeight) / size.height;
                                imageWidth = (int) Math.ceil(size.width * multiplierY);
                            }
                            if (multiplierX < 1.0f || multiplierY < 1.0f) {
                                sizeMultiplier = 0.4f;
                            }

                            imageLayout = new RelativeLayout.LayoutParams(
                                    imageWidth, imageHeight);
                        } else {
                            // A file that is not on disk gets a square of thumbnailWidth showing
                            // the placeholder.
                            imageLayout = new RelativeLayout.LayoutParams(
                                    thumbnailWidth, thumbnailWidth);
                        }
                        imageView.setLayoutParams(imageLayout);

                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The row view may be recycled, so the views from an earlier bind are
                        // removed before the new one is added.
                        multimediaLayout.removeAllViews();
                        multimediaLayout.addView(imageView);
                        if (isFileExists) {
                            Log.d("MobileDialer", "Size multi " + sizeMultiplier);
                            Glide.with(SendMessageActivity.this)
                                    .load(filePath).centerCrop().crossFade()
                                    .sizeMultiplier(sizeMultiplier)
                                    .dontAnimate().into(imageView);
                        } else {
                            imageView.setImageBitmap(imagePlaceholder);
                        }


                    } else if (multimediaType == 101) {
                        // A thumbnail frame with a centred play overlay on top. Glide loads the
                        // frame only when the file exists and public storage is supported;
                        // otherwise the video placeholder is shown.
                        boolean isFileExists = file.exists();
                        multimediaLayout.setVisibility(View.VISIBLE);
                        RecyclingImageView imageView = new RecyclingImageView(SendMessageActivity.this);
                        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
                        imageView.setLayoutParams(imageLayout);

                        RelativeLayout.LayoutParams thumbnailLayout = new RelativeLayout.LayoutParams(
                                thumbnailWidth, thumbnailWidth);

                        ImageView thumbnailView = new ImageView(SendMessageActivity.this);
                        thumbnailView.setLayoutParams(thumbnailLayout);
                        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        multimediaLayout.removeAllViews();
                        multimediaLayout.addView(thumbnailView);
                        multimediaLayout.addView(imageView);
                        imageView.setImageResource(R.drawable.av_play_over_video_holo_dark);
                        if (isFileExists && StorageUtils.isPublicStorageSupported()) {
                            Glide.with(SendMessageActivity.this)
                                    .load(filePath).centerCrop().crossFade()
                                    .sizeMultiplier(0.6f).into(thumbnailView);

                        } else {
                            thumbnailView.setImageBitmap(videoPlaceholder);
                        }
                    } else if (multimediaType == 102) {
                        // A new AudioMessage is built on every bind and replaces the map entry for
                        // its path, so the last bound row for a path is the one openFile controls.
                        // The duration is read twice, once by the constructor and once by
                        // setDurationView.
                        AudioMessage audioMessage = new AudioMessage(filePath);
                        if (messageType == 0) {
                            audioMessage.setPlayIcon(holder.mePlayIcon);
                            audioMessage.setPlayLabel(holder.mePlayLabel);
                            audioMessage.setDurationView(holder.meDurationText);
                            holder.meAudioLayout.setVisibility(View.VISIBLE);
                            holder.meMultimedia.setVisibility(View.GONE);
                        } else {
                            audioMessage.setPlayIcon(holder.hePlayIcon);
                            audioMessage.setPlayLabel(holder.hePlayLabel);
                            audioMessage.setDurationView(holder.heDurationText);
                            holder.heAudioLayout.setVisibility(View.VISIBLE);
                            holder.heMultimedia.setVisibility(View.GONE);
                        }
                        audioMessages.put(filePath, audioMessage);
                    } else {
                        // Any other file type shows the generic file icon at its own size.
                        multimediaLayout.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ImageView imageView = new ImageView(SendMessageActivity.this);
                        imageView.setLayoutParams(imageLayout);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        multimediaLayout.removeAllViews();
                        multimediaLayout.addView(imageView);
                        imageView.setImageBitmap(fileIcon);
                    }
                    // Recycled rows may still show audio views from an earlier bind, so every
                    // non-audio type hides them.
                    if (multimediaType != 102) {
                        holder.heAudioLayout.setVisibility(View.GONE);
                        holder.meAudioLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // A plain text row hides every media view that a recycled row might still show.
                holder.meMultimedia.setVisibility(View.GONE);
                holder.heMultimedia.setVisibility(View.GONE);
                holder.heAudioLayout.setVisibility(View.GONE);
                holder.meAudioLayout.setVisibility(View.GONE);
            }
            // reaching the top row loads the next page of older messages
            if (cursor.getPosition() == 0 && allLoaded == false) {
                // The generation bump tells onLoadFinished this is a page load, and hasLoaded
                // turns on its scroll handling.
                loadGeneration++;
                hasLoaded = true;
                getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
            }

            if (messageType == 1) {
                // A number in refreshNumbers skips the cache once and is then removed, so later
                // binds use the cache again.
                if (refreshNumbers.contains(number)) {
                    setContactImage(number, holder, context, true);
                    refreshNumbers.remove(number);
                } else {
                    setContactImage(number, holder, context, false);
                }
            } else if (messageType == 0) {
                // The user's own photo is worked out once per adapter and cached under "ownimage",
                // even when none is found. The image file from ContactImageLoader is tried first,
                // then the user's own contact photo Uri, each scaled to thumbnailSize.
                if (!bitmapCache.containsKey("ownimage")) {
                    Bitmap original = null;
                    Bitmap bitmap = null;
                    int height = thumbnailSize;
                    int width = thumbnailSize;
                    File imageFile = ContactImageLoader.getImageFile(context, null);
                    if (imageFile.exists() && (original = ContactImageLoader.decodeFile(imageFile.getAbsolutePath(),
                            width, height)) != null) {
                        bitmap = ContactImageLoader.scaleBitmap(original, width, height);
                    } else {
                        Uri photoUri = ContactUtils.getOwnPhotoUri(context);
                        if (photoUri != null) {
                            original = ContactImageLoader.decodeUri(context, photoUri, width,
                                    height);
                            bitmap = ContactImageLoader.scaleBitmap(original, width, height);
                        }
                    }
                    if (bitmap != null) {
                        Log.d("MobileDialer", "bitmap me width " + bitmap.getWidth()
                                + " height " + bitmap.getHeight());
                        holder.meImage.setImageBitmap(bitmap);
                        bitmapCache.put("ownimage", bitmap);
                    } else {
                        holder.meImage.setImageBitmap(noImageBitmap);
                        bitmapCache.put("ownimage", null);
                    }
                } else {
                    Bitmap bitmap = bitmapCache.get("ownimage");
                    if (bitmap != null) {
                        holder.meImage.setImageBitmap(bitmap);
                    } else {
                        holder.meImage.setImageBitmap(noImageBitmap);
                    }
                }
            }

        }

        /**
         * Uses the cache unless refresh is set. On a miss or a refresh, the contact photo is
         * loaded at thumbnailSize and cached, and null is cached when no photo exists, so that
         * number is not looked up again.
         */
        private void setContactImage(String number, MessageViewHolder holder, Context context,
                                     boolean refresh) {
            // if image exits in bitmap cache fetch it, show it, then return
            if (bitmapCache.containsKey(number) && !refresh) {
                Bitmap bitmap = bitmapCache.get(number);
                if (bitmap != null) {
                    holder.heImage.setImageBitmap(bitmap);
                    return;
                } else {
                    holder.heImage.setImageBitmap(noImageBitmap);
                    return;
                }
            } else {
                // try to determine image, if found, show it, put it to
                // bitmap cache and return
                Bitmap bitmap = ContactImageLoader.loadContactPhoto(context, number, thumbnailSize,
                        thumbnailSize);
                if (bitmap != null) {
                    Log.d("MobileDialer", "bitmap he width " + bitmap.getWidth()
                            + " height " + bitmap.getHeight());
                    bitmapCache.put(number, bitmap);
                    holder.heImage.setImageBitmap(bitmap);
                    return;
                } else {
                    bitmapCache.put(number, null);
                }
            }
            // if bitmap is null, show the no_image bitmap
            holder.heImage.setImageBitmap(noImageBitmap);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent. The holder then caches every child view once, so bindView
            // does no further lookups.
            View view = getLayoutInflater().inflate(R.layout.ims_message_row,
                    null);
            MessageViewHolder holder = new MessageViewHolder();

            holder.heLayout = (RelativeLayout) view.findViewById(R.id.he);
            holder.meLayout = (RelativeLayout) view.findViewById(R.id.me);
            holder.timeHeader = (LinearLayout) view.findViewById(R.id.time_header);
            holder.timeHeaderText = (TextView) view
                    .findViewById(R.id.time_header_text);
            holder.heMessage = (TextView) view.findViewById(R.id.message_he);
            // LinkMovementMethod makes links in the message text respond to taps.
            holder.heMessage.setMovementMethod(LinkMovementMethod.getInstance());
            holder.heTime = (TextView) view.findViewById(R.id.time_he);
            holder.meMessage = (TextView) view.findViewById(R.id.message_me);
            holder.meMessage.setMovementMethod(LinkMovementMethod.getInstance());
            holder.meTime = (TextView) view.findViewById(R.id.time_me);

            holder.deliveryStatus = (ImageView) view.findViewById(R.id.delivery_status);
            holder.meImage = (ImageView) view.findViewById(R.id.contact_image_me);
            holder.heImage = (ImageView) view.findViewById(R.id.contact_image_he);
            holder.systemMessage = (TextView) view
                    .findViewById(R.id.system_message_text_view);
            holder.heName = (TextView) view.findViewById(R.id.contact_name_he);
            holder.meMultimedia = (RelativeLayout) view
                    .findViewById(R.id.message_multimedia_me);
            holder.heMultimedia = (RelativeLayout) view
                    .findViewById(R.id.message_multimedia_he);

            // The audio containers are found as LinearLayout and stored in ViewGroup fields.
            holder.meAudioLayout = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_me);
            holder.heAudioLayout = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_he);

            holder.mePlayIcon = (ImageView) view.findViewById(R.id.audio_play_pause_icon_me);
            holder.hePlayIcon = (ImageView) view.findViewById(R.id.audio_play_pause_icon_he);

            holder.mePlayLabel = (TextView) view.findViewById(R.id.play_pause_textview_me);
            holder.hePlayLabel = (TextView) view.findViewById(R.id.play_pause_textview_he);

            holder.meDurationText = (TextView) view.findViewById(R.id.duration_and_message_textview_me);
            holder.heDurationText = (TextView) view.findViewById(R.id.duration_and_message_textview_he);
            view.setTag(holder);
            return view;
        }

        private BitmapSize getCachedThumbnail(String filePath) {
            return thumbnailCache.get(filePath);
        }

        /**
         * Takes the extension from the file's URL form and maps it with MimeTypeMap, so "clip.mp4"
         * gives "video/mp4". A name with no known extension gives null, and the caught exceptions
         * give null too.
         */
        private String getMimeType(File file) {
            try {
                String extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.e("MobileDialer", "Eexeption in determineFileMimeType");
            }
            return null;
        }

        /**
         * Static entry point that forwards to the instance method.
         */
        static void openFile(MessageAdapter adapter, File file) {
            adapter.openFile(file);
        }

        // audio files are played in place, any other known type is handed to a viewer
        void openFile(File file) {
            String mimeType = getMimeType(file);
            Log.d("Lnorth", "File Name " + file.getName() + " Type " + mimeType);
            if (mimeType != null) {
                if (mimeType.contains("audio")) {
                    try {
                        String absolutePath = file.getAbsolutePath();
                        Log.i("kofi", "filePath: " + absolutePath);
                        // The lookup uses the absolute path, so it matches only entries that
                        // bindView stored under that same path string. An audio file with no entry
                        // is not played.
                        AudioMessage audioMessage = audioMessages.get(absolutePath);
                        if (audioMessage != null) {
                            // Tapping a row that is already playing pauses it and keeps its
                            // position.
                            if (audioMessage.isPlaying) {
                                audioPlayer.stopPlayback(audioMessage);
                                return;
                            }
                            if (audioPlayer == null) {
                                audioPlayer = new AudioPlayer();
                            }
                            AudioPlayer player = audioPlayer;
                            try {
                                // Another message that is still playing is stopped first; its
                                // position is saved and the player is reset.
                                if (player.isPlaying()) {
                                    player.stopPlayback(player.currentAudio);
                                }
                                player.currentAudio = audioMessage;
                                // setDataSource needs the player in its idle state, which the
                                // reset in stopPlayback provides.
                                player.setDataSource(audioMessage.filePath);
                                player.setOnCompletionListener(new AudioCompletionListener(player, audioMessage));
                                audioPlayer.prepare();
                                // intValueExact throws ArithmeticException when the offset does
                                // not fit in an int. That case is caught and returns without
                                // playing.
                                int startPosition = new BigDecimal(audioMessage.position).intValueExact();
                                audioPlayer.seekTo(startPosition);
                                audioPlayer.start();
                                if (progressTimer != null) {
                                    progressTimer.cancel();
                                }
                                // The timer runs for the time left. For example, a 30000 ms file
                                // resumed at 12000 ms counts down 18000 ms.
                                progressTimer = new AudioProgressTimer(player,
                                        audioMessage.durationMs - startPosition, startPosition, audioMessage).start();
                                audioMessage.isPlaying = true;
                                audioMessage.playIcon.setImageDrawable(
                                        getResources().getDrawable(R.drawable.ic_message_audio_pause));
                                audioMessage.playLabel.setText(getResources().getString(R.string.pause_audio_im));
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            } catch (ArithmeticException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Kofi", "Exception in opening audio file");
                        return;
                    }
                }
                // Every other known type is handed to a viewer with ACTION_VIEW, a file Uri and
                // its MIME type.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                startActivity(intent);
                return;
            }
            Log.d("Lnorth", "Showing alert dialog: can not determine file type");
            // A file with no known MIME type cannot be opened, so the user gets a toast.
            Toast.makeText(getApplicationContext(), R.string.can_not_determine_file_type,
                    Toast.LENGTH_SHORT).show();
        }

    }


}
