/*
 * Wraps an Android View described by the JSON object mObj: it positions the view with absolute
 * layout params and routes touch, gesture, navigation-bar and S Pen hover events to doAction.
 * postInit must run after mView, mWidth and mHeight are set, because it dereferences mView and
 * builds the first layout from them. updateProps later applies property changes such as
 * visibility, relayout, animation, scale, alpha, pivot and z-order to the same view. makeLayout
 * turns x, y, w, h and align into pixels, using the display size, the scene orientation and config
 * flags. The gesture callbacks read mObj's "ongesture" object each time to choose which action to
 * run.
 */
package com.welvatro.demo.lib.widgets;

import android.animation.Animator;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatro.demo.lib.AnimatorUtils;
import com.welvatro.demo.lib.Config;
import com.welvatro.demo.lib.DAContent;
import com.welvatro.demo.lib.MiscHelper;
import com.welvatro.util.Log;
import com.welvatro.util.OSUtils;
import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenHoverListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CMView stands in for View when we need additional
 * properties or behavior.
 */
public class CMView extends DAContent implements GestureDetector.OnGestureListener, View.OnTouchListener {
	public static final String LOG_ID = "DAContent.View";

	/**
	 * Created only in postInit when mObj has "ongesture"; stays null otherwise, which is why the
	 * touch listener checks it.
	 */
	protected GestureDetector mGestureScanner;
	/**
	 * Must be non-null before postInit runs; updateProps checks it, but the other methods
	 * dereference it directly.
	 */
	protected View mView;
	protected Drawable mBgDrawable;

	/**
	 * Content size handed to makeLayout; zero means fall back to the full reference size unless
	 * the description gives "w" or "h".
	 */
	protected int mWidth;
	protected int mHeight;

	public CMView() {
		Log.i(LOG_ID, "CMView()");
	}

	protected void init() {
		super.init();
	}

	@SuppressWarnings("deprecation")
	public void postInit() {
		// When "gpu_accel" is missing, the layer type is left untouched; when it is present, true
		// selects a hardware layer and anything else a software layer.
		if (mObj.has("gpu_accel")) {
			boolean enableAccel = mObj.optBoolean("gpu_accel", false);
			if(enableAccel)
				mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else
				mView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// A view holds one OnTouchListener, so this forwarding to the scene is replaced below when
		// "ongesture" is present.
		mView.setOnTouchListener(this);

		try {
			if (mObj.optBoolean("trigger_on_reveal_navigation", false)) {
				mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						// Fires only while the scene is active and the HIDE_NAVIGATION bit is
						// clear, that is, when the navigation bar has come back into view.
						if (mScene.isActive() && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							try {
								doAction(mObj.get("action"));
							} catch (Exception e) {
								Log.i(LOG_ID, e.toString());
							}
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}

		// Uses mObj itself as the layout description, with mWidth and mHeight as the content size.
		mView.setLayoutParams(makeLayout(mObj, mWidth, mHeight));

		try {
			if (mObj.has("ongesture")) {
				mGestureScanner = new GestureDetector(mView.getContext(), this);
				// From here on, touches on this view go to the gesture detector instead of
				// onTouch, so the scene no longer receives them through this view.
				mView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						if (mGestureScanner != null)
							return mGestureScanner.onTouchEvent(event);
						else
							return false;
					}
				});
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}

		try {
			final JSONObject hover = mObj.optJSONObject("onhover");

			if (hover != null) {
				SPenEventLibrary spenlib = new SPenEventLibrary();
				spenlib.setSPenHoverListener(mView, new SPenHoverListener() {
					@Override
					public boolean onHover(View v, MotionEvent event) {
						try {
							if (mScene.isActive()) {
								int actionMasked = event.getActionMasked();
								if (actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
									if (hover.has("start")) {
										doAction(hover.get("start"));
									}
								} else if (actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
									if (hover.has("stop")) {
										doAction(hover.get("stop"));
									}
								}
							}
						} catch (Exception e) {
							Log.e(LOG_ID, "Caught exception: ", e);
						}

						// Reports every hover event as handled, whether or not an action ran.
						return true;
					}

					@Override
					public void onHoverButtonDown(View v, MotionEvent event) {
						try {
							if (mScene.isActive()) {
								if (hover.has("button_down")) {
									doAction(hover.get("button_down"));
								}
							}
						} catch (Exception e) {
							Log.e(LOG_ID, "Caught exception: ", e);
						}
					}

					@Override
					public void onHoverButtonUp(View v, MotionEvent event) {
						Log.i(LOG_ID, "onHoverButtonUp()");
						try {
							if (mScene.isActive()) {
								if (hover.has("button_up")) {
									doAction(hover.get("button_up"));
								}
							}
						} catch (Exception e) {
							Log.e(LOG_ID, "Caught exception: ", e);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}

	@Override
	public void updateProps(JSONObject props) {
		Log.i(LOG_ID, "updateProps(): " + props);
		super.updateProps(props);
		try {
			if (mView != null) {
				if (props.has("visible")) {
					boolean show = mEval.boolValue(mEval
							.eval(props.opt("visible")));
					// For video, the background drawable is restored first and GONE is posted with
					// a 1 ms delay instead of being applied at once.
					if (mType.equals("video") && !show) {
						// Video widgets are hidden with a short delay.
						mView.setBackgroundDrawable(mBgDrawable);
						mView.postDelayed(new Runnable() {
							@Override
							public void run() {
								mView.setVisibility(View.GONE);
							}
						}, 1);
					} else {
						mView.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				}
				// Processed after "visible", so when both keys are present this one decides the
				// outcome; for example "invisible": false makes a view VISIBLE even if "visible"
				// was false.
				if (props.has("invisible")) {
					boolean hide = mEval.boolValue(mEval
							.eval(props.opt("invisible")));
					mView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
				}
				if (props.has("relayout")) {
					mView.setLayoutParams(makeLayout(
							props.optJSONObject("relayout"), mWidth, mHeight));
				}
				if (props.has("animate")) {
					JSONObject ainfo = props.getJSONObject("animate");
					Animator animator = AnimatorUtils.prepareAnimation(mView,
							ainfo);
					// "autostart" defaults to true; a null animator means prepareAnimation
					// produced nothing to run.
					if (animator != null
							&& ainfo.optBoolean("autostart", true))
						animator.start();
				}
				if (props.has("scale")) {
					// The single "scale" value is applied to both axes.
					mView.setScaleX((float) props.optDouble("scale", 1.0));
					mView.setScaleY((float) props.optDouble("scale", 1.0));
				}
				if (props.has("alpha")) {
					mView.setAlpha((float) props.optDouble("alpha", 1.0));
				}
				if (props.has("pivot")) {
					final String pivot = props.optString("pivot");

					// Deferred only when both dimensions are zero, so the pivot is computed after
					// a later layout pass instead of from a zero size.
					if (mView.getWidth() == 0 && mView.getHeight() == 0) {
						Log.i(LOG_ID,
								"delaying pivot setting, we don't have dimensions yet");
						mView.postDelayed(new Runnable() {
							@Override
							public void run() {
								setPivot(pivot);
							}
						}, 1);
					} else
						setPivot(pivot);
				}
				if (props.has("z-order")) {
					// Only "front" has an effect; any other value is ignored.
					if (props.optString("z-order").equals("front"))
						mView.bringToFront();
				}
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Exception during updateProps():", e);
		}
	}

	/**
	 * Needs mView to be a TextView, otherwise a ClassCastException is caught and logged; a missing
	 * "formatting" key is logged as a JSONException. "html" re-parses the text already in the
	 * view.
	 */
	public void applyFormatting(JSONObject format) {
		try {
			TextView tv = (TextView) mView;
			String formatting = format.getString("formatting");
			if ("html".equals(formatting)) {
				if (tv.getText() != null) {
					tv.setText(OSUtils.fromHtml(tv.getText().toString()));
				}
			} else if ("bold".equals(formatting)) {
				tv.setTypeface(null, android.graphics.Typeface.BOLD);
			} else if ("italic".equals(formatting)) {
				tv.setTypeface(null, android.graphics.Typeface.ITALIC);
			} else if ("bold_italic".equals(formatting)) {
				tv.setTypeface(null, android.graphics.Typeface.BOLD_ITALIC);
			} else {
				Log.w(LOG_ID, "Unknown value for \"formatting\" property: "
						+ formatting);
			}
		} catch (JSONException ex) {
			Log.w(LOG_ID, "Invalid value for \"formatting\" property.", ex);
		} catch (ClassCastException ex) {
			Log.w(LOG_ID, "Can't apply formatting property to view class "
					+ mView.getClass().toString());
		}
	}

	public View getView() {
		return mView;
	}

	/**
	 * Fractions of the current size: (0.5, 0.5) on a 200x100 view gives a pivot of (100, 50).
	 */
	void setPivot(float fx, float fy) {
		View view = mView;
		view.setPivotX(fx * view.getWidth());
		view.setPivotY(fy * view.getHeight());
	}

	/**
	 * An empty string means top-left; otherwise "left"/"right" and "top"/"bottom" select an edge,
	 * and anything else centres that axis. "bottom right" on 200x100 gives (200, 100), and
	 * "center" gives (100, 50).
	 */
	void setPivot(String pos) {
		if (pos.equals("") || pos.contains("left"))
			mView.setPivotX(0);
		else if (pos.contains("right"))
			mView.setPivotX(mView.getWidth());
		else
			mView.setPivotX(mView.getWidth() / 2.0f);
		if (pos.equals("") || pos.contains("top"))
			mView.setPivotY(0);
		else if (pos.contains("bottom"))
			mView.setPivotY(mView.getHeight());
		else
			mView.setPivotY(mView.getHeight() / 2.0f);
	}

	public void setScaleType(View vw, JSONObject desc) {
		if (vw instanceof ImageView) {
			ImageView iv = (ImageView) vw;
			try {
				// Defaults to "fit_center" when the description sizes the view; only "fit_center"
				// changes the ImageView, so any other mode leaves its scale type as it was.
				String mode = desc
						.optString(
								"scale",
								desc.has("w") || desc.has("h") ? "fit_center"
										: "none");
				if (mode.equals("fit_center")) {
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setAdjustViewBounds(true);
				}
			} catch (Exception ex) {
			}
		}
	}

	// Values between -0.5 and 1.5 are fractions of ref; others are absolute.
	private int value(String field, JSONObject obj, int ref) {
		// With ref 800, 0.5 gives 400 and -0.25 gives -200, while 100 stays 100 pixels; 1 means
		// the full ref and 2 means 2 pixels. A missing field gives NaN here and then optInt's 0.
		double x = obj.optDouble(field);
		if (!Double.isNaN(x) && x <= 1.5 && x >= -0.5)
			return (int) (x * ref);
		return obj.optInt(field);
	}

	private boolean autodetectNativeLandscape() {
		WindowManager wm = mActivity.getWindowManager();
		android.content.res.Configuration config = mView.getContext()
				.getResources().getConfiguration();
		int rotation = wm.getDefaultDisplay().getRotation();
		// True when the device's natural orientation is landscape: upright or upside down yet
		// reporting landscape, or turned a quarter yet reporting portrait.
		return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						&& config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	protected ViewGroup.LayoutParams makeLayout(JSONObject layoutDesc, int contentWidth,
			int contentHeight) {
		ViewGroup.LayoutParams layout = mScene.getLayoutParams();
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = MiscHelper.getDisplaySize(mActivity, mController);
		int deviceOrientation = display.getRotation();
		boolean deviceIsPortrait = (deviceOrientation == Surface.ROTATION_0 || deviceOrientation == Surface.ROTATION_180);
		boolean onlyLandscape = Config.getBoolean("native_landscape");
		// Force native landscape on this device.
		if (TextUtils.equals(Build.PRODUCT, "gview2lteuc")) {
			onlyLandscape = true;
		}
		Log.i(LOG_ID, "nativeLandscape == " + onlyLandscape);
		Log.i(LOG_ID, "Build.PRODUCT == " + Build.PRODUCT);
		if (!onlyLandscape) {
			if (Config.getBoolean("native_orientation_detect"))
				onlyLandscape = autodetectNativeLandscape();
		}
		// Normalises the display size so autoWidth is the side that is horizontal at rotation 0.
		int autoWidth = (deviceIsPortrait) ? size.x : size.y;
		int autoHeight = (deviceIsPortrait) ? size.y : size.x;
		// Convert as necessary for native orientation (swaps width and height).
		if (mScene.isLandscape() != onlyLandscape) {
			// Swap idiom: autoHeight takes the old width inside the expression, and multiplying by
			// 0 leaves autoWidth with the old height, so 1080x1920 becomes 1920x1080.
			autoWidth = autoHeight + (autoHeight = autoWidth) * 0;
		}
		// Scene layout params with positive sizes take precedence over any display-derived size.
		if (layout != null && layout.width > 0 && layout.height > 0) {
			autoWidth = layout.width;
			autoHeight = layout.height;
		}
		String align = layoutDesc.optString("align", "");
		int x, y, w, h;
		x = value("x", layoutDesc, autoWidth);
		y = value("y", layoutDesc, autoHeight);
		// Precedence: the "w" field first, then a nonzero contentWidth argument, then the full reference
		// width. Height below follows the same rule.
		if (layoutDesc.has("w"))
			w = value("w", layoutDesc, autoWidth);
		else if (contentWidth != 0)
			w = contentWidth;
		else
			w = autoWidth;
		if (layoutDesc.has("h"))
			h = value("h", layoutDesc, autoHeight);
		else if (contentHeight != 0)
			h = contentHeight;
		else
			h = autoHeight;
		// With x=1000 and w=200, "right" gives x=800 and any other non-empty value without "left"
		// gives x=900; integer division rounds an odd width down.
		if (!align.equals("") && !align.contains("left"))
			x -= w / (align.contains("right") ? 1 : 2);
		if (!align.equals("") && !align.contains("top"))
			y -= h / (align.contains("bottom") ? 1 : 2);
		return new AbsoluteLayout.LayoutParams(w, h, x, y);
	}

	// View.OnTouchListener interface method.
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the event is not consumed and the view still handles it normally.
		mScene.onTouchEvent(event);
		return false;
	}

	// GestureDetector.OnGestureListener interface methods.

	public boolean onFling(MotionEvent me1, MotionEvent me2, float vX, float vY) {
		JSONObject gestures = mObj.optJSONObject("ongesture");
		if (gestures != null) {
			JSONArray action = null;
			float absVX = Math.abs(vX), absVY = Math.abs(vY);
			// Velocities are in pixels per second: vX=-1500 with vY=300 picks "swipe_left". Slower
			// flings, or a missing direction key, fall back to the generic "swipe" action.
			if (absVX > 1000 || absVY > 1000) {
				if (absVX > absVY)
					action = gestures.optJSONArray((vX > 0) ? "swipe_right"
							: "swipe_left");
				else
					action = gestures.optJSONArray((vY > 0) ? "swipe_down"
							: "swipe_up");
			}
			if (action == null)
				action = gestures.optJSONArray("swipe");
			if (action != null)
				doAction(action);
		}
		return true;
	}

	/**
	 * Returning true marks ACTION_DOWN as handled, so the touch listener consumes it and later
	 * events reach the detector for flings and taps.
	 */
	public boolean onDown(MotionEvent me) {
		return true;
	}

	public boolean onScroll(MotionEvent me1, MotionEvent me2, float x, float y) {
		return true;
	}

	public boolean onSingleTapUp(MotionEvent me) {
		JSONObject gestures = mObj.optJSONObject("ongesture");
		if (gestures != null) {
			// "up" takes precedence, with "touch" as the fallback key.
			JSONArray action = gestures.optJSONArray("up");
			if (action == null)
				action = gestures.optJSONArray("touch");
			if (action != null)
				doAction(action);
		}
		return true;
	}

	public void onLongPress(MotionEvent me) {
	}

	public void onShowPress(MotionEvent me) {
	}
}
