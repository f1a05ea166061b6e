/*
 * Schedules the object's action on the scene timer, either after a fixed "delay" or at the next
 * top of the hour. Each scheduling path removes this object's pending callback before adding the
 * new one. When the timer fires, run performs the action only while the scene is active.
 */
package com.welvatro.demo.lib.widgets;

import com.welvatro.demo.lib.DAContent;
import com.welvatro.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Timer
 */
public class CMTimer extends DAContent
{
	public static final String LOG_ID = "DAContent.Timer";
	

	public CMTimer()
	{
		Log.i(LOG_ID, "CMTimer()");
	}
	
	@Override
	public void updateProps(JSONObject obj)
	{
		Log.i(LOG_ID, "updateProps()");
		super.updateProps(obj);
		
		// reset a new timer
		try {
			// A missing key gives -1, which matches neither branch, so the existing timer is kept.
			// A value of 0 clears the timer, and any positive value restarts it with that many
			// milliseconds.
			long delay = obj.optLong("delay", -1);
			if (delay > 0) {
				Log.i(LOG_ID, "TIMER SET: " + delay + " / " + obj.toString());
				mScene.removeTimerCallback(this);
				mScene.addTimerCallback(this, delay);
			}
			else if (delay == 0) {
				Log.i(LOG_ID, "TIMER CLEAR: " + obj.toString());
				mScene.removeTimerCallback(this);
			}
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		
		try{
			
			// Only the presence of the key matters, not its value. This block runs after the delay
			// block, so when both keys are present the hour-based timer is the one left scheduled.
			if (obj.has("setTimerToTheHour"))
			{
				//Do On the Hour Timer Functionality
				
				Calendar c = Calendar.getInstance();
				
				Integer minutes = new Integer (c.get(Calendar.MINUTE));
				Log.i(LOG_ID, "On the Hour TIMER MINUTE: " + minutes);

				// At 10:45:30.200 this gives 840000 + 29000 + 800 = 869800 ms, up to 11:00:00.000.
				minutes = (59 - minutes) * 60000;
				Log.i(LOG_ID, "On the Hour TIMER MINUTE: " + minutes);
				
				Integer seconds = new Integer (c.get(Calendar.SECOND));
				Log.i(LOG_ID, "On the Hour TIMER SECOND: " + seconds);
				
				seconds = (59 - seconds) * 1000;
				Log.i(LOG_ID, "On the Hour TIMER SECOND: " + seconds);
				
				Integer milliseconds = new Integer (c.get(Calendar.MILLISECOND));
				Log.i(LOG_ID, "On the Hour TIMER MILLISECOND: " + milliseconds);
				
				milliseconds = (1000 - milliseconds);
				Log.i(LOG_ID, "On the Hour TIMER MILLISECOND: " + milliseconds);
				
				// At exactly 10:00:00.000 the sum is 3540000 + 59000 + 1000 = 3600000 ms, a full
				// hour. At 10:59:59.999 it is 0 + 0 + 1 = 1 ms, so the result stays between 1 and
				// 3600000.
				Integer mastermilliseconds = minutes + seconds + milliseconds;
				Log.i(LOG_ID, "On the Hour TIMER SET: " + mastermilliseconds);
				
				
				mScene.removeTimerCallback(this);
				mScene.addTimerCallback(this, mastermilliseconds);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		super.run();
		// A firing while the scene is inactive does nothing and schedules nothing further.
		if (mScene.isActive()) doAction();
	}

}
