/*
 * Shows the items of a given Spinner as a list inside an AlertDialog; tapping a row selects that
 * position on the spinner and closes the dialog. The caller must hand over the spinner through
 * setSpinner before the fragment is created, and the dialog's message comes from the "title"
 * argument read in onCreate. onDetach drops the held references.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.SnsDialogFragment;

public class SpinnerDialogFragment extends DialogFragment {
	private String tag = "SpinnerDialogFragment";
	private SnsDialogFragment.ShareListener itemListener = null;
	private Spinner spinner = null;
	private String title = null;
	Resources resources;

	public void setSpinner(Spinner spinner){
		this.spinner = spinner;
	}

	public void setTitle(String title){
		this.title = title;
	}

	@Override
	public void onCreate(Bundle onSavedInstance) {
		super.onCreate(onSavedInstance);
		// Made again by the system (e.g. on rotation) without setSpinner: nothing to list, so close.
		if (spinner == null) {
			setShowsDialog(false);
			dismiss();
			return;
		}
		resources = getActivity().getResources();
		// Overwrites any value passed to setTitle, so the message shown is always the "title"
		// argument.
		this.title = getArguments().getString("title");
	}

	@Override
	public Dialog onCreateDialog(Bundle arg0) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.fragment_custom_spinner_dialog, null);
		ListView listView = (ListView)layout.findViewById(R.id.listView1);
		// The list reuses the spinner's own adapter, so rows and positions match the spinner
		// exactly; the cast needs that adapter to also implement ListAdapter.
		listView.setAdapter((ListAdapter) this.spinner.getAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int which, long arg3) {
				// Because both views share one adapter, the clicked list position is the same
				// index on the spinner.
				spinner.setSelection(which);
				dismiss();
			}
		});
		builder.setView(layout);
		builder.setMessage(title);
		return builder.create();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Releases the spinner, resources and listener so the fragment holds no views once
		// detached.
		itemListener = null;
		resources = null;
		spinner = null;
	}
}
