/*
 * Shows one stored message, found by the "mid" intent extra once the activity is bound to
 * CoreService. It displays the sender, recipients, timestamp, HTML text and an optional Base64
 * image, and offers reply, reply-all, delete, save and share. onResume posts bindTask, and the
 * connection callback then runs loadMessage. onPause, onStop and finish each unbind and detach the
 * presenter. When a storage permission is granted, a pending flag is set. Those flags are acted on
 * only at the end of a successful loadMessage, so a granted save or share runs on the next bind.
 */
package com.milalia.eptt.android.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.MessageManager2;
import com.milalia.eptt.android.ui.status.MessageState;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import app.ids.LayoutIds;

import static app.ids.DrawableIds.*;
import static app.ids.LayoutIds.*;
import static app.ids.ResStrings.*;
import static app.ids.ViewIds.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ViewMessageActivity extends BaseCallActivity implements View.OnClickListener {

	private static final String TAG = "VMA";

	/**
	 * Image payload as URL-safe Base64, decoded by loadImageBitmap. It is static, so every
	 * instance of this activity reads the same value.
	 */
	static String imageData;

	/**
	 * These request codes tell onRequestPermissionsResult whether a grant should resume a save or
	 * a share.
	 */
	private final static int REQUEST_STORAGE_SAVE_PERMISSION = 11;
	private final static int REQUEST_STORAGE_SHARE_PERMISSION = 12;

	/**
	 * Used only to post bindTask from onResume onto the main thread's queue.
	 */
	final Handler handler = new Handler();
	private Bundle extras;
	private TextView senderView;
	private TextView recipientsView;
	private TextView timestampView;
	private TextView messageView;
	private ImageView imageView;
	private ImageButton replyButton;
	private ImageButton deleteButton;
	private ImageButton replyAllButton;
	private ImageButton saveButton;
	private ImageButton shareButton;
	private String senderName;
	private int senderUid;
	private String timestampText;
	String messageText;
	private int messageType;
	private int receiverMode;
	private int receiverGid;
	private String receiverGroup;
	private MessageReceiver[] receiverContacts;
	private int messageId;
	/**
	 * Set only when a storage permission is granted, and cleared by processPendingImageActions
	 * before the action runs, so each grant triggers at most one save or share.
	 */
	private boolean pendingSave;
	private boolean pendingShare;
	private MessageState messageState;

	/**
	 * Presenter registered with the service through sendMessage and added as an observer on the
	 * group state. Its featureAttached flag records whether that observer is currently added.
	 */
	private ViewMessagePresenter listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		finishOnHomeUp = true;
    }

	/**
	 * The connection listener is assigned before bindService so that it already exists when the
	 * connection arrives and can call loadMessage.
	 */
	final Runnable bindTask = new Runnable() {
		@Override
		public void run() {
			connectionListener = new ServiceBoundActivity.ConnectionListener() {
				@Override
				public void onConnected() {
					loadMessage();
				}
			};

			Debugger.i(TAG, "Bind to core service");
			Intent serviceIntent = new Intent(ViewMessageActivity.this, CoreService.class);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Debugger.w(TAG, "onCreateDialog: " + id);
		
		// The permission dialog helper is tried first. If it returns null for an id it does not
		// handle, the base class builds the dialog.
		Dialog r = DialogHelper.createPermissionDialog(this, id);
		if (r == null) {
			r = super.onCreateDialog(id);
		}
		
		return r;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result is true only if every entry in grantResults is a grant, so a partial grant
		// counts as denied.
		boolean result = PermissionHelper.allGranted(grantResults);
		Debugger.w(TAG, "onRequestPermissionsResult: " + requestCode + ", " + permissions.length + ", " + grantResults.length + ", " + result);
		for (int i = 0; i < grantResults.length; ++i) {
			Debugger.w(TAG, "onRequestPermissionsResult: p: " + permissions[i] + ", " + (grantResults.length > 0 ? grantResults[i] : "null"));
		}
		// A denial leaves both pending flags unchanged, so nothing is retried later.
		switch (requestCode) {
			case REQUEST_STORAGE_SAVE_PERMISSION: {
				if (result) {
					pendingSave = true;
				}
				break;
			}
			case REQUEST_STORAGE_SHARE_PERMISSION: {
				if (result) {
					pendingShare = true;
				}
				break;
			}
		}

		boolean askListEmpty = false;
		// The denial notice is shown only when some of the permissions can still be asked for. A
		// null or empty askable list suppresses it.
		String[] ask = BaseCallActivity.getAskablePermissions(permissions, this);
		if (ask == null || ask.length <= 0) {
			askListEmpty = true;
		}
		if (!result && !askListEmpty) {
			showPermissionDenied(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Debugger.i(TAG, "onResume");
		// The bound check stops a second bind when the activity resumes while still connected.
		if (!bound) {
			handler.post(bindTask);
		}
	}

	@Override
	public void onStop() {
		Debugger.i(TAG, "onStop");

		// onPause has usually unbound already, so the bound check makes this call a no-op.
		if (bound) {
			unbindCoreService();
		}
		super.onStop();
	}

	@Override
	public void onPause() {
		Debugger.i(TAG, "onPause");

		if (bound) {
			unbindCoreService();
		}

		super.onPause();
	}

	private void unbindCoreService() {
		if (bound) {
			Debugger.i(TAG, "Unbind from core service");

			// The presenter is removed from the service and the group-state observer before
			// unbindService, because service is set to null right after and cannot be reached
			// later.
			service.removeMessage(listener);
			if (listener.featureAttached && service.getGroupState() != null) {
				service.getGroupState().removeListener(listener.getMessagingListener());
				listener.featureAttached = false;
			}
			unbindService(serviceConnection);
			service = null;
			bound = false;
		}
	}

	private void processPendingImageActions() {

		if (pendingSave) {
			pendingSave = false;
			saveImage();
		}

		if (pendingShare) {
			pendingShare = false;
			shareImage();
		}
	}

	/**
	 * A sender counts as known if it has a positive uid or a non-empty name. For example, uid 0
	 * with name "" gives false.
	 */
	private boolean hasSender() {
		if (senderUid > 0 || (senderName != null && senderName.length() > 0)) {
			return true;
		}
		return false;
	}

	private Message getMessage(int messageId) {
		Message result = null;

		// getSettings returns null while unbound, so in that case the message lookup yields null.
		MessageManager2 db = getSettings();
		if (db != null) {
			result = db.getMessage(messageId);
		}

		return result;
	}

	private MessageReceiver[] getReplyAllReceivers() {
		MessageReceiver[] result = null;

		if (receiverContacts != null && receiverContacts.length > 0) {
			// One extra slot is reserved for the sender, who is appended after the other contacts.
			// For example, with 3 contacts, one of them the current user, and a different sender,
			// slots 0 and 1 hold the others, slot 2 holds the sender and slot 3 stays null.
			result = new MessageReceiver[receiverContacts.length + 1];

			// Fill in other receivers (that are not current user)
			int userId = getConfiguration().userId;
			String username = getConfiguration().username;
			int index = 0;
			for (MessageReceiver mr : receiverContacts) {
				// Skip current user
				if (mr != null && ! UiHelpers.isSameUser(mr, userId, username)) {
					result[index] = mr;
					++index;
				}
			}

			if (hasSender() && !UiHelpers.isSameUser(userId, username, senderUid, senderName)) {
				result[index] = new MessageReceiver(senderUid, senderName);
			}
		}

		return result;
	}

	private String getRecipientNames() {
		// Falls back to the "unknown" string when there are no contacts. Otherwise the usernames
		// are joined with ", ", for example "ann, bob".
		String result = getString(unknown);
		if (receiverContacts != null && receiverContacts.length > 0) {
			result = receiverContacts[0].username;
			for (int i = 1; i < receiverContacts.length; ++i) {
				result += ", " + receiverContacts[i].username;
			}
		}
		return result;
	}

	private Bitmap loadImageBitmap() {
		final int reqWidth = 1000;
		final int reqHeight = 1000;

		Bitmap bitmap = null;
		// message type bit marking an attached image
		int imageMask = 2;
		// An image exists only if imageData is set and the message type has bit 2 set. Both
		// operands of the & are always evaluated.
		boolean hasImage = imageData != null &
				(messageType & imageMask) == imageMask;

		if (hasImage) {
			try {
				// If the Base64 is malformed, an IllegalArgumentException is caught, a
				// load-failure toast is shown and null is returned. The decoded bytes go to
				// ImageUtils with requested bounds of 1000 x 1000.
				byte [] tmp = Base64.decode(imageData, Base64.URL_SAFE);
				bitmap = ImageUtils.decodeSampledBitmap(tmp, 0, tmp.length, reqWidth, reqHeight);
			}
			catch (IllegalArgumentException e) {
				Debugger.w(TAG, "Fail getImageBitmap: " + e);
				showToast(this, msg_load_fail);
			}
		}

		return bitmap;
	}

	private Uri saveBitmap(Bitmap bitmap) {
		Uri result = null;
		if (bitmap != null) {
			String appName = getResources().getString(app_name);
			try {
				// insertImage writes the bitmap to the device's image store. A null URL or any
				// exception leaves the result null, and callers treat that as failure.
				String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, appName + " Image", appName + " image description");
				if (url != null) {
					result = Uri.parse(url);
				}
			}
			catch (Exception e) {
				Debugger.w(TAG, "Fail saveImage: " + e);
			}
		}

		return result;
	}

	private Intent buildShareIntent(Bitmap bitmap) {
		Intent result = null;
		if (bitmap != null) {
			// The image is saved first so that the share intent can carry a content Uri in
			// EXTRA_STREAM. If saving fails, the intent is null.
			Uri uri = saveBitmap(bitmap);
			if (uri != null) {
				String domain = getUsername();
				// The subject falls back to "N/A" for the domain and to the "na" string for the
				// sender when those values are unavailable.
				if (domain == null) {
					domain = "N/A";
				}

				String sender = getString(na);
				if (getConfiguration() != null) {
					sender = getConfiguration().username;
				}

				result = new Intent(Intent.ACTION_SEND);
				result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra(Intent.EXTRA_STREAM, uri)
						.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(share_image_subject), getString(app_name)) + " from " + sender + "@" + domain)
						.putExtra(Intent.EXTRA_TEXT, String.format(getString(share_image_msg), getString(app_name)))
						.setType("image/png");
			}
		}
		return result;
	}

	private void saveImage() {
		// Without WRITE_EXTERNAL_STORAGE, the permission is requested and nothing else happens. If
		// it is granted, pendingSave repeats this call after the next load.
		if (PermissionHelper.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Bitmap bitmap = loadImageBitmap();
			if (bitmap != null) {
				showToast(this, save_image_progress);
				Uri uri = saveBitmap(bitmap);
				// Only failure gets its own toast. On success the user sees just the progress
				// toast.
				if (uri == null) {
					showToast(this, save_image_failure);
				}
			}

		} else {
			requestPermissions(new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_SAVE_PERMISSION, true, false);
		}
	}

	private void shareImage() {
		if (PermissionHelper.checkPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Bitmap bitmap = loadImageBitmap();
			// When no image can be decoded, nothing happens and no toast is shown.
			if (bitmap != null) {
				showToast(this, share_image_progress);
				Intent intent = buildShareIntent(bitmap);
				if (intent != null) {
					startActivity(intent);
				} else {
					showToast(this, share_image_failure);
				}
			}

		} else {
			requestPermissions(new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_SHARE_PERMISSION, true, false);
		}
	}

	private void loadMessage() {
		setContentView(LayoutIds.view_message);
		setTitleWithUpIcon(getString(message_view));

		// The service's current state object is reused if present, otherwise a new one is created.
		// finish later hands it back to the service.
		messageState = (MessageState) service.getCurrentStateObject();
		if (messageState == null) {
			messageState = new MessageState(false);
		}

		extras = getIntent().getExtras();
		// A missing extras bundle or an unknown message id leads to a failure toast and the
		// activity finishes.
		if (extras != null) {
			listener = new ViewMessagePresenter(this);
			service.sendMessage(listener);
			Debugger.i(TAG, "init: " + service.getGroupState() +", " + listener.getMessagingListener());
			if (listener.featureAttached == false &&
					service.getGroupState() != null) {
				service.getGroupState().addObserver(listener.getMessagingListener());
				listener.featureAttached = true;
			}

			// With no "mid" extra, id 0 is looked up.
			messageId = extras.getInt("mid", 0);
			Message message = getMessage(messageId);
			if (message != null) {
				// The pattern uses h (hours 1 to 12) or k (hours 1 to 24) depending on the user's
				// clock setting. getBestDateTimePattern then reorders it for the default locale.
				String dstr = "dd MMM yyyy h:mm:ss";
				if (DateFormat.is24HourFormat(this)) {
					dstr = "dd MMM yyyy k:mm:ss"; // 24H
				}

				String dateTimeFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), dstr);

				senderUid = message.senderUid;
				senderName = message.sender;
				if (senderName == null) {
					senderName = "";
				}
				timestampText = DateFormat.format(dateTimeFormat, new Date((message.timestamp).getTime())).toString();
				messageType = message.type;
				Debugger.i(TAG, "messageType: " + messageType);
				messageText = message.message;
				if (messageText != null) {
					// The regex matches one literal backslash, and every match is removed, so the
					// text a\b becomes ab.
					messageText = messageText.replaceAll("\\\\", "");
				}

				// Check whether group or direct message receiver, and retrieve details
				String recv = message.receiverGroup;
				// A non-null receiverGroup means a group message (mode 1). Otherwise it is a
				// direct message (mode 0), and receiverContacts is replaced only when the array is
				// non-empty.
				if (recv != null) {
					receiverMode = 1;
					receiverGroup = recv;
					receiverGid = message.receiverGid;
				}
				else {
					receiverMode = 0;
					MessageReceiver [] rc = message.receiverContacts;
					if (rc != null && rc.length > 0) {
						receiverContacts = rc;
					}
				}

				// Views are bound before pending actions run, because save and share depend on
				// messageType, which is read just above.
				bindViews();
				processPendingImageActions();
			} else {
				showToast(this, msg_load_fail);
				finish();
			}
		} else {
			showToast(this, msg_load_fail);
			finish();
		}
	}

	private void bindViews() {

		// When hasEndKey is set, the buttons use alternative selector drawables. Otherwise the
		// default icons or layout images are kept.
		replyButton = (ImageButton) findViewById(vmessage_reply_btn);
		replyButton.setImageDrawable(
			UiHelpers.getMirroredDrawable(this, hasEndKey ?
					sswkp_reply_button_selector :
					reply)
		);

		deleteButton = (ImageButton) findViewById(vmessage_delete_btn);
		if (hasEndKey) {
			deleteButton.setImageDrawable(getResources().getDrawable(sswkp_close_button_selector));
		}

		replyAllButton = (ImageButton) findViewById(vmessage_reply_all_btn);
		replyAllButton.setImageDrawable(
			UiHelpers.getMirroredDrawable(this, hasEndKey ?
					sswkp_reply_all_button_selector :
					reply_all)
		);

		saveButton = (ImageButton) findViewById(vmessage_save_btn);
		if (hasEndKey) {
			saveButton.setImageDrawable(getResources().getDrawable(sswkp_save_button_selector));
		}

		shareButton = (ImageButton) findViewById(vmessage_share_btn);
		if (hasEndKey) {
			shareButton.setImageDrawable(getResources().getDrawable(sswkp_share_button_selector));
		}

		senderView = (TextView) findViewById(vmessage_sender);
		recipientsView = (TextView) findViewById(vmessage_recipients);
		timestampView = (TextView) findViewById(vmessage_timestamp);
		messageView = (TextView) findViewById(vmessage_message);
		imageView = (ImageView) findViewById(vmessage_image);
		// The image stays hidden unless a bitmap is decoded further down.
		imageView.setVisibility(View.GONE);

		replyButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		replyAllButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		senderView.setText(hasSender() ? senderName : getString(unknown));
		timestampView.setText(timestampText);
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		// MessageType.TEXT bit: the text is shown as HTML
		if (messageText != null && (messageType & 1) == 1) {
			messageView.setText(Html.fromHtml(messageText));
			UiHelpers.enableLinkify(messageView);
		}

		// The image is decoded here for display. saveImage and shareImage decode it again on their
		// own.
		Bitmap bitmap = loadImageBitmap();
		if (bitmap != null) {
			Debugger.i(TAG, "bitmap size: " + bitmap.getWidth() + " x " + bitmap.getHeight());
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
		}
		else {
			// Without an image, the save and share buttons are removed from the layout.
			saveButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		}

		// With no configuration, userId is -1 and username is null, so userConfigured is false.
		int userId = -1;
		if (getConfiguration() != null) {
			userId = getConfiguration().userId;
		}
		String username = null;
		if (getConfiguration() != null) {
			username = getConfiguration().username;
		}
		boolean userConfigured = (userId > 0 || (username != null && username.length() > 0));

		// Reply is shown only if a user is configured, the sender is known and the sender is not
		// the current user.
		replyButton.setVisibility(
				userConfigured &&
						!UiHelpers.isSameUser(userId, username, senderUid, senderName) && hasSender()
						? View.VISIBLE : View.GONE);

		// In direct mode, reply-all is hidden when there are no contacts, or when the only contact
		// is the configured current user. For example, a single contact who is the current user
		// hides it. In group mode, its visibility is left as the layout sets it.
		if (receiverMode == 0) {
			if ((receiverContacts != null && receiverContacts.length > 0) &&
					(receiverContacts.length != 1 ||
							(!userConfigured || !UiHelpers.isSameUser(receiverContacts[0], userId, username)))) {
				// reply-all is offered when there are recipients other than the current user alone
				if (receiverContacts != null && receiverContacts.length > 0) {
					replyAllButton.setVisibility(View.VISIBLE);
				}
			} else {
				replyAllButton.setVisibility(View.GONE);
			}

			recipientsView.setText(getRecipientNames());
		} else if (receiverMode == 1) {
			// The group label is parsed with ListHelper, and only its name part is displayed.
			ListHelper.EntryInfo g = ListHelper.parseName(receiverGroup, 0);
			recipientsView.setText(g.name);
		}

	}

	@Override
	public void finish() {
		Debugger.i(TAG, "finish");

		// The state is handed back to the service with the messages tab selected, so it must be
		// stored before unbinding clears the service reference.
		if (service != null && messageState != null) {
			messageState.selectedTab = MainTab.messagesTab;
			service.setAttachment(messageState);
		}

		if (bound) {
			unbindCoreService();
		}
		super.finish();
	}

	@Override
	public MessageManager2 getSettings() {
		// Returns null when unbound, so callers must handle a missing store.
		return bound ? service.getGroupState() : null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == vmessage_reply_btn) {
			Intent intent = new Intent(this, SendMessageActivity.class);
			intent.putExtra("type", 0);
			// A reply is a direct message (type 0) addressed to the sender alone.
			intent.putExtra("contacts", new ArrayList<>(Arrays.asList(new MessageReceiver(senderUid, senderName))));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} else if (id == vmessage_delete_btn) {
			// The message id and code 2 are passed to setCallParameter. finish then stores state
			// and unbinds.
			setCallParameter(messageId, 2);
			showToast(this, getString(deleting_msg));
			finish();

		} else if (id == vmessage_reply_all_btn) {
			if (getConfiguration() != null) {
				Intent intent = new Intent(this, SendMessageActivity.class);

				if (receiverMode == 0) {
					// In direct mode, the recipients are the other contacts plus the sender, with
					// the current user left out.
					MessageReceiver[] receivers = getReplyAllReceivers();
					if (receivers != null && receivers.length > 0) {
						intent.putExtra("type", 0);
						intent.putExtra("contacts", new ArrayList<>(Arrays.asList(receivers)));
					} else {
						showToast(this, msg_no_recipients);
					}
				}
				else if (receiverMode == 1) {
					// In group mode, the reply targets the group (type 1). The sender is added as
					// "caller" only when the sender is known and is someone other than the current
					// user.
					intent.putExtra("type", 1);
					intent.putExtra("groupId", receiverGid);
					intent.putExtra("group", receiverGroup);

					if (hasSender() && !UiHelpers.isSameUser(getConfiguration().userId, getConfiguration().username,
							senderUid, senderName)) {
						intent.putExtra("caller", new MessageReceiver(senderUid, senderName));
					}
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

			}
			else {
				showToast(this,  getString(msg_fail));
			}

		} else if (id == vmessage_save_btn) {
			saveImage();

		} else if (id == vmessage_share_btn) {
			shareImage();
		}
	}

	public void showError(String reason) {
		// The reason is appended after the generic failure text, separated by a period and a blank
		// line.
		String error = getString(msg_fail) + ".\n\n" + reason;
		showToast(this, error);
	}

}
