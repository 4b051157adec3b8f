/*
 * Takes a contact or group name from the user and runs a list-management search through the core
 * service. onCreate reads "type" (1 means group search) and "encoding". onResume binds to
 * CoreService, and initScreen requires client state 4, registers a UserSearchController and sets
 * the input filters for the encoding. The submit button or the keyboard search action calls
 * startSearch, which shows progress dialog 43; onSearchResults, onSearchError and
 * onListManagementResult close it and either open SearchResultActivity with the results or show
 * error dialog 44. onPause unbinds and cancels the pending request.
 */
package com.milalia.eptt.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ColorResources;
import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.common.ui.UiHelpers;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ListManagementProxy;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.language.LanguageHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  Search screen for contacts or groups
 *  
 */
public class UserSearchActivity extends BaseCallActivity implements View.OnClickListener {

	private SearchError searchError;
	private EditText searchInput;
	private Button submitButton;
	/**
	 * errorTitle and errorMessage are read when dialog 44 is built, so they must be set before
	 * showDialog(44).
	 */
	private String errorTitle;
	private String errorMessage;
	/**
	 * True from sending a search until a result or error arrives; onClick ignores submit while it
	 * is set.
	 */
	private boolean searching;
	private UserSearchController serviceListener;
	private Bundle extras;
	private int searchType;
	private String encoding;
	/**
	 * Kept from the last onSearchError; only 19 changes the shown message.
	 */
	private int errorCode;
	private boolean groupSearch = false;
	/** The search progress dialog, which onCreateDialog builds. */
	private int searchDialogId = 43;

	private enum SearchError {
		NOINPUT, //No search parameters present
		NORESULTS, //No results in search
		UNKNOWN //Something else went wrong
	}

	final Handler uiHandler = new Handler();
	/**
	 * Same bind pattern as SearchResultActivity: the listener is set first so initScreen runs on
	 * connect.
	 */
	final Runnable bindRunnable = new Runnable() {
		@Override
		public void run() {
			connectionListener = new ServiceBoundActivity.ConnectionListener() {
				@Override
				public void onConnected() {
					initScreen();
				}
			};

			Intent bindIntent = new Intent(UserSearchActivity.this, CoreService.class);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	};
	
	private void startSearch() {
		final String searchStr = searchInput.getText().toString();
		if (service != null) {
			ListManagementProxy listManager = service
					.getListManager();
			// An empty query shows the no-input dialog; with no service nothing happens at all.
			if (listManager != null && !searchStr.equals("")) {
				setSearchState(true);
				Debugger.i("USA", "onClick: searchStr<" + searchStr + ">");
				listManager.search(groupSearch, searchStr, 1);
				showDialog(searchDialogId);
			} else {
				// The service is already known to be non-null here, so this always picks NOINPUT,
				// including when the list manager is null.
				searchError = service != null ? SearchError.NOINPUT : SearchError.UNKNOWN;
				showSearchError(searchError);
			}
		}
	}

	private void initScreen() {
		Debugger.i("USA", "init");
		int state = service != null ? service.getClientState() : -1;
		// With no service the state is -1, so the screen closes as well.
		if (state != 4) {
			Debugger.i("USA", "init: finish because core not idle: " + state);
			finish();
			return;
		}
		serviceListener = new UserSearchController(this);
		service.sendMessage(serviceListener);
		// If the list manager cannot accept requests for the new controller's callback, the
		// callback is refreshed before any search.
		if (service.getListManager() != null 
				&& serviceListener != null
				&& !(service.getListManager().canRequest(serviceListener.getCallback()))) {
			service.getListManager().refreshListener(serviceListener.getCallback());
		}
		searchInput = (EditText) findViewById(ViewIds.SearchInput);
		Debugger.i("USA", "encoding=" + encoding);
		// The match ignores case, so "UTF8" takes the byte-limited branch, while "UTF-8" or a
		// missing encoding gets the restricted key listener and a 16-character limit.
		if (!("utf8".equalsIgnoreCase(encoding))) {
			searchInput.setKeyListener(UiHelpers.validUserInputListener);
			if(groupSearch) {
				searchInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			} else {
				searchInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			}
		} else {
			// Group names use the LanguageHelper byte limit and contact names 72; utf8NameFilter
			// runs after the length filter.
			int nameMaxLen = groupSearch ? LanguageHelper.getGroupDisplayByteMaxLimit() : 72;
			InputFilter fil = UiHelpers.utf8NameFilter;
			searchInput.setFilters(new InputFilter[] { new Utf8ByteLengthFilter(nameMaxLen),fil });
		}
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startSearch();
					return true;
				}
				return false;
			}
		});
		
		// Starts idle so the submit button is enabled.
		setSearchState(false);
	}
	
	/**
	 * Unbinds from the core service and cancels the pending list request
	 */
	private void unbindCoreService() {
		Debugger.i("USA", "unbind");
		if (bound) {
			Debugger.i("USA", "Unbind from core service" + service.getListManager() + ", " + serviceListener);
			service.removeMessage(serviceListener);
			
			// The pending request is cancelled only when the list manager reports it can request
			// for this callback.
			if (service.getListManager() != null 
					&& serviceListener != null
					&& service.getListManager().canRequest(serviceListener.getCallback())) {
				service.getListManager().cancelRequest(serviceListener.getCallback());
			}
			
			unbindService(serviceConnection);
			// Clearing service and bound makes the next onResume bind again.
			service = null;
			bound = false;
		}
	}

	private void setSearchState(boolean s) {
		Debugger.i("USA", "setSearchState: " + s);
		searching = s;
		if (submitButton != null) {
			// Disable submit while a search is running
			submitButton.setEnabled(!s);
		}
	}

	/**
	 * Handles the end of a list management operation and shows an error dialog if it failed
	 */
	public void onListManagementResult() {
		setSearchState(false);
		removeDialog(searchDialogId);
		// 0 means success; any other code shows an error dialog with that code's text.
		int listManagementResult = ListHelper2.getResultCode();
		Debugger.i("USA", "listManagementResult=" + listManagementResult);
		
		if (listManagementResult != 0) {
			searchError = SearchError.UNKNOWN;
			errorTitle = getString(ResStrings.error);
			errorMessage = getString(ListHelper2.getResultStringId());
			// Removing first makes onCreateDialog rebuild the dialog with the new title and
			// message instead of reusing the old one.
			removeDialog(44);
			showDialog(44);
		}
	}

	@Override
	public void finish() {
		Debugger.i("USA", "finish");
		super.finish();
	}

	/**
	 * If click on SubmitQuery and not searching, start search
	 */
	@Override
	public void onClick(View v) {
		Debugger.i("USA", "onClick: " + v.getId() + ", " + searching);
		// Clicks on other views, or on submit during a search, are only logged.
		if (v.getId() == ViewIds.SubmitQuery && !searching) {
			startSearch();
		} else {
			Debugger.i("USA", "click not handled");
		}
	}

	/**
	 * Get Activity type to determine whether searching for groups or contacts
	 * Sets title accordingly
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i("USA", "onCreate");
		super.onCreate(savedInstanceState);
		finishOnHomeUp = true;
		setContentView(LayoutIds.search_screen);
		searchInput = (EditText) findViewById(ViewIds.SearchInput);
		submitButton = (Button) findViewById(ViewIds.SubmitQuery);
		submitButton.setOnClickListener(this);
		
		if (hasEndKey) {
			submitButton.setTextColor(getResources().getColorStateList(ColorResources.sswkp_button_color));
		}

		extras = getIntent().getExtras();
		if (extras != null) {
			// A missing type reads as 0, a contact search; only 1 selects group search.
			searchType = extras.getInt("type");
			encoding = extras.getString("encoding");
			groupSearch = searchType == 1;
		}
		Debugger.i("USA", "encoding: " + encoding);
		setTitleWithUpIcon(getString(groupSearch 
										? ResStrings.find_group 
										: ResStrings.find_contact));
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 44:
			dialog = new AlertDialog.Builder(this)
			.setTitle(errorTitle)
			.setMessage(errorMessage)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Removing instead of dismissing forces the next showDialog(44) to rebuild
					// with the current text.
					removeDialog(44);
				}
			})
			.create();
			return dialog;
		case 43:
			// The dialog can be cancelled, but that does not reset searching; the result and error
			// callbacks or a fresh initScreen do.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setCancelable(true);
			((ProgressDialog) dialog).setTitle(getText(ResStrings.searching));
			((ProgressDialog) dialog).setMessage(getText(ResStrings.please_wait));
			((ProgressDialog) dialog).setIndeterminate(true);
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	
	@Override
	public void onPause() {
		Debugger.i("USA", "onPause");
		unbindCoreService();
		// Undoes the always-visible keyboard mode set in onResume.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		if (searchInput != null) {
			searchInput.clearFocus();
		}
		super.onPause();
	}

	/*
	 * Bind to core service and initialize screen
	 * First opens keyboard with query input field focused
	 */
	@Override
	public void onResume() {
		Debugger.i("USA", "onResume: " + searching);
		if (!bound) {
			// Binding is posted with a 10 ms delay; the keyboard setup below runs right away
			// either way.
			uiHandler.postDelayed(bindRunnable, 10);
		} else {
			initScreen();
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		searchInput.requestFocus();  // Request text field to be focused
		super.onResume();
	}

	/**
	 * Passes ListManagementResponse.LmEntry[] from search results to SearchResultActivity
	 */
	public void onSearchResults(int total, int count, final ListManagementResponse.LmEntry[] results) {
		Debugger.i("USA", "Got search results: Tot=" + total );
		setSearchState(false);
		removeDialog(searchDialogId);
		// Only total decides; a zero total shows the no-results dialog.
		if (total > 0) {
			final Intent searchResultActivity = new Intent(this, SearchResultActivity.class);
			searchResultActivity.putExtra("type", searchType);
			searchResultActivity.putExtra("encoding", encoding);
			// The results go as an ArrayList, the form SearchResultActivity reads back; the
			// forwarded type picks its adapter there (0 contacts, 1 groups).
			searchResultActivity.putExtra("resultLmEntries", new ArrayList<ListManagementResponse.LmEntry>(Arrays.asList(results)));
			searchResultActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(searchResultActivity);
		} else {
			searchError = SearchError.NORESULTS;
			showSearchError(searchError);
		}
	}

	public void onSearchError(int error, String whatsThis) {
		setSearchState(false);
		// Stored for showSearchError, where code 19 picks the offline message.
		errorCode = error;
		searchError = SearchError.UNKNOWN;
		removeDialog(searchDialogId);
		showSearchError(searchError);
	}

	/**
	 * Search fails with various errors, some with specified context some with general prompt to try again
	 */
	private void showSearchError(SearchError error) {
		// Both start empty, and each case then overwrites them.
		errorTitle = getString(ResStrings.empty);
		errorMessage = getString(ResStrings.empty);
		switch (error) {
		case NOINPUT:
			errorTitle = getString(ResStrings.search_no_input);
			errorMessage = getString(ResStrings.search_no_input_msg);
			break;
		case NORESULTS:
			errorTitle = getString(ResStrings.search_no_results);
			errorMessage = getString(ResStrings.search_no_results_msg);
			break;
		case UNKNOWN:
			errorTitle = getString(ResStrings.error);
			errorMessage = getString(ResStrings.search_unknown_msg) 
					+ " "
					+ getString(groupSearch 
									? ResStrings.search_groups 
									: ResStrings.search_contacts) 
					+ ". "
					+ getString(ResStrings.search_try_again);
			// For code 19 the composed message is replaced wholesale by the offline text.
			if (errorCode == 19) {
				// offline error message
				errorMessage = getString(ResStrings.search_offline_msg);
			}
			break;
		}
		removeDialog(44);
		showDialog(44);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public String toString() {
		// Returns a fixed string whatever the state.
		return "UserSearchActivity []";
	}
}
