/*
 * Hosts the five tabs, each running its own activity, and decides at startup whether package data
 * can be loaded. If unpacked content exists, AsyncDecompress loads it in the background and then
 * tells every registered reload listener. Otherwise a dialog asks whether to download. Answering
 * no sets disabledTabs and switches to the Info tab, where InfoFragment offers a button that calls
 * reloadData. The public disabledTabs flag is shared state: the tab listener reads it here and
 * InfoFragment reads it through getParent(). The back key asks for confirmation before closing.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends TabActivity {

	protected OnReloadUpdatePackageDataListener onReloadUpdatePackageDataListener;
	
	private Intent _workingArrangementsIntent;
	private Intent _searchIntent;
	private Intent _contactIntent;
	private Intent _newsIntent;
	private Intent _infoIntent;
	/**
	 * Always this activity. It is set in onCreate and used as the Context for dialogs, content
	 * checks and update requests.
	 */
	private MainActivity _context;
	private TabHost _tabHost;
	private ProgressDialog _progressDialog;
	private WerkafsprakenApplication application;
	/**
	 * Set only in initializeTabs. onPostCreate reads it only when savedInstanceState is null, and
	 * in that case onCreate always reaches initializeTabs first.
	 */
	private Decompress decompress;
	
	private boolean _dataLoaded = false;
	public static Handler _handler;
	public static DetailsFragment detailsFragment;
	/**
	 * Set true only by disableTabs and false only by reloadData.
	 */
	public boolean disabledTabs = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		// When state is being restored and the layout has a fragment_container, onCreate returns
		// before the tabs are built or the data is checked.
		if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
        }

		application = (WerkafsprakenApplication)getApplication();
		_context = this;

		_tabHost = getTabHost();
		initializeTabs("");
    }
	
	/**
	 * Application life cycle shizzle
	 */
	@Override
	public void onResume(){
		super.onResume();
		application = ((WerkafsprakenApplication)getApplication());
		//check if the default statistics database exists. If not, create it!
		application.createStatisticsDatabase();
		
		// Statistics are submitted only when checkForViewDatabase reports true.
		if( application.checkForViewDatabase() ){
			//check if there are views to submit. If so, submit them!
			application.submitStatistics();
		}
	}
	
	/**
	 * Restyles every tab on each change. Disabled tabs are greyed out, the others are black, and
	 * the current tab gets the theme colour.
	 */
	private TabHost.OnTabChangeListener MyOnTabChangeListener = new TabHost.OnTabChangeListener() {
		 
	    public void onTabChanged(String tabId) {
	        for (int i = 0; i < _tabHost.getTabWidget().getChildCount();i++) {
	        	// Indices follow the insertion order in initializeTabs, so 3 and 4 are Smoelenboek
	        	// and Info. With five tabs and disabledTabs true, tabs 0, 1 and 2 are disabled and
	        	// grey with white text.
	        	if ( disabledTabs && !(i == 3) && !(i == 4)  ){
        			getTabHost().getTabWidget().getChildTabViewAt(i).setEnabled(false);
        			getTabHost().getTabWidget().getChildTabViewAt(i).setBackgroundColor(Color.GRAY);
        			TextView tv = (TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title);
        			tv.setTextColor(Color.WHITE);
	        	}
	        	else
	        	{
	        		_tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK); //unselected 
	        		TextView tv = (TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title);
	        		tv.setTextColor(Color.GRAY);
	        	}
	        }
	        // Runs after the loop so the selected tab's colours override whatever the loop applied
	        // to it.
	        _tabHost.getTabWidget().getChildAt(_tabHost.getCurrentTab()).setBackgroundColor(getResources().getColor(R.color.secondary_theme_color)); // selected
	        
	        TextView tv = (TextView) getTabHost().getTabWidget().getChildAt(_tabHost.getCurrentTab()).findViewById(android.R.id.title);
	        tv.setTextColor(Color.WHITE);
	        	        
	        // The five checks cover every tag added in initializeTabs. As a result, the soft
	        // keyboard is hidden whenever any tab becomes current.
	        if (getTabHost().getCurrentTabTag().equals("tab_news_item")){
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	if (imm != null){
	        		imm.hideSoftInputFromWindow(_tabHost.getApplicationWindowToken(), 0);
	        	}         
	        }
	        if (getTabHost().getCurrentTabTag().equals("tab_workingArrangement")){
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	if (imm != null){
	        		imm.hideSoftInputFromWindow(_tabHost.getApplicationWindowToken(), 0);
	        	}         
	        }
	        if (getTabHost().getCurrentTabTag().equals("tab_search")){
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	if (imm != null){
	        		imm.hideSoftInputFromWindow(_tabHost.getApplicationWindowToken(), 0);
	        	}         
	        }
	        if (getTabHost().getCurrentTabTag().equals("tab_contact")){
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	if (imm != null){
	        		imm.hideSoftInputFromWindow(_tabHost.getApplicationWindowToken(), 0);
	        	}         
	        }
	        if (getTabHost().getCurrentTabTag().equals("tab_info")){
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	if (imm != null){
	        		imm.hideSoftInputFromWindow(_tabHost.getApplicationWindowToken(), 0);
	        	}        
	        }
	    }
	};
	
	/**
	 * Rebuilds all tabs from scratch. The order of addTab calls fixes the indices that
	 * onTabChanged (3, 4) and disableTabs (4) depend on.
	 */
	private void initializeTabs(String tabToSelectedTab){
		/* Add tabs to the TabHost to have five tabs
		 * 1) Werkafspraken
		 * 2) Zoeken
		 * 3) Nieuwsberichten
		 * 4) Smoelenboek
		 * 5) Info
		 */		
		_tabHost.clearAllTabs();
		_tabHost.clearDisappearingChildren();
		
		_workingArrangementsIntent = new Intent().setClass(this, TOCActivity.class);
		_workingArrangementsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		_tabHost.addTab(_tabHost.newTabSpec("tab_workingArrangement").setIndicator("Werkafspraken", getResources().getDrawable(R.drawable.stethoscope)).setContent(_workingArrangementsIntent));

		_searchIntent = new Intent().setClass(this, SearchActivity.class);
		_tabHost.addTab(_tabHost.newTabSpec("tab_search").setIndicator("Zoeken", getResources().getDrawable(R.drawable.search2x)).setContent(_searchIntent));

		_newsIntent = new Intent().setClass(this, NewsItemActivity.class);
		_tabHost.addTab(_tabHost.newTabSpec("tab_news_item").setIndicator("Nieuwsberichten", getResources().getDrawable(R.drawable.news2x)).setContent(_newsIntent));
		
		_contactIntent = new Intent().setClass(this, ContactActivity.class);	
		_tabHost.addTab(_tabHost.newTabSpec("tab_contact").setIndicator("Smoelenboek", getResources().getDrawable(R.drawable.contacts)).setContent(_contactIntent));
		
		_infoIntent = new Intent().setClass(this, InfoActivity.class);
		_tabHost.addTab(_tabHost.newTabSpec("tab_info").setIndicator("Info", getResources().getDrawable(R.drawable.hand)).setContent(_infoIntent));
		
		// The listener is attached only after all five tabs exist, because it iterates over every
		// tab child.
		tabHost().setOnTabChangedListener(MyOnTabChangeListener);
		
		_tabHost.setCurrentTabByTag(tabToSelectedTab);
		// Initial styling: every tab black, then tab 0 gets the theme colour as the selected one.
		for (int i = 0; i < _tabHost.getTabWidget().getChildCount();i++) {
			_tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK); //unselected 
		}
		_tabHost.getTabWidget().setCurrentTab(0);
		
		_tabHost.getTabWidget().getChildAt(0).setBackgroundColor(getResources().getColor(R.color.secondary_theme_color)); // selected

		//for updates and the like
		String unzipLocation =  getApplicationContext().getFilesDir().getPath() + "/";
		// The archive name is resolved against the files directory, which also receives the
		// unzipped content.
		String zipLocation = "package.zip";
		decompress = new Decompress(zipLocation, unzipLocation, MainActivity.this);
		
		// Existing content means the data is loaded in the background. Missing content is treated
		// as a first launch, so the user is asked about downloading.
		if ( decompress.checkContentExists(_context) ){
			// if there is previous data, load the data
			new AsyncDecompress().execute();
		}
		else{
			// if no data was there it's the first time launching the app (or something went wrong), so ask
			// whether the data should be downloaded
			createDialogWindow();
			createDataReloadButtons();
		}	
	}
	
	/**
	 * Asks the user whether the data should be downloaded
	 */
	private void createDialogWindow() {
        // The dialog cannot be cancelled, so the user must pick yes (request an update) or no
        // (disable tabs).
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.first_time_lauching_app).setCancelable(false).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            	//Update the database
        		application.getDatabaseHelper().getUpdate(_context);
            }
        }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	createDataReloadButtons();
            	// disableTabs sets the flag before switching tabs, so the listener applies the
            	// disabled styling during the switch.
            	disableTabs();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	
	// Intentionally empty: the reload button is shown by the info tab instead.
	private void createDataReloadButtons(){
	}
	
	/**
	 * Undoes disableTabs: each tab is re-enabled with default colours and the flag is cleared. The
	 * switch to tab 0 therefore restyles without disabling anything, and then an update is
	 * requested.
	 */
	public void reloadData() {
		for (int i = 0; i < _tabHost.getTabWidget().getChildCount();i++) {
        	getTabHost().getTabWidget().getChildTabViewAt(i).setEnabled(true);
    		getTabHost().getTabWidget().getChildTabViewAt(i).setBackgroundColor(Color.BLACK);
			TextView tv = (TextView) getTabHost().getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.GRAY);
        }
		disabledTabs = false;
		getTabHost().setCurrentTab(0);
		//Update the database
		application.getDatabaseHelper().getUpdate(_context);
	}
	
	/**
	 * Switches to tab 4 (Info), the tab whose fragment shows the reload button while the flag is
	 * set.
	 */
	private void disableTabs(){
		disabledTabs = true;
		getTabHost().setCurrentTab(4);
	}
	
	public TabHost tabHost(){
		return _tabHost;
	}
	
	/**
	 * Loads package data off the UI thread, keeping a progress dialog open for the whole task.
	 */
	private class AsyncDecompress extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute(){
			_progressDialog = ProgressDialog.show(_context, getResources().getString(R.string.data_retrieval), getResources().getString(R.string.patience));
			_progressDialog.show();
		}

		@Override
		protected String doInBackground(String... aurl) {
			WerkafsprakenApplication application = ((WerkafsprakenApplication) getApplication());
			try{
				// if the zip hasn't been extracted yet
				if (! decompress.checkContentExists(_context) ){
					decompress.unzip();
					application.copyDataBase(getApplicationContext());
					
					SharedPreferences settings = getSharedPreferences("TMZDenHaagSettings", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The build's timestamp resource is stored under "TimeStamp" in the settings
					// that DatabaseHelper reads, once the package is unpacked.
					editor.putString("TimeStamp", getResources().getString(R.string.timestamp));
					editor.commit();	
				}
				application.loadData();
			}catch(Exception e){
				// Any exception is only logged, so onPostExecute still dismisses the dialog and
				// notifies listeners even if loading failed.
				Log.e("Decompress", "unzip", e);
			}

			// The result is not used by onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground. Notifying afterwards lets InfoFragment
			// reload its page and NewsItemFragment rebuild its adapter from the loaded data.
			_progressDialog.dismiss();
			
			WerkafsprakenApplication application = ((WerkafsprakenApplication)getApplication());
			//reload the child tabs if they have already been populated
			application.notifyOnReloadUpdatePackageDataListeners();
		}
	}
	
	/**
	 * Overwrites the onPostCreate() method of the application
	 * If there is previously stored data, the database is updated from it.
	 * If this is the first time launching the app (so there is no data), nothing is done.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
	    // Runs only on a fresh start, and only updates the database when unpacked content already
	    // exists.
	    if (savedInstanceState == null) {
	    	WerkafsprakenApplication application = ((WerkafsprakenApplication)getApplication());
	    	try {
	    		if ( decompress.checkContentExists(_context) ){
	    			// There is data from the previous state, copy it/create database
	    			application.getDatabaseHelper().updateDatabase(this);	
	    		}
	    	} catch (IOException ioe) {
	    		// An IOException here is turned into an Error, which ends the app.
	    		throw new Error("Unable to create database");	
	    	}
	    }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back is always consumed (true is returned). The activity finishes only when the user
        // confirms with yes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            new AlertDialog.Builder(this)
                .setMessage(R.string.close_text)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	/**
	 * Implemented by fragments that register with the application, so they can refresh after
	 * package data is reloaded.
	 */
	public interface OnReloadUpdatePackageDataListener {
		public void onReloadUpdatePackageDataListener();
	}
}
