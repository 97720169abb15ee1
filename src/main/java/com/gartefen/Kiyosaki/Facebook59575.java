/*
 * Shows a WebView inside an action-bar activity. onCreate sets up the view's clients and settings,
 * then loads one of three things: an asset page named by the NAVIGATION_PAGE intent extra, the
 * state saved in the bundle, or the URL from a string resource. The lifecycle callbacks forward to
 * ActivityHooks and pause or resume the WebView and CookieSyncManager along with the activity. The
 * refresh menu item also acts as a progress indicator, and the back key steps through the
 * WebView's history before it leaves the screen.
 */
package com.gartefen.Kiyosaki;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook59575 extends SherlockActivity {		
	/**
	 * Static, so every instance shares one loader; here it only supplies the "list" resource for
	 * the action bar.
	 */
	private static ResourceLoader loader = new ResourceLoader();
	
	/**
	 * Stays null until onCreateOptionsMenu runs, so showProgress and hideProgress called before
	 * then do nothing.
	 */
	private MenuItem refreshItem;
	
	int sectionIndex = -1;
	private int retryCount = -1;
	WebView webView;
	boolean pageLoaded = false;
	/**
	 * Read only in onCreateOptionsMenu, where true puts the refresh item into its progress state
	 * as soon as the item exists.
	 */
	boolean showProgressOnRefresh = false;
	/**
	 * Read once in onCreate, so changing it later has no effect on a WebView that is already set
	 * up.
	 */
	boolean geolocationEnabled = false;
	/**
	 * This one flag drives four settings in onCreate: built-in zoom controls, zoom support,
	 * overview mode and wide viewport.
	 */
	private boolean zoomEnabled = true;
	
	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only a public method with no parameters, so if the running
				// WebView lacks that name, NoSuchMethodException skips the call.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	protected final void showProgress(){
		if (refreshItem != null){
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
	protected final void hideProgress(){
		if (refreshItem != null){
			refreshItem.setActionView(null);
		}
	}

	@Override
	public void onBackPressed() {
		// The hook runs before super, because super.onBackPressed may finish the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebook59575);
		
		// -1 marks the section index as not yet looked up, so a value that is already set is kept.
		if (sectionIndex == -1){
			sectionIndex = ActionBarHelper.getSectionIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			ActionBarHelper.setupActionBar(actionBar, false, loader.load(this, "list"));
			ActionBarHelper.applyStyle(this, actionBar, sectionIndex);
		}
		
		// The singleton must exist before onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient(this));
		if (geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// The path comes from the package name, so it points at the app's own databases folder
		// under /data/data.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// SDK_INT above ECLAIR_MR1 means API level 8 or later, the first level that has
		// setPluginState.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadHandler(this));
		
		// getStringExtra returns null when the extra is absent, so both null and "" fall through
		// to the saved-state or resource URL branch.
		String navPage = "";
				
		Intent intent = getIntent();
		
		if (intent != null){
			navPage = intent.getStringExtra("com.gartefen.Kiyosaki.NAVIGATION_PAGE");
		}
				
		if (navPage != null && !navPage.equals("")){
			String url = "file:///android_asset/Facebook59575" + navPage; 
			webView.loadUrl(url);
		}
		else{
			// Saved state is restored only when no navigation page was given, so an explicit page
			// always wins over restored history.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);			
			}
			else{
				webView.loadUrl(getString(R.string.Facebook59575_webview_content));
			}
		}
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
		AnalyticsHelper.init(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Only this id gets a dialog built here; the constant is taken from Podcast21069, and
		// every other id goes to the default handling.
		case Podcast21069.DIALOG_ABOUT:
			return DialogFactory.createDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getSupportMenuInflater();
	    menuInflater.inflate(R.menu.webview_options_menu, menu);
	    ActionBarHelper.inflateCommonItems(menuInflater, menu, false);
		// The item is kept so that showProgress and hideProgress can swap its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (showProgressOnRefresh) showProgress();
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// canGoBack is checked first, so once the history is empty the back key falls through and
		// leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} 
		else {
			return super.onKeyDown(keyCode, event);
		}
	}		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	// The item counts as handled even when webView is null, which stops the helper and
	    	// super from seeing it.
	    	if (webView != null) webView.reload();
	        return true;
		default:
			// The shared action-bar items get first chance; super sees the item only if the helper
			// returns false.
			return ActionBarHelper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item); 		    	
	    }
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// The WebView is paused after the activity's super.onPause; onResume runs these in the
		// reverse order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();		
		ActivityHooks.onResume(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's history in the bundle that onCreate later passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		// The action bar is refreshed with sectionIndex on every start, not only when the activity
		// is created.
		ActionBarHelper.updateActionBar(getSupportActionBar(), sectionIndex);
	}		

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHooks.onStop(this);
	}
}
