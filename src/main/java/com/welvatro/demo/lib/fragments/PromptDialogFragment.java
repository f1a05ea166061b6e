/*
 * Shows a prompt dialog with a text field, built in code rather than from a layout file.
 * newInstance stores every text in the arguments Bundle; onCreateDialog reads the title and
 * cancelability from it, and onCreateView builds the content. Button presses go to onClick, which
 * reports to the listener set by setListener and then closes the dialog. Cancel and dismiss events
 * are passed to that listener before the superclass handles them. getResponse reads the field from
 * the live dialog, so it works only while the dialog exists.
 */
package com.welvatro.demo.lib.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * A {@link DialogFragment} subclass that displays text and buttons in the layout
 * to get some response.
 */
public class PromptDialogFragment extends DialogFragment implements
	View.OnClickListener
{
	/**
	 * May stay null; every callback checks it before use.
	 */
	protected DialogListener listener;

	public static final String ARG_TITLE_TEXT = "titleText";
	public static final String ARG_BODY_TEXT = "bodyText";
	public static final String ARG_POSITIVE_TEXT = "posBtnText";
	public static final String ARG_NEGATIVE_TEXT = "negBtnText";
	/**
	 * Shown as the first line of the layout, above the body text.
	 */
	public static final String ARG_ERROR_TEXT = "errorText";
	public static final String ARG_INITIAL_INPUT = "initialInput";

	/** Creates and returns the dialog-style fragment to display the question into. */
	public static PromptDialogFragment newInstance(
		final String title,
		final String body,
		final String positiveLabel,
		final String negativeLabel,
		final String errorText,
		final String initialInput
	)
	{
		Bundle args = new Bundle();

		args.putString(ARG_TITLE_TEXT, title);
		args.putString(ARG_BODY_TEXT, body);
		args.putString(ARG_POSITIVE_TEXT, positiveLabel);
		args.putString(ARG_NEGATIVE_TEXT, negativeLabel);
		args.putString(ARG_ERROR_TEXT, errorText);
		args.putString(ARG_INITIAL_INPUT, initialInput);

		PromptDialogFragment alert = new PromptDialogFragment();

		alert.setArguments(args);

		return alert;
	}

	/** Sets cancelability and title on the dialog built by super. */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Bundle args = this.getArguments();

		// The dialog can be cancelled only when a negative label is present: with a null or ""
		// label the user has to leave through the positive button with some text entered.
		dialog.setCancelable(!TextUtils.isEmpty(args.getString(ARG_NEGATIVE_TEXT)));
		dialog.setTitle(args.getString(ARG_TITLE_TEXT));

		return dialog;
	}

	/** Dynamically creates and adds UI elements to the layout. */
	@Override
	public View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState
	)
	{
		Bundle args = this.getArguments();
		Context ctx = inflater.getContext();

		LayoutParams params = new LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		);

		LayoutParams wideParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		);

		// A vertical LinearLayout holds the views; a container, when given, receives it.
		LinearLayout layout = new LinearLayout(ctx);

		layout.setOrientation(LinearLayout.VERTICAL);

		TextView prompt = new TextView(ctx);
		prompt.setText(args.getString(ARG_ERROR_TEXT));

		TextView body = new TextView(ctx);
		body.setText(args.getString(ARG_BODY_TEXT));

		EditText input = new EditText(ctx);
		input.setText(args.getString(ARG_INITIAL_INPUT));
		// This fixed id is how getResponse finds the field again.
		input.setId(android.R.id.text1);

		LinearLayout buttons = new LinearLayout(ctx);
		// Weight 1.0 on each button splits the row evenly: one button fills it, two get half each.
		LayoutParams wideButtonParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT,
			1.0F
		);

		String posLabel = args.getString(ARG_POSITIVE_TEXT);

		if(!TextUtils.isEmpty(posLabel))
		{
			Button pos = new Button(ctx);

			pos.setText(posLabel);
			pos.setOnClickListener(this);
			// onClick reads this Integer back to tell the buttons apart.
			pos.setTag(Dialog.BUTTON_POSITIVE);

			buttons.addView(pos, wideButtonParams);
		}

		String negLabel = args.getString(ARG_NEGATIVE_TEXT);

		// As with the positive button, a null or empty label leaves the button out entirely.
		if(!TextUtils.isEmpty(negLabel))
		{
			Button neg = new Button(ctx);

			neg.setText(negLabel);
			neg.setOnClickListener(this);
			neg.setTag(Dialog.BUTTON_NEGATIVE);

			buttons.addView(neg, wideButtonParams);
		}

		// Padding values are raw pixels, not density-scaled.
		layout.setPadding(10, 0, 10, 10);
		layout.addView(prompt, params);
		layout.addView(body, params);
		layout.addView(input, wideParams);
		layout.addView(buttons, wideParams);

		return layout;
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
	public void onClick(final View view)
	{
		int button = ((Integer)view.getTag()).intValue();

		// don't dismiss the dialog if they didnt enter anything
		if(button == Dialog.BUTTON_POSITIVE &&
			TextUtils.isEmpty(this.getResponse()))
		{
			// Returning here keeps the dialog open and tells the listener nothing.
			return;
		}

		if(this.listener != null)
		{
			// The listener hears about the press before the dialog closes, so getResponse still
			// works inside that callback.
			this.listener.onButtonPressed(this, this.getDialog(), button);
		}

		// A positive press dismisses the dialog; a negative press cancels it, so onCancel also
		// reaches the listener.
		if(button != Dialog.BUTTON_NEGATIVE)
		{
			this.getDialog().dismiss();
		}
		else
		{
			this.getDialog().cancel();
		}
	}

	public String getResponse()
	{
		// getDialog is null before the dialog is created, so this call needs a showing dialog.
		EditText input = (EditText)
			this.getDialog().findViewById(android.R.id.text1);

		return input.getText().toString();
	}

}
