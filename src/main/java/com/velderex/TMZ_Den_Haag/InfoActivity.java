/*
 * Hosts a fragment navigation stack inside a FrameLayout built in code, starting with
 * InfoFragment. onKeyDown takes over the back key: when a web view with the id
 * detail_object_fragment shows an image URL and has history, back returns that web view to its
 * previous page. Otherwise, back goes to the parent class's handling while more than one fragment
 * tag is held, and on the last one asks for confirmation before finishing. Other keys go to the
 * parent class.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import utils.FragmentNavigationActivity;

public class InfoActivity extends FragmentNavigationActivity {

    private FrameLayout _frame;

    /**
     * Serves both as the frame's view id and as the value of getFragmentContainerId, which ties
     * pushed fragments to this frame.
     */
    static int frameid = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        _frame = new FrameLayout(this);
        _frame.setId(frameid);
        setContentView(_frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a fresh start pushes the first fragment; on recreation from saved state it is not
        // pushed again.
        if (savedInstanceState == null) {

            createFragment();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_frame.getWindowToken(), 0);
        }

        setContentView(_frame);

    }

    public void createFragment() {

        // Resets the stack state inherited from FragmentNavigationActivity, so InfoFragment is
        // pushed under the tag "infoFragment" as the first entry.
        initialFragmentAdded = false;
        fragmentTags.clear();

        Fragment firstFragment = new InfoFragment();

        pushFragment(firstFragment, false, "infoFragment");
    }

    @Override
    public int getFragmentContainerId() {
        return frameid;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean returnValue = true;
        WebView webView = (WebView) findViewById(R.id.detail_object_fragment);

        if ((webView != null) && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {

            // Case-insensitive check for URLs ending in jpg, .jpeg, .png, .gif or .bmp; for
            // example, ".../Plan.JPG" matches, so back leaves the image page for the previous
            // page.
            if (webView.getUrl().toLowerCase().endsWith("jpg") ||
                    webView.getUrl().toLowerCase().endsWith(".jpeg") ||
                    webView.getUrl().toLowerCase().endsWith(".png") ||
                    webView.getUrl().toLowerCase().endsWith(".gif") ||
                    webView.getUrl().toLowerCase().endsWith(".bmp")) {

                webView.goBack();
            }
            else if (fragmentTags.size() > 1) {

                returnValue = super.onKeyDown(keyCode, event);
            } else {

                // On the last fragment, back asks before closing; "no" keeps the screen, and
                // returnValue stays true, so the key is consumed either way.
                new AlertDialog.Builder(this).setMessage(R.string.close_text)
                                            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).setNegativeButton(R.string.button_no, null).show();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {


            if (fragmentTags.size() > 1) {

                returnValue = super.onKeyDown(keyCode, event);
            } else {

                new AlertDialog.Builder(this).setMessage(R.string.close_text)
                                            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).setNegativeButton(R.string.button_no, null).show();
            }

        } else {

            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

}
