/*
 * Shows the assistant entries in a list, using a CustomAdapter in Assistant mode built from data
 * held by the application object. The fragment registers for update-package reload events when its
 * view is created and unregisters when the view is destroyed. Each reload rebuilds the adapter by
 * running onStart again. Tapping an entry asks the application to load that assistant's file from
 * the html folder under the app's files directory.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class AssistantFragment extends ListFragment implements MainActivity.OnReloadUpdatePackageDataListener {
	CustomAdapter _adapter;
	private View _view;
	private OnAssistantSelectedListener _callback;

	public AssistantFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		_view = inflater.inflate(R.layout.assistant_fragment_item, null);
		((WerkafsprakenApplication) getActivity().getApplication()).registerOnReloadUpdatePackageDataListener(this);
		TextView titleTextView = (TextView) _view.findViewById(R.id.titleTextApplication);
		titleTextView.setTextSize(22);
		return _view;
	}

	@Override
	public void onStart() {
		super.onStart();

		WerkafsprakenApplication application = (WerkafsprakenApplication) getActivity().getApplication();

		// A new adapter is built on each start and each reload, so the list shows the
		// application's lists as they are at that moment.
		_adapter = new CustomAdapter(getActivity(), application.getCategories(), application.getGuidelines(), application.getProtocols(),
				application.getNewsItems(), application.getAssistant());
		ListView listView = getListView();
		listView.setAdapter(_adapter);
		_adapter.setDisplayMode(CustomAdapter.DisplayMode.Assistant);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails early, with a clearer message, when the host activity does not implement the
		// listener.
		try {
			_callback = (OnAssistantSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAssistantSelectedListener");
		}
	}

	public void onListItemClick(ListView listView, View view, int position, long id) {
		Object selectedObject = _adapter.getRow(position);
		((WerkafsprakenApplication) getActivity().getApplication()).loadPDF("file:///"
				+ getActivity().getApplicationContext().getFilesDir() + "/html/" + ((Assistant) selectedObject).getFile());
	}

	public interface OnAssistantSelectedListener {
		public void onAssistantSelectedListener(Object selectedObject);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((WerkafsprakenApplication) getActivity().getApplication()).unregisterOnReloadUpdatePackageDataListener(this);
	}

	@Override
	public void onReloadUpdatePackageDataListener() {
		this.onStart();
	}
}
