/*
 * Passes search and list-management callbacks to the activity on the thread that owns handler. The
 * inner SearchCallback, returned by getCallback, stores incoming results or errors in the
 * controller's fields and posts one of three Runnables. Those Runnables call onSearchResults,
 * onListManagementResult or onSearchError only when the activity is a UserSearchActivity. Error
 * code 18 instead calls showFatalError on any BaseCallActivity. Each callback overwrites the
 * shared fields, so a task that runs after a later callback reads the newer values.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.ListManagementListener;
import com.milalia.eptt.android.service.ServiceListener;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;

public class UserSearchController extends ServiceListener {
    private int totalCount, errorCode;
    private int resultCount;
    private String errorMessage;
    /**
     * The entries array is stored as received and handed to the activity unchanged.
     */
    private ListManagementResponse.LmEntry[] results;
    private SearchCallback callback;
    private BaseCallActivity activity;

    public UserSearchController(BaseCallActivity activity) {
        this.activity = activity;
        callback = new SearchCallback();
    }

    /**
     * Field initializers run before the constructor body. new Handler() binds to the looper of the
     * constructing thread, which must have one.
     */
    final Handler handler = new Handler();

    final Runnable showResultsTask = new Runnable() {
        @Override
        public void run() {
            showResults();
        }
    };

    final Runnable listUpdatedTask = new Runnable() {
        @Override
        public void run() {
            onListUpdated();
        }
    };

    final Runnable reportErrorTask = new Runnable() {
        @Override
        public void run() {
            reportError();
        }
    };

    private void reportError() {
        // Calls only the superclass handler; calling this.onError would post this task again
        // in a loop.
        super.onError(errorCode, errorMessage);

        // Code 18 goes to showFatalError whatever the activity type. Other codes reach only a
        // UserSearchActivity.
        if (errorCode == 18) {
            activity.showFatalError("USCO errorNotify");
        } else if (activity instanceof UserSearchActivity) {
            ((UserSearchActivity) activity).onSearchError(errorCode, errorMessage);
        }
    }

    private class SearchCallback extends ListManagementListener {
        @Override
        public void onListManagementResult(int result) {
            Debugger.i("USCO", "listManagementResult");
            // The result code goes to ListHelper2 first. The activity is notified whatever that
            // call does.
            ListHelper2.handleResultCode(result);
            handler.post(listUpdatedTask);
        }

        @Override
        public void onError(int reason, String reasonText) {
            Debugger.i("USCO", "got search error : " + reason + " extra" + reasonText);
            // Routed through onError so the error is stored and reported on the handler
            // thread.
            UserSearchController.this.onError(reason, reasonText);
        }

        @Override
        public void onSearchResults(int resultCount, int totalCount, ListManagementResponse.LmEntry[] entries) {
            Debugger.i("USCO", "got search results: " + resultCount);
            // The counts and entries are stored before posting, so showResults reads them on the
            // handler thread.
            UserSearchController.this.resultCount = resultCount;
            UserSearchController.this.totalCount = totalCount;
            results = entries;

            handler.post(showResultsTask);
        }
    }

    private void showResults() {
        if (activity instanceof UserSearchActivity) {
            ((UserSearchActivity) activity).onSearchResults(resultCount, totalCount, results);
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public ListManagementListener getCallback() {
        return callback;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // The superclass handler runs here on the calling thread, and again in reportError on the
        // handler thread.
        super.onError(errorCode, errorMessage);
        Debugger.i("USCO", "Error: " + errorCode + "; " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;

        handler.post(reportErrorTask);
    }

    private void onListUpdated() {
        if (activity instanceof UserSearchActivity) {
            ((UserSearchActivity) activity).onListManagementResult();
        }
    }
}
