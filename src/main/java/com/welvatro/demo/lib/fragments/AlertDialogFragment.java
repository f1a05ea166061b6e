package com.welvatro.demo.lib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A {@link DialogFragment} subclass that displays text and buttons in the layout
 * to get some response.
 */
public class AlertDialogFragment extends DialogFragment implements
	DialogInterface.OnClickListener
{
	/**
	 * Not kept in the arguments, so after the fragment is recreated this is null until setListener
	 * is called again; every callback checks for null.
	 */
	protected DialogListener listener;
	protected Context ctx;

	public static final String ARG_TITLE_TEXT = "titleText";
	public static final String ARG_BODY_TEXT = "bodyText";
	public static final String ARG_POSITIVE_TEXT = "posBtnText";
	public static final String ARG_NEGATIVE_TEXT = "negBtnText";

	/** Shorthand method for creating an alert with only a positive button. */
	public static AlertDialogFragment newInstance(
		final String title,
		final String body,
		final String positiveLabel
	)
	{
		// A null negative label means onCreateDialog adds no negative button.
		return newInstance(title, body, positiveLabel, null);
	}

	/** Creates and returns the dialog-style fragment to display the question into. */
	public static AlertDialogFragment newInstance(
		final String title,
		final String body,
		final String positiveLabel,
		final String negativeLabel
	)
	{
		// Values go into the arguments bundle so they come back when the framework recreates the
		// fragment.
		Bundle args = new Bundle();

		args.putString(ARG_TITLE_TEXT, title);
		args.putString(ARG_BODY_TEXT, body);
		args.putString(ARG_POSITIVE_TEXT, positiveLabel);
		args.putString(ARG_NEGATIVE_TEXT, negativeLabel);

		AlertDialogFragment alert = new AlertDialogFragment();

		alert.setArguments(args);

		return alert;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		// Null until the host activity is created.
		ctx = this.getActivity().getApplicationContext();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Bundle args = this.getArguments();

		AlertDialog.Builder builder = new AlertDialog.Builder(
			this.getActivity(),
			this.getTheme()
		);

		String label = null;

		label = args.getString(ARG_POSITIVE_TEXT);

		// Only null omits a button; an empty label still adds one.
		if(label != null)
		{
			builder.setPositiveButton(label, this);
		}

		label = args.getString(ARG_NEGATIVE_TEXT);

		if(label != null)
		{
			builder.setNegativeButton(label, this);
		}

		builder.setCancelable(true);
		builder.setMessage(args.getString(ARG_BODY_TEXT));

		Dialog dialog = builder.create();

		dialog.setCancelable(true);
		dialog.setTitle(args.getString(ARG_TITLE_TEXT));

		return dialog;
	}

	public void setListener(final DialogListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		if(this.listener != null)
		{
			this.listener.onCancel(this, dialog);
		}

		// When the dialog is cancelled, the listener gets onCancel here and then onDismiss.
		super.onCancel(dialog);
	}

	/** {@inheritDoc} */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if(this.listener != null)
		{
			this.listener.onDismiss(this, dialog);
		}

		super.onDismiss(dialog);
	}

	/**
	 * runs when dialog button is pressed, passes info back to the listener
	 * via the <code>onButtonPressed</code> method in {@link DialogListener} interface
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int button)
	{
		if(this.listener != null)
		{
			// button is a DialogInterface.BUTTON_* value; the builder's buttons close the dialog
			// after this returns.
			this.listener.onButtonPressed(this, dialog, button);
		}
	}

}
