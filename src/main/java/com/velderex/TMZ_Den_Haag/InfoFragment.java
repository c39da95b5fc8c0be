/*
 * Shows the info page in a WebView, loaded from html/info.html under the app's files directory.
 * When the page finishes loading, the parent MainActivity's disabledTabs flag decides what
 * appears: the page itself, or only a reload button that calls MainActivity.reloadData. The
 * fragment registers with the application as a reload listener when its view is created and
 * unregisters when the view is destroyed. A reload notification loads the page again.
 */
package com.velderex.TMZ_Den_Haag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoFragment extends Fragment implements MainActivity.OnReloadUpdatePackageDataListener{

	View _view;
	WebView _webView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
                super.onCreateView(inflater, container, savedInstanceState); 
                
                ((WerkafsprakenApplication) getActivity().getApplication()).registerOnReloadUpdatePackageDataListener(this);
                
                _view = inflater.inflate(R.layout.detail_fragment, container, false);
                _webView = (WebView) _view.findViewById(R.id.detail_object_fragment);
                _webView.loadUrl("");
               
                TextView textView = (TextView)_view.findViewById(R.id.titleTextCategory);
                
                loadWebviewData(_webView);
                textView.setText("Contact");
                textView.setTextSize(22);
               
                return _view; 
    } 
	
	/**
	 * Installs a fresh WebViewClient and then starts the load. The page and the reload button are
	 * therefore shown or hidden only from the client callbacks, after loading ends.
	 */
	public void loadWebviewData(WebView webview){
		
		webview.setWebViewClient(new WebViewClient(){
			
			// On a load error, the page and the reload button are both hidden, so the tab shows
			// only its title.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        LinearLayout reloadDataButton = (LinearLayout)_view.findViewById(R.id.reloadData);
				reloadDataButton.setVisibility(View.GONE);
				webview.setVisibility(View.GONE);
            };
            
            public void onPageFinished(WebView view, String url){
		        super.onPageFinished(view, url);
				// The page is hidden first, so it stays hidden unless the tabs-enabled branch
				// below makes it visible.
				webview.setVisibility(View.GONE);
            	
				final LinearLayout reloadDataButton = (LinearLayout)_view.findViewById(R.id.reloadData);
            	// These casts require the fragment to sit in an InfoActivity that runs as a tab
            	// child of MainActivity; any other host throws ClassCastException.
            	InfoActivity infoActivity = (InfoActivity) getActivity();
            	final MainActivity main = (MainActivity) infoActivity.getParent();
            	// The flag is true after the user declined the first download. The button then
            	// re-enables the tabs and requests an update through reloadData, and hides itself
            	// once clicked.
            	if (main.disabledTabs){
					reloadDataButton.setVisibility(View.VISIBLE);
					reloadDataButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
								main.reloadData();
			            		reloadDataButton.setVisibility(View.GONE);
						}
					});
            	}
            	else {
            		webview.setVisibility(View.VISIBLE);
            		reloadDataButton.setVisibility(View.GONE);
            	}
            }
		});
		
		webview.loadUrl("file:///" + getActivity().getApplicationContext().getFilesDir() +"/html/info.html");
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		((WerkafsprakenApplication) getActivity().getApplication()).unregisterOnReloadUpdatePackageDataListener(this);	
	}

	@Override
	public void onReloadUpdatePackageDataListener() {
		// Called after MainActivity finishes loading package data. It reloads the page with a new
		// client, so visibility is decided again from the current disabledTabs value.
		loadWebviewData(_webView);
	}
}
