/*
 * Builds one of three Android widgets from the JSON description in mObj: a text Button when
 * "label" is present, a RadioButton when "radio_group" is present, and an ImageButton otherwise.
 * Images come from package assets through PackageContainer, and a decoded normal image sets mWidth
 * and mHeight to its pixel size. updateProps applies formatting and, in debug mode, a highlight
 * overlay. onTouch records the touch-down point and treats the matching ACTION_UP as a click only
 * when the finger moved less than swipeOverThreshold, in which case it runs the object's "action".
 */
package com.welvatro.demo.lib.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.PackageContainer;
import com.welvatro.util.Log;

import org.json.JSONObject;

public class CMButton extends CMView
{
	public static final String LOG_ID = "DAContent.Button";
	/**
	 * Touch-down coordinates, set on ACTION_DOWN and read on ACTION_UP to tell a tap from a swipe.
	 */
	private Float onTouchDownX = null;
	private Float onTouchDownY = null;
	/**
	 * Minimum down-to-up distance, in the event's coordinate units, that counts as a swipe; init
	 * overwrites it from "swipeOverThreshold" with the same default of 50.
	 */
	private double swipeOverThreshold = 50;

	public CMButton()
	{
		Log.i(LOG_ID, "CMButton()");
	}

	@Override
	protected void init()
	{
		super.init();
		Resources	res = mActivity.getResources();
		
		// Any exception here is only logged, so mView may stay unset and the size may keep earlier
		// values.
		try
		{
			String label  = mObj.optString("label", null);
			swipeOverThreshold = mObj.optDouble("swipeOverThreshold", 50);
			
			if (label != null)
			{
				Button btn;
				String img;
				
				Bitmap		bmp;

				btn = new Button(mActivity);
				btn.setText(label);
				btn.setTextSize((float)mObj.optDouble("font_size", 24));
				btn.setTextColor(mObj.optInt("font_color", Color.BLACK));
				btn.setBackgroundColor(mObj.optInt("bg_color", Color.TRANSPARENT));
				// "img_normal" takes precedence; "img" is the fallback name for the same image.
				img = mObj.optString("img_normal", mObj.optString("img", null));
				if (img != null)
				{
					bmp = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(img));
					// A file that fails to decode leaves the plain colored background and the
					// existing size.
					if (bmp != null)
					{
						btn.setBackgroundDrawable(new BitmapDrawable(res, bmp));
						mWidth = bmp.getWidth();
						mHeight = bmp.getHeight();
					}
				}
				mView = btn;
			}
			else
			{
				ImageButton imgBtn;
				RadioButton rgBtn;
				String rgname = mObj.optString("radio_group", null);
				String normal;
				String highlighted = null;
				String selected;
				Bitmap		norm, high, sel;

				// A "radio_group" name turns the object into a radio button regardless of which
				// image keys it has.
				if (rgname != null)
				{
					// This is actually a radio button.
					rgBtn = new RadioButton(mActivity);
					rgBtn.setBackgroundColor(Color.TRANSPARENT);
					normal = mObj.optString("img_normal", mObj.optString("img", null));

					selected = mObj.optString("img_selected", null);
					norm = sel = null;
					if (normal != null)
					{
						norm = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
						if (selected != null)
							sel = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(selected));
						
						if (norm != null)
						{
							// With both images, the drawable shows the selected image while
							// checked and the normal one otherwise.
							if (sel != null)
							{
								StateListDrawable   drawable = new StateListDrawable();
								BitmapDrawable		drawNorm = new BitmapDrawable(res, norm),
													drawSelected = new BitmapDrawable(res, sel);

								// A StateListDrawable uses the first entry whose states match, so
								// the checked entry is listed first.
								drawable.addState(new int[]{android.R.attr.state_checked}, drawSelected);
								drawable.addState(new int[]{-android.R.attr.state_checked}, drawNorm);
								rgBtn.setButtonDrawable(drawable);
							}
							else
							{
								rgBtn.setButtonDrawable(new BitmapDrawable(res, norm));
							}
							mWidth = norm.getWidth();
							mHeight = norm.getHeight();
						}
					}
					else
					{
						rgBtn.setBackgroundColor(Color.TRANSPARENT);
						rgBtn.setBackgroundDrawable(null);
					}
					setScaleType(rgBtn, mObj);
					// Without a parent there is no group to join, so the initial checked state is
					// left at the widget default.
					if (mParent != null)
					{
						boolean	checked;

						// Add ourself to a radio group and see if we're the selected
						// button.
						checked = mParent.addObjectToRadioGroup(rgname, this);
						Log.i(LOG_ID, "selected = " + checked);
						if (checked)
							rgBtn.setChecked(true);
						else
							rgBtn.setChecked(false);
					}
					mView = rgBtn;
				}
				else
				{
					// This is a normal image button.
					imgBtn = new ImageButton(mActivity);

					normal = mObj.optString("img_normal", mObj.optString("img", null));
					highlighted = mObj.optString("img_pressed", null);

					norm = high = null;
					if (normal != null)
					{
						norm = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(normal));
						if (highlighted != null)
							high = BitmapFactory.decodeFile(PackageContainer.resolveAssetPath(highlighted));
						
						if (norm != null)
						{
							// The pressed image is used only when the normal image also decoded; a
							// pressed image alone is ignored.
							if (high != null)
							{
								StateListDrawable   drawable = new StateListDrawable();
								BitmapDrawable		drawNorm = new BitmapDrawable(res, norm),
													drawHigh = new BitmapDrawable(res, high);

								drawable.addState(new int[]{android.R.attr.state_pressed}, drawHigh);
								drawable.addState(new int[]{-android.R.attr.state_pressed}, drawNorm);
								imgBtn.setImageDrawable(drawable);
							}
							else
							{
								imgBtn.setImageDrawable(new BitmapDrawable(res, norm));
							}
							mWidth = norm.getWidth();
							mHeight = norm.getHeight();

							imgBtn.setBackgroundColor(Color.TRANSPARENT);
						}
					}
					else
					{
						imgBtn.setBackgroundColor(Color.TRANSPARENT);
						imgBtn.setBackgroundDrawable(null);
					}
					setScaleType(imgBtn, mObj);
					mView = imgBtn;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}

	@Override
	public void updateProps(JSONObject obj)
	{
		super.updateProps(obj);
		try
		{
			// Formatting is applied only when the update carries a "formatting" key.
			if (obj.has("formatting"))
				applyFormatting(obj);

			if (Config.isDebugMode())
			{
				if (mView instanceof Button)
				{
					Button b = (Button)mView;
					// In debug mode, a Button whose text is "button", or an update with
					// "showOverlay" true, is drawn as a half-transparent yellow 4-pixel outline
					// with no text, making the touch area visible.
					if ("button".equals(b.getText()) || obj.optBoolean("showOverlay"))
					{
						PaintDrawable pd = new PaintDrawable(Color.YELLOW);
						pd.getPaint().setStyle(Paint.Style.STROKE);
						pd.getPaint().setStrokeWidth(4);
						pd.setShape(new RectShape());
						b.setBackground(pd);
						b.setText(null);
						b.setAlpha(0.5f);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Exception during updateProps():", e);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			onTouchDownX = event.getX();
			onTouchDownY = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			double distuptouch = upDownTouchDistance(onTouchDownX, onTouchDownY, event.getX(), event.getY());
			// Example: down at (10,10) and up at (40,50) gives sqrt(30*30 + 40*40) = 50, which
			// meets the default threshold, so the event is passed on as a swipe instead of a
			// click.
			if(distuptouch >= swipeOverThreshold)
			{
				Log.i(LOG_ID, "No button clicked more of a swipe. Down X: " + onTouchDownX + " down Y: " + onTouchDownY + " up X: "+ event.getX() + " up Y: " + event.getY());
				return super.onTouch(v, event);
			}
			try
			{
				// A tapped radio button clears the rest of its group first, so only this one ends
				// up checked.
				if (mView instanceof RadioButton)
				{
					// For radio buttons, clear all checks for the button group,
					// then set the check for this one.
					try
					{
						mParent.clearRadioGroup(mObj.getString("radio_group"));
					}
					catch (Exception e)
					{
						// Doesn't matter if clearing radio group fails.
					}
					((RadioButton)mView).setChecked(true);
				}
				// A disabled button still updates its radio state but does not run its action.
				if (!mDisabled)
				{
					Log.i(LOG_ID, "You clicked the button " + mObj.toString());
					doAction(mObj.get("action"));
				}
				else
					Log.i(LOG_ID, "clicked, disabled: " + mObj.toString());
			}
			catch (Exception e)
			{
				Log.i(LOG_ID, e.toString());
			}
			// Returning true consumes the ACTION_UP once it has been handled as a click, even when
			// the action threw.
			return true;
		}
		return super.onTouch(v, event);
	}
	/**
	 * Straight-line distance between the down and up points.
	 */
	private double upDownTouchDistance(float x1, float y1, float x2, float y2)
	{
		return Math.sqrt(Math.abs(x1-x2)*Math.abs(x1-x2)
				+ Math.abs(y1-y2)*Math.abs(y1-y2));
	}
}
