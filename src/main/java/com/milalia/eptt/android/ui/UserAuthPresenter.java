/*
 * Runs an OAuth-style authorization in a WebView and hands the result to the service. openAuthPage
 * swaps the activity content to a web view, adds response_type, client_id and redirect_uri to the
 * given URL, and loads it. A WebViewClient catches navigation to the local redirect address and
 * reads the code or access_token, plus any error, from its query. It passes the value to
 * activity.getService(), clears the cookies, and shows a dialog on failure. The options menu
 * offers a reload and a device reset, and the reset asks for confirmation first. Most other
 * UiCallbacks methods are empty or return false.
 */
package com.milalia.eptt.android.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.UrlQuerySanitizer;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.common.scanner.ScannerControl;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.jcommon.Debugger;

@SuppressLint("SetJavaScriptEnabled")
public class UserAuthPresenter implements UiCallbacks {
	
	/**
	 * Can be replaced through setCallback, which is why several paths check it for null again.
	 */
	private MainActivity activity;
	/**
	 * Set only by openAuthPage. It stays null until then, so the reload menu item checks it.
	 */
	private WebView webView;
	
	public UserAuthPresenter(MainActivity c) {
		this.activity = c;
	}

	/**
	 * The click listener checks activity again at click time because setCallback may have swapped
	 * it since the dialog opened. The second listener is null.
	 */
	private void confirmDeviceReset() {
		Debugger.i("UAVH","resetDevice");
		
		activity.showConfirmDialog(34, 
				activity.getString(ResStrings.provision_reset),
				String.format(activity.getString(ResStrings.provision_reset_warning), activity.getString(ResStrings.app_name)), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (activity!=null) {
							activity.resetDevice();
						}
					}
				}, 
				null);
	}

	@Override
	public void onViewSelected() {
		// Only dismisses dialog 0.
		activity.removeDialog(0);
	}

	@Override
	public void onPause() {
		Debugger.i("UAVH","onPause");
		// Paired with refreshContent, which enables the scanner again.
		ScannerControl.disableScanner(activity);
	}

	/**
	 * A type of "code" selects the grant-code branch. Any other value, null included, selects the
	 * access-token branch.
	 */
	void openAuthPage(String url, String type) {
		Debugger.i("UAVH","viewUserAuth, url="+url);
		if(activity == null) return;
		
		activity.setContentView(LayoutIds.oauth_webview);
		webView = (WebView) activity.findViewById(ViewIds.webview);
		
		activity.removeDialog(0);
		
		CookieManager cm = CookieManager.getInstance();
		// Cookies are accepted while the login pages run. They are switched off and cleared once
		// the redirect arrives.
		cm.setAcceptCookie(true);
				
		// Captures type before it is defaulted further down, so a null type reaches the client as
		// null and takes the token branch.
		final String expType = type;
		
		webView.setWebViewClient(new WebViewClient() {
			
			public void onPageFinished(WebView view, String url) {
				Debugger.i("UAVH","onPageFinished");
				
				webView.requestFocus(View.FOCUS_DOWN);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Debugger.i("UAVH","in shouldOverrideUrlLoading(), url is: "+url);
				boolean sendError = false;
				String error = null;
				String errorDesc = null;
				// The redirect to localhost carries the authorization result in its query
				if (url.startsWith("https://localhost")) {
					// Each expected parameter is registered with a space-legal sanitizer before
					// parsing, and getValue returns null for any that are missing.
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
					sanitizer.registerParameter("error_description", UrlQuerySanitizer.getSpaceLegal());
	                sanitizer.registerParameter("access_token", UrlQuerySanitizer.getSpaceLegal());
	                sanitizer.registerParameter("code", UrlQuerySanitizer.getSpaceLegal());
	                // the sanitizer drops parameters that are not registered
	                sanitizer.registerParameter("error", UrlQuerySanitizer.getSpaceLegal());
	                sanitizer.parseUrl(url);
	                error = sanitizer.getValue("error");
	                // An error does not stop the branch below. A redirect carrying both an error
	                // and a code still sets the grant code and then shows the error.
	                if ( error != null ) {
	                	errorDesc = sanitizer.getValue("error_description");
	                	Debugger.w("UAVH","got error back from server, description="+errorDesc);
	                	sendError = true;
	                }
	                if ((expType != null) && expType.equals("code")) {
	                	String code = sanitizer.getValue("code");
	                	if (code!=null && activity.getService()!=null) {
	                		 activity.getService().setGrantCode(code);
	                	} else {
	                		 // Logs only whether the code and the service are present, never the
	                		 // code value itself.
	                		 String msg = "Failed to set grant code, hasCode="+sanitizer.hasParameter("code")+", code="+((code == null) ? "null" : "OK")+", service="+((activity.getService() == null) ? "null" : "OK");
	                		Debugger.e("UAVH",msg);
	                		sendError = true;
	                	}
	                } else {
	                	String token = sanitizer.getValue("access_token");
	                	if (token!=null && activity.getService()!=null) {
	                		 activity.getService().setAccessToken(token);
	                	} else {
	                		 String msg = "Failed to set access token, hasToken="+sanitizer.hasParameter("access_token")+", token="+((token == null) ? "null" : "OK")+", service="+((activity.getService() == null) ? "null" : "OK");
	                		Debugger.e("UAVH",msg);
	                		sendError = true;
	                	}
	                }
	                // Cookies are cleared whatever the outcome, so the next openAuthPage starts
	                // without the old login cookies.
	                CookieManager cm = CookieManager.getInstance();
	                cm.setAcceptCookie(false);
	                cm.removeAllCookie();
	                
	                if (sendError) {
	                	// The message prefers error_description, then error, then the fixed text.
	                	// For example, a redirect with only error=access_denied shows
	                	// "access_denied".
	                	String errorMsg = (errorDesc != null) ? errorDesc : (error != null) ? error : "Could not find code or access_token";
	                	Debugger.e("UAVH","show error to user, description="+errorMsg);
	                	showError(errorMsg);
	                }
	                // Returning true keeps the WebView from loading the redirect address itself.
	                return true;
				} else {
					// Every other address goes to the default WebViewClient handling.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
        // Applied after the client is installed, so it affects only the URL that is built here.
        type = (type == null) ? "access_token" : type;
        url = buildAuthUrl(url, type);
        
        Debugger.s("UAVH","Open URL: "+url);
        
        WebSettings webSettings = webView.getSettings();
        // The JavaScript lint warning is suppressed at class level for this call.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
	}

	/**
	 * Adds "&" when the URL already has a query and "?" otherwise. For example, "base/auth?x=1"
	 * with type code becomes "base/auth?x=1&response_type=code&client_id=<id>&redirect_uri="
	 * followed by the local redirect address. A null activity gives an empty string, but
	 * openAuthPage has already returned in that case.
	 */
	private String buildAuthUrl(String url, String type) {
		StringBuilder buf = new StringBuilder();
		if (activity!=null) {
			buf.append(url);
			if (url.contains("?")) {
				buf.append("&");
			} else {
				buf.append("?");
			}
			buf.append("response_type="+type);
			buf.append("&client_id="+activity.getPlatformInfo().clientId);
			buf.append("&redirect_uri=https://localhost");
		}
		return buf.toString();
	}

	/**
	 * A single neutral button dismisses the dialog, and nothing else happens after the error is
	 * shown.
	 */
	private void showError(String errorMsg) {
		final AlertDialog alertD = new AlertDialog.Builder(
				activity).create();
		alertD.setTitle(ResStrings.error);
		alertD.setMessage(errorMsg);
		
		alertD.setButton(DialogInterface.BUTTON_NEUTRAL,
				activity.getString(ResStrings.ok),
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				});
		alertD.show();
	}

	@Override
	public void showMessage(Message m) {}
	
	@Override
	public void showToast(String text) {	
	}

	@Override
	public void setOptionsMenu(Menu menu) {
		// Item ids 110 and 111 must match the cases in handleMenuItem.
		if (activity != null) {
			menu.add(0, 110, 0, activity.getString(ResStrings.provision_refresh))
			.setIcon(android.R.drawable.ic_menu_revert);
	  	  	menu.add(0, 111, 0, activity.getString(ResStrings.provision_reset_menu))
	  	  	.setIcon(android.R.drawable.ic_menu_revert);
		}
	}

	@Override
	public void selectTab(int currentTab) {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}
	
	@Override
	public boolean handleContextItem(MenuItem item, AdapterView.AdapterContextMenuInfo info) {
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parentView, View v, int position,
			long l) {
	}
	
	@Override
	public void clearSelection() {
	}
	
	/**
	 * Returns true only for the two items this presenter adds. Every other item is left to the
	 * caller.
	 */
	@Override
	public boolean handleMenuItem(MenuItem item) {
		if (activity!=null) {
			switch (item.getItemId()) {
				case 111:
	
					confirmDeviceReset();
					return true;
				case 110:
					// Does nothing until openAuthPage has created the view, but still reports the
					// item as handled.
					if (webView != null) {
						webView.reload();
					}
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean onPttButtonPressed() {
		return false;
	}

	@Override
	public void updateMenu() {
	}

	/**
	 * Replaces the activity that every other method uses, including the dialog listeners that run
	 * later.
	 */
	@Override
	public void setCallback(MainActivity callback) {
		activity = callback;
	}

	@Override
	public void setTitleResId(int titleId) {
	}

	@Override
	public void refreshContent() {
		// Called on resume, as the log tag shows. It turns the scanner back on after onPause and
		// closes dialog 0.
		Debugger.i("UAVH","onResume");
		ScannerControl.enableScanner(activity);

		activity.removeDialog(0);
	}

	@Override
	public void refreshList() {
	}

	@Override
	public void attachOverlay(RelativeLayout button) {
	}

	@Override
	public void setStatusViews(TextView status, Button controlledToggle) {
	}

	@Override
	public void onViewUnselected() {
	}

	@Override
	public boolean isEditing() {
		return false;
	}
}
