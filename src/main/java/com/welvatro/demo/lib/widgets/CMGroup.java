/*
 * Builds a container view from a JSON description held in mObj and fills it with child objects
 * created through DAContent.create. init picks the container class from the "layout" string, then
 * buildGroup creates, attaches and indexes the children, either at once or on a posted task when
 * the group starts hidden. updateProps forwards a "scroller" or "scrollerPOS" object to whichever
 * scrolling container was built. The two nested snapping containers show their children as
 * full-size pages, handle drag and fling themselves with a Scroller, and run per-page JSON action
 * lists through the owning CMView once a page change settles.
 */
package com.welvatro.demo.lib.widgets;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.welvatro.demo.lib.DAContent;
import com.welvatro.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMGroup extends CMView {
    public final static String LOG_ID = "DAContent.Group";
    protected ViewGroup mWidget;

    public CMGroup() {
        super();
        Log.i(LOG_ID, "CMGroup()");
    }
    
    /**
     * Chooses the widget and then builds the children, so mWidget must be set before buildGroup
     * runs, since buildGroup adds each child view to it.
     */
    protected void init() {
        super.init();

        try {
         
        	// The checks run in order on substrings. "linear_horizontal" gives a horizontal
        	// LinearLayout, "horizontal_scroll" gives MyHorizontalScrollView, and a missing key or
        	// an unmatched value falls through to AbsoluteLayout.
        	String layout = mObj.optString("layout");
            if(layout.contains("linear")) {
            	mWidget = new LinearLayout(mActivity);
            	LinearLayout widget = (LinearLayout)mWidget;
            	widget.setOrientation(layout.contains("horiz") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            	
            } else if (layout.contains("scroll")) {
                if (layout.contains("horiz"))
                	mWidget = new MyHorizontalScrollView(mActivity, this);
                else 
                	mWidget = new MyScrollView(mActivity, this);

                // Only "none" and "show" change the scroll bars. "fade", the default, and any
                // unknown value keep the platform's fading bars.
                String scrollbar = mObj.optString("scrollbar", "fade");
                if (scrollbar.equals("none")) {
                	mWidget.setVerticalScrollBarEnabled(false);
                	mWidget.setHorizontalScrollBarEnabled(false);
                }
                else if (scrollbar.equals("show"))
                	mWidget.setScrollbarFadingEnabled(false);
                else if (scrollbar.equals("fade")) {
                    // default
                }
            } else if (layout.contains("snap_horizontal")) {
            	// "snap_horizontal" and "snap_vertical" contain no "scroll", so these branches are
            	// still reachable after the "scroll" test above.
            	mWidget = new SnappingHorizontalScrollView(mActivity, this);
            } else if (layout.contains("snap_vertical")) {
            	mWidget = new SnappingVerticalScrollView(mActivity, this);
            } else {
                mWidget = new AbsoluteLayout(mActivity);
            }

            if (mWidget != null) {
            	// A group counts as visible only when "invisible" is false and "visible" is true.
            	// Otherwise its children are built on a task posted to the widget about 1 ms
            	// later, not during init.
            	if (!mObj.optBoolean("invisible", false) && mObj.optBoolean("visible", true)) {
            		buildGroup();
            	} else {
            		final CMGroup that = this;
            		// The anonymous Runnable captures the group through that, so buildGroup runs
            		// on this same instance when the message is handled.
            		mWidget.postDelayed(new Runnable() {
            			public void run() {
            				that.buildGroup();
            			}
            		}, 1);
            	}
            }
            
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}

    	// mView is assigned even if an exception left mWidget null, so callers of the view can
    	// receive null here.
    	mView = mWidget;
    }
    
    /**
     * Plain vertical scroll container that turns scroll position changes into the owner's
     * onscroll* action lists.
     */
    public class MyScrollView extends ScrollView {
    	/**
    	 * Owner whose mObj supplies the action lists and whose doAction runs them.
    	 */
    	CMView obj;
    	
		public MyScrollView(Context context, CMView obj) {
			super(context);
			this.obj = obj;
		}

        /**
         * Exactly one event fires per change, chosen in order: top, bottom, then direction. With a
         * view height of 800 and a child height of 2000, t = 1200 hits the bottom case because 800
         * + 1200 equals 2000.
         */
        @Override
    	public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Horizontal-only changes leave t unchanged and fire nothing.
            if(t != oldt) {
	        	View v = this.getChildAt(0);
	            if(v != null) {
	                // Reaching the top takes precedence over direction, so a scroll up that lands
	                // on 0 fires onscrolltop and not onscrollup.
	                if(t == 0) {
	                    if(obj.mObj.has("onscrolltop")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrolltop"));
	                    }
	                } else if (this.getHeight() + t == v.getHeight()) {
	                    if(obj.mObj.has("onscrollbottom")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrollbottom"));
	                    }
	                } else if (t > oldt) {
	                    if(obj.mObj.has("onscrolldown")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrolldown"));
	                    }
	                } else if (t < oldt) {
	                    if(obj.mObj.has("onscrollup")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrollup"));
	                    }
	                }

	            }
            }
        }
        
        /**
         * Jumps to the vertical offset given by "position", in pixels, animating only when
         * "animated" is true. Without "position" nothing happens.
         */
        public void setScrollerProps(JSONObject jobj) {
        	if (jobj.has("position")) {
        		int pos = jobj.optInt("position", 0);
        		if (jobj.optBoolean("animated", false))
        			smoothScrollTo(0, pos);
        		else
        			scrollTo(0, pos);
        	}
        }
    }
    
    /**
     * Horizontal twin of MyScrollView. It reuses the same top, bottom, down and up keys for the
     * left edge, right edge, rightward and leftward movement.
     */
    public class MyHorizontalScrollView extends HorizontalScrollView {
    	CMView obj;
    	
		public MyHorizontalScrollView(Context context, CMView obj) {
			super(context);
			this.obj = obj;
		}

        /**
         * Works like the vertical version with l and widths. With a width of 1080 and a child
         * width of 3000, l = 1920 fires onscrollbottom.
         */
        @Override
    	public void onScrollChanged(int l, int t, int oldl, int oldt) {
            if(l != oldl) {
	        	View v = this.getChildAt(0);
	            if(v != null) {
	                if(l == 0) {
	                    if(obj.mObj.has("onscrolltop")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrolltop"));
	                    }
	                } else if (this.getWidth() + l == v.getWidth()) {
	                    if(obj.mObj.has("onscrollbottom")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrollbottom"));
	                    }
	                } else if (l > oldl) {
	                    if(obj.mObj.has("onscrolldown")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrolldown"));
	                    }
	                } else if (l < oldl) {
	                    if(obj.mObj.has("onscrollup")) {
	                    	obj.doAction(obj.mObj.optJSONArray("onscrollup"));
	                    }
	                }

	            }
            }
        }
        
        /**
         * "position" here is an x offset in pixels. The y offset stays 0.
         */
        public void setScrollerProps(JSONObject jobj) {
        	if (jobj.has("position")) {
        		int pos = jobj.optInt("position", 0);
        		if (jobj.optBoolean("animated", false))
        			smoothScrollTo(pos, 0);
        		else
        			scrollTo(pos, 0);
        	}
        }
    }
    
    
	/**
	 * Applies the base properties first, then routes the nested scroll object by container type.
	 * Plain scroll views read "scroller", while snapping views read "scrollerPOS". getJSONObject
	 * throws when the value is not an object, and that exception is caught and logged below.
	 */
	public void updateProps(JSONObject jobj) {
		super.updateProps(jobj);
		try {
			// The instanceof checks make keys meant for another container type a silent no-op, for
			// example "scroller" on a snapping view.
			if(jobj.has("scroller") && mView instanceof MyScrollView) {
				MyScrollView sv = (MyScrollView)mView;
				sv.setScrollerProps(jobj.getJSONObject("scroller"));
			}
			if(jobj.has("scroller") && mView instanceof MyHorizontalScrollView) {
				MyHorizontalScrollView sv = (MyHorizontalScrollView)mView;
				sv.setScrollerProps(jobj.getJSONObject("scroller"));
			}
			// Snapping views take "scrollerPOS" and interpret it as page commands, not pixel
			// offsets.
			if(jobj.has("scrollerPOS") && mView instanceof SnappingHorizontalScrollView) {
				SnappingHorizontalScrollView sv = (SnappingHorizontalScrollView)mView;
				sv.setScrollerProps(jobj.getJSONObject("scrollerPOS"));
			}
			if(jobj.has("scrollerPOS") && mView instanceof SnappingVerticalScrollView) {
				SnappingVerticalScrollView sv = (SnappingVerticalScrollView)mView;
				sv.setScrollerProps(jobj.getJSONObject("scrollerPOS"));
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
	}
    
    /**
     * Children are added in array order, which for the snapping containers is also page order, so
     * index i in "objects" becomes page i.
     */
    void buildGroup() {
        JSONArray objs = mObj.optJSONArray("objects");
        if(objs != null) {
        	// The id map is replaced on every call, so ids from an earlier build are dropped. A
        	// missing "objects" array leaves the previous map untouched.
        	mIdMap = new HashMap<String, DAContent>();
            for(int idx = 0; idx < objs.length(); idx++) {
            	try {
	            	// Each child is created inside its own try, so one bad entry is logged and
	            	// skipped while the remaining children are still built.
	            	DAContent c = DAContent.create(mActivity, mController, mScene, this, objs.getJSONObject(idx));
	            	c.setParent(this);

	            	// Non-view content is still created and indexed by id but adds nothing to the
	            	// widget.
	            	if (c instanceof CMView) {
	            		View v = ((CMView)c).getView();
	            		if (v != null) {
	            			Log.i(LOG_ID, "added view: " + v);
	            			mWidget.addView(v);
	            		} else {
	            			Log.i(LOG_ID, "group child no view: " + c);
	            		}
	            	} else Log.i(LOG_ID, "c != CMView");
	            	
	            	// With duplicate ids, HashMap.put keeps the last child, so later entries
	            	// shadow earlier ones in lookups.
	            	String id = c.getId();
	            	if ((id != null) && (c != null)) {
	                	mIdMap.put(id, c);
	            	}
	                Log.i(LOG_ID, "added object: " + (id==null?"null":id) + " = " + (c==null?"null":c));
            	} catch(Exception e) {
	                	Log.i(LOG_ID, e.toString());
            		Log.e(LOG_ID, "Caught exception: ", e);
            	}
            }
        	Log.i(LOG_ID, "buildGroup: mIdMap = " + mIdMap.toString());
        }
    }

    
	/**
	 * Pager that lays its children side by side, each as wide as itself, and snaps the scroll
	 * offset to whole pages. Touch drags move the content directly, and release picks a page by
	 * fling speed or drag distance. A Scroller animates the snap, and computeScroll commits the
	 * new page and fires its forward or backward actions.
	 */
	public static final class SnappingHorizontalScrollView extends ViewGroup {
	    private static final int INVALID_SCREEN = -1;
	    /**
	     * Scaled by display density in init. At density 2.0 a fling must exceed 1200 px/s to
	     * change pages.
	     */
	    private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;

	    /**
	     * Divisor of the page width. A slow drag must go past a quarter page, for example 270 px
	     * on a 1080 px page, to move to the neighbour.
	     */
	    private static final int FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE = 4;

	    /**
	     * Duration for a full-page move. Shorter moves get a proportional share in switchToScreen.
	     */
	    private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;

	    /**
	     * Gesture states shared by the intercept and touch handlers. A vertical state makes this
	     * view leave the gesture to its children.
	     */
	    private static final int TOUCH_STATE_REST = 0;
	    private static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
	    private static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;

	    private static final int VELOCITY_UNIT_PIXELS_PER_SECOND = 1000;

	    private Scroller scroller;
	    CMView obj;

	    /**
	     * Arrays indexed by page. Entry i is the action list run on arriving at page i going
	     * forward or backward.
	     */
	    private JSONArray screenActionsForward;
	    private JSONArray screenActionsBackward;
	    /**
	     * Set until the first measure, which jumps straight to the start page with no animation.
	     */
	    private boolean firstLayout = true;
	    
	    private VelocityTracker vvelocityTracker;

	    private int currentScreen;
	    /**
	     * Target page of a running snap. INVALID_SCREEN means no page change is waiting for
	     * computeScroll to commit.
	     */
	    private int nextScreen = INVALID_SCREEN;  
	    private int densityAdjustedSnapVelocity;
	    private int touchSlop;
	    private int maximumVelocity;
	    
	    private float lastMotionX;
	    private float lastMotionY;

	    private int touchState = TOUCH_STATE_REST;
	    /**
	     * Width from the previous measure, used to detect size changes that must re-align the
	     * offset to whole pages.
	     */
	    private int lastSeenLayoutWidth = -1;

		public SnappingHorizontalScrollView(Context context, CMView obj) {
			super(context);
			this.obj = obj;
			init();
		}

		/**
		 * Runs from the constructor, so obj.mObj must already be filled in. The start page's
		 * forward action fires here, before any layout.
		 */
		private void init() {
	        scroller = new Scroller(getContext());
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
	             .getDefaultDisplay().getMetrics(metrics);
	        // Converts the dip threshold to pixels for this screen, so flings feel the same across
	        // densities.
	        densityAdjustedSnapVelocity =
	            (int) (metrics.density * SNAP_VELOCITY_DIP_PER_SECOND);
	        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
	        touchSlop = configuration.getScaledTouchSlop();
	        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	        
	        try {
				// getJSONArray throws when the key is missing. A missing forward list therefore
				// also skips reading the backward list, and the exception is only printed, so both
				// lists stay null.
				screenActionsForward = obj.mObj.getJSONArray("screen_actions_forward");
				screenActionsBackward = obj.mObj.getJSONArray("screen_actions_backward");
			} catch (JSONException e) {
				e.printStackTrace();
			}       
	        
	        // The start page is not clamped here. It is only aligned to a page when measured, and
	        // later switches clamp to the child count.
	        currentScreen = obj.mObj.optInt("position", 0);
	        doScreenActionForward(currentScreen);
	    }
	    
	    /**
	     * Each page must be exactly this view's size, so both specs must be EXACTLY. Wrap or
	     * unbounded specs throw.
	     */
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	        final int width = MeasureSpec.getSize(widthMeasureSpec);
	        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	        // With an AT_MOST or UNSPECIFIED width, for example wrap_content, measuring fails with
	        // an exception.
	        if (widthMode != MeasureSpec.EXACTLY) {
	            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
	        }

	        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        if (heightMode != MeasureSpec.EXACTLY) {
	            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
	        }

	        // The children are given the same width and height as this view
	        final int count = getChildCount();
	        for (int i = 0; i < count; i++) {
	            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
	        }

	        // The first measure jumps directly, for example page 2 at width 1080 gives scrollX
	        // 2160.
	        if (firstLayout) {
	            scrollTo(currentScreen * width, 0);
	            firstLayout = false;
	        } else if (width != lastSeenLayoutWidth) { // Width has changed
	        	// Pages are as wide as this view, so the offset uses the new width.
	        	nextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
	        	// On a width change the current page is re-targeted at the new width with a
	        	// zero-duration scroll. From page 2, going from 1080 to 1920 moves scrollX from
	        	// 2160 to 3840. nextScreen equals currentScreen here, so computeScroll fires no
	        	// action.
	        	final int newX = nextScreen * width;
	        	final int delta = newX - getScrollX();
	        	scroller.startScroll(getScrollX(), 0, delta, 0, 0);
	        }

	        lastSeenLayoutWidth = width;
	    }

	    /**
	     * GONE children are skipped and take no slot, so later children shift left while page math
	     * still multiplies the index by the width.
	     */
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        int childLeft = 0;
	        final int count = getChildCount();
	        for (int i = 0; i < count; i++) {
	            final View child = getChildAt(i);
	            if (child.getVisibility() != View.GONE) {
	                final int childWidth = child.getMeasuredWidth();
	                child.layout(childLeft, 0,
	                        childLeft + childWidth, child.getMeasuredHeight());
	                childLeft += childWidth;
	            }
	        }
	    }

	    /**
	     * Decides only whether to steal the gesture from the children. A horizontal drag past
	     * touchSlop makes this view intercept from the next MOVE on, and a vertical one leaves the
	     * gesture to the children until UP or CANCEL.
	     */
	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        final int action = ev.getAction();
	        boolean intercept = false;

	        switch (action) {
	            case MotionEvent.ACTION_MOVE:
	                // Once horizontal, every later MOVE is intercepted and delivered to
	                // onTouchEvent.
	                if (touchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
	                    intercept = true;
	                    break;
	                } else if (touchState == TOUCH_STATE_VERTICAL_SCROLLING) {
	                	// A vertical decision sticks for the rest of the gesture, even if the
	                	// finger later moves sideways.
	                	break;
	                }

	                // The x test runs first, but the y test below can overwrite its result. If
	                // both axes pass slop in the same event, the gesture counts as vertical.
	                final float x = ev.getX();
	                final int xDiff = (int) Math.abs(x - lastMotionX);
	                boolean xMoved = xDiff > touchSlop;

	                if (xMoved) {
	                    touchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
	                    lastMotionX = x;
	                }
	                
	                final float y = ev.getY();
	                final int yDiff = (int) Math.abs(y - lastMotionY);
	                boolean yMoved = yDiff > touchSlop;

	                if (yMoved) {
	                    touchState = TOUCH_STATE_VERTICAL_SCROLLING;
	                }

	                break;

	            // DOWN only records the start point and never intercepts, so children receive the
	            // press.
	            case MotionEvent.ACTION_DOWN:
	                final float ydown = ev.getY();
	                lastMotionY = ydown;
	                final float xdown = ev.getX();
	                lastMotionX = xdown;

	                break;

	            case MotionEvent.ACTION_CANCEL:
	            // Both end events reset the state for the next gesture.
	            case MotionEvent.ACTION_UP:
	                touchState = TOUCH_STATE_REST;
	                break;
	        }

	        return intercept;
	    }


	    /**
	     * Always returns true, so once touch reaches this view it consumes the rest of the stream.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {

	        // The tracker is obtained lazily and collects every event until it is recycled after a
	        // horizontal release.
	        if (vvelocityTracker == null) {
	            vvelocityTracker = VelocityTracker.obtain();
	        }
	        vvelocityTracker.addMovement(event);

	        final int action = event.getAction();
	        final float x = event.getX();

	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                // A touch during a snap stops the animation where it is. Any pending
	                // nextScreen is still committed by the next computeScroll.
	                if (!scroller.isFinished()){
	                    scroller.abortAnimation();
	                }
	                lastMotionX = x;
	                touchState = scroller.isFinished() ? TOUCH_STATE_REST :
	                    TOUCH_STATE_HORIZONTAL_SCROLLING;
	                break;
	            case MotionEvent.ACTION_MOVE:
	                // Direct touches without a preceding intercept still need to pass slop before
	                // the content starts to follow.
	                if (((int) Math.abs(x - lastMotionX) > touchSlop)) {
	                    touchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
	                }
	                if (touchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
	                    // Scroll to follow the motion event
	                    final int deltaX = (int) (lastMotionX - x);
	                    lastMotionX = x;

	                    // Drags are clamped to the content. Moving left stops at 0, and moving
	                    // right stops when the last child's right edge meets this view's right
	                    // edge.
	                    final int scrollX = getScrollX();
	                    // A negative delta means the finger moved right. From scrollX 100, a delta
	                    // of -150 scrolls by -100 to land exactly at 0.
	                    if (deltaX < 0) {
	                        if (scrollX > 0) {
	                            scrollBy(Math.max(-scrollX, deltaX), 0);
	                        }
	                    } else if (deltaX > 0 && getChildCount() > 0) {
	                        // Remaining room before the last page's right edge is visible. Three
	                        // 1080 px pages at scrollX 1500 leave 3240 - 1500 - 1080 = 660.
	                        final int availableToScroll =
	                            getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
	                        if (availableToScroll > 0) {
	                            scrollBy(Math.min(availableToScroll, deltaX), 0);
	                        }
	                    }
	                }
	                break;
	            // On release, a fast fling moves exactly one page, and a slow release falls back
	            // to the drag distance check.
	            case MotionEvent.ACTION_UP:
	                if (touchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
	                    final VelocityTracker velocityTracker = vvelocityTracker;
	                    velocityTracker.computeCurrentVelocity(VELOCITY_UNIT_PIXELS_PER_SECOND, 
	                    		maximumVelocity);
	                    // Velocity is in pixels per second and capped at the platform fling
	                    // maximum. A positive value means the finger moved right.
	                    int velocityX = (int) velocityTracker.getXVelocity();

	                    // A fling to the right goes back one page, and a fling to the left goes
	                    // forward one page. First and last pages block further movement.
	                    if (velocityX > densityAdjustedSnapVelocity && currentScreen > 0) {
	                        // Fling hard enough to move left
	                        switchToScreen(currentScreen - 1);
	                    } else if (velocityX < -densityAdjustedSnapVelocity
	                            && currentScreen < getChildCount() - 1) {
	                        // Fling hard enough to move right
	                        switchToScreen(currentScreen + 1);
	                    } else {
	                        switchToDestination();
	                    }

	                    // Recycled only on this path, so a tracker obtained during a non-scrolling
	                    // gesture is kept and reused by the next gesture.
	                    if (vvelocityTracker != null) {
	                        vvelocityTracker.recycle();
	                        vvelocityTracker = null;
	                    }
	                }
	                touchState = TOUCH_STATE_REST;
	                break;
	            // Falls through to default on purpose. Only the state needs resetting on cancel.
	            case MotionEvent.ACTION_CANCEL:
	            	touchState = TOUCH_STATE_REST;
	            default:
	                break;
	        }

	        return true;
	    }

	    /**
	     * Called during drawing. While the Scroller runs it applies each step and requests another
	     * frame. After it finishes, the pending page is committed once and nextScreen is cleared
	     * so the actions do not fire again.
	     */
	    @Override
	    public void computeScroll() {
	        if (scroller.computeScrollOffset()) {
	            scrollTo(scroller.getCurrX(), scroller.getCurrY());
	            postInvalidate();
	        } else if (nextScreen != INVALID_SCREEN) {
	        	final int oldScreen = currentScreen;
	            // Direction is decided against the committed page, so going from 1 to 2 runs
	            // screen_actions_forward[2], going from 2 to 1 runs screen_actions_backward[1],
	            // and an unchanged page runs nothing.
	            currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));
	            if (currentScreen > oldScreen) {
	                doScreenActionForward (currentScreen);
	            } else if (currentScreen < oldScreen) {
	           		doScreenActionBackward (currentScreen);
	            }
	            nextScreen = INVALID_SCREEN;
	        }
	    }

	    /**
	     * optJSONArray returns null for an index past the end or for an entry that is not an
	     * array, so pages without a list are skipped.
	     */
	    private void doScreenActionForward (int pos) {
	    	// the actions are optional in the layout description
	    	if (screenActionsForward == null) {
	    		return;
	    	}
			// A failing action is printed and swallowed so the pager keeps working.
			JSONArray screenActions = screenActionsForward.optJSONArray(pos);
			if (screenActions != null) {
				try {
					obj.doAction(screenActions);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }

	    /**
	     * Same lookup as the forward case, against the backward list.
	     */
	    private void doScreenActionBackward (int pos) {
	    	if (screenActionsBackward == null) {
	    		return;
	    	}
			JSONArray screenActions = screenActionsBackward.optJSONArray(pos);
			if (screenActions != null) {
				try {
					obj.doAction(screenActions);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	    
	    /**
	     * Chooses the page after a slow release from how far the content sits from the current
	     * page's origin, then snaps there.
	     */
	    private void switchToDestination() {
	        final int screenWidth = getWidth();
	        // Signed drag offset from the current page. With width 1080 on page 1, scrollX 1400
	        // gives 320, which is more than 270, so page 2 is chosen. scrollX 1300 gives 220, so
	        // the view stays on page 1.
	        final int whichScreen = (getScrollX() - (screenWidth * currentScreen));
	        final int deltaX;
	        // The first page cannot go further back, and the last page cannot go further forward,
	        // so those cases snap back.
	        if ((whichScreen < 0) && (currentScreen != 0) &&
	                ((screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE) < -whichScreen)) {
	            deltaX = currentScreen - 1;
	        } else if ((whichScreen > 0) && (currentScreen + 1 != getChildCount()) &&
	                ((screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE) < whichScreen)) {
	            deltaX = currentScreen + 1;
	        } else {
	            deltaX = currentScreen;
	        }

	        switchToScreen(deltaX);
	    }

	    /**
	     * Only one command applies per call, in the order "position", "next", "previous". Targets
	     * are clamped to the existing pages.
	     */
	    public void setScrollerProps(JSONObject jobj) {
	       	 Log.i(LOG_ID, "setScrollerProps(): " + jobj.toString());

	       	 // Switching to the current page still starts a scroll, which re-centres a partly
	       	 // dragged page without firing actions.
	       	 if (jobj.has("position")) {
	        		int pos = jobj.optInt("position", 0);
	        		int currentPos = getCurrentScreen();
	        		switchToScreen(pos);
	       	 } else if (jobj.has("next")) {
	       		switchToScreen(getCurrentScreen() + 1);
	       	 } else if (jobj.has("previous")) {
	       		switchToScreen(getCurrentScreen() - 1);
	        	}
	    }
	    
	    private void switchToScreen(int whichScreen) {
	    	switchToScreen(whichScreen, -1);
	    }

	    /**
	     * A negative duration means proportional timing. Any other value is passed to the Scroller
	     * as milliseconds.
	     */
	    private void switchToScreen(int whichScreen, int aniDuration) {
	        // The index is clamped to [0, childCount - 1]. With no children the upper bound is -1
	        // and max makes it 0.
	        nextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
	        final int newX = nextScreen * getWidth();
	        final int delta = newX - getScrollX();
	        if (aniDuration < 0) {
		        // Half a page at width 1080 means delta 540, which takes 540 / 1080 × 500 = 250
		        // ms.
		        scroller.startScroll(getScrollX(), 0, delta, 0, (int)((((float)Math.abs(delta) / (float)getWidth())) * ANIMATION_SCREEN_SET_DURATION_MILLIS));
	        } else {
	        	scroller.startScroll(getScrollX(), 0, delta, 0, aniDuration);
	        }
	        invalidate();
	    }
	    
	    /**
	     * Returns the committed page, which changes only in computeScroll. Two "next" commands
	     * issued before a snap finishes therefore target the same page.
	     */
	    public int getCurrentScreen() {
	    	return currentScreen;
	    }
	}

    
	/**
	 * Vertical twin of SnappingHorizontalScrollView. It stacks full-size pages top to bottom and
	 * snaps scrollY to whole pages with the same gesture, fling and action rules.
	 */
	public static final class SnappingVerticalScrollView extends ViewGroup {
	    private static final int INVALID_SCREEN = -1;
	    private static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;

	    private static final int FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE = 4;

	    private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;

	    private static final int TOUCH_STATE_REST = 0;
	    private static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
	    private static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;

	    private static final int VELOCITY_UNIT_PIXELS_PER_SECOND = 1000;

	    private Scroller scroller;
	    CMView obj;

	    private JSONArray screenActionsForward;
	    private JSONArray screenActionsBackward;
	    private boolean firstLayout = true;
	    
	    private VelocityTracker vvelocityTracker;

	    private int currentScreen;
	    private int nextScreen = INVALID_SCREEN;  
	    private int densityAdjustedSnapVelocity;
	    private int touchSlop;
	    private int maximumVelocity;
	    
	    private float lastMotionX;
	    private float lastMotionY;

	    private int touchState = TOUCH_STATE_REST;
	    /**
	     * Height from the previous measure. A change re-aligns scrollY to the current page.
	     */
	    private int lastSeenLayoutHeight = -1;
	    
	    
		public SnappingVerticalScrollView(Context context, CMView obj) {
			super(context);
			this.obj = obj;
			init();
		}

		/**
		 * Same set-up as the horizontal pager. The start page's forward action runs at
		 * construction, and a missing forward list leaves both lists null.
		 */
		private void init() {
	        scroller = new Scroller(getContext());
	        
	        DisplayMetrics metrics = new DisplayMetrics();
	        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
	             .getDefaultDisplay().getMetrics(metrics);
	        densityAdjustedSnapVelocity =
	            (int) (metrics.density * SNAP_VELOCITY_DIP_PER_SECOND);
	        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
	        touchSlop = configuration.getScaledTouchSlop();
	        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	        
	        try {
				screenActionsForward = obj.mObj.getJSONArray("screen_actions_forward");
				screenActionsBackward = obj.mObj.getJSONArray("screen_actions_backward");
			} catch (JSONException e) {
				e.printStackTrace();
			}       
	        
	        currentScreen = obj.mObj.optInt("position", 0);
	        doScreenActionForward(currentScreen);
	    }
	    
	    /**
	     * Both specs must be EXACTLY, and every page is measured at this view's full size.
	     */
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	        final int height = MeasureSpec.getSize(heightMeasureSpec);
	        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	        if (widthMode != MeasureSpec.EXACTLY) {
	            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
	        }

	        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        if (heightMode != MeasureSpec.EXACTLY) {
	            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
	        }

	        // The children are given the same width and height as this view
	        final int count = getChildCount();
	        for (int i = 0; i < count; i++) {
	            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
	        }

	        // The first measure jumps straight to the start page. Page 3 at height 600 gives
	        // scrollY 1800.
	        if (firstLayout) {
	            scrollTo(0, currentScreen * height);
	            firstLayout = false;
	        } else if (height != lastSeenLayoutHeight) { // Height has changed
	        	// Pages are as tall as this view, so the offset uses the new height.
	        	nextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
	        	final int newY = nextScreen * height;
	        	final int delta = newY - getScrollY();
	        	scroller.startScroll(0, getScrollY(), 0, delta, 0);
	        }

	        lastSeenLayoutHeight = height;
	    }

	    /**
	     * GONE children take no slot, so the children after them move up.
	     */
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        int childTop = 0;
	        final int count = getChildCount();
	        for (int i = 0; i < count; i++) {
	            final View child = getChildAt(i);
	            if (child.getVisibility() != View.GONE) {
	                final int childHeight = child.getMeasuredHeight();
	                final int childWidth = child.getMeasuredWidth();
	                // Each visible child starts at the running top and is as tall as its measured
	                // height.
	                child.layout(0, childTop,
	                		childWidth, childTop + childHeight);
	                childTop += childHeight;
	            }
	        }
	    }

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        final int action = ev.getAction();
	        boolean intercept = false;

	        // The interception logic mirrors the horizontal view. Vertical movement makes this
	        // view intercept, while horizontal movement beyond slop leaves the gesture to the
	        // children until UP or CANCEL.
	        switch (action) {
	            // Once vertical, later MOVE events are intercepted, and a horizontal decision
	            // leaves the gesture to the children.
	            case MotionEvent.ACTION_MOVE:
	                if (touchState == TOUCH_STATE_VERTICAL_SCROLLING) {
	                    intercept = true;
	                    break;
	                } else if (touchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
	                	
	                	break;	
	                }

	                final float x = ev.getX();
	                final int xDiff = (int) Math.abs(x - lastMotionX);
	                boolean xMoved = xDiff > touchSlop;

	                if (xMoved) {
	                    touchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
	                    lastMotionX = x;
	                }
	                
	                final float y = ev.getY();
	                final int yDiff = (int) Math.abs(y - lastMotionY);
	                boolean yMoved = yDiff > touchSlop;

	                // Unlike the horizontal pager, the anchor here is moved to the current point
	                // when slop is exceeded.
	                if (yMoved) {
	                    touchState = TOUCH_STATE_VERTICAL_SCROLLING;
	                    lastMotionY = y;
	                }

	                break;

	            case MotionEvent.ACTION_DOWN:
	                final float ydown = ev.getY();
	                lastMotionY = ydown;
	                final float xdown = ev.getX();
	                lastMotionX = xdown;

	                break;

	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	                touchState = TOUCH_STATE_REST;
	                break;
	        }

	        return intercept;
	    }

	    /**
	     * Always consumes the stream. A vertical drag past slop moves the content, and release
	     * snaps to a page.
	     */
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {

	        if (vvelocityTracker == null) {
	            vvelocityTracker = VelocityTracker.obtain();
	        }
	        vvelocityTracker.addMovement(event);

	        final int action = event.getAction();
	        final float y = event.getY();

	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                if (!scroller.isFinished()){
	                    scroller.abortAnimation();
	                }
	                lastMotionY = y;
	                touchState = scroller.isFinished() ? TOUCH_STATE_REST :
	                    TOUCH_STATE_VERTICAL_SCROLLING;
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (((int) Math.abs(y - lastMotionY) > touchSlop)) {
	                    touchState = TOUCH_STATE_VERTICAL_SCROLLING;
	                }
	                if (touchState == TOUCH_STATE_VERTICAL_SCROLLING) {
	                    // Scroll to follow the motion event
	                    final int deltaY = (int) (lastMotionY - y);
	                    lastMotionY = y;

	                    final int scrollY = getScrollY();
	                    // A negative delta means the finger moved down, and scrolling stops at 0.
	                    // Moving up stops when the last child's bottom edge meets this view's
	                    // bottom edge.
	                    if (deltaY < 0) {
	                        if (scrollY > 0) {
	                            scrollBy(0, Math.max(-scrollY, deltaY));
	                        }
	                    } else if (deltaY > 0 && getChildCount() > 0) {
	                        final int availableToScroll =
	                            getChildAt(getChildCount() - 1).getBottom() - scrollY - getHeight();
	                        if (availableToScroll > 0) {
	                            scrollBy(0, Math.min(availableToScroll, deltaY));
	                        }
	                    }
	                }
	                break;
	            // On release, a fast fling moves one page, and a slower one uses the drag
	            // distance.
	            case MotionEvent.ACTION_UP:
	                if (touchState == TOUCH_STATE_VERTICAL_SCROLLING) {
	                    final VelocityTracker velocityTracker = vvelocityTracker;
	                    velocityTracker.computeCurrentVelocity(
	                            VELOCITY_UNIT_PIXELS_PER_SECOND, maximumVelocity);
	                    // A positive velocity means the finger moved down, which reveals the
	                    // previous page.
	                    int velocityY = (int) velocityTracker.getYVelocity();

	                    // At density 2.0 the threshold is 1200 px/s. Page 0 never goes back, and
	                    // the last page never goes forward.
	                    if (velocityY > densityAdjustedSnapVelocity && currentScreen > 0) {
	                        // Fling hard enough to move up
	                        switchToScreen(currentScreen - 1);
	                    } else if (velocityY < -densityAdjustedSnapVelocity
	                            && currentScreen < getChildCount() - 1) {
	                        // Fling hard enough to move down
	                        switchToScreen(currentScreen + 1);
	                    } else {
	                        switchToDestination();
	                    }

	                    if (vvelocityTracker != null) {
	                        vvelocityTracker.recycle();
	                        vvelocityTracker = null;
	                    }
	                }
	                touchState = TOUCH_STATE_REST;
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            	touchState = TOUCH_STATE_REST;
	            default:
	                break;
	        }

	        return true;
	    }

	    /**
	     * Applies Scroller steps while it runs, then commits the pending page once and fires its
	     * forward or backward actions by comparing against the old page.
	     */
	    @Override
	    public void computeScroll() {
	        if (scroller.computeScrollOffset()) {
	            scrollTo(scroller.getCurrX(), scroller.getCurrY());
	            postInvalidate();
	        } else if (nextScreen != INVALID_SCREEN) {
	        	final int oldScreen = currentScreen;
	            currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));
	            if (currentScreen > oldScreen) {
	                doScreenActionForward (currentScreen);
	            } else if (currentScreen < oldScreen) {
	           		doScreenActionBackward (currentScreen);
	            }
	            nextScreen = INVALID_SCREEN;
	        }
	    }

	    /**
	     * A missing list or a missing entry for this page does nothing, and failures in the
	     * actions are printed and swallowed.
	     */
	    private void doScreenActionForward (int pos) {
	    	// the actions are optional in the layout description
	    	if (screenActionsForward == null) {
	    		return;
	    	}
			JSONArray screenActions = screenActionsForward.optJSONArray(pos);
			if (screenActions != null) {
				try {
					obj.doAction(screenActions);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }

	    /**
	     * Backward counterpart, indexed by the page just arrived at.
	     */
	    private void doScreenActionBackward (int pos) {
	    	if (screenActionsBackward == null) {
	    		return;
	    	}
			JSONArray screenActions = screenActionsBackward.optJSONArray(pos);
			if (screenActions != null) {
				try {
					obj.doAction(screenActions);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
	    
	    /**
	     * Snaps after a slow release. Moving more than a quarter page height from the current
	     * page's origin goes to the neighbour.
	     */
	    private void switchToDestination() {
	        final int screenHeight = getHeight();
	        // Height 800 on page 2 with scrollY 1350 gives -250, which is more than 200, so the
	        // view goes back to page 1.
	        final int whichScreen = (getScrollY() - (screenHeight * currentScreen));
	        final int deltaY;
	        if ((whichScreen < 0) && (currentScreen != 0) &&
	                ((screenHeight / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE) < -whichScreen)) {
	            deltaY = currentScreen - 1;
	        } else if ((whichScreen > 0) && (currentScreen + 1 != getChildCount()) &&
	                ((screenHeight / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE) < whichScreen)) {
	            deltaY = currentScreen + 1;
	        } else {
	            deltaY = currentScreen;
	        }

	        switchToScreen(deltaY);
	    }

	    /**
	     * Only one command applies per call, in the order "position", "next", "previous". Each is
	     * clamped in switchToScreen.
	     */
	    public void setScrollerProps(JSONObject jobj) {
	       	 Log.i(LOG_ID, "setScrollerProps(): " + jobj.toString());

	       	 if (jobj.has("position")) {
	        		int pos = jobj.optInt("position", 0);
	        		// As in the horizontal view, the page's action runs once, in computeScroll, when
	        		// the scroll to the clamped index finishes.
	        		switchToScreen(pos);
	       	 } else if (jobj.has("next")) {
		   		// Based on the committed page, so repeating "next" during a running snap repeats
		   		// the same target.
		   		int next = getCurrentScreen() + 1;
	       		switchToScreen(next);
	       	 } else if (jobj.has("previous")) {
		   		int prev = getCurrentScreen() - 1;
	       		switchToScreen(prev);
	        	}
	    }
	    
	    private void switchToScreen(int whichScreen) {
	    	switchToScreen(whichScreen, -1);
	    }

	    /**
	     * Clamps the index, then animates scrollY from its current value to index × height.
	     */
	    private void switchToScreen(int whichScreen, int aniDuration) {
	    	int delta = 0;
	        // With no children the index clamps to 0.
	        nextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
	    	
 	        final int newY = nextScreen * getHeight();
	        delta = newY - getScrollY();
	        if (aniDuration < 0) {
		        // Duration is proportional to distance. A full page of any height takes 500 ms,
		        // and a quarter page takes 125 ms.
		        scroller.startScroll(0, getScrollY(), 0, delta, (int)((((float)Math.abs(delta) / (float)getHeight())) * ANIMATION_SCREEN_SET_DURATION_MILLIS));
	        } else {
	        	scroller.startScroll(0, getScrollY(), 0, delta, aniDuration);
	        }

	        invalidate();
	    }

	    /**
	     * Changes only when computeScroll commits a finished snap.
	     */
	    public int getCurrentScreen() {
	    	return currentScreen;
	    }
	}
	
}
