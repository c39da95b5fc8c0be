/*
 * Shows the details of one selected object in a WebView. Protocols, news items, guidelines and
 * assistants come from HTML files named by kind and id under html in the app's files directory,
 * and contacts are rendered from a Mustache template in assets filled with the contact's fields.
 * setObject and setTitle may be called before the view exists; they store the values, and
 * onCreateView applies them once the WebView is there. While its view lives, the fragment is
 * registered for package reload notices and clears or leaves the page when new data arrives, and
 * for editable contacts a button starts DialogActivity, whose result refreshes the page.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.samskivert.mustache.Mustache;

import java.io.IOException;
import java.io.InputStream;

import utils.FragmentNavigationActivity;

public class DetailsFragment extends Fragment implements MainActivity.OnReloadUpdatePackageDataListener {

    TextView _titleTextView;
    /**
     * Kept so the title can be restored when the view is created.
     */
    String _title;
    /**
     * The object being shown; kept while no view exists so onCreateView can show it.
     */
    Object _object;
    Button changeData;
    View _view;
    WebView _webView;


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

        _view = layoutInflater.inflate(R.layout.detail_fragment, viewGroup, false);


        WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
        // Matched by the unregister call in onDestroyView, so notices reach the fragment only
        // while it has a view.
        application.registerOnReloadUpdatePackageDataListener(this);

        _titleTextView = (TextView)_view.findViewById(R.id.titleTextCategory);
        _titleTextView.setTextSize(22);


        changeData = (Button) _view.findViewById(R.id.buttonChangeOwnData);
        changeData.setBackgroundResource(R.drawable.primary_color_button);

        changeData.setOnClickListener(changeOwnDataListener);

        _webView = (WebView)_view.findViewById(R.id.detail_object_fragment);
        _webView.getSettings().setJavaScriptEnabled(true);

        // Values set before the view existed are applied now.
        if(_object != null ) {
            setObject(_object);
        }
        // After setObject, which clears the title shown for an earlier object.
        if(_title != null) {
            setTitle(_title);
        }

        _webView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load the address itself, and true means it was
            // handled here. Example: a link to page.pdf goes to loadPDF, photo.JPG matches through
            // its lower-case form and opens in the same view, mailto: and tel: links go to mail
            // and the dialer, and anything else opens outside the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean returnValue = true;
                String lowerURL = url.toLowerCase();
                if (url.endsWith(".pdf")) {
                    WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
                    application.loadPDF(url);
                    returnValue = false;
                } else if (lowerURL.endsWith(".jpg") || lowerURL.endsWith(".jpeg") || lowerURL.endsWith(".png") || lowerURL.endsWith(".gif") || lowerURL.endsWith(".bmp")){
                    view.loadUrl(url);
                    returnValue = false;
                } else if (url != null && url.startsWith("mailto:")) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (url != null && url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                }else {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                }
                return returnValue;
            }
        });


        return _view;
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DialogActivity.EDIT_CONTACT: {

                if(data != null) {
                    handleEditContact(data);
                }

            }
            break;
        }
    }


    /**
     * Acts only when the dialog reports a change.
     */
    private void handleEditContact(Intent data) {

        boolean modified = data.getBooleanExtra("modified", false);

        if (modified) {

            // On an extra-large screen the list and this page are shown side by side, so both are
            // refreshed in place; on other screens this page is popped to show the list again.
            if (( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE ) > 0)
            {
                DetailsFragment rightFragment = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
                ContactsFragment leftFragment = (ContactsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.master_frame_layout);

                leftFragment._adapter.notifyDataSetChanged();
                leftFragment.getListView().invalidate();

                // setObject clears the title, so the contact's full name is set after it.
                setObject(_object);
                rightFragment.setTitle(((Contact) _object).getFullName());
            } else {
                ((FragmentNavigationActivity) getActivity()).popFragment(true);
            }

            // Hides the soft keyboard for this view's window.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
            }
        }
    }


    /**
     * Both orientations mark the fragment as retained, so its fields, _object and _title among
     * them, survive the activity being recreated.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRetainInstance(true);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRetainInstance(true);
        }
    }

    /**
     * Hides the edit button first, so only an editable contact shows it. Example: a Protocol with
     * id 7 loads html/protocol_7.html from the files directory.
     */
    public void setObject(Object object) {
        this._object = object;

        if(_webView != null) {

            changeData.setVisibility(View.GONE);

            // A null object shows a blank page.
            if (object == null) {
                _webView.loadData("", "text/html", "utf-8");
            } else if (_object instanceof Protocol) {
                changeData.setVisibility(View.GONE);
                _webView.loadUrl("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/protocol_" + ((Protocol) _object).getId() + ".html");
            } else if (_object instanceof NewsItems) {
                changeData.setVisibility(View.GONE);
                _webView.loadUrl("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/news_item_" + ((NewsItems) _object).getId() + ".html");
            } else if (_object instanceof Guidelines) {
                changeData.setVisibility(View.GONE);
                _webView.loadUrl("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/guideline_" + ((Guidelines) _object).getId() + ".html");
            } else if (_object instanceof Assistant) {
                changeData.setVisibility(View.GONE);
                _webView.loadUrl("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/assistant_" + ((Assistant) _object).getId() + ".html");
            } else if (_object instanceof Contact) {
                if (((Contact)_object).getAllowEdit()) {
                    changeData.setVisibility(View.VISIBLE);
                } else {
                    changeData.setVisibility(View.GONE);
                }

                WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
                // Stored on the application for the edit flow that changeOwnDataListener starts.
                application.contactToEdit = (Contact) _object;
                String html = "";

                AssetManager assetManager = getActivity().getAssets();
                InputStream inputStream = null;
                try {
                    // Tablets get a template of their own.
                    if (( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE ) > 0) {
                        inputStream = assetManager.open("contact_tablet.html.mustache");
                    }else {
                        inputStream = assetManager.open("contact.html.mustache");
                    }
                    int size = inputStream.available();
                    byte[] buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();

                    html = new String(buffer);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Fills the template's tags from the contact's fields and getters.
                html = Mustache.compiler().compile(html).execute(_object);

                _webView.getSettings().setJavaScriptEnabled(true);
                // The asset base lets relative links in the template, such as images or style
                // sheets, load from assets.
                _webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8","");
            }
        }

        // The title is cleared for every new object; callers set it afterwards with setTitle.
        if(this._titleTextView != null) {
            this._titleTextView.setText("");
        }
    }

    public void setTitle(String title) {

        _title = title;
        if(_titleTextView != null) {
            _titleTextView.setText(title);
        }

    }


    /**
     * Stops reload notices once the view they act on is gone.
     */
    public void onDestroyView() {
        super.onDestroyView();

        WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
        application.unregisterOnReloadUpdatePackageDataListener(this);
    }

    @Override
    public void onReloadUpdatePackageDataListener() {
        if (( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE ) > 0)
        {
            _webView.loadData("", "text/html", "utf-8");
        } else {
            ((FragmentNavigationActivity)getActivity()).popToRootFragment(true);
        }
    }

    /**
     * Started from the fragment so that the result comes back to its onActivityResult under
     * EDIT_CONTACT.
     */
    private View.OnClickListener changeOwnDataListener = new View.OnClickListener() {
        public void onClick(View view) {

            Intent intent = new Intent(getActivity().getApplicationContext(), DialogActivity.class);
            startActivityForResult(intent, DialogActivity.EDIT_CONTACT);
            }

    };

}
