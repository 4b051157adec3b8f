/*
 * Composes a message to either a set of contacts or a single group, with optional text, template
 * placeholders and one attached JPEG image, and hands the finished message to the host activity to
 * queue. The host must implement Listener, which is cast in onAttach. onResume adds a hidden
 * recipient picker, wires the views in setupView and loads the draft through initWithMessage,
 * which runs applyMessage and then restoreFromBundle. Recipient fields, image fields and rotation
 * counters are shared by every method. storeToBundle serialises them, and saveComposeContext hands
 * them to the host so that a later initWithMessage or refresh can rebuild the draft.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ids.ColorResources;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.ui.BodyEditText;
import com.milalia.eptt.android.ui.BodyInputController;
import com.milalia.eptt.android.ui.ImageUtils;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.Utf8ByteLengthFilter;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.language.LanguageHelper;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

public class SendMessageFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener, BodyEditText.Listener, RecipientSelectionFragment.RecipientSelectionListener
{
    /**
     * Preview of the attached image. It is shown only while imageBitmap holds a decoded image and
     * is hidden again by RemoveImage and reset.
     */
    private ImageView messageImageView;
    /**
     * URL-safe Base64 of imageBitmap compressed as JPEG at quality 50. It is rebuilt after each
     * rotation, and when it is non-null sendMessage sets image bit 2 in the message type.
     */
    private byte[] imageBase64 = null;
    /**
     * Decoded preview bitmap. Each rotation replaces it with a new rotated copy, so the Base64
     * payload always matches what the preview shows.
     */
    private Bitmap imageBitmap = null;
    private ImageButton addRecipientButton;
    private ImageButton attachImageButton;
    private ImageButton takePictureButton;
    private ImageButton removeImageButton;
    private ImageButton rotateCwButton;
    private ImageButton rotateCcwButton;

    private EditText recipientsField;
    private BodyEditText messageField;
    private Spinner templateSpinner;

    /**
     * Contact recipients, used when recipientType is 0. Null entries are dropped when the list is
     * filled, and addReceiver removes duplicates.
     */
    private ArrayList<MessageReceiver> receivers;
    /**
     * Group uid for a group message. It is -1 after a reset, but restoreFromBundle sets it to 0
     * when the bundle has no "groupId" key.
     */
    private int groupId;
    private String groupName;
    /**
     * Optional single contact sent with a group message. applyRecipientsToMessage puts it in
     * receiverContacts[0].
     */
    private MessageReceiver callerReceiver;
    /**
     * Null means no recipients have been chosen yet, 0 means contacts and 1 means group. It is set
     * from intent extras, a Message, the bundle key "type" or onRecipientSelected.
     */
    private Integer recipientType;
    /**
     * Saved to the bundle as a string so that restoreFromBundle can reload and re-rotate the image
     * after the view or the fragment is recreated.
     */
    private Uri attachedImageUri;

    private RecipientSelectionFragment recipientFragment;
    /**
     * Key, focus and click handler for the body field. Its saveText/getSavedText snapshot, not the
     * live field, is what storeToBundle and sendMessage read, so every code path that changes the
     * body calls saveText afterwards.
     */
    private BodyInputController tagHandler;
    /**
     * Offset from which selectNextTag searches for the next placeholder. onItemSelected sets it
     * back to 0 whenever a template is applied.
     */
    int tagPosition = 0;

    /**
     * Templates of the current group. Spinner position 0 is a prompt, and positions 1..n map to
     * templates[position - 1].
     */
    private MessageTemplate[] templates = null;
    private int selectedTemplateIndex = -1;
    /**
     * When set, the next onItemSelected callback only clears the flag instead of applying a
     * template. This stops a programmatic spinner selection from overwriting a restored body.
     */
    private boolean suppressTemplateSelection;
    private boolean templateApplied;

    private Listener listener;
    /**
     * Set after cancel, send and reset. On the next hide, onHiddenChanged then clears the stored
     * compose context instead of saving it, and finally clears this flag.
     */
    private boolean needsRefresh;
    /**
     * Net rotation read back from the bundle key "saveImageRotation". Positive values mean
     * clockwise and negative values mean counter-clockwise. computeFinalOrientation adds it to the
     * live counters.
     */
    private int savedImageRotation;
    /**
     * Degrees turned clockwise (imageRotationCw) and counter-clockwise (imageRotationCcw) since
     * the image was attached, in steps of 90. computeFinalOrientation folds them back to 0 when
     * they cancel out or grow past maxRotation.
     */
    private int imageRotationCw;
    private int imageRotationCcw=0;
    /**
     * Bound just above 270, so 0, 90, 180 and 270 count as valid turns. A net of 360 or more is
     * treated as upright.
     */
    private int maxRotation = 271;

    @Override
    public void onDestroy()
    {
        Debugger.i("SMF", "onDestroy: " + this + ", " + listener);
        // reset null-checks every view because the view may already be gone at this point.
        reset();
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Debugger.i("SMF", "onDestroyView: " + listener);
    }

    @Override
    public void onDetach()
    {
        Debugger.i("SMF", "onDetach: " + listener);
        super.onDetach();
        // Cleared after detach, which is why many methods guard against a null listener.
        listener = null;
    }

    @Override
    public void onPause()
    {
        Debugger.i("SMF", "onPause: " + needsRefresh + ", " + Integer.toHexString(System.identityHashCode(this)));
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Debugger.i("SMF", "onResume: " + Integer.toHexString(System.identityHashCode(this)));
        super.onResume();
        // The order matters. setupView creates messageField and tagHandler, which initWithMessage
        // and the restore path write to. setupView also reads the listener's configuration to
        // choose input filters.
        attachRecipientFragment();
        setupView();
        initWithMessage(listener.getDraftMessage(), null);
        listener.onFragmentAttached(this);
    }

    /**
     * Attach recipient fragment
     */
    private void attachRecipientFragment()
    {
        // A new hidden child picker is added into the add_recipients_frag container on each
        // resume. setRecipientSelectionFragmentDisplayState shows or hides it later.
        recipientFragment = new RecipientSelectionFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(ViewIds.add_recipients_frag, recipientFragment);
        ft.hide(recipientFragment);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Debugger.i("SMF", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Debugger.i("SMF", "onCreate: " + this + ", " + savedInstanceState);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void cursorMoved(int i)
    {
        // nothing to do while the body field takes no input
        if (messageField.getInputType() != InputType.TYPE_NULL)
        {
            // The argument is the new cursor offset. If it lands inside a placeholder run, the
            // cursor is moved backwards past the run. For "ab____" with the cursor at 4, s steps
            // 4, 3, 2 and stops at 1 ('b'), so the selection becomes 1.
            String t = messageField.getText().toString();
            Debugger.i("SMF", "cursorMoved " + i + ", <" + t + ">, "
                    + selectedTemplateIndex + ", " + templateApplied);
            if (i >= 0 && i < t.length() && t.charAt(i) == '_')
            {
                int s=i;
                while (s > 0 && t.charAt(s) == '_')
                {
                    s--;
                }
                messageField.setSelection(s);
            }
            else if (templateApplied && !tagExists(messageField) && !DeviceModels.isXp5800OrKwsa50k())
            {
                Debugger.i("SMF", "cursorMoved send");
                messageField.setInputType(InputType.TYPE_CLASS_TEXT);
                messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle args)
    {
        super.onSaveInstanceState(args);
        Debugger.i("SMF", "ima save stuff: " + args);
        // The draft goes both into the system state bundle and, when recipients exist, to the host
        // through storeComposeMessageContext.
        storeToBundle(args);
        storeComposeMessageContext();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == ViewIds.RotateImageCW)
        {
            // Rotates the preview 90 degrees clockwise and then updates the counters. With cw at
            // 270 and ccw at 0, cw becomes 360. computeFinalOrientation then sees a net of 360,
            // which is more than 271, and sets both counters back to 0. Its return value is not
            // used here.
            Matrix matrix = new Matrix();
            configureMatrix(matrix, imageBitmap, 90.f);
            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
            if(imageRotationCw < maxRotation)
            {
            	imageRotationCw +=90;
            	Debugger.i("SMF"," final cw rotation of : " + imageRotationCw );
            	Debugger.i("SMF"," final ccw  rotation of : - " +imageRotationCcw );
            	computeFinalOrientation(imageRotationCw,imageRotationCcw);
            }
            else if (imageRotationCw > maxRotation)
            {
            	// This branch is reached only when the counter is already above maxRotation before
            	// the click. The click still rotates the bitmap, but the counters restart at 0.
            	imageRotationCw = 0;
            	imageRotationCcw = 0; // reset the other attribute
            	Debugger.i("SMF","image in upright position : 0 cw " + imageRotationCw + " ccw " + imageRotationCcw);
            }

            if (imageBitmap != null)
            {
                messageImageView.setImageBitmap(imageBitmap);
                imageBase64 = toBase64Jpeg(imageBitmap);
            }

        }
        else if (v.getId() == ViewIds.RotateImageCCW)
        {

            // This is the mirror of the clockwise branch with -90 degrees. Here the counters are
            // updated before the bitmap is rotated, and the bitmap step does not depend on the
            // counters.
            Matrix matrix = new Matrix();
            configureMatrix(matrix, imageBitmap, -90.f);
            if(imageRotationCcw < maxRotation)
            {
            	imageRotationCcw +=90;
            	Debugger.i("SMF"," final ccw rotation of : - " +imageRotationCcw );
            	Debugger.i("SMF"," final cw  rotation of : " + imageRotationCw );
            	computeFinalOrientation(imageRotationCw,imageRotationCcw);
            }
            else if ( imageRotationCcw > maxRotation)
            {
              imageRotationCcw = 0; // reset
              imageRotationCw = 0;  // reset
              Debugger.i("SMF","image in upright position : 0 cw " + imageRotationCw + " ccw " + imageRotationCcw);
            }
            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
            if (imageBitmap != null)
            {
                messageImageView.setImageBitmap(imageBitmap);
                imageBase64 = toBase64Jpeg(imageBitmap);
            }


        }
        else if (v.getId() == ViewIds.RemoveImage)
        {
            // Removing the image clears every piece of image state, including the restored
            // rotation, so a later storeToBundle saves neither a URI nor a rotation.
            messageImageView.setVisibility(View.GONE);
            messageImageView.setImageBitmap(null);
            imageBitmap = null;
            imageBase64 = null;
            attachedImageUri = null;
            savedImageRotation = 0;
            imageRotationCcw = 0;
            imageRotationCw = 0;
            removeImageButton.setVisibility(View.GONE);
            rotateCwButton.setVisibility(View.GONE);
            rotateCcwButton.setVisibility(View.GONE);
        }
        else if (v.getId() == ViewIds.AttachImage)
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            // Opens a picker over external image media. The result returns with request code 2,
            // and onActivityResult copies the picked file into the shared temp capture file.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try
            {
                startActivityForResult(Intent.createChooser(i, "Select Image"), 2);
            }
            catch (ActivityNotFoundException e)
            {
                Debugger.e("SMF", "Fail onClick: AttachImage: " + e);
                listener.showMessage(ResStrings.actionFailed);
            }
        }
        else if (v.getId() == ViewIds.TakePicture)
        {
            // Asks a camera app to write into a fixed temp file in the picture directory.
            // onPictureCaptured later reads the same path when request code 3 returns.
            // resolveActivity ensures a camera activity exists before the intent is started.
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File d = TimerScheduler.getDirectory(getActivity(),
                    Environment.DIRECTORY_PICTURES);

            if (d != null && i.resolveActivity(getActivity().getPackageManager()) != null)
            {
                Debugger.i("SMF", "TakePicture: " + d.getAbsolutePath());
                File image = new File(d + "/" + "tmp-capture-image");
                // The file is exposed through the FileProvider authority made from the package
                // name plus ".fileprovider", so the camera app can write to it.
                Uri imageCaptureUri = FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".fileprovider", image);

                if (imageCaptureUri != null)
                {
                    Debugger.i("SMF", "TakePicture: " + imageCaptureUri);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
                }
                else
                {
                    Debugger.w("SMF", "Fail TakePicture: imageCaptureUri");
                    listener.showMessage(ResStrings.actionFailed);
                }

                try
                {
                    startActivityForResult(i, 3);
                }
                catch (ActivityNotFoundException e)
                {
                    Debugger.e("SMF", "Fail onClick: TakePicture: " + e);
                    listener.showMessage(ResStrings.actionFailed);
                }
            }
            else
            {
                Debugger.w("SMF", "Fail TakePicture: dir=" + d);
                listener.showMessage(ResStrings.actionFailed);
            }
        }
        else if (v.getId() == ViewIds.CancelMessage)
        {
            // Cancel drops the image and sets needsRefresh, so the next hide clears the stored
            // compose context instead of saving it. It then asks the host to reset and detach this
            // fragment.
            Debugger.i("SMF", "cancel");
            listener.showMessage(ResStrings.cancelled_msg);
            imageBitmap = null;
            imageBase64 = null;
            savedImageRotation = 0;
            imageRotationCcw = 0;
            imageRotationCw = 0;
            needsRefresh = true;
            listener.resetComposeState();
            listener.onFragmentDetached(this);
        }
        else if (v.getId() == ViewIds.SendMessage)
        {
            Debugger.i("SMF", "send");
            trySendMessage();
        }
        else if (v.getId() == ViewIds.AddRecipient)
        {
            startRecipientSelection();
        }
    }

    @Override
    public boolean onEditorAction(TextView v,
                                  int actionId, KeyEvent event)
    {
        // Returning true consumes the action. Next either moves to the following placeholder or,
        // when no template is applied, switches the key to send. Other actions return false so the
        // default handling runs.
        Debugger.i("SMF", "onEditorAction: " + v + ", " + actionId + ", " + event);

        boolean rc = false;

        if (actionId == EditorInfo.IME_ACTION_NEXT)
        {
            Debugger.i("SMF", "onEditorAction: next: " + templateApplied);
            if (templateApplied)
            {
                selectNextTag((BodyEditText)v);
            }
            else
            {
                messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            }
            rc = true;
        }
        else if (actionId == EditorInfo.IME_ACTION_SEND)
        {
            Debugger.i("SMF", "onEditorAction: send");
            trySendMessage();
            rc = true;
        }

        return rc;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent,
                               View view, int position, long id)
    {
        // Position 0 is the prompt row, so only positions 1..templates.length apply a template.
        if (position > 0 && position <= templates.length)
        {
            Debugger.i("SMF", "onItemSelected: " + position + ", " + suppressTemplateSelection);
            messageField.setInputType(InputType.TYPE_CLASS_TEXT);
            messageField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            if (!suppressTemplateSelection)
            {
                Debugger.i("SMF", "position: " + position);
                // The template's "<x-string>" markers become the underscore placeholder. The text
                // is then snapshotted and the cursor reset, and selectNextTag selects the first
                // placeholder so that typing replaces it.
                selectedTemplateIndex = position - 1;
                Debugger.i("SMF", "selectedTemplateIndex: " + selectedTemplateIndex);
                messageField.setKeyListener(tagHandler);
                messageField.setText(templates[selectedTemplateIndex].template.replace("<x-string>", "__________"));
                templateApplied = true;
                tagHandler.saveText();
                messageField.setSelection(0);
                tagPosition = 0;
                selectNextTag(messageField);
                // "input_method" is the input method service name. The keyboard is shown and focus
                // moved so that the user can fill the selected placeholder at once.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
                imm.showSoftInput(messageField, 0);
                messageField.requestFocus();
                // A null encoding takes the non-UTF-8 branch. There a character-count LengthFilter
                // uses the encoding's byte limit and is paired with the Latin-1 filter. UTF-8
                // instead uses a filter that limits the encoded byte length.
                String encoding = (listener != null && listener.getConfiguration() != null) ? listener.getConfiguration().encoding : null;
                if (!"utf8".equalsIgnoreCase(encoding))
                {
                    messageField.setFilters(new InputFilter[]
                            {
                                    new InputFilter.LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)),
                                    UiHelpers.latin1NameFilter
                            });
                }
                else
                {
                    messageField.setFilters(new InputFilter[]
                            {
                                    new Utf8ByteLengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding))
                            });
                }
            }
            else
            {
                // Consumes the single suppressed callback, so a later user pick applies its
                // template normally.
                suppressTemplateSelection = false;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // performClick is called for accessibility. A press on the recipients field opens the
        // picker only while there are no recipients or the recipients are contacts. A group
        // recipient stays fixed.
        v.performClick();

        if (v == recipientsField && event != null)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (recipientType == null || recipientType == 0)
                {
                    startRecipientSelection();
                }
            }
        }

        // The result comes from the activity's own touch handling, so this listener does not claim
        // the event itself.
        return getActivity().onTouchEvent(event);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    public boolean closeRecipientSelection()
    {
        // Returns true only when a visible picker was hidden, so the caller can tell whether the
        // back action was consumed here.
        boolean closed = false;

        if (recipientFragment != null && recipientFragment.isVisible())
        {
            setRecipientSelectionFragmentDisplayState(false);
            closed = true;
        }

        return closed;
    }

    public void reset()
    {
        // Returns the fragment to an empty draft and sets needsRefresh. Every view access is
        // null-guarded because reset also runs from onDestroy and may run before setupView.
        Debugger.i("SMF", "reset: " + messageField);

        receivers = null;
        groupId = -1;
        groupName = null;
        callerReceiver = null;
        recipientType = null;
        imageBitmap = null;
        imageBase64 = null;
        attachedImageUri = null;
        templates = null;
        selectedTemplateIndex = -1;
        needsRefresh = true;
        savedImageRotation = 0;
        imageRotationCw = 0;
        imageRotationCcw = 0;
        if (recipientsField != null)
        {
            recipientsField.setText(null);
        }
        if (addRecipientButton != null)
        {
            addRecipientButton.setVisibility(View.VISIBLE);
        }
        if (messageField != null)
        {
            messageField.setText(null);
        }
        if (tagHandler != null)
        {
            // The snapshot is taken after the body is cleared, so the saved text is empty too.
            tagHandler.saveText();
        }
        if (attachImageButton != null)
        {
            attachImageButton.setVisibility(View.VISIBLE);
        }
        if (takePictureButton != null)
        {
            takePictureButton.setVisibility(View.VISIBLE);
        }
        if (messageImageView != null)
        {
            messageImageView.setVisibility(View.GONE);
            messageImageView.setImageBitmap(null);
        }
        if (removeImageButton != null)
        {
            removeImageButton.setVisibility(View.GONE);
        }
        if (rotateCwButton != null)
        {
            rotateCwButton.setVisibility(View.GONE);
        }
        if (rotateCcwButton != null)
        {
            rotateCcwButton.setVisibility(View.GONE);
        }

        // The camera button was made visible just above; this call hides it again on devices
        // without a camera.
        updateTakePictureVisibility();
    }

    private void updateTakePictureVisibility()
    {
        // This method only ever hides the button. Showing it again is left to reset.
        Activity a = getActivity();

        if (takePictureButton != null && a != null)
        {
            if (!DeviceModels.hasCamera(a))
            {
                takePictureButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Initialize views and add listeners
     */
    public void setupView()
    {
        // getView must be non-null here, so this runs after onCreateView. Listeners, filters and
        // tagHandler are all replaced on each call.
        View p = getView();
        Debugger.i("SMF", "setupView: " + p + ", " + isRemoving() + ", " + isDetached() + ", " + isAdded());

        Button sendMessageButton = (Button) p.findViewById(ViewIds.SendMessage);
        sendMessageButton.setOnClickListener(this);

        Button cancelMessageButton = (Button) p.findViewById(ViewIds.CancelMessage);
        cancelMessageButton.setOnClickListener(this);

        attachImageButton = (ImageButton) p.findViewById(ViewIds.AttachImage);
        attachImageButton.setOnClickListener(this);

        takePictureButton = (ImageButton) p.findViewById(ViewIds.TakePicture);
        takePictureButton.setOnClickListener(this);

        removeImageButton = (ImageButton) p.findViewById(ViewIds.RemoveImage);
        removeImageButton.setOnClickListener(this);

        rotateCwButton = (ImageButton) p.findViewById(ViewIds.RotateImageCW);
        rotateCwButton.setOnClickListener(this);


        rotateCcwButton = (ImageButton) p.findViewById(ViewIds.RotateImageCCW);
        rotateCcwButton.setOnClickListener(this);

        addRecipientButton = (ImageButton) p.findViewById(ViewIds.AddRecipient);
        addRecipientButton.setOnClickListener(this);

        recipientsField = (EditText) p.findViewById(ViewIds.MessageRecipients);
        // The recipients field is not focusable, so touching it opens the picker through onTouch
        // instead of the keyboard.
        recipientsField.setFocusable(false);
        recipientsField.setOnTouchListener(this);
        recipientsField.setText("");

        messageField = (BodyEditText) p.findViewById(ViewIds.MessageContent);
        if (messageField != null)
        {
            messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            messageField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            messageField.setHorizontallyScrolling(false);
            messageField.setOnEditorActionListener(this);
            messageField.setListener(this);
            messageField.setText("");
            // A new controller is made for the current body field. It handles keys, focus and
            // clicks together and owns the text snapshot used for saving and sending.
            tagHandler = new BodyInputController(getActivity(), messageField);
            messageField.setKeyListener(tagHandler);
            messageField.setOnFocusChangeListener(tagHandler);
            messageField.setOnClickListener(tagHandler);
            // This is the same filter choice as in onItemSelected, based on the encoding in the
            // host configuration.
            String encoding = (listener != null && listener.getConfiguration() != null) ? listener.getConfiguration().encoding : null;
            if (!"utf8".equalsIgnoreCase(encoding))
            {
                messageField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)), UiHelpers.latin1NameFilter });
            }
            else
            {
                messageField.setFilters(new InputFilter[] { new Utf8ByteLengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)) });
            }
        }

        messageImageView = (ImageView) p.findViewById(ViewIds.MessageImage);
        // imageBitmap outlives the view, so a recreated view shows the preview and its controls
        // again when an image is still attached.
        if (imageBitmap != null)
        {
            Debugger.i("SMF", "bitmap not null. show image");
            messageImageView.setVisibility(View.VISIBLE);
            messageImageView.setImageBitmap(imageBitmap);
            removeImageButton.setVisibility(View.VISIBLE);
            rotateCwButton.setVisibility(View.VISIBLE);
            rotateCcwButton.setVisibility(View.VISIBLE);
        }
        else
        {
            Debugger.i("SMF", "bitmap null. hide image");
            messageImageView.setVisibility(View.GONE);
            removeImageButton.setVisibility(View.GONE);
            rotateCwButton.setVisibility(View.GONE);
            rotateCcwButton.setVisibility(View.GONE);
        }

        updateTakePictureVisibility();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement Listener fails at once with a ClassCastException that
            // names the activity.
            this.listener = (Listener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SendMessageFragment.Listener");
        }
        Debugger.i("SMF", "onAttach: " + listener);
    }

    /**
     * Sets up the message from a share intent or a send-message intent.
     */
    public void setMessageFromIntent(Intent intent)
    {
        Debugger.i("SMF", "setMessage I: " + intent);

        // Recipient fields are cleared first, so each branch starts from no recipients.
        String action = intent.getAction();
        String type = intent.getType();

        receivers = null;
        groupId = -1;
        groupName = null;
        callerReceiver = null;
        recipientType = null;

        // ACTION_SEND with text/plain fills the body, and with an image type attaches the image.
        // ACTION_SEND_MULTIPLE is only logged, and other types are ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if ("text/plain".equals(type))
            {
                handleSendText(intent);
            }
            else if (type.startsWith("image/"))
            {
                handleSendImage(intent);
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
        {
            if (type.startsWith("image/"))
            {
                handleSendMultipleImages(intent);
            }
        }
        else
        {
            Bundle b = intent.getExtras();
            Debugger.i("SMF", "setMessage: ACTION_SEND_MSG: " + b);
            if (b != null)
            {
                // A "requestCode" extra is also used as a notification id, and that notification
                // is cancelled.
                Integer reqCode = b.containsKey("requestCode") ? b.getInt("requestCode") : null;
                if (reqCode != null)
                {
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService("notification");
                    nm.cancel(reqCode);
                }
                recipientType = b.containsKey("type") ? b.getInt("type") : null;
                Bundle messageInfo = b.getBundle("bundle");
                // With a nested "bundle", text and image come from the intent first.
                // restoreFromBundle then overwrites recipients, image and body with the bundle
                // values.
                if (messageInfo != null)
                {
                    handleSendText(intent);
                    handleSendImage(intent);
                    restoreFromBundle(messageInfo);
                }
                else if (recipientType == null)
                {
                    Debugger.e("SMF", "failed to get message type");
                    needsRefresh = true;
                    listener.resetComposeState();
                    listener.onFragmentDetached(this);
                }
                else if (recipientType == 0)
                {
                    // Contact mode reads a serialized list of MessageReceiver under "contacts" and
                    // keeps only the non-null entries.
                    receivers = new ArrayList<>();
                    ArrayList c = (ArrayList) b.getSerializable("contacts");
                    MessageReceiver[] contacts = c != null ? (MessageReceiver[]) c.toArray(new MessageReceiver[c.size()]) : null;
                    if (contacts != null)
                    {
                        for (MessageReceiver contact : contacts)
                        {
                            if (contact != null)
                            {
                                receivers.add(contact);
                            }
                        }
                    }
                    handleSendText(intent);
                    handleSendImage(intent);
                }
                else if (recipientType == 1)
                {
                    // Group mode takes the group's uid and username as groupId and groupName, plus
                    // an optional caller. The add-recipient button is disabled because the group
                    // cannot be changed.
                    callerReceiver = (MessageReceiver) b.getSerializable("caller");
                    MessageReceiver group = (MessageReceiver) b.getSerializable("group");
                    groupId = group.uid;
                    groupName = group.username;
                    handleSendText(intent);
                    handleSendImage(intent);
                    addRecipientButton.setEnabled(false);
                }
            }
            else
            {
                Debugger.e("SMF", "setMessage: Fail to get extras");
                listener.onFragmentDetached(this);
            }
        }
    }

    private void handleSendImage(Intent intent)
    {
        // Image URIs from the send intent go through the app-private check first, and the draft is
        // saved once the image has been attached.
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (imageUri != null)
        {
            Debugger.i("SMF", "handleSendImage, imageUri: " + imageUri);
            if (isAppPrivateFile(imageUri))
            {
                Debugger.w("SMF", "handleSendImage: skip private file: " + imageUri);
                return;
            }
            attachImageUri(imageUri);
            storeComposeMessageContext();
        }
    }

    private boolean isAppPrivateFile(Uri uri)
    {
        // Only file: URIs are checked. Other schemes return false. A file: URI with a null path,
        // or one whose canonical path cannot be resolved, counts as private.
        if (!"file".equalsIgnoreCase(uri.getScheme()))
        {
            return false;
        }
        String path = uri.getPath();
        if (path == null)
        {
            return true;
        }
        try
        {
            // Canonical paths resolve ".." and symbolic links before the prefix test. The
            // separator is appended so that a data dir of /d/app matches /d/app/x.jpg but not
            // /d/app2/x.jpg.
            String file = new File(path).getCanonicalPath();
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            return file.equals(dataDir) || file.startsWith(dataDir + File.separator);
        }
        catch (IOException ex)
        {
            return true;
        }
    }

    private void handleSendText(Intent intent)
    {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        setTextContent(text, subject);
    }

    private void handleSendMultipleImages(Intent intent)
    {
        Debugger.i("SMF", "handleSendMultipleImages: SKip: " + intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState)
    {
        Debugger.i("SMF", "onCreateView: " + listener);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.send_message_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Debugger.i("SMF", "onViewCreated: " + view + ", " + savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }

    private boolean tagExists(BodyEditText messageField)
    {
        // True when at least one placeholder run is left anywhere in the body.
        String tag = "__________";
        String t = messageField.getText().toString();
        int n = t.indexOf(tag, 0);
        Debugger.i("SMF", "tagExists: n=" + n + ", t=" + t);
        if (n >= 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        Debugger.i("SMF", "onHiddenChanged: " + hidden + ", " + isHidden() + ", " + needsRefresh + ", " + this.listener);
        super.onHiddenChanged(hidden);
        // When shown, the draft is reloaded from the host. When hidden, the draft is saved if the
        // host asks for it and no refresh is pending. If a refresh is pending and the host is on
        // the send-message tab, the stored context is cleared instead.
        if (!isHidden() && listener != null)
        {
            initWithMessage(listener.getDraftMessage(), null);
        }
        else if (isHidden() && listener != null)
        {
            if (listener.isSaveNeeded() && !needsRefresh)
            {
                storeComposeMessageContext();
            }
            else if (needsRefresh && listener.getState() == MainTab.sendMessageTab)
            {
                clearComposeMessageContext();
            }
        }
        needsRefresh = false;
    }

    public void applyMessage(Message message)
    {
        // Recipients are cleared and the body is emptied before anything else. A pending intent
        // from the host takes priority over the message.
        needsRefresh = false;

        receivers = null;
        groupId = -1;
        groupName = null;
        callerReceiver = null;
        recipientType = null;

        Intent intent = (listener != null) ? listener.getPendingIntent() : null;

        Debugger.i("SMF", "setMessage " + message + ", " + intent);

        setTextContent("", null);

        if (intent != null)
        {
            setMessageFromIntent(intent);
        }
        else
        {
            if (message != null)
            {
                // A group name makes this a group message. The first receiver contact, if there is
                // one, becomes the caller sent with it.
                if (message.receiverGroup != null)
                {
                    recipientType = 1;
                    setTextContent(message.message, null);
                    groupId = message.receiverGid;
                    groupName = message.receiverGroup;
                    if (message.receiverContacts != null && message.receiverContacts.length > 0)
                    {
                        callerReceiver = message.receiverContacts[0];
                    }
                    addRecipientButton.setEnabled(false);
                }
                else if (message.receiverContacts != null)
                {
                    recipientType = 0;
                    setTextContent(message.message, null);
                    // Receiver contacts are copied into a new array, and null entries are dropped
                    // as the list is built.
                    receivers = new ArrayList<>();
                    MessageReceiver[] contacts = new MessageReceiver[message.receiverContacts.length];
                    System.arraycopy(message.receiverContacts, 0, contacts, 0,
                            message.receiverContacts.length);
                    for (MessageReceiver contact : contacts)
                    {
                        if (contact != null)
                        {
                            receivers.add(contact);
                        }
                    }
                }
                else if (recipientType == null)
                {
                    Debugger.e("SMF", "failed to get message type");
                    if (listener != null)
                    {
                        needsRefresh = true;
                        listener.resetComposeState();
                        listener.onFragmentDetached(this);
                    }
                }
            }
            else
            {
                Debugger.e("SMF", "failed to get msg");
                if (listener != null)
                {
                    listener.onFragmentDetached(this);
                }
            }
        }
    }

    private Uri storeImageUri(Uri imageUri)
    {
        Debugger.i("SMF", "storeImageUri: " + imageUri);
        // The URI is recorded first. When the picture directory exists and the copy succeeds, it
        // is replaced by a file: URI of the temp copy. The method returns null only when the
        // source cannot be opened. If the copy fails, the original URI is returned.
        this.attachedImageUri = imageUri;

        ParcelFileDescriptor parcelFileDescriptor;
        try
        {
            parcelFileDescriptor =
                    getActivity().getContentResolver().openFileDescriptor(imageUri,
                            "r");
        }
        catch (FileNotFoundException e)
        {
            Debugger.e("SMF", "storeImageUri: File not found: " + e);
            return null;
        }
        FileDescriptor fileDescriptor =
                parcelFileDescriptor.getFileDescriptor();

        File pd = TimerScheduler.getDirectory(getActivity(),
                Environment.DIRECTORY_PICTURES);
        if (pd != null)
        {
            // The same fixed temp file as the camera capture is used, so onPictureCaptured can
            // load a picked image the same way.
            File newFile = new File(pd + "/" + "tmp-capture-image");
            if (ImageUtils.copyFile(fileDescriptor, newFile))
            {
                this.attachedImageUri = Uri.fromFile(newFile);
            }
        }

        return this.attachedImageUri;
    }

    public void initWithMessage(Message message, Bundle savedMessageState)
    {
        // The message is always applied. Restoring the bundle, filling the recipient field and
        // building the template spinner happen only while the fragment is attached.
        applyMessage(message);
        if (isAdded() && !isDetached())
        {
            if (savedMessageState == null && listener != null)
            {
                // Without an explicit bundle, the host's last saved compose bundle is used.
                savedMessageState = listener.getSavedComposeBundle();
            }
            restoreFromBundle(savedMessageState);
            updateRecipientField();
            View p = getView();
            if (p != null)
            {
                templateSpinner = (Spinner) p.findViewById(ViewIds.messageTemplates);
            }
            if (groupName != null && templateSpinner != null)
            {
                // Templates are offered only for a group message whose group entry (list type 1)
                // carries templates. Entry 0 of the spinner is the localized prompt.
                GroupList.Entry entry = (GroupList.Entry) listener.getList(1).getEntryById(groupId);
                if (entry != null && entry.messageTemplates != null && entry.messageTemplates.length > 0)
                {
                    templates = entry.messageTemplates;
                    CharSequence[] values = new CharSequence[templates.length + 1];
                    String selectMessageTemplate = getResources().getString(ResStrings.select_message_template);
                    values[0] = selectMessageTemplate;
                    for (int i = 0; i < templates.length; i++)
                    {
                        values[i + 1] = templates[i].name;
                    }
                    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                            android.R.layout.simple_spinner_item, values)
                    {
                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent)
                        {
                            View view;
                            // Position 0 becomes a zero-height, gone TextView, so the prompt shows
                            // only as the closed spinner's text. Passing null for convertView
                            // stops that empty view from being reused for a real template row.
                            if (position == 0)
                            {
                                TextView tv = new TextView(getContext());
                                tv.setHeight(0);
                                tv.setVisibility(View.GONE);
                                view = tv;
                            }
                            else
                            {
                                view = super.getDropDownView(position, null, parent); // null: never reuse a recycled view
                            }
                            return view;
                        }
                    };
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    templateSpinner.setAdapter(adapter);
                    Debugger.i("SMF", "init: " + selectedTemplateIndex);
                    // A restored index above 0 sets the suppress flag, so the callback that
                    // setSelection triggers does not overwrite the restored body.
                    if (0 < selectedTemplateIndex)
                    {
                        suppressTemplateSelection = true;
                    }
                    templateSpinner.setSelection(selectedTemplateIndex);
                    templateSpinner.setOnItemSelectedListener(this);
                    templateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                            int color;

                            // The spinner background switches between the focused and default
                            // colours as focus moves.
                            color = hasFocus
                                    ? ColorResources.message_template_spinner_focused_bg
                                    : ColorResources.message_template_spinner_default_bg;
                            templateSpinner.setBackgroundColor(ResourcesCompat.getColor(getResources(), color, null));
                        }
                    });
                    messageField.setHint(ResStrings.msg_hint);
                }
            }
            // With no templates the spinner is hidden entirely. templates stays null unless the
            // group branch above filled it.
            if (templates == null && templateSpinner != null)
            {
                templateSpinner.setVisibility(View.GONE);
            }
            storeComposeMessageContext();
        }
        else
        {
            Debugger.i("SMF", "init: skip: " + message + ", " + isAdded() + ", " + isDetached() + ", " + isVisible());
        }
    }


    /**
     * Returns the net rotation: cw minus ccw, plus savedImageRotation when that is non-zero and
     * within the bound. A net of 0 resets both counters. A magnitude above 271 resets the counters
     * and returns 0. For example, saved 90, cw 0 and ccw 90 give 0, and saved 180 with cw 180 give
     * 360, which becomes 0. Each call can change the counters, storeToBundle calls included.
     */
    private int computeFinalOrientation(int cw,int ccw)
   {
    int finalOrientationOffset = 0;
    if(savedImageRotation != 0 && (Math.abs(savedImageRotation) < maxRotation))
    {
    	// Here take -ccw ,because we need to move ccw and that will be -ve degree and so on
    	finalOrientationOffset = cw + (-ccw) + savedImageRotation;
    }
    else
    {
    	finalOrientationOffset = cw + (-ccw);
    }
    if (finalOrientationOffset == 0)
    {
    	imageRotationCw = 0;
    	imageRotationCcw = 0; // reset the other attribute

    }
    else
    {
      // now if the computed rotation is greater than max value
      if (Math.abs(finalOrientationOffset) > maxRotation)
      {
      	imageRotationCw = 0;
      	imageRotationCcw = 0;
       	finalOrientationOffset = 0;
      }
    }
    Debugger.i("SMF",  "final image Orientation is : " + finalOrientationOffset );
    return finalOrientationOffset;
   }

    /**
     * Fills only the receiver fields. A null type shows a toast and leaves the message without
     * recipients. Contacts are copied into an array. A group gets its gid and name, plus the
     * caller as the only receiver contact.
     */
    private void applyRecipientsToMessage(Message msg)
    {
        if (recipientType == null)
        {
            listener.showMessage(ResStrings.msg_no_recipients);
        }
        else if (recipientType == 0)
        {
            msg.receiverContacts = receivers != null ? receivers.toArray(new MessageReceiver[receivers.size()]) : null;
        }
        else if (recipientType == 1)
        {
            msg.receiverGid = groupId;
            msg.receiverGroup = groupName;
            if (callerReceiver != null)
            {
                msg.receiverContacts = new MessageReceiver[1];
                msg.receiverContacts[0] = callerReceiver;
            }
        }
    }

    private void selectNextTag(BodyEditText t)
    {
        // ceiling gives the first placeholder at or after tagPosition and wraps to the first one
        // when none follows. With placeholders at 3 and 20, a tagPosition of 5 selects 20 and a
        // tagPosition of 25 selects 3. If the placeholder at 3 is then filled with "abc", the one
        // at 20 moves to 13.
        TreeSet<Integer> tp = findTagPositions(t);
        if (tp != null)
        {
            Integer nextTag = tp.ceiling(tagPosition);
            tagPosition = nextTag != null ? nextTag : tp.first();
            Debugger.i("SMF", "selectNextTag: " + tagPosition);
            t.setInputType(InputType.TYPE_CLASS_TEXT);
            if (!tp.isEmpty())
            {
                // The whole placeholder run is selected, so the next keystroke replaces it.
                t.setSelection(tagPosition, tagPosition + "__________".length());
                t.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            else
            {
                t.setImeOptions(EditorInfo.IME_ACTION_SEND);
            }
        }
    }

    public void refresh(Message message, Bundle savedMsgStat)
    {
        Debugger.i("SMF", "refresh: " + message + ", " + savedMsgStat + ", " + listener);
        // Like initWithMessage but without the template spinner or a save. It runs only while a
        // host is attached.
        if (listener != null)
        {
            applyMessage(message);
            restoreFromBundle(savedMsgStat);
            updateRecipientField();
        }
    }

    private boolean onPictureCaptured()
    {
        // Loads the shared temp capture file and returns whether the attach succeeded. It returns
        // false when there is no picture directory.
        boolean rc = false;
        File d = TimerScheduler.getDirectory(getActivity(),
                Environment.DIRECTORY_PICTURES);

        if (d != null)
        {
            File image = new File(d + "/" + "tmp-capture-image");
            Uri u = Uri.fromFile(image);
            Debugger.i("SMF", "Got Picture: " + u);
            rc = attachImageUri(u);
        }

        return rc;
    }

    private boolean attachImageUri(Uri imageUri)
    {
        Debugger.i("SMF", "attachImageUri: " + imageUri);
        // http and https URIs become an inline image in the body, with no bitmap or Base64
        // payload. content and file URIs are decoded into a sampled bitmap bounded by 1000 by
        // 1000. The method returns true only when a Base64 payload was produced or the link was
        // inserted.
        this.attachedImageUri = imageUri;

        if (imageUri.getScheme().equals("http") ||
                imageUri.getScheme().equals("https"))
        {
            String html = "<img src=\"" + imageUri + "\" />";
            messageField.setText(Html.fromHtml(html));
            return true;
        }
        if (imageUri.getScheme().equals("content") ||
                imageUri.getScheme().equals("file"))
        {

            imageBitmap = ImageUtils.loadSampledBitmap(getActivity().getContentResolver(),
                    imageUri, 1000, 1000);
            if (imageBitmap != null)
            {
                imageBase64 = toBase64Jpeg(imageBitmap);
                if (imageBase64 != null)
                {
                    if (messageImageView != null)
                    {
                        messageImageView.setVisibility(View.VISIBLE);
                        // Only an EXIF rotation of exactly 90 is applied, by turning the bitmap 90
                        // degrees clockwise and re-encoding it. Any other value leaves the bitmap
                        // as decoded.
                        int rotation = ImageUtils.readExifRotation(getActivity().getContentResolver(), imageUri);
                        if (rotation == 90)
                        {
                            Matrix matrix = new Matrix();
                            configureMatrix(matrix, imageBitmap, 90.f);
                            imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                            imageBase64 = toBase64Jpeg(imageBitmap);
                        }
                        messageImageView.setImageBitmap(imageBitmap);
                    }
                    // The preview and its controls are null-guarded because this also runs from
                    // intent handling, which may happen before the views are set up.
                    if (removeImageButton != null)
                    {
                        removeImageButton.setVisibility(View.VISIBLE);
                    }
                    if (rotateCwButton != null)
                    {
                        rotateCwButton.setVisibility(View.VISIBLE);
                    }
                    if (rotateCcwButton != null)
                    {
                        rotateCcwButton.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                else
                {
                    Debugger.w("SMF", "Failed to convert bitmap to base64");
                }

            }
            else
            {
                Debugger.e("SMF", "Failed to load image");
            }
        }
        return false;
    }

    private void startRecipientSelection()
    {
        Debugger.i("SMF", "Start recipient selection");
        startRecipientSelectionInternal();
    }

    private ArrayList<MessageReceiver> getContactRecipients()
    {
        ArrayList<MessageReceiver> contactRecs = null;

        // Builds the contacts that can still be picked. Contacts with rxMessages false, or already
        // present in receivers according to UiHelpers.isSameUser, are skipped. It returns null
        // when the host has no contact list and an empty list when nothing qualifies.
        ContactList contacts = (ContactList) listener.getList(0);
        if (contacts != null)
        {
            contactRecs = new ArrayList<>();
            for (List.Entry ce : contacts.entries)
            {
                ContactList.Entry entry = (ContactList.Entry) ce;
                boolean duplicate = !entry.rxMessages;
                if (receivers != null)
                {
                    for (MessageReceiver r : receivers)
                    {
                        if (!entry.rxMessages || UiHelpers.isSameUser(r, entry.id, entry.username))
                        {
                            // skip contacts that can't receive messages or are already recipients
                            duplicate = true;
                            break;
                        }
                    }
                }
                if (!duplicate)
                {
                    contactRecs.add(new MessageReceiver(entry.id, UiHelpers.getDisplayName(entry, contacts)));
                }
            }
        }

        return contactRecs;
    }

    private void startRecipientSelectionInternal()
    {
        Debugger.i("SMF", "startRecipientSelectionInternal: " + recipientType);

        // With no recipients or with contacts, the picker offers contacts. An empty result shows a
        // toast and leaves the picker hidden.
        if (recipientType == null || recipientType == 0)
        {
            ArrayList<MessageReceiver> contactRecs = getContactRecipients();
            if (contactRecs == null || contactRecs.size() <= 0)
            {
                Debugger.w("SMF", "startRecipientSelectionInternal: No contacts");
                listener.showMessage(ResStrings.recipient_selection_empty);
                return;
            }

            recipientFragment.setRecipients(contactRecs);
            setRecipientSelectionFragmentDisplayState(true);

        }
        // A pick is reported as a contact (RecipientSelectionFragment), so groups are offered
        // only to a message that already goes to a group
        else if (recipientType == 1)
        {
            // Only groups with rxMessages set are listed, and null entries are skipped.
            ArrayList<MessageReceiver> groupRecs = new ArrayList<>();
            GroupList groups = (GroupList) listener.getList(1);
            if (groups != null)
            {
                for (List.Entry ge : groups.entries)
                {
                    if (ge != null)
                    {
                        GroupList.Entry group = (GroupList.Entry) ge;
                        if (group.rxMessages)
                        {
                            groupRecs.add(new MessageReceiver(group.id, group.getName()));
                        }
                    }
                }
            }
            if (!(groupRecs.size() > 0))
            {
                Debugger.w("SMF", "startRecipientSelectionInternal: No groups");
                listener.showMessage(ResStrings.recipient_selection_empty);
                return;
            }

            recipientFragment.setRecipients(groupRecs);
            setRecipientSelectionFragmentDisplayState(true);
        }

    }

    private void storeComposeMessageContext()
    {
        // A draft is saved only when it has some recipient. Otherwise the host's previously saved
        // bundle stays as it was.
        boolean hol = hasRecipients();
        Debugger.i("SMF", "storeComposeMessageContext: " + this.listener + ", " + hol);
        if (this.listener != null)
        {
            if (hol)
            {
                Bundle b = new Bundle();
                storeToBundle(b);
                this.listener.saveComposeContext(b);
            }
        }
    }

    private void clearComposeMessageContext()
    {
        Debugger.i("SMF", "clearComposeMessageContext: " + this.listener);
        if (this.listener != null)
        {
            this.listener.resetComposeState();
        }
    }

    private boolean hasRecipients()
    {
        // && binds tighter than ||, so this is true for any non-empty contact list, a non-empty
        // group name, or a group name (even an empty one) together with a caller.
        return receivers != null && receivers.size() > 0 || groupName != null && groupName.length() > 0 || groupName != null && callerReceiver != null;
    }

    private void restoreFromBundle(Bundle b)
    {
        Debugger.i("SMF", "restoreFromBundle: " + b);
        if (b != null)
        {
            // Contacts come back from three parallel lists that storeToBundle writes at the same
            // indexes. An entry is kept when its uid is above 0 or its username is non-null.
            ArrayList<Integer> contactIds = (ArrayList<Integer>) b.getSerializable("contact_uids");
            if (contactIds != null)
            {
                ArrayList<String> contactNames = (ArrayList<String>) b.getSerializable("contact_usernames");
                ArrayList<String> contactCustomers = (ArrayList<String>) b.getSerializable("contact_customers");
                receivers = new ArrayList<>(contactIds.size());
                for (int i = 0; i < contactIds.size(); i++)
                {
                    if (contactIds.get(i) > 0 || contactNames.get(i) != null)
                    {
                        receivers.add(new MessageReceiver(contactIds.get(i), contactNames.get(i), contactCustomers.get(i)));
                    }
                }
            }
            // Every group and caller field is overwritten from the bundle. A missing int key gives
            // 0, a missing string gives null, and a missing "type" sets recipientType to null.
            groupId = b.getInt("groupId");
            groupName = b.getString("group");
            int callerId = b.getInt("caller_uid");
            String callerName = b.getString("caller_username");
            String callerCs = b.getString("caller_customer");
            if (callerId > 0 || callerName != null)
            {
                callerReceiver = new MessageReceiver(callerId, callerName, callerCs);
            }
            recipientType = b.containsKey("type") ? b.getInt("type") : null;
            String imageUriString = b.getString("attachedImageUri");
            // A negative saved rotation means counter-clockwise, so direction 1 is passed. A
            // positive one means clockwise, so direction 2. The magnitude is the angle. For
            // example, -90 calls attachRotatedImage(uri, 90, 1).
            savedImageRotation = b.getInt("saveImageRotation",0);
            if (imageUriString != null)
            {
                this.attachedImageUri = Uri.parse(imageUriString);
                Debugger.i("SMF", "the attached image uri is  " + this.attachedImageUri);
                if( this.attachedImageUri != null)
                {
                	if( savedImageRotation != 0)
                	{
                		Debugger.i("SMF","restore from bundle : image with rotation " + savedImageRotation);
                		attachRotatedImage(this.attachedImageUri,Math.abs(savedImageRotation),savedImageRotation < 0 ? 1 : 2);
                	}
                	else
                	{
                  		attachImageUri(this.attachedImageUri);
                	}
                }
            }
            String mb = b.getString("messageBody");
            if (mb != null)
            {
                // The body is stored as HTML and turned back into styled text, then snapshotted so
                // that saving and sending see the restored body.
                messageField.setText(Html.fromHtml(mb));
                tagHandler.saveText();
            }
            Debugger.i("SMF", "restoreFromBundle: mb: " + mb);
            // A missing key gives 0 here, not -1.
            selectedTemplateIndex = b.getInt("selectedTemplateIndex");
        }
    }

    private Bundle storeToBundle(Bundle b)
    {
        if (b != null)
        {
            if (receivers != null)
            {
                // A null receiver is skipped in all three lists together, so the indexes stay
                // aligned for restoreFromBundle.
                ArrayList<Integer> contactIds = new ArrayList<>(receivers.size());
                ArrayList<String> contactNames = new ArrayList<>(receivers.size());
                ArrayList<String> contactCustomers = new ArrayList<>(receivers.size());
                for (int i = 0; i < receivers.size(); i++)
                {
                    if (receivers.get(i) != null)
                    {
                        contactIds.add(receivers.get(i).uid);
                        contactNames.add(receivers.get(i).username);
                        contactCustomers.add(receivers.get(i).customer);
                    }
                }
                b.putSerializable("contact_uids", contactIds);
                b.putSerializable("contact_usernames", contactNames);
                b.putSerializable("contact_customers", contactCustomers);
            }
            if (groupName != null)
            {
                b.putInt("groupId", groupId);
                b.putString("group", groupName);
            }
            if (callerReceiver != null)
            {
                b.putInt("caller_uid", callerReceiver.uid);
                b.putString("caller_username", callerReceiver.username);
                b.putString("caller_customer", callerReceiver.customer);
            }
            if (recipientType != null)
            {
                b.putInt("type", recipientType);
            }
            Debugger.i("SMF", "storeToBundle: attachedImageUri: " + this.attachedImageUri);
            if (this.attachedImageUri != null)
            {
                b.putString("attachedImageUri", this.attachedImageUri.toString());
            }
            // The rotation is written only when it is non-zero. computeFinalOrientation runs on
            // each call and may reset the counters.
            if(getImageOrientationOffset() != 0)
            {
            	Debugger.i("SMF","save the image rotation context in the service : " + getImageOrientationOffset());
            	b.putInt("saveImageRotation",getImageOrientationOffset());
            }
            if (messageField != null)
            {
                // The live text is snapshotted first, so the bundle holds exactly what sendMessage
                // would send, encoded as HTML.
                tagHandler.saveText();
                b.putString("messageBody", Html.toHtml(tagHandler.getSavedText()));
            }
            b.putInt("selectedTemplateIndex", selectedTemplateIndex);

        }
        return b;
    }

    private int getImageOrientationOffset()
    {
          // Delegates to computeFinalOrientation, which can reset the counters as a side effect.
          return computeFinalOrientation(imageRotationCw,imageRotationCcw);
    }

	private void updateRecipientField()
    {
        // The field shows contact usernames joined by ", ", or the parsed group name followed by
        // the caller. For example, group "G" with caller "bob" gives "G, bob". It stays empty
        // while recipientType is null.
        String recs = "";

        if (recipientType != null)
        {
            if (recipientType == 0)
            {
                if (receivers != null && receivers.size() > 0)
                {
                    recs = receivers.get(0).username;
                    for (int i = 1; i < receivers.size(); i++)
                    {
                        recs += ", " + receivers.get(i).username;
                    }
                }
            }
            else if (recipientType == 1)
            {
                if (groupName != null)
                {
                    recs = ListHelper.parseName(groupName, 0).name;
                }
                if (callerReceiver != null)
                {
                    recs += ", " + callerReceiver.username;
                }
            }
        }
        if (recipientsField != null)
        {
            recipientsField.setText(recs);
        }
    }

    private boolean hasValidRecipients()
    {
        // A caller alone is not enough for a group message here, unlike in hasRecipients.
        // recipientType must be non-null, because comparing a null Integer with 0 would fail when
        // it is unboxed.
        return (recipientType == 0 && receivers != null && receivers.size() > 0) ||
                (recipientType == 1 && groupName != null && groupName.length() > 0);
    }

    private void trySendMessage()
    {
        // The null check comes first so that hasValidRecipients never unboxes null. Content means
        // a non-empty image payload or a non-empty body field.
        if (recipientType == null || !hasValidRecipients())
        {
            listener.showMessage(ResStrings.msg_no_recipients);
        }
        else if ((imageBase64 == null || imageBase64.length <= 0) && (messageField == null || messageField.length() <= 0))
        {
            listener.showMessage(ResStrings.msg_no_content);
        }
        else
        {
            Debugger.i("SMF", "sendMessage");
            sendMessage();
        }
    }

    private void sendMessage()
    {
        Debugger.i("SMF", "send message: " + listener);
        Message msg =  new Message();
        // The body is sent from the tagHandler snapshot, not straight from the field, taking a
        // snapshot first if none exists yet.
        if (tagHandler.getSavedText() == null)
        {
            tagHandler.saveText();
        }
        Editable e = tagHandler.getSavedText();
        if (!e.toString().equalsIgnoreCase(""))
        {
            // Type bits: 1 for HTML text and 2 for an image, so a message with both has type 3.
            msg.message = Html.toHtml(e);
            if (msg.message != null && msg.message.length() > 0)
            {
                msg.type |= 1;
            }
        }
        if (this.imageBase64 != null)
        {
            msg.imageMessage = new String(imageBase64);
            msg.type |= 2;
        }
        applyRecipientsToMessage(msg);
        msg.senderUid = listener.getConfiguration().userId;
        msg.sender = listener.getConfiguration().username;
        // The template id is sent only when a template was selected, using the same index that
        // chose it from templates.
        if (selectedTemplateIndex >= 0)
        {
            msg.templateId = templates[selectedTemplateIndex].id;
        }
        Debugger.i("SMF", "send message: msg: " + msg);
        // needsRefresh makes the next hide clear the stored draft. The host state is reset before
        // the message is queued, and the image is dropped afterwards.
        needsRefresh = true;
        listener.resetComposeState();
        listener.queueMessage(msg);
        imageBitmap = null;
        imageBase64 = null;
        savedImageRotation = 0;
        listener.showMessage(ResStrings.sending_msg);
        listener.onFragmentDetached(this);
    }

    private void setRecipientSelectionFragmentDisplayState(boolean display)
    {
        // Shows the picker container and hides the compose scroll view, or the reverse. The child
        // transaction is committed only while the picker is added and not detached; otherwise only
        // the view visibilities change.
        FrameLayout fl = (FrameLayout) getView().findViewById(ViewIds.add_recipients_frag);
        ScrollView s = (ScrollView) getView().findViewById(ViewIds.ScrollView01);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Debugger.i("SMF", "setRecipientSelectionFragmentDisplayState: " + display);
        if (display)
        {
            if (recipientFragment.isAdded() && !recipientFragment.isDetached())
            {
                ft.show(recipientFragment);
                ft.commit();
            }
            fl.setVisibility(View.VISIBLE);
            s.setVisibility(View.GONE);
            Debugger.i("SMF", "setRecipientSelectionFragmentDisplayState: show");
        }
        else
        {
            if (recipientFragment.isAdded() && !recipientFragment.isDetached()) {
                ft.hide(recipientFragment);
                ft.commit();
            }
            fl.setVisibility(View.GONE);
            s.setVisibility(View.VISIBLE);
            Debugger.i("SMF", "setRecipientSelectionFragmentDisplayState: hide");
        }
    }

    private TreeSet<Integer> findTagPositions(BodyEditText t)
    {
        // Scans left to right for placeholder runs without overlap, stepping by the run length.
        // For "a__________ b__________" it returns {1, 13}. An empty result becomes null, so
        // callers test only for null.
        String s = (t != null && t.getText() != null) ? t.getText().toString() : null;
        TreeSet<Integer> tp = null;
        if (s != null)
        {
            tp = new TreeSet<>();
            int n = 0;
            String k = "__________";
            while ((n = s.indexOf(k, n)) > -1)
            {
                tp.add(n);
                n += k.length();
            }
        }
        if (tp != null && tp.size() <= 0)
        {
            tp = null;
        }
        return tp;
    }

    private void setTextContent(String text, String subject)
    {
        String link;

        Debugger.i("SMF", "handleSendText, subject: " + subject);

        if (text != null)
        {
            if (text.startsWith("http://") || text.startsWith("https://"))
            {
                link = "<a href=\"" + text + "\">" + (subject == null ? "Link" : subject) + "</a>";
                messageField.setText(Html.fromHtml(link));
                tagHandler.saveText();
            }
            else
            {
                messageField.setText(text);
                tagHandler.saveText();
            }
        }
    }

    private void attachRotatedImage(Uri imageUri,int defaultAngle,int imageOffset)
    {
        Debugger.i("SMF", "attachImageUri: " + imageUri);
        // Like attachImageUri, but the image is re-rotated to the saved angle. Only 90, 180 and
        // 270 rotate; any other angle shows the image as decoded. The method does not report
        // success, and the live counters keep their values.
        this.attachedImageUri = imageUri;

        if (imageUri.getScheme().equals("http") ||
                imageUri.getScheme().equals("https"))
        {
            String html = "<img src=\"" + imageUri + "\" />";
            messageField.setText(Html.fromHtml(html));
            tagHandler.saveText();
        }
        else if (imageUri.getScheme().equals("content") ||
                imageUri.getScheme().equals("file"))
                {
                	Debugger.i("SMF", "attachImageUri() ,file name " + imageUri.getLastPathSegment());
                  imageBitmap = ImageUtils.loadSampledBitmap(getActivity().getContentResolver(),
                        imageUri, 1000, 1000);
                  if(imageBitmap != null)
                  {
                  	 Debugger.i("SMF","attach image " + imageBitmap.getWidth() + "w x " + imageBitmap.getHeight() + "h");
                   imageBase64 = toBase64Jpeg(imageBitmap);
                   if (imageBase64 != null)
                   {
                       if (messageImageView != null)
                   	{
                           messageImageView.setVisibility(View.VISIBLE);
                           // The EXIF rotation is combined with the saved angle in
                           // computeRotationAngle. attachedImageUri is the same URI that was
                           // passed in.
                           int rotation = ImageUtils.readExifRotation(getActivity().getContentResolver(), attachedImageUri);

                           switch (defaultAngle) {
                           case 90:
                           Matrix matrix90 = new Matrix();
                           configureMatrix(matrix90, imageBitmap, computeRotationAngle(imageOffset,90,rotation));
                           imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix90, true);
                           imageBase64 = toBase64Jpeg(imageBitmap);
                           break;
                           case 180:
                           Matrix matrix180 = new Matrix();
                           configureMatrix(matrix180, imageBitmap, computeRotationAngle(imageOffset,180,rotation));
                           imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix180, true);
                           imageBase64 = toBase64Jpeg(imageBitmap);
                           break;
                           case 270:
                           Matrix matrix270 = new Matrix();
                           configureMatrix(matrix270, imageBitmap, computeRotationAngle(imageOffset,270,rotation));
                           imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix270, true);
                           imageBase64 = toBase64Jpeg(imageBitmap);
                           break;
                           default:
                           break;

                           }
                           messageImageView.setImageBitmap(imageBitmap);
                   	}
                       if (removeImageButton != null)
                   	{
                           removeImageButton.setVisibility(View.VISIBLE);
                   	}
                       if (rotateCwButton != null)
                   	{
                           rotateCwButton.setVisibility(View.VISIBLE);
                   	}
                       if (rotateCcwButton != null)
                   	{
                           rotateCcwButton.setVisibility(View.VISIBLE);
                   	}
                   }
                   else
                   {
                       Debugger.w("SMF", "Failed to convert bitmap to base64");
                   }

                  }
                  else
                  {
                      Debugger.e("SMF", "Failed to load image");

                  }
                }

    }

    /**
     * The third argument is the EXIF rotation supplied by attachRotatedImage. Direction 1
     * (counter-clockwise) gives EXIF minus angle. Any other direction gives angle plus EXIF. For
     * example, direction 1 with angle 90 and EXIF 90 gives 0, direction 2 gives 180, and with EXIF
     * 0 the result is plus or minus the angle.
     */
    private int computeRotationAngle(int imageOffset, int cwangle ,int defaultAngle)
    {
    	int offset = 0;
    	int finalAngle = 0;
      	Debugger.i("SMF", "image offset: direction  " + imageOffset + " angle " + cwangle + " defaultAngle  " + defaultAngle);
    	if(defaultAngle != 0)
    	{
    		if(imageOffset != 1)
    		{
    			offset = cwangle + defaultAngle;
    		}
    		else
    		{
        		offset = -(cwangle + (-defaultAngle));
    		}
    	}
    	else
    	{
    		if(imageOffset != 1)
    		{
    			offset = cwangle;
    		}
    		else
    		{
        		offset = -cwangle;
    		}

    	}
    	finalAngle = offset;
    	return finalAngle;

    }
    /**
     * Compresses as JPEG at quality 50. Base64.URL_SAFE without NO_WRAP also inserts line breaks.
     * Any exception yields null, which callers treat as failure.
     */
    private byte[] toBase64Jpeg(Bitmap b)
    {
        byte[] base64 = null;
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            base64 = Base64.encode(baos.toByteArray(), Base64.URL_SAFE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return base64;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Debugger.i("SMF", "onActivityResult: " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        boolean closed = false;
        if (requestCode == 2)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // For a picked image, the file is copied into the temp capture file and then
                // loaded from there. Any non-null copy result counts as handled, even if the load
                // that follows fails.
                Uri path = data.getData();
                Uri newUri = storeImageUri(path);
                if (newUri != null)
                {
                    closed = true;
                }
                if (closed)
                {
                    onPictureCaptured();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // A cancelled picker is not an error, so no toast is shown.
                closed = true;
            }
            if (!closed)
            {
                if (listener != null)
                {
                    listener.showMessage(ResStrings.fail_attach_image);
                }

            }
            // For both request codes, the draft is saved and the result is forwarded to the host,
            // whatever the outcome.
            storeComposeMessageContext();
            if (listener != null)
            {
                listener.forwardActivityResult(requestCode, resultCode, data);
            }
        }
        else if (requestCode == 3)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // For a camera result, success means the captured temp file was decoded and
                // attached.
                closed = onPictureCaptured();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                closed = true;
            }
            if (!closed)
            {
                if (listener != null)
                {
                    listener.showMessage(ResStrings.fail_take_picture);
                }
            }
            storeComposeMessageContext();
            if (listener != null)
            {
                listener.forwardActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void configureMatrix(Matrix matrix, Bitmap bitmap, float degrees)
    {
        if (matrix != null && bitmap != null)
        {
            int allocSz = bitmap.getAllocationByteCount();

            Debugger.i("SMF", "configureMatrix: " + bitmap.getWidth() + ", " + bitmap.getHeight() + ", " + bitmap.getDensity() + ", " + allocSz + ", " + degrees);
            matrix.postRotate(degrees);

            if (DeviceModels.isZebraMc40())
            {
                // scale large bitmaps down to the allocation cap on this device
                int maxSz = 16 * 1024 * 1024 / 8;
                // Applies only on the ZebraMc40 model. The cap is 2,097,152 bytes, and the same
                // factor scales both axes, so the allocation shrinks by its square. A 4 MiB bitmap
                // gets scale 0.5, which halves width and height and leaves roughly 1 MiB.
                if (allocSz > maxSz)
                {
                    float scale = (float)maxSz / allocSz;

                    Debugger.i("SMF", "configureMatrix: postScale: " + scale);
                    matrix.postScale(scale, scale);
                }
            }
        }
    }

    @Override
    public void onRecipientSelected(int type,
                                    MessageReceiver recipient)
    {
        Debugger.i("SMF", "onFragRecipientSelection: " + recipient);
        // The picker is hidden first. A contact pick is added to receivers, while a group pick
        // replaces the group and leaves contacts as they are.
        setRecipientSelectionFragmentDisplayState(false);
        if (type == 0)
        {
            if (receivers == null)
            {
                receivers = new ArrayList<>();
            }
            addReceiver(recipient);
            recipientType = 0;
        }
        else if (type == 1)
        {
            groupName = recipient.username;
            groupId = recipient.uid;
            recipientType = 1;
        }
        updateRecipientField();
    }

    private void addReceiver(MessageReceiver receiver)
    {
        // Duplicates are removed by passing the list through a HashSet, using MessageReceiver's
        // equals and hashCode. The list then takes the set's iteration order, so the recipient
        // field order may differ from the order of picking.
        receivers.add(receiver);
        HashSet<MessageReceiver> list = new HashSet<>(receivers);
        receivers.clear();
        receivers.addAll(list);
    }

    /**
     * Contract the host activity must implement. It stores and returns the compose bundle,
     * supplies the draft message, any pending intent, the lists and the configuration, queues
     * outgoing messages and receives this fragment's attach and detach requests.
     */
    public interface Listener
    {
        /**
         * Receives the bundle built by storeToBundle. getSavedComposeBundle should return it later
         * for initWithMessage.
         */
        void saveComposeContext(Bundle args);

        void showMessage(int messageId);

        void queueMessage(Message msg);

        void resetComposeState();

        /**
         * Called on cancel, on send and when a draft cannot be set up, asking the host to leave
         * the compose screen.
         */
        void onFragmentDetached(Fragment fragment);

        void onFragmentAttached(Fragment fragment);

        Bundle getSavedComposeBundle();

        /**
         * Compared with MainTab.sendMessageTab in onHiddenChanged to decide whether a pending
         * refresh clears the stored draft.
         */
        MainTab getState();

        /**
         * Type 0 must return a ContactList and type 1 a GroupList, because the callers cast the
         * result.
         */
        List getList(int type);

        Configuration getConfiguration();

        Message getDraftMessage();

        /**
         * A non-null pending intent takes priority over the draft message in applyMessage.
         */
        Intent getPendingIntent();

        /**
         * Consulted on hide to decide whether the draft is saved.
         */
        boolean isSaveNeeded();

        /**
         * Receives the results for request codes 2 and 3 after this fragment has handled them.
         */
        void forwardActivityResult(int requestCode, int resultCode, Intent data);
    }

}
