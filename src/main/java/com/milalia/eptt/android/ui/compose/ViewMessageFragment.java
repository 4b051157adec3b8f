/*
 * Shows one stored message (sender, recipients, time, HTML body and an optional Base64 image) and
 * turns the button taps into reply, reply-all, delete, save and share actions. The hosting
 * activity must implement Listener. onAttach takes it as the listener, and every action and data
 * lookup goes through it. Message fields are copied in by initMessage, either from the listener
 * once the view exists or from showMessage/refreshMessage, and setupView then binds them to the
 * views. Save and share need storage permission; when it is missing they request it. A granted
 * result sets a static pending flag, which checkPendingTasks consumes on the next resume or
 * message load to retry the action.
 */
package com.milalia.eptt.android.ui.compose;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.BaseCallActivity;
import com.milalia.eptt.android.ui.ImageUtils;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.Locale;

public class ViewMessageFragment extends Fragment implements View.OnClickListener  {
    private static final String TAG = "VMF";
    /* app specific */
    static String imageData;

    /*
     * used to hold the permission activities from re-triggering automatically
     */
    private static boolean pendingSaveImage;
    /**
     * Both flags are static, so they outlive this fragment instance. onRequestPermissionsResult
     * sets them only when every permission is granted, and checkPendingTasks clears each one
     * before running its action so it fires once.
     */
    private static boolean pendingShareImage;
    private ImageButton replyButton;
    private ImageButton deleteButton;
    private ImageButton replyAllButton;
    private ImageButton saveButton;
    private ImageButton shareButton;
    private TextView senderView;
    private TextView recipientsView;
    private TextView timestampView;
    private TextView messageView;
    private ImageView imageView;

    /* message data */
    private int senderUid;
    private String senderName;
    private String timestampText;
    String messageText;
    /**
     * Bit flags: bit 1 (value 1) marks a text body and bit 2 (value 2) an image, so type 3 shows
     * both.
     */
    private int messageType;
    /**
     * 1 when the message went to a group (receiverGid/receiverGroup set), 0 when it went to a list
     * of contacts (receiverContacts).
     */
    private int receiverType;
    private int receiverGid;
    private String receiverGroup;
    private MessageReceiver[] receiverContacts;
    private int messageId;

    private Listener listener;

    /**
     * Contract the host activity must fulfil; onAttach fails with ClassCastException otherwise.
     * Compose modes passed here are 0 for contacts and 1 for a group.
     */
    public interface Listener {
        Configuration getConfiguration();
        boolean isServiceReady();
        boolean hasCurrentMessage();
        void composeToContacts(int mode, MessageReceiver[] receivers);
        void composeToGroup(int groupMode, int receiverGid, String receverGroup, int sid, String senderName);
        Message getCurrentMessage();
        void showToast(int resId);
        void deleteMessage(int messageId);
        String getServerName();
        void onFragmentResumed(Fragment fragment);
        void onMessageDone(boolean shouldFinish);
        void onPermissionsDenied(int requestCode, String[] permissions, int[] grantResults);
    }

    public ViewMessageFragment() {
        Debugger.i(TAG, "ViewMessageFragment: " + this + ", " + System.identityHashCode(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreateView: " + listener + ", " + this + ", " + System.identityHashCode(this));
        // Inflate layout
        View rootView = inflater.inflate(LayoutIds.view_message_frag, container, false);

        return rootView;
    }

    /* this is called after onCreateView */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both checks are needed because getCurrentMessage is only consulted when the service is
        // up and a message is selected; otherwise the view stays empty until showMessage or
        // refreshMessage supplies one.
        boolean readyToUseListener = listener.isServiceReady() && listener.hasCurrentMessage();
        Debugger.i(TAG, "onViewCreated: " + readyToUseListener + ", " + view + ", " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
        if (readyToUseListener) {
            initMessage(listener.getCurrentMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i(TAG, "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* only able to attach to Activity that implements it's interface */
        try {
            // Any activity not implementing Listener is rejected here, so the listener is non-null
            // from attach until onDetach clears it.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ViewMessageFragment.Listener");
        }
        Debugger.i(TAG, "onAttach: " + listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Debugger.i(TAG, "onDestroyView: " + listener);
    }

    @Override
    public void onDetach() {
        Debugger.i(TAG, "onDetach: " + listener);
        super.onDetach();

        // Cleared so refreshMessage and the permission paths can tell the fragment is detached;
        // lifecycle methods that dereference it unguarded must not run after this.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Debugger.i(TAG, "onResume: " + listener);
        super.onResume();
        // Runs after a permission dialog closes, which is how a granted save/share request gets
        // retried.
        listener.onFragmentResumed(this);

        // now check for pending tasks that might have been affected by a dialog
        checkPendingTasks();
    }

    private void checkPendingTasks() {
        Debugger.w(TAG, "checkPermissionTasks: " + pendingSaveImage + ", " + pendingShareImage + ", " + getActivity());
        // Without an activity neither saveImage nor shareImage can check permission or use
        // resources, so the flags stay set for a later call.
        if (getActivity() != null) {
            if (pendingSaveImage) {
                pendingSaveImage = false;
                saveImage();
            }
            if (pendingShareImage) {
                pendingShareImage = false;
                shareImage();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    public void showMessage(Message message) {
        Debugger.i(TAG, "showMessage: " + message);
        initMessage(message);
    }

    /* consolidate UI update from sources mentioned above */
    private void initMessage(Message message) {
        Debugger.i(TAG, "init: " + message + ", " + listener + ", " + this + ", " + System.identityHashCode(this));

        if (message != null) {
            senderUid = message.senderUid;
            senderName = message.sender != null ? message.sender: "";

            final String DATE_FORMAT = "MMM dd k:mm";
            // getBestDateTimePattern reorders the skeleton for the locale, e.g. month before or
            // after day, with k giving a 1–24 hour.
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), DATE_FORMAT);
            // Uses getActivity(), so a message without a timestamp must be loaded while attached.
            timestampText = (message.timestamp != null) ?
                    DateFormat.format(pattern, message.timestamp).toString() :
                    getActivity().getString(ResStrings.unknown);

            messageText = message.message;

            /* strip backslashes from the body */
            if (messageText != null) {
                // The regex "\\\\" matches one literal backslash, so every backslash is dropped:
                // a\b becomes ab.
                messageText = messageText.replaceAll("\\\\", "");
            }
            messageType = message.type;

            // receiver type: 1 = group, 0 = contacts
            if (message.receiverGroup != null) {
                receiverType = 1;
                receiverGid = message.receiverGid;
                receiverGroup = message.receiverGroup;
            } else {
                receiverType = 0;
                if (message.receiverContacts != null) {
                    // A new array holding the same MessageReceiver objects, so later changes to
                    // the message's array do not affect this one.
                    receiverContacts = new MessageReceiver[message.receiverContacts.length];
                    System.arraycopy(message.receiverContacts, 0,
                                     receiverContacts,0, message.receiverContacts.length);
                }
            }
            // Static, so the image of the message shown last is what decodeImage sees in any
            // instance.
            imageData = message.imageMessage;
            messageId = message.mid;

            Debugger.i(TAG, "init: messageType: " + messageType + ", " + receiverType);

            setupView();

            // finally check for pending actions
            checkPendingTasks();
        } else {
            listener.showToast(ResStrings.msg_load_fail);
            listener.onMessageDone( true);
        }
    }

    /**
     * Does nothing when the view does not exist yet; onViewCreated loads the message again once it
     * does. The view lookups run on each call, so a refreshed message rebinds everything.
     */
    private void setupView() {
        View rootView = getView();
        Debugger.i(TAG, "setupView: " + rootView);

        if (rootView == null) {
            return;
        }

        replyButton = (ImageButton) rootView.findViewById(ViewIds.vmessage_reply_btn);
        deleteButton = (ImageButton) rootView.findViewById(ViewIds.vmessage_delete_btn);
        replyAllButton = (ImageButton) rootView.findViewById(ViewIds.vmessage_reply_all_btn);
        saveButton = (ImageButton) rootView.findViewById(ViewIds.vmessage_save_btn);
        shareButton = (ImageButton) rootView.findViewById(ViewIds.vmessage_share_btn);
        senderView = (TextView) rootView.findViewById(ViewIds.vmessage_sender);
        recipientsView = (TextView) rootView.findViewById(ViewIds.vmessage_recipients);
        timestampView = (TextView) rootView.findViewById(ViewIds.vmessage_timestamp);
        messageView = (TextView) rootView.findViewById(ViewIds.vmessage_message);
        imageView = (ImageView) rootView.findViewById(ViewIds.vmessage_image);

        // make the area for the image collapsed until we know for sure
        // there's an image included in this message
        imageView.setVisibility(View.GONE);

        // Mirrored drawables so the reply arrows point the right way in right-to-left layouts.
        replyButton.setImageDrawable(UiHelpers.getMirroredDrawable(getContext(), DrawableIds.reply));
        replyAllButton.setImageDrawable(UiHelpers.getMirroredDrawable(getContext(), DrawableIds.reply_all));

        replyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        replyAllButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.GONE);

        /* start updating information */
        senderView.setText(hasSender() ? senderName: getString(ResStrings.unknown));
        timestampView.setText(timestampText);
        // Needed so links in the HTML body react to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        if (messageText != null) {
            /* text message (type bit 1) */
            if ((messageType & 1) == 1)
            {
                messageView.setText(Html.fromHtml(messageText));
                UiHelpers.enableLinkify(messageView);
            }
        } else {
            messageView.setText("");
        }

        Bitmap bitmap = decodeImage();
        if (bitmap != null) {
            Debugger.i(TAG, "bitmap size: " + bitmap.getWidth() + " x " + bitmap.getHeight());
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
        }

        /* update button visibility */
        int sid = listener.getConfiguration().userId;
        String senderName = listener.getConfiguration().username;
        // Reply needs a known current user, a known sender, and a sender who is not the current
        // user, so you never reply to yourself.
        boolean hasSender = (sid > 0 || (senderName != null && senderName.length() > 0));

        replyButton.setVisibility(hasSender && !UiHelpers.isSameUser(sid, senderName, senderUid, this.senderName)
                && hasSender() ?
                View.VISIBLE: View.GONE);

        if (receiverType == 0) {
            // Reply-all is hidden with no recipients, or with exactly one recipient who is the
            // current user; e.g. a message sent only to me shows no reply-all.
            if ((receiverContacts == null || receiverContacts.length <= 0) ||
                    // hide when the only recipient is the current user
                    (receiverContacts.length == 1 && hasSender &&
                    UiHelpers.isSameUser(receiverContacts[0], sid, senderName))) {
                replyAllButton.setVisibility(View.GONE);
            } else if ((receiverContacts != null && receiverContacts.length > 0)) {
                replyAllButton.setVisibility(View.VISIBLE);
            }
            recipientsView.setText(buildRecipientNames());
        } else if (receiverType == 1) {
            // The group name is passed through ListHelper.parseName and only its name part is
            // displayed; for groups reply-all is always shown.
            ListHelper.EntryInfo entryInfo = ListHelper.parseName(receiverGroup, 0);
            recipientsView.setText(entryInfo.name);
            replyAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as for the current user: a positive uid or a non-empty name.
     */
    private boolean hasSender() {
        /* based on available sender data */
        return senderUid > 0 || (senderName != null && senderName.length() > 0);
    }

    /**
     * Joins usernames with ", ", putting the unknown string for a null entry or empty name:
     * contacts alice, null, bob give "alice, <unknown>, bob". No contacts gives just the unknown
     * string.
     */
    private String buildRecipientNames() {
        String names = getString(ResStrings.unknown);
        if (receiverContacts != null && receiverContacts.length > 0) {
            names = receiverContacts[0] != null && receiverContacts[0].username != null &&
                    receiverContacts[0].username.length() > 0?
                    receiverContacts[0].username:
                    getString(ResStrings.unknown);
            for (int i = 1; i < receiverContacts.length; i++) {
                names += ", " + (receiverContacts[i] != null &&
                        receiverContacts[i].username != null &&
                        receiverContacts[i].username.length() > 0?
                        receiverContacts[i].username:
                        getString(ResStrings.unknown));
            }
        }
        return names;
    }

    /**
     * Save the bitmap to the gallery and build a send intent for it
     * @return the share intent, or null if the image could not be saved
     */
    private Intent buildShareIntent(Bitmap bitmap) {
        // Saves the image to the gallery first because ACTION_SEND needs a content URI in
        // EXTRA_STREAM; if saving fails null is returned and shareImage reports failure.
        Uri shareImageUri = null;
        if (bitmap != null) {
            shareImageUri = saveBitmapToGallery(bitmap);
            if (shareImageUri != null) {
                // construct the intent and set filters to pick from
                String serverName = listener.getServerName();
                final String serverText = serverName != null ? serverName: "N/A";
                // Username of the signed-in user, or the n/a string when there is no
                // configuration; the subject ends as "<subject> from user@server".
                final String senderName = listener.getConfiguration() != null ?
                        listener.getConfiguration().username: getString(ResStrings.na);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Intent.EXTRA_STREAM, shareImageUri)
                        .putExtra(Intent.EXTRA_SUBJECT, String.format(getString(ResStrings.share_image_subject),
                                getString(ResStrings.app_name)) +
                                " from " + senderName + "@" + serverText)
                        .putExtra(Intent.EXTRA_TEXT, String.format(getString(ResStrings.share_image_msg),
                                getString(ResStrings.app_name)))
                        .setType("image/png");
                return shareIntent;
            }
        }
        return null;
    }

    /**
     * MediaStore.Images.Media.insertImage returns the new entry's content URI as a string, or null
     * when the insert fails; any exception is logged and also yields null.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) {
        Uri uri = null;
        if (bitmap != null) {
            String appName = getResources().getString(ResStrings.app_name);
            try {
                ContentResolver cr = getActivity().getContentResolver();
                String strUri = MediaStore.Images.Media.insertImage(
                        cr, bitmap,
                        appName + " Image",
                        appName + " image description");
                if (strUri != null) {
                    uri = Uri.parse(strUri);
                }
            } catch (Exception e) {
                Debugger.w(TAG, "Fail saveImage: " + e);
            }
        }
        return uri;
    }

    /* decode on demand as necessary; image messages have type bit 2 */
    private Bitmap decodeImage() {
        Bitmap image = null;
        if ((imageData != null) & ((messageType & 2) == 2)) {
            try {
                // URL_SAFE expects '-' and '_' in place of '+' and '/'; malformed input throws
                // IllegalArgumentException, which becomes a load-failure toast and a null bitmap.
                byte[] bitmapArr = Base64.decode(imageData, Base64.URL_SAFE);
                // Passes 1000 by 1000 as the requested dimensions to
                // ImageUtils.decodeSampledBitmap.
                image = ImageUtils.decodeSampledBitmap(bitmapArr, 0, bitmapArr.length,1000, 1000);
            } catch (IllegalArgumentException ex) {
                Debugger.w(TAG, "Fail getImageBitmap: " + ex);
                listener.showToast(ResStrings.msg_load_fail);
            }
        }
        return image;
    }

    /**
     * Dispatches on the view id; reply, delete and reply-all use the fields copied in initMessage.
     */
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == ViewIds.vmessage_reply_btn) {
            /* Create Message based on given recipients and send the event to container */
            MessageReceiver[] receivers = new MessageReceiver[1];
            // Reply goes only to the original sender, as a single contacts-mode receiver.
            receivers[0] = new MessageReceiver(senderUid, senderName);
            listener.composeToContacts(0, receivers);
        } else if (viewId == ViewIds.vmessage_delete_btn) {
            listener.deleteMessage(messageId);
            // false here, whereas a failed load passes true.
            listener.onMessageDone(false);
        } else if (viewId == ViewIds.vmessage_reply_all_btn) {
            if (listener.getConfiguration() != null) {
                if (receiverType == 0) {
                    MessageReceiver[] receivers = buildReceivers();
                    if (receivers != null && receivers.length > 0) {
                        listener.composeToContacts(0, receivers);
                    } else {
                        listener.showToast(ResStrings.msg_no_recipients);
                    }
                } else if (receiverType == 1) {
                    // For a group reply the sender is included only when it is someone else;
                    // otherwise 0 and null are passed.
                    int senderId = 0;
                    String senderName = null;
                    // include the sender unless it is the current user
                    if (hasSender() && !UiHelpers.isSameUser(listener.getConfiguration().userId,
                            listener.getConfiguration().username,
                            this.senderUid, this.senderName)) {
                        senderId = this.senderUid;
                        senderName = this.senderName;
                    }
                    listener.composeToGroup(1, receiverGid, receiverGroup, senderId, senderName);
                }
            } else {
                listener.showToast(ResStrings.msg_fail);
            }
        } else if (viewId == ViewIds.vmessage_save_btn) {
            saveImage();
        } else if (viewId == ViewIds.vmessage_share_btn) {
            shareImage();
        }
    }

    /*
     * attempt to save the photo to the gallery using Android SDK API, notify status to Toast popup
     */
    private void saveImage() {
        // Without permission, or without an activity, a request with code 11 is made instead;
        // onRequestPermissionsResult then sets pendingSaveImage and the save is retried on the
        // next resume.
        FragmentActivity activity = getActivity();
        // make sure we have permission
        if (activity != null && PermissionHelper.checkPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Bitmap bitmap = decodeImage();
            if (bitmap != null) {
                // The progress toast is shown before the insert, and a failure toast follows only
                // when saveBitmapToGallery returns null.
                listener.showToast(ResStrings.save_image_progress);
                if (saveBitmapToGallery(bitmap) == null) {
                    listener.showToast(ResStrings.save_image_failure);
                }
            }
        } else if (listener != null) {
            /* request permissions; 11 = save image */
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    11);
        }
    }

    /*
     * Populate share intent with photo, forward to the Android share manager
     */
    private void shareImage() {
        // Same permission pattern as saveImage, but with code 12 and pendingShareImage.
        FragmentActivity activity = getActivity();
        // check for permissions before moving on
        if (activity != null &&  PermissionHelper.checkPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Bitmap bitmap = decodeImage();
            if (bitmap != null) {
                listener.showToast(ResStrings.share_image_progress);
                Intent intent = buildShareIntent(bitmap);
                if (intent != null) {
                    // The share intent carries FLAG_ACTIVITY_NEW_TASK, so the chooser or target
                    // app starts in its own task.
                    startActivity(intent);
                } else {
                    listener.showToast(ResStrings.share_image_failure);
                }
            }
        } else if (listener != null) {
            /* request permissions; 12 = share image */
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12);
        }
    }

    /**
     * Builds the reply-all list: every non-null contact except the current user, followed by the
     * original sender when there is one and it is not the current user. The array is always one
     * longer than receiverContacts and unfilled slots are null, e.g. contacts me, bob with sender
     * carol give bob, carol, null. It returns null when there are no contacts.
     */
    private MessageReceiver[] buildReceivers() {
        MessageReceiver receiverMask[] = null;

        if (receiverContacts != null && receiverContacts.length > 0) {
            receiverMask = new MessageReceiver[receiverContacts.length + 1];
            int myId = listener.getConfiguration().userId;
            String myName = listener.getConfiguration().username;
            int j = 0;
            for (MessageReceiver receiver : receiverContacts) {
                /* do not resend to self */
                if (receiver != null && !UiHelpers.isSameUser(receiver, myId, myName))
                {
                    receiverMask[j] = receiver;
                    j++;
                }
            }
            /*
             * append the sender at the end provided one exists and is some other party
             */
            if (hasSender() && !UiHelpers.isSameUser(myId, myName, senderUid, senderName)) {
                receiverMask[j] = new MessageReceiver(senderUid, senderName);
            }
        }
        return receiverMask;
    }

    /**
     * Ignored while detached, because initMessage and setupView call into the listener.
     */
    public void refreshMessage(Message message) {
        Debugger.i(TAG, "refresh: " + message + ", " + listener);
        if (listener != null) {
            showMessage(message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only if every result is granted; a cancelled dialog can give an empty array.
        boolean granted = PermissionHelper.allGranted(grantResults);
        Debugger.w(TAG, "onRequestPermissionsResult: " + requestCode + ", " + permissions.length +
                ", " + grantResults.length + ", " + granted);
        // dump
        for (int i =0; i < grantResults.length; i++) {
            Debugger.w(TAG, "onRequestPermissionsResult: p: " + permissions[i] + ", " +
                    (grantResults.length > 0 ? grantResults[i]: "null"));
        }
        // for a given permission, trigger appropriate tasks
        switch (requestCode) {
            case 11: // save image
                if (granted) {
                    pendingSaveImage = true;
                }
                break;
            case 12: // share image
                if (granted) {
                    pendingShareImage = true;
                }
                break;
        }

        // trigger callback if permissions are denied but still askable
        String[] askablePermissions = BaseCallActivity.getAskablePermissions(permissions, getActivity());
        boolean anyAskable = askablePermissions != null && askablePermissions.length > 0;
        if (!granted && listener != null && anyAskable) {
            listener.onPermissionsDenied(requestCode, permissions, grantResults);
        }
    }
}
