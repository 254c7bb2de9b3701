/*
 * Wraps an already built Dialog so a FragmentManager can show it, and passes cancel events to an
 * optional listener. newInstance stores both on a retained fragment, and onCreateDialog returns
 * that stored Dialog.
 */
package com.amazon.geo.mapsv2.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
	private Dialog mDialog;
	private DialogInterface.OnCancelListener mCancelListener;

	public static ErrorDialogFragment newInstance(Dialog d) {
		return newInstance(d, null);
	}

	public static ErrorDialogFragment newInstance(Dialog d, DialogInterface.OnCancelListener onCancel) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		fragment.mDialog = d;
		fragment.mCancelListener = onCancel;
		// Retaining the instance keeps mDialog and mCancelListener, which are never saved to a
		// Bundle, when the activity is recreated.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener is null when the one-argument newInstance was used, so cancelling then does
		// nothing extra.
		if (mCancelListener != null) {
			mCancelListener.onCancel(dialog);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return mDialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
}
