package com.welvatro.demo.lib.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;

/** Defines the type of callback that dialogs should have. */
public interface DialogListener
{
	/**
	 * button is a Dialog.BUTTON_* constant; dialogue is the fragment and dialog the window it
	 * shows.
	 */
	public void onButtonPressed(
		final DialogFragment dialogue,
		final DialogInterface dialog,
		final int button
	);

	/** Called when the dialog was explicitly dismissed. */
	public void onDismiss(
		final DialogFragment dialogue,
		final DialogInterface dialog
	);

	/** Called when the dialog was cancelled. */
	public void onCancel(
		final DialogFragment dialogue,
		final DialogInterface dialog
	);
}
