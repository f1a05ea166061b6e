/*
 * Builds Android property animators for a View from a JSON description, returning null instead of
 * throwing when the description is absent or malformed. prepareAnimation takes the description
 * under the "v1" key and hands it to the overloaded prepareAnimation_v1, which recurses through
 * it. A JSON array becomes an AnimatorSet of its children, and a JSON object becomes one
 * ObjectAnimator. Float start and end values pass through scaledFloatValue, which can multiply
 * them by the size of the view or of an ancestor.
 */
package com.welvatro.demo.lib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.welvatro.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimatorUtils {

  public static final String LOG_ID = "AnimatorUtils";

  // Convert a JSON property descriptor into an Animator for the given View.
  public static Animator prepareAnimation(View target, JSONObject props) {

    // Exceptions from any depth of the recursion, such as a missing string at index 0 of an array,
    // end here as a log line and a null result.
    if (props != null) try {

      Object props_v1 = props.opt("v1");
      if (props_v1 != null) return prepareAnimation_v1(target, props_v1);
      
      // An object without a "v1" entry yields null.
      return null;
      
    } catch (Exception e) {
      // just eat any exceptions
      Log.e(LOG_ID, "Caught exception: ", e);
    }
    
    return null;
  }

  static Animator prepareAnimation_v1(View target, Object props) throws Exception {
    
    if (props != null) {
      
      if (props instanceof JSONObject)
        return prepareAnimation_v1(target, (JSONObject) props);

      if (props instanceof JSONArray)
        return prepareAnimation_v1(target, (JSONArray) props);
      
    }
    
    return null;
  }

  static Animator prepareAnimation_v1(View target, JSONArray props) throws Exception {

    AnimatorSet animations = new AnimatorSet();
    ArrayList<Animator> list = new ArrayList<Animator>();

    // Index 0 holds the play mode, so children start at 1; ["sequential", {...}, {...}] plays the
    // two animators one after the other, and any other mode string plays them together.
    for (int i = 1; i < props.length(); i++) {
      list.add(prepareAnimation_v1(target, props.get(i)));
    }

    String type = props.getString(0);
    if (type.equals("sequential")) {
      animations.playSequentially(list);
    } else {
      animations.playTogether(list);
    }
    
    return animations;
  }
  
  static Animator prepareAnimation_v1(View target, JSONObject props) throws Exception {
    
    ObjectAnimator anim = null;

    // Any type other than "int" builds a float animator, and only the float branch applies unit
    // scaling.
    String type = props.optString("type", "int");
    if (type.equals("int")) {
      if (props.has("start")) {
        anim = ObjectAnimator.ofInt(
            target,
            props.optString("prop", "alpha"),
            new int[]{ 
                props.optInt("start", 0),
                props.optInt("end", 255)});
      } else {
        // With only an end value, the animator reads the property's current value as its start.
        anim = ObjectAnimator.ofInt(
            target,
            props.optString("prop", "alpha"),
            new int[]{ 
                props.optInt("end", 255)});
      }
    } else {
      if (props.has("start")) {
        anim = ObjectAnimator.ofFloat(
            target,
            props.optString("prop", "alpha"),
            new float[]{ 
                scaledFloatValue(target, props, "start", 0f),
                scaledFloatValue(target, props, "end", 1f)});
      } else {
        anim = ObjectAnimator.ofFloat(
            target,
            props.optString("prop", "alpha"),
            new float[]{ 
                scaledFloatValue(target, props, "end", 1f)});
      }
    }
    
    anim.setDuration(props.optInt("duration", 500));
    anim.setRepeatCount(props.optInt("repeat_count", 0));
    // The repeat mode is read as the raw int constant, so the JSON must give 1 for restart or 2
    // for reverse; it matters only when repeat_count is non-zero.
    anim.setRepeatMode(props.optInt("repeat_mode", ObjectAnimator.REVERSE));
    anim.setStartDelay(props.optInt("start_delay", 0));

    BaseInterpolator bi = null;
    // optString returns an empty string when the key is missing, which matches no name below and
    // leaves the animator's default interpolator in place.
    String interpolator = props.optString("interpolator");
    if (interpolator.equals("accel_decel")) bi = new AccelerateDecelerateInterpolator();
    else if (interpolator.equals("bounce")) bi = new BounceInterpolator();
    else if (interpolator.equals("accel")) bi = new AccelerateInterpolator();
    else if (interpolator.equals("decel")) bi = new DecelerateInterpolator();
    else if (interpolator.equals("linear")) bi = new LinearInterpolator();
    else if (interpolator.equals("overshoot")) bi = new OvershootInterpolator();
    else if (interpolator.equals("anticipate_overshoot")) bi = new AnticipateOvershootInterpolator();
    if (bi != null) anim.setInterpolator(bi);
    
    return anim;
  }
  
  // floatValue support supports relative values, e.g., as a fraction of the width of the view it is animating.
  static float scaledFloatValue(View view, JSONObject props, String propName, float defaultValue) {
    
    float value = (float) props.optDouble(propName, defaultValue);

    String scaleAgainst = props.optString("unit");
    // The loop reads the width and then moves view up to its parent, stopping at the first
    // non-zero width or when there is no View parent. For a view not yet laid out (width 0) inside
    // a 1080-pixel parent, 0.5 becomes 540. If every width is 0, the value becomes 0.
    if (scaleAgainst.equals("width")) {
      
      int w;
      do {
        w = view.getWidth();
        ViewParent vp = view.getParent();
        view = vp instanceof View ? (View) vp : null;
        if (w != 0 || view == null) {
          Log.i(LOG_ID, "unit width = " + w);
          break;
        }
        
      } while (true);
      
      value *= w;

    } else if (scaleAgainst.equals("height")) {

      int h;
      do {
        h = view.getHeight();
        ViewParent vp = view.getParent();
        view = vp instanceof View ? (View) vp : null;
        if (h != 0 || view == null) {
          Log.i(LOG_ID, "unit height = " + h);
          break;
        }
      } while (true);
      value *= h;

    } else if (scaleAgainst.equals("screen_width")) {

      // Unlike "width", this loop does not stop at a non-zero size: it keeps climbing and uses the
      // width of the topmost View ancestor, so 0.5 under a 1080-pixel root gives 540.
      int w;
      do {
        w = view.getWidth();
        ViewParent vp = view.getParent();
        view = vp instanceof View ? (View) vp : null;
        if (view == null) {
          Log.i(LOG_ID, "unit width = " + w);
          break;
        }
      } while (true);
      
      value *= w;

    } else if (scaleAgainst.equals("screen_height")) {

      int h;
      do {
        h = view.getHeight();
        ViewParent vp = view.getParent();
        view = vp instanceof View ? (View) vp : null;
        if (view == null) {
          Log.i(LOG_ID, "unit height = " + h);
          break;
        }
      } while (true);
      value *= h;
    }
    
    Log.i(LOG_ID, "scaledFloatValue(" + propName + "): " + value + ", props = " + props.toString());
    return value;
  }
}
