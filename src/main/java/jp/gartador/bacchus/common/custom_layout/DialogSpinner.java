/*
 * Spinner whose tap opens a SpinnerDialogFragment in place of the built-in popup, titled and made
 * cancelable from this object's fields, and handed this spinner so the fragment can reach it.
 * Besides the usual listener, a second listener is told of every setSelection call, even when the
 * position does not change.
 */
package jp.gartador.bacchus.common.custom_layout;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.bacchus.R;

public class DialogSpinner extends Spinner {
	AdapterView.OnItemSelectedListener itemSelectedListener;
	SpinnerDialogFragment dialog;
	private Context context;
	private String title = null;
	private boolean cancelable = true;
	
	public DialogSpinner(Context context) {
		super(context);
		this.context = context;
		// The dialog title defaults to the menu_settings string until setTitle replaces it.
		title = this.context.getResources().getString(R.string.menu_settings);
	}
	
	public void release() {
		context = null;
		if(dialog != null) {
			dialog = null;
		}
		itemSelectedListener = null;
	}
	
	@Override
	public boolean performClick() {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		dialog = new SpinnerDialogFragment();
		dialog.setArguments(bundle);

		dialog.setTitle(title);
		dialog.setSpinner(this);
		dialog.setCancelable(cancelable);
		dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "spinner");
		return true;
	}

	public void setOnItemSelectedEvenIfUnchangedListener(
			AdapterView.OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Runs on every call, even when position equals the current one, with null parent and view
		// and id 0.
		if(itemSelectedListener != null) {
			itemSelectedListener.onItemSelected(null, null, position, 0);
		}
	}
	
	public void setCancelable(boolean cancel) {
		this.cancelable = cancel ;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

}
