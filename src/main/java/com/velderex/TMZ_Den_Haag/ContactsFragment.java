/*
 * Shows either a login form or a searchable contact list, depending on an authentication flag kept
 * in shared preferences. Logging in posts credentials through ApiClient, and an "ok" status sets
 * the flag. setUserIsAuthenticated then redraws the interface through
 * updateInterfaceForCurrentAuthenticationStatus, which starts get() to download contacts. get()
 * parses attributes, categories and contacts into the lists that ContactsAdapter renders, grouped
 * by category or alphabetically and filtered by the search field. Tapping a contact records a view
 * statistic and opens its details, in a side pane on extra-large screens or as a pushed fragment
 * otherwise.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velderex.TMZ_Den_Haag.ContactsAdapter.DisplayMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import segmented.SegmentedRadioGroup;

import utils.FragmentNavigationActivity;

public class ContactsFragment extends ListFragment {

	/**
	 * Contract the host activity has to meet; onAttach enforces it by casting the activity it is
	 * attached to.
	 */
	public interface OnContactListener {
		public void onContactListener(Object obj);
	}

	/**
	 * The host activity, cast to the interface in onAttach.
	 */
	private OnContactListener _onContactListener;
	
	/**
	 * Endpoint paths handed to ApiClient: the login path to ApiClient.post in post(), the contacts
	 * path to ApiClient.get in get().
	 */
	private static final String loginURL = "users/login.json";
	private static final String loadContactURL = "contacts.json";

	/**
	 * These list objects are shared with the adapter built in onStart. get() clears and refills
	 * them in place rather than replacing them, so the adapter sees new data after
	 * notifyDataSetChanged.
	 */
	ArrayList<Category> _categories;
	ArrayList<Contact> _contacts;
	ContactsAdapter _adapter;
	Button _loginBtn;
	Button _logoutBtn;
	Button _backBtn;
	/**
	 * Static, so it holds the layout most recently inflated by any instance. get(), post(), the
	 * listeners and the authentication update all look up their views through it.
	 */
	static View _view;
	EditText  _searchTerm;
	LinearLayout refresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		_view = inflater.inflate(R.layout.contacts_fragment, null);
		
		TextView topTitle = (TextView) _view.findViewById(R.id.titleTextCategory);
		topTitle.setText("Smoelenboek");
		
		// Has to come after the inflate because it looks views up in _view. When the stored flag
		// is already true, it also starts get() straight away.
		updateInterfaceForCurrentAuthenticationStatus();
		
		topTitle.setTextSize(22);
		
		_loginBtn = (Button) _view.findViewById(R.id.loginBtn);
		_loginBtn.setBackgroundResource(R.drawable.primary_color_button);
		
		_logoutBtn = (Button) _view.findViewById(R.id.logoutButton);
		_logoutBtn.setBackgroundResource(R.drawable.primary_color_button);
		
		_backBtn = (Button) _view.findViewById(R.id.btnBack);
		_backBtn.setBackgroundResource(R.drawable.primary_color_button);
		
	    _searchTerm = (EditText) _view.findViewById(R.id.edtSearchsContacts);
	    refresh =  (LinearLayout) _view.findViewById(R.id.refreshContacts);

		
		
		_backBtn.setVisibility(View.GONE);
		
		
		_loginBtn.setOnClickListener(loginListener);
		_logoutBtn.setOnClickListener(logoutListener);
		_backBtn.setOnClickListener(backListener);
		refresh.setOnClickListener(refreshListener);
		
		_categories = new ArrayList<Category>();
		_contacts	= new ArrayList<Contact>();
		
		return _view;
	}


	@Override
	public void onStart() {
		super.onStart();
		 	 
		// A fresh adapter is built on every start over the same list objects. onResume and get()
		// only notify it, so _adapter exists by the time either runs.
		_adapter = new ContactsAdapter(getActivity(), _categories, _contacts);
		ListView listView = getListView();
		listView.setAdapter(_adapter);
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				// Hides the soft keyboard whenever the scroll state changes, so the search
				// keyboard doesn't cover the list while the user scrolls.
				final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(inputMethodManager!=null)
				     {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				     }
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		SegmentedRadioGroup listType = (SegmentedRadioGroup)
				_view.findViewById(R.id.segmentText);
		
		OnCheckedChangeListener listener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.button_one){
					_adapter.setDisplayMode(ContactsAdapter.DisplayMode.Categorized);
				}
				else if(checkedId == R.id.button_three){
					_adapter.setDisplayMode(ContactsAdapter.DisplayMode.Alphabetized);
				}
			}
		};
		
		listType.setOnCheckedChangeListener(listener);
		
		// Setting a listener does not fire it for the button already checked, so it is called once
		// by hand. This puts the adapter in the mode the segmented control shows at start; an id
		// other than button_one or button_three leaves the mode unchanged.
		listener.onCheckedChanged(listType, listType.getCheckedRadioButtonId());
		
		_searchTerm.addTextChangedListener(new TextWatcher() {

			  @Override
			  public void onTextChanged(CharSequence s, int start, int before, int count) {
			    // Filters on every change, passing the full current text, which is an empty string
			    // once the field is cleared.
			    _adapter.setSearchTerm(s.toString());
			  }

			  @Override
			  public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			   
			  }

			  @Override
			  public void afterTextChanged(Editable s) {
			  }
			});
		
		// The size field of screenLayout holds 1 to 4 for small through xlarge, and of those only
		// xlarge (4) has the tested bit set, so this holds only on extra-large screens.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0) 
		{
			//extra large screens show the details next to the list
			DetailsFragment detailFragment = new DetailsFragment();
			FragmentManager fManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fTransaction = fManager.beginTransaction();
			// Installs the detail pane that onListItemClick and logoutListener later find by
			// R.id.detail_frame_layout.
			fTransaction.replace(R.id.detail_frame_layout, detailFragment);
			fTransaction.commit();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {

			// Fails as soon as the fragment is attached if the host lacks the interface, with an
			// error that names the activity.
			_onContactListener = (OnContactListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactListener");
		}
	}



	@Override
	public void onListItemClick(ListView list, View view, int pos, long id) {

		super.onListItemClick(list, view, pos, id);
		
		// The position is resolved against the adapter's current rows, which in categorized mode
		// include category header rows.
		final Object row = _adapter.getRow(pos);
		
		WerkafsprakenApplication app = (WerkafsprakenApplication) getActivity().getApplication();
		
		if (row instanceof Category) {

			Category category = (Category) row;
			// Toggling expanded and notifying the adapter shows or hides that category's contacts.
			// A header tap records no statistic and opens no details.
			category.expanded = !category.expanded;
			
			_adapter.notifyDataSetChanged();
		} else {

			//get the category of the row that was clicked on, if any
			ArrayList<Object> allRows = _adapter._rows;		//total of all rows (including categories if display mode is categorized)
			// Walks back from the clicked row to the nearest header above it. Example: rows [A,
			// c1, c2, B, c3] and a tap on c3 at pos 4 give rowsBefore [A, c1, c2, B], reversed [B,
			// c2, c1, A]; the loop keeps only the first Category it meets, B. If no header
			// precedes the row, the result stays null.
			List<Object> rowsBefore = new ArrayList<Object>(allRows.subList(0, pos));  //copy of all rows before the row that was selected
			Collections.reverse(rowsBefore);					//go through the list of rows before the row that was selected from the last to the first
			Category categoryOfSelectedContact = null;			//this will be the category of the selected contact if display mode = .Categorized
			for(int i = 0; i < rowsBefore.size(); i++){			//check each row before
				if(rowsBefore.get(i).getClass() == Category.class){	//until a category is found
					if(categoryOfSelectedContact == null){		
						categoryOfSelectedContact = (Category)rowsBefore.get(i);
					}
				}
			}
			
			int objectID = ((Contact)row).id;
			
			// The category title is read only in categorized mode. The alphabetic branch passes an
			// empty string and never touches the category found above.
			if(_adapter.getDisplayMode() == DisplayMode.Categorized){
				app.getStatistics().addViewForResourceWithType(objectID, "contact", "contacts tab", -1, "category", categoryOfSelectedContact.getTitle());
			}
			else{
				app.getStatistics().addViewForResourceWithType(objectID, "contact", "contacts tab", -1, "alphabetic", "");
			}
			
			DetailsFragment detailFragment;
			
			// On extra-large screens this reuses the pane installed in onStart and marks the row
			// selected in the adapter. On smaller screens a new DetailsFragment is pushed through
			// the host, which must be a FragmentNavigationActivity for that cast to work.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0) 
			{
				detailFragment = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);				
				detailFragment.setObject(row);
				_adapter.setSelectedObject(row);
			}
			else{
				detailFragment = new DetailsFragment();
				detailFragment.setObject(row);
				((FragmentNavigationActivity)getActivity()).pushFragment(detailFragment, true);
			}
			
			
			if (row instanceof Contact) {
				// The title is set after setObject on both paths, using the contact's full name.
				detailFragment.setTitle(((Contact)row).getFullName());
			}
		}
		
		// Runs for header taps as well, so an open search keyboard closes after every tap.
		final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager!=null)
		     {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		     }
	}
	
	public void onBackPressed() {
		// Sends a back key to the activity with a null KeyEvent, so the activity's onKeyDown
		// receives only the key code.
		getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
	public void get() 
	{
		final LinearLayout displayContactsLinearLayout = (LinearLayout) _view.findViewById(R.id.displayContactsLinearLayout);
		final LinearLayout contactLoadLinearLayout = (LinearLayout) _view.findViewById(R.id.loadContactsLinearLayout);
		
		// Loading view on, list off; the response handlers below decide the final visibility.
		displayContactsLinearLayout.setVisibility(View.GONE);
		contactLoadLinearLayout.setVisibility(View.VISIBLE);
		
		ApiClient.setTimeOut(120000);
		
		ApiClient.get(loadContactURL, new JsonHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
			{
				boolean success = false;
				if ( response != null) 
				{

					try {

						// Only "ok" parses data. "not authenticated" stores false, which swaps
						// back to the login form. Any other status falls through with success
						// still false.
						if (response.getString("status").equals("ok")) 
						{

							ArrayList<Attribute> tempAttributes = new ArrayList<Attribute>();
							
							JSONArray attributes = response.getJSONArray("attributes");
							// Each attribute is parsed on its own: one missing id, label,
							// value_type or options is logged and skipped while the rest still
							// load. Options given as an object with a values array fill the
							// selectable values; any other options value leaves values unset.
							for(int j = 0; j < attributes.length(); j ++){
								try{
									JSONObject attribute = attributes.getJSONObject(j);
									Attribute tempAttribute = new Attribute(response);
									tempAttribute.idAttribute = attribute.getInt("id");
									tempAttribute.label = attribute.getString("label");
									tempAttribute.valueType = attribute.getString("value_type");
									
									Object optionJSONData = attribute.get("options");
									if(optionJSONData instanceof JSONObject){
										try{
											JSONObject optionData = (JSONObject)optionJSONData;
											JSONArray values = optionData.getJSONArray("values");
											tempAttribute.values = new ArrayList<String>();
											for(int k = 0; k < values.length(); k++){
												try{
													String value = values.getString(k);
													tempAttribute.values.add(value);
												}
												catch(JSONException e){
													e.printStackTrace();
												}
											}
										}
										catch(JSONException e){
											e.printStackTrace();
										}
									}
									tempAttributes.add(tempAttribute);
								}
								catch(JSONException e){
									e.printStackTrace();
									Log.e("Error loading Attribute", "error error " + e.getMessage());
								}
							}
							
							WerkafsprakenApplication app= (WerkafsprakenApplication) getActivity().getApplication();
							// Published on the application object and also handed to each
							// AttributeValue below, so both work from the same attribute list.
							app.contactAttributes = tempAttributes;
						
							// Cleared only after the status check and the attribute parse, and
							// cleared in place because the adapter holds these same objects.
							_contacts.clear();
							_categories.clear();
							
							
							// The top-level categories key is optional and fixes the order of the
							// known categories. Titles first seen on a contact are appended after
							// them further down.
							if(response.has("categories")){
								JSONArray jsonCategories = response.getJSONArray("categories");
								for(int k = 0; k < jsonCategories.length(); k++){
									Category category = new Category();
									category.setTitle(jsonCategories.getString(k));
									_categories.add(category);
								}
							}
													

							JSONArray jsonArray = response.getJSONArray("contacts");

							for (int k = 0; k < jsonArray.length(); k++) 
							{
								try {
									JSONObject jsonData = jsonArray.getJSONObject(k);

									Contact contact = new Contact((JSONObject) null);
									
									// Any of id, the name fields, photo, thumbnail, prefix,
									// suffix, attribute_values, attribute_ids or categories
									// missing throws here or below, and the catch at the end of
									// this loop body drops the whole contact. allow_edit alone is
									// optional; when absent, allowEdit is left as the constructor
									// set it.
									contact.id = jsonData.getInt("id");

									contact.firstName		= jsonData.getString("first_name");
									contact.middleName		= jsonData.getString("middle_name");
									contact.lastName		= jsonData.getString("last_name");
									contact.photoURL		= jsonData.getString("photo");
									contact.photoThumbnailURL	= jsonData.getString("thumbnail");
									contact.prefix			= jsonData.getString("prefix");
									contact.suffix			= jsonData.getString("suffix");
									try{
										contact.allowEdit		= jsonData.getBoolean("allow_edit");	
									}
									catch(JSONException e){
										e.printStackTrace();
									}
									
									JSONArray attributeValuesJson = jsonData.getJSONArray("attribute_values");
									contact.attributeValues = new ArrayList<AttributeValue>();
									for (int l = 0; l < attributeValuesJson.length(); l++){
										try{
											JSONObject tempJSON = attributeValuesJson.getJSONObject(l);
											AttributeValue tempAttributeValue = new AttributeValue(tempJSON, tempAttributes);
											contact.attributeValues.add(tempAttributeValue);
										}
										catch(JSONException e){
											e.printStackTrace();
										}
									}
									
									JSONArray attributeIds = jsonData.getJSONArray("attribute_ids");
									
									contact.attributes = new ArrayList<Attribute>();
									// contact.attributes follows tempAttributes order, not
									// attribute_ids order. Example: attributes with ids 3, 7 and 9
									// and attribute_ids [9, 3] give [3, 9]. An id listed twice
									// adds its attribute twice, and an id with no matching
									// attribute is ignored.
									for(int l = 0; l < tempAttributes.size(); l++){
										Attribute attribute = tempAttributes.get(l);
										try{
											for(int m = 0; m < attributeIds.length(); m++){
												int id = attributeIds.getInt(m);
												if(attribute.getIdAttribute() == id){
													contact.attributes.add(attribute);
												}
											}
										}
										catch(JSONException e){
											e.printStackTrace();
										}
									}
									
									JSONArray categories = jsonData.getJSONArray("categories");
									
									// Categories are matched by exact title with a linear scan.
									// The link is kept both ways: the contact goes into the
									// category's items and the category into contact.categories.
									for(int l = 0; l < categories.length(); l++){
										String categoryTitle = categories.getString(l);
										Category c = null;
										for(int m = 0; m < _categories.size(); m++){
											if(_categories.get(m).getTitle().equals(categoryTitle)){
												c = _categories.get(m);
												break;
											}
										}
										
										if(c == null){
											c = new Category();
											c.setTitle(categoryTitle);
											_categories.add(c);
										}
										
										c.addItem(contact);
										contact.categories.add(c);
									}

									_contacts.add(contact);

								} catch (JSONException e) {
									Log.e("mdl", "Error while loading contact from JSON: " + e.getMessage());
									e.printStackTrace();
								}
							}

							// Sorting waits until parsing is done, so the flat list and each
							// category's items all follow contactComparator.
							Collections.sort(_contacts, Contact.contactComparator);
							
							for(Category c : _categories){
								Collections.sort(c.getItems(), Contact.contactComparator);
							}

							_adapter.notifyDataSetChanged();

							success = true;
						} 
						else if (response.getString("status").equals("not authenticated")) 
						{
							setUserIsAuthenticated(false);
						}

					} catch (JSONException e) {
						Log.e("mdl", "Error while loading contacts from JSON: " + e.getMessage());
						e.printStackTrace();
					}
				}
				// On success the list shows. Otherwise both layouts are hidden, leaving only what
				// updateInterfaceForCurrentAuthenticationStatus made visible.
				if(success){
					displayContactsLinearLayout.setVisibility(View.VISIBLE);
					contactLoadLinearLayout.setVisibility(View.GONE);
				}
				else
				{
					displayContactsLinearLayout.setVisibility(View.GONE);
					contactLoadLinearLayout.setVisibility(View.GONE);
				}
			}

			// String.valueOf turns a null errorResponse into the text "null", so the string
			// handler below still gets a string.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// This library reports a failure without a text body (no connection, a JSON error) here.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) 
			{
				// When logged out, the dialog's OK stores false again, which redraws the login
				// form. When logged in, the list is shown again after the error; the lists were
				// not cleared, since clearing happens only on an "ok" response.
				if (!userIsAuthenticated()) 
				{
					System.out.println(throwable);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setMessage(R.string.unexpected_error);

					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							setUserIsAuthenticated(false);
						}
					});

					builder.show();
				}
				else
				{
					System.out.println(throwable);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setMessage(R.string.unexpected_error);

					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
					});

					builder.show();
					displayContactsLinearLayout.setVisibility(View.VISIBLE);
					contactLoadLinearLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	private ProgressDialog _progressDialog;
	
	public void post() 
	{
		// Credentials come from the login form fields, and the username is sent under the "email"
		// key.
		EditText uname = (EditText) _view.findViewById(R.id.edtUsername);
		String username = uname.getText().toString();
		
		EditText pword = (EditText) _view.findViewById(R.id.edtPassword);
		String password = pword.getText().toString();
		
		RequestParams params = new RequestParams();
		params.put("email", username);
		params.put("password", password);
		
		//show progress dialog
		
		_progressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.login_progress), getActivity().getResources().getString(R.string.patience));
		_progressDialog.show();
		
		ApiClient.post(loginURL, params, new JsonHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) 
			{
				// Dismissed first, so every success outcome closes the progress dialog before any
				// alert appears.
				_progressDialog.dismiss();
				
				if (jsonObject != null) 
				{
					try 
					{
						if (jsonObject.getString("status").equals("ok")) 
						{
							// This one call stores the flag and redraws the interface, which in
							// turn starts get(), so a successful login leads straight into loading
							// contacts.
							setUserIsAuthenticated(true);
						} 
						else if (jsonObject.getString("status").equals("error")) 
						{
							// "error" shows the message text from the response. Any other status,
							// a missing status or message key, or a null body leads to the generic
							// unexpected-error alert.
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
							builder.setTitle(R.string.cant_login).setMessage(jsonObject.getString("message")).setCancelable(false)
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) 
										{
	
										}
									});
							final AlertDialog alert = builder.create();
							alert.show();
						} else // status != error && != ok
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
							builder.setTitle(R.string.cant_login).setMessage(R.string.unexpected_error).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) 
								{
	
								}
							});
							final AlertDialog alert = builder.create();
							alert.show();
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
						builder.setTitle(R.string.cant_login).setMessage(R.string.unexpected_error).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) 
							{
	
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					}
				} 
				else // result == null
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
					builder.setTitle(R.string.cant_login).setMessage(R.string.unexpected_error).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) 
						{
		
						}
					});
					final AlertDialog alert = builder.create();
					alert.show();
				}

				System.out.println(jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// This library reports a failure without a text body (no connection, a JSON error) here.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

			// On failure the progress dialog stays up until the user taps OK, which dismisses it
			// and stores false.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) 
			{
				System.out.println(throwable);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setMessage(R.string.unexpected_error);

				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						setUserIsAuthenticated(false);
						_progressDialog.dismiss();
					}
				});

				builder.show();
			}
		});
	}
	
	private OnClickListener loginListener = new OnClickListener() {
		
		public void onClick(View v) {
			
			// post() returns as soon as the request is sent; the outcome arrives later in its
			// response handler.
			post();
			
			final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputMethodManager!=null)
			     {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			     }
		}
	};
	
	private OnClickListener logoutListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Storing false hides the list and shows the login form through
			// updateInterfaceForCurrentAuthenticationStatus.
			setUserIsAuthenticated(false);
			
			// On extra-large screens the detail pane is also emptied, so the last opened contact
			// doesn't stay visible after logout.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0) 
			{
				DetailsFragment currentDetailFragment = (DetailsFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
				currentDetailFragment.setObject(null);
			}
			
			final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputMethodManager!=null)
			     {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			     }
		}
	};
	
	private OnClickListener backListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputMethodManager!=null)
			     {
				// Uses the window token of the fragment's root view rather than the tapped
				// button's.
				inputMethodManager.hideSoftInputFromWindow(_view.getWindowToken(), 0);
			     }
			onBackPressed();
		}
	};
	
	/**
	 * Reloads on tap; the lists are replaced only when the response status is "ok".
	 */
	private OnClickListener refreshListener = new OnClickListener()
	{
		public void onClick(View v) 
		{
			get();
		}
	};

	/**
	 * Called from onCreateView and after every change to the flag. While logged in, each call also
	 * starts a new download through get().
	 */
	public void updateInterfaceForCurrentAuthenticationStatus() 
	{

		LinearLayout loginLinearLayout = (LinearLayout) _view.findViewById(R.id.loginLinearLayout);
		LinearLayout contactsLinearLayout = (LinearLayout) _view.findViewById(R.id.contactsLinearLayout);
		Button logoutButton = (Button) _view.findViewById(R.id.logoutButton);

		if (!userIsAuthenticated()) 
		{ // show the login interface
			loginLinearLayout.setVisibility(View.VISIBLE);
			contactsLinearLayout.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
		} 
		else // show the contacts interface
		{
			loginLinearLayout.setVisibility(View.GONE);
			contactsLinearLayout.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			
			get(); // make a rest call to load the contacts
		}
	}

	public boolean userIsAuthenticated() 
	{
		// The preferences file and the key are both named "userIsAuthenticated". The false default
		// means a first launch shows the login form.
		SharedPreferences prefs = getActivity().getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE);
		return prefs.getBoolean("userIsAuthenticated", false);
	}

	public void setUserIsAuthenticated(boolean userIsAuthenticated) 
	{
		SharedPreferences prefs = getActivity().getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("userIsAuthenticated", userIsAuthenticated);
		// commit writes synchronously, so the flag is stored before the interface is redrawn from
		// it on the next line.
		editor.commit(); // must commit the changes after storing in the shared preferences
		updateInterfaceForCurrentAuthenticationStatus();
	}
}
