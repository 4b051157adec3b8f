package com.milalia.eptt.android.ui.compose;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.milalia.eptt.android.ui.MessageReceiverListAdapter;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List of message recipients sorted by username; a tap reports the chosen recipient to the
 * fragment set through setListener().
 */
public class RecipientSelectionFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private ArrayList<MessageReceiver> recipients;

    private static final RecipientComparator comparator = new RecipientComparator();

    private RecipientSelectionListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is bound at creation; setListener() throws when the fragment does not implement
        // RecipientSelectionListener.
        setListener(getParentFragment());
    }


    @Override
    public void onDetach() {
        Debugger.i("RSF", "onDetach: " + listener);

        super.onDetach();

        // Cleared on detach, so a click arriving after detach fails on a null listener.
        listener = null;
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Debugger.i("RSF", "onItemClick: " + recipients.get(position));

        // position indexes recipients directly; this relies on the adapter being built from the
        // same list in the same order.
        listener.onRecipientSelected(0, recipients.get(position));
    }


    private void restoreRecipients(Bundle savedInstanceState) {
        // Rebuilds the adapter from the current list; the saved state
        // is not read.
        updateList(recipients);
    }


    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        restoreRecipients(savedInstanceState);
    }


    public void setRecipients(ArrayList<MessageReceiver> recipients) {
        updateList(recipients);
    }

    public void refreshRecipients(ArrayList<MessageReceiver> updates) {
        updateList(updates);
    }

    // region Private helpers
    private void updateList(ArrayList<MessageReceiver> updates) {
        // Sort the list.
        if (updates != null && updates.size() > 0) {
            Collections.sort(updates, comparator);
        }

        // Update recipients list
        if (recipients != null && recipients != updates) {
            // An existing list is reused and refilled in place. The first non-null list is adopted
            // as-is, so the caller's list is then sorted and shared.
            recipients.clear();
            if (updates != null) {
                if (!recipients.addAll(updates)) {
                    Debugger.w("RSF", "onCreate: Fail contactValues");
                }
            }
        }
        else if (updates != null) {
            recipients = updates;
        }

        // With an empty result the adapter is removed, so no previous rows stay visible.
        if (recipients != null && recipients.size() > 0) {
            MessageReceiver[] recipientArray = new MessageReceiver[recipients.size()];

            MessageReceiverListAdapter adapter = new MessageReceiverListAdapter(getContext(), recipients.toArray(recipientArray));

            setListAdapter(adapter);
            getListView().setOnItemClickListener(this);
        }
        else if (recipients != null) {
            setListAdapter(null);
        }
    }
    // endregion


    public void setListener(Fragment fragment) {
        try {
            listener = (RecipientSelectionListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement RecipientSelectionFragment.Listener");
        }
    }


    public interface RecipientSelectionListener {
        void onRecipientSelected(int position, MessageReceiver recipient);
    }


    private static final class RecipientComparator implements Comparator<MessageReceiver> {

        @Override
        public int compare(MessageReceiver lhs, MessageReceiver rhs) {
            // Null entries or null usernames sort before named ones, case-insensitively among
            // names. Two unnamed entries compare as equal.
            if (lhs != null && lhs.username != null && rhs != null && rhs.username != null) {
                return lhs.username.compareToIgnoreCase(rhs.username);
            }
            else if (lhs != null && lhs.username != null) {
                return 1;
            }
            else {
                return (rhs != null && rhs.username != null) ? -1 : 0;
            }
        }
    }
}
