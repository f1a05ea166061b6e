/*
 * Keeps one process-wide session record, created lazily by getInstance, whose fields mirror a set
 * of shared-preference keys so that a restart can pick a session back up. Each start-time field
 * holds zero while its measurement is idle and an epoch-millisecond time from TimeSync while it
 * runs. setSessionType, beginOutsideTime, detectedPageView and detectedOutsideApp change these
 * fields between beginSession and endSession. endSession closes any running timers, rounds the
 * durations to seconds, hands the summary to the AnalyticsEngine, and then wipes the stored
 * session keys. On construction the elapsed-realtime clock is compared with a stored value to add
 * reboot time to the off duration.
 */
package com.welvatro.demo.lib.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.welvatro.util.Log;
import com.welvatro.util.TimeSync;

import java.util.List;

import org.json.JSONObject;

/*
    Tracks a user interaction session.  While a session is active, the time spent in face, voice, touch
    and outside-app interaction is measured, along with voice command, page view and outside app counts.
    The session state is persisted to shared preferences so it survives a restart, and time the device
    was off during a reboot is excluded from the durations.  When the session ends, a summary event is
    reported through the analytics engine.
*/
public class SessionAnalytics implements IAnalytics
{
    private static final String LOG_ID = "SessionAnalytics";

    /**
     * Summary key for the session id. It is package-visible, unlike the other summary keys.
     */
    static final String KEY_SESSION_ID = "sid";
    /**
     * Keys used in the summary event that endSession sends through add. The values under the
     * duration keys are rounded to whole seconds.
     */
    private static final String KEY_START_TIME = "sessionStart";
    private static final String KEY_DURATION = "totalDuration";
    private static final String KEY_INITIATE_TYPE = "initiateType";
    private static final String KEY_FACE_DURATION = "faceDuration";
    private static final String KEY_VOICE_DURATION = "voiceDuration";
    private static final String KEY_TOUCH_DURATION = "touchDuration";
    private static final String KEY_OUTSIDE_DURATION = "outsideDuration";

    /**
     * Summary keys for the three counters. numOutsideApps and numTouchPageViews are only raised by
     * the package-private detect methods, and numVoiceCommands only by voice-detect interactions.
     */
    private static final String KEY_NUM_OUTSIDE_APPS = "numOutsideApps";
    private static final String KEY_VOICE_COMMANDS = "voiceCommands";
    private static final String KEY_TOUCH_PAGE_VIEWS = "touchPageViews";

    /**
     * Public summary keys for the experience fields that setExperience stores.
     */
    public static final String KEY_EXPERIENCE_ID = "experienceId";
    public static final String KEY_EXPERIENCE_NAME = "experienceName";
    public static final String KEY_EXPERIENCE_VERSION = "experienceVersion";

    /**
     * Stored keys for the experience. clearPrefs does not remove these, so a stored experience
     * stays in preferences after a session ends.
     */
    private static final String PREFSKEY_EXPERIENCE_ID = "sessionExperienceId";
    private static final String PREFSKEY_EXPERIENCE_NAME = "sessionExperienceName";
    private static final String PREFSKEY_EXPERIENCE_VERSION = "sessionExperienceVersion";

    /**
     * One stored key per session field, written together by saveToPrefs and removed together by
     * clearPrefs. Only the presence of the current-session-id key decides whether restoreFromPrefs
     * loads any of them.
     */
    private static final String PREFSKEY_CURRENT_SID = "sessionCurrentSid";
    private static final String PREFSKEY_CURRENT_START_TIME = "sessionCurrentStartTime";
    private static final String PREFSKEY_OUTSIDE_START_TIME = "sessionOutsideStartTime";
    private static final String PREFSKEY_OUTSIDE_DURATION = "sessionOutsideDuration";
    private static final String PREFSKEY_FACE_START_TIME = "sessionFaceStartTime";
    private static final String PREFSKEY_FACE_DURATION = "sessionFaceDuration";
    private static final String PREFSKEY_VOICE_START_TIME = "sessionVoiceStartTime";
    private static final String PREFSKEY_VOICE_DURATION = "sessionVoiceDuration";
    private static final String PREFSKEY_TOUCH_START_TIME = "sessionTouchStartTime";
    private static final String PREFSKEY_TOUCH_DURATION = "sessionTouchDuration";
    private static final String PREFSKEY_INITIATE_TYPE = "sessionInitiateType";
    private static final String PREFSKEY_NUM_VOICE_COMMANDS = "sessionNumVoiceCommands";
    private static final String PREFSKEY_OUTSIDE_APP_COUNT = "sessionOutsideAppCount";
    private static final String PREFSKEY_TOUCH_PAGE_VIEWS = "sessionTouchPageViews";
    private static final String PREFSKEY_TOTAL_DURATION = "sessionTotalDuration";
    private static final String PREFSKEY_OFF_DURATION = "sessionOffDuration";
    /**
     * This class only reads these two keys, in the constructor, to detect a reboot and to measure
     * how long the device was down.
     */
    public static final String PREFSKEY_LAST_ELAPSED_TIME = "sessionLastElapsedTime";
    public static final String PREFSKEY_LAST_CURRENT_TIME = "sessionLastCurrentTime";

    /**
     * Lazily created singleton. Only the Context passed on the first getInstance call is used.
     */
    private static SessionAnalytics instance;

    private final AnalyticsEngine engine;
    private final SharedPreferences prefs;
    /**
     * Zero means no session is in progress. Otherwise it holds the same millisecond value as
     * sessionStartTime, set in beginSession.
     */
    private long currentSessionId = 0;
    private long sessionStartTime = 0;
    /**
     * Start times for the running measurements. Zero means not running. The code checks "> 0" to
     * close a timer and "== 0" to open one, so a timer that is already running keeps its original
     * start.
     */
    private long outsideStartTime = 0;
    private long faceStartTime = 0;
    private long voiceStartTime = 0;
    private long touchStartTime = 0;
    /**
     * Accumulated milliseconds from finished face, voice and touch intervals. Each time a timer
     * closes, the time from its start to the event is added here.
     */
    private long faceDuration = 0;
    private long voiceDuration = 0;
    private long touchDuration = 0;
    private long outsideDuration = 0;
    private long totalDuration = 0;
    /**
     * Milliseconds the device was off during this session. endSession subtracts it from the total,
     * from the outside time, and from each timer still running at the end.
     */
    private long offDuration = 0;
    /**
     * Empty until the first face, touch or voice interaction of the session sets it. Later
     * interactions leave it unchanged.
     */
    private String initiateType = "";
    private int numOutsideApps = 0;
    private int numVoiceCommands = 0;
    private int numTouchPageViews = 0;
    private int experienceId = 0;
    private String experienceName = "";
    private int experienceVersion = 0;

    //----------------------------------------------------------------------------------------------
    private SessionAnalytics(final Context context)
    {
        Log.d(LOG_ID, "SessionAnalytics()");
        engine = new AnalyticsEngine(context, this, 3, "session");
        prefs = context.getSharedPreferences(AnalyticsEngine.ANALYTICS_PREFS, Context.MODE_PRIVATE);

        // Restoring runs first because the reboot check below depends on the restored
        // sessionStartTime and offDuration.
        restoreFromPrefs();

        // Check for a reboot.  If elapsed time went backwards, the time between the last
        // stored "current time" and now is counted as off time.
        final long currentElapsedTime = SystemClock.elapsedRealtime();
        // The idle service's pulse stores System.currentTimeMillis(), so the gap is measured on
        // that clock.
        final long currentTime = System.currentTimeMillis();
        // Both values default to 0 when nothing is stored yet. Elapsed realtime is never below 0,
        // so a first run never counts as a reboot.
        final long lastElapsedTime = prefs.getLong(PREFSKEY_LAST_ELAPSED_TIME, 0);
        final long lastCurrentTime = prefs.getLong(PREFSKEY_LAST_CURRENT_TIME, 0);
        // Elapsed realtime restarts from zero at boot, so a smaller value than the stored one
        // means a reboot. For example, stored elapsed 500000 and current elapsed 20000 count as a
        // reboot. With a stored current time of 1000000 and a current time of 1060000, 60000 ms
        // are added to offDuration.
        if (currentElapsedTime < lastElapsedTime) {
            Log.d(LOG_ID, "SessionAnalytics(): Reboot detected");
            if (sessionStartTime > 0) {
                // We're in the middle of a session.  Add the reboot time to off time.
                final long rebootTime = currentTime - lastCurrentTime;
                // A gap of zero or less, which happens when the wall clock was changed or no
                // current time was stored, adds nothing.
                if (rebootTime > 0) {
                    offDuration += rebootTime;
                }
                // Only the off duration is written here. The other fields were just loaded from
                // these same preferences.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFSKEY_OFF_DURATION, offDuration);
                editor.apply();

                Log.d(LOG_ID, "SessionAnalytics(): offDuration now " + offDuration);
            } else {
                Log.d(LOG_ID, "SessionAnalytics(): No current session - ignoring reboot");
            }
        }

        engine.onResume();
    }

    //----------------------------------------------------------------------------------------------
    private void restoreFromPrefs()
    {
        // Fields are loaded only when a session id key exists. Otherwise they keep their defaults,
        // including the experience fields, even though the experience keys survive clearPrefs.
        if (prefs.contains(PREFSKEY_CURRENT_SID)) {
            currentSessionId = prefs.getLong(PREFSKEY_CURRENT_SID, 0);
            sessionStartTime = prefs.getLong(PREFSKEY_CURRENT_START_TIME, 0);
            outsideStartTime = prefs.getLong(PREFSKEY_OUTSIDE_START_TIME, 0);
            outsideDuration = prefs.getLong(PREFSKEY_OUTSIDE_DURATION, 0);
            faceStartTime = prefs.getLong(PREFSKEY_FACE_START_TIME, 0);
            faceDuration = prefs.getLong(PREFSKEY_FACE_DURATION, 0);
            voiceStartTime = prefs.getLong(PREFSKEY_VOICE_START_TIME, 0);
            voiceDuration = prefs.getLong(PREFSKEY_VOICE_DURATION, 0);
            touchStartTime = prefs.getLong(PREFSKEY_TOUCH_START_TIME, 0);
            touchDuration = prefs.getLong(PREFSKEY_TOUCH_DURATION, 0);
            initiateType = prefs.getString(PREFSKEY_INITIATE_TYPE, "");
            experienceId = prefs.getInt(PREFSKEY_EXPERIENCE_ID, 0);
            experienceName = prefs.getString(PREFSKEY_EXPERIENCE_NAME, "");
            experienceVersion = prefs.getInt(PREFSKEY_EXPERIENCE_VERSION, 0);
            numOutsideApps = prefs.getInt(PREFSKEY_OUTSIDE_APP_COUNT, 0);
            numVoiceCommands = prefs.getInt(PREFSKEY_NUM_VOICE_COMMANDS, 0);
            numTouchPageViews = prefs.getInt(PREFSKEY_TOUCH_PAGE_VIEWS, 0);
            totalDuration = prefs.getLong(PREFSKEY_TOTAL_DURATION, 0);
            offDuration = prefs.getLong(PREFSKEY_OFF_DURATION, 0);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void saveToPrefs()
    {
        // Writes every session field in a single edit. apply updates the in-memory preferences at
        // once and writes them to disk in the background.
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(PREFSKEY_CURRENT_SID, currentSessionId);
        editor.putLong(PREFSKEY_CURRENT_START_TIME, sessionStartTime);
        editor.putLong(PREFSKEY_OUTSIDE_START_TIME, outsideStartTime);
        editor.putLong(PREFSKEY_OUTSIDE_DURATION, outsideDuration);
        editor.putLong(PREFSKEY_FACE_START_TIME, faceStartTime);
        editor.putLong(PREFSKEY_FACE_DURATION, faceDuration);
        editor.putLong(PREFSKEY_VOICE_START_TIME, voiceStartTime);
        editor.putLong(PREFSKEY_VOICE_DURATION, voiceDuration);
        editor.putLong(PREFSKEY_TOUCH_START_TIME, touchStartTime);
        editor.putLong(PREFSKEY_TOUCH_DURATION, touchDuration);
        editor.putString(PREFSKEY_INITIATE_TYPE, initiateType);
        editor.putInt(PREFSKEY_EXPERIENCE_ID, experienceId);
        editor.putString(PREFSKEY_EXPERIENCE_NAME, experienceName);
        editor.putInt(PREFSKEY_EXPERIENCE_VERSION, experienceVersion);
        editor.putInt(PREFSKEY_OUTSIDE_APP_COUNT, numOutsideApps);
        editor.putInt(PREFSKEY_NUM_VOICE_COMMANDS, numVoiceCommands);
        editor.putInt(PREFSKEY_TOUCH_PAGE_VIEWS, numTouchPageViews);
        editor.putLong(PREFSKEY_TOTAL_DURATION, totalDuration);
        editor.putLong(PREFSKEY_OFF_DURATION, offDuration);

        editor.apply();
    }
    //----------------------------------------------------------------------------------------------
    private void clearPrefs()
    {
        // Removes the session keys so the next restoreFromPrefs finds no session id. The three
        // experience keys are not removed.
        final SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PREFSKEY_CURRENT_SID);
        editor.remove(PREFSKEY_CURRENT_START_TIME);
        editor.remove(PREFSKEY_OUTSIDE_START_TIME);
        editor.remove(PREFSKEY_OUTSIDE_DURATION);
        editor.remove(PREFSKEY_FACE_START_TIME);
        editor.remove(PREFSKEY_FACE_DURATION);
        editor.remove(PREFSKEY_VOICE_START_TIME);
        editor.remove(PREFSKEY_VOICE_DURATION);
        editor.remove(PREFSKEY_TOUCH_START_TIME);
        editor.remove(PREFSKEY_TOUCH_DURATION);
        editor.remove(PREFSKEY_INITIATE_TYPE);
        editor.remove(PREFSKEY_OUTSIDE_APP_COUNT);
        editor.remove(PREFSKEY_NUM_VOICE_COMMANDS);
        editor.remove(PREFSKEY_TOUCH_PAGE_VIEWS);
        editor.remove(PREFSKEY_TOTAL_DURATION);
        editor.remove(PREFSKEY_OFF_DURATION);

        editor.apply();
    }

    //----------------------------------------------------------------------------------------------
    public static SessionAnalytics getInstance(final Context context)
    {
        // The constructor restores state and checks for a reboot only once. Later calls return the
        // same object and do not use their context.
        if (instance == null) {
            instance = new SessionAnalytics(context);
        }
        return instance;
    }

    //----------------------------------------------------------------------------------------------
    public long getSessionId() { return currentSessionId; }

    //----------------------------------------------------------------------------------------------
    public void beginSession(final boolean replaceSession)
    {
        // When a session already exists, passing false keeps it unchanged. Passing true ends it
        // first, which sends its summary before the new session starts.
        if (currentSessionId != 0) {
            if (! replaceSession) {
                Log.d(LOG_ID, "beginSession(): Called when there's already a current session.  Continuing with existing session");
                return;
            }
            Log.d(LOG_ID, "beginSession(): Called when there's already a current session.  Ending the old session");
            endSession();
        }

        // The session id and the start time share one TimeSync reading in milliseconds. The
        // experience fields are not reset here, so they carry over from the last setExperience
        // call.
        currentSessionId = sessionStartTime = TimeSync.currentTimeMillis();
        Log.d(LOG_ID, "beginSession() starting session " + currentSessionId);
        outsideStartTime = 0;
        outsideDuration = 0;
        faceStartTime = 0;
        faceDuration = 0;
        voiceStartTime = 0;
        voiceDuration = 0;
        touchStartTime = 0;
        touchDuration = 0;
        initiateType = "";
        numOutsideApps = 0;
        numVoiceCommands = 0;
        numTouchPageViews = 0;
        totalDuration = 0;
        offDuration = 0;

        // Persisting right away means a restart after beginSession restores the new session and
        // not the old one.
        saveToPrefs();
    }

    //----------------------------------------------------------------------------------------------
    public void setExperience(final int id, final String name, final int version)
    {
        // Updates only the three experience fields and their keys. It works the same whether or
        // not a session is active.
        Log.d(LOG_ID, "setExperience(" + id + ",\"" + name + "\"," + version + ")");
        final SharedPreferences.Editor editor = prefs.edit();
        experienceId = id;
        editor.putInt(PREFSKEY_EXPERIENCE_ID, id);
        experienceName = name;
        editor.putString(PREFSKEY_EXPERIENCE_NAME, name);
        experienceVersion = version;
        editor.putInt(PREFSKEY_EXPERIENCE_VERSION, version);
        editor.apply();
    }

    // The following session types are supported:
    //   "face-detect"         Face detected
    //   "face-not-detected"   Face not detected
    //   "touch"               Touch detected
    //   "voice-detect"        Voice activity detected
    //   ""                    No interaction
    //----------------------------------------------------------------------------------------------
    public void setSessionType(final String sessionType)
    {
        final String LOGPREFIX = "setSessionType(): ";
        Log.d(LOG_ID, "setSessionType(\"" + sessionType + "\")");

        // One timestamp is taken for the whole call. The timer that starts and the timers that
        // close use the same instant, so no time is lost or counted twice between them.
        final long eventTime = TimeSync.currentTimeMillis();
        Log.d(LOG_ID, LOGPREFIX + "currentTime = " + eventTime);
        // Face, touch and voice are exclusive: each case starts its own timer and closes the other
        // two. For example, face-detect at 1000 followed by voice-detect at 4000 adds 3000 to
        // faceDuration and sets voiceStartTime to 4000.
        switch (sessionType) {
            case "face-detect" -> {
                // Only the first interaction of the session sets the initiate type.
                if (initiateType.isEmpty()) {
                    initiateType = "facetakeover";
                }

                // Continue face duration, or start a new duration
                if (faceStartTime == 0) {
                    Log.d(LOG_ID, LOGPREFIX + "Starting face duration");
                    faceStartTime = eventTime;
                } else {
                    Log.d(LOG_ID, LOGPREFIX + "Continuing face duration");
                }
                // Close off any active voice or touch duration
                if (voiceStartTime > 0) {
                    voiceDuration += (eventTime - voiceStartTime);
                    voiceStartTime = 0;
                    Log.d(LOG_ID, LOGPREFIX + "Ending voice duration " + voiceDuration + " msecs");
                }
                if (touchStartTime > 0) {
                    touchDuration += (eventTime - touchStartTime);
                    touchStartTime = 0;
                    Log.d(LOG_ID, LOGPREFIX + "Ending touch duration " + touchDuration + " msecs");
                }
            }

            // Losing the face ends the whole session through endSession, which reports the summary
            // and clears the stored keys.
            case "face-not-detected" -> {
                Log.d(LOG_ID, LOGPREFIX + "face-not-detected, ending session");
                endSession();
            }

            case "touch" -> {
                if (initiateType.isEmpty()) {
                    initiateType = "schtakeover";
                }

                // Continue touch duration, or start a new duration
                if (touchStartTime == 0) {
                    Log.d(LOG_ID, LOGPREFIX + "Starting touch duration");
                    touchStartTime = eventTime;
                } else {
                    Log.d(LOG_ID, LOGPREFIX + "Continuing touch duration");
                }
                // Close off any active face or voice duration
                if (faceStartTime > 0) {
                    faceDuration += (eventTime - faceStartTime);
                    faceStartTime = 0;
                    Log.d(LOG_ID, LOGPREFIX + "Ending face duration " + faceDuration + " msecs");
                }
                if (voiceStartTime > 0) {
                    voiceDuration += (eventTime - voiceStartTime);
                    voiceStartTime = 0;
                    Log.d(LOG_ID, LOGPREFIX + "Ending voice duration " + voiceDuration + " msecs");
                }
            }

            case "voice-detect" -> {
                if (initiateType.isEmpty()) {
                    initiateType = "voicetakeover";
                }

                // Counts every voice-detect call, including calls that continue an interval that
                // is already running.
                numVoiceCommands++;
                // Continue voice duration, or start a new duration
                if (voiceStartTime == 0) {
                    Log.d(LOG_ID, LOGPREFIX + "Starting voice duration");
                    voiceStartTime = eventTime;
                } else {
                    Log.d(LOG_ID, LOGPREFIX + "Continuing voice duration");
                }
                // Close off any active face or touch duration
                if (faceStartTime > 0) {
                    faceDuration += (eventTime - faceStartTime);
                    faceStartTime = 0;
                    Log.d(LOG_ID, LOGPREFIX + "Ending face duration " + faceDuration + " msecs");
                }
                if (touchStartTime > 0) {
                    touchDuration += (eventTime - touchStartTime);
                    touchStartTime = 0;
                    Log.d(LOG_ID, LOGPREFIX + "Ending touch duration " + touchDuration + " msecs");
                }
            }

            // Closes all three timers without starting a new one. The session itself stays active.
            case "" -> {
                // No voice/face/touch interaction for this call.  Close off any active duration
                Log.d(LOG_ID, LOGPREFIX + "Empty interaction - closing face/touch/voice duration measurements");
                if (faceStartTime > 0) {
                    faceDuration += (eventTime - faceStartTime);
                    faceStartTime = 0;
                }
                if (voiceStartTime > 0) {
                    voiceDuration += (eventTime - voiceStartTime);
                    voiceStartTime = 0;
                }
                if (touchStartTime > 0) {
                    touchDuration += (eventTime - touchStartTime);
                    touchStartTime = 0;
                }
            }

            // Unknown types are logged and the method returns before saveToPrefs, so nothing
            // changes in memory or in storage.
            default -> {
                Log.e(LOG_ID, LOGPREFIX + "Unexpected interaction '" + sessionType + "'");
                return;
            }
        }

        // Persists the timers, durations, initiate type and voice count that the chosen case
        // changed.
        saveToPrefs();
    }

    //----------------------------------------------------------------------------------------------
    public void endSession()
    {
        // Without a session there is nothing to report, so the method returns without sending an
        // event or touching preferences.
        if (currentSessionId == 0) {
            Log.d(LOG_ID, "endSession() called when no current session in progress - ignoring");
            return;
        }

        // Durations exclude the time the device was off
        final long currentTime = TimeSync.currentTimeMillis();
        // The total is the wall time minus the off time. For example, a start at 10000, an end at
        // 70000 and 5000 ms off give 55000. A negative result is clamped to zero on the next line.
        totalDuration = (currentTime - sessionStartTime) - offDuration;
        if (totalDuration < 0) totalDuration = 0;
        Log.d(LOG_ID, "endSession() ending session " + currentSessionId + " duration " + totalDuration);

        // The outside time is not accumulated. It is recomputed from outsideStartTime to now, and
        // it is zero when beginOutsideTime was never called.
        outsideDuration = 0;
        if (outsideStartTime > 0) {
            outsideDuration = (currentTime - outsideStartTime) - offDuration;
            if (outsideDuration < 0) outsideDuration = 0;
            Log.d(LOG_ID, "endSession() outside duration " + outsideDuration + ", num outside apps " + numOutsideApps);
        }
        // Timers still running at the end are closed with the off duration subtracted, and each
        // result is clamped at zero. Intervals already closed in setSessionType or
        // beginOutsideTime were added without that subtraction.
        if (faceStartTime > 0) {
            long duration = (currentTime - faceStartTime) - offDuration;
            if (duration < 0) duration = 0;
            faceDuration += duration;
            faceStartTime = 0;
        }
        if (voiceStartTime > 0) {
            long duration = (currentTime - voiceStartTime) - offDuration;
            if (duration < 0) duration = 0;
            voiceDuration += duration;
            voiceStartTime = 0;
        }
        if (touchStartTime > 0) {
            long duration = (currentTime - touchStartTime) - offDuration;
            if (duration < 0) duration = 0;
            touchDuration += duration;
            touchStartTime = 0;
        }

        // Session type summary info (durations rounded to seconds)
        add(KEY_SESSION_ID, currentSessionId);
        add(KEY_START_TIME, sessionStartTime);
        // Adding 500 before the integer division rounds to the nearest second. For example, 1499
        // ms becomes 1 and 1500 ms becomes 2.
        add(KEY_DURATION, (totalDuration + 500) / 1000);
        add(KEY_OUTSIDE_DURATION, (outsideDuration + 500) / 1000);
        add(KEY_FACE_DURATION, (faceDuration + 500) / 1000);
        add(KEY_VOICE_DURATION, (voiceDuration + 500) / 1000);
        add(KEY_TOUCH_DURATION, (touchDuration + 500) / 1000);
        // The initiate type is sent as an empty string if no face, touch or voice interaction
        // happened during the session.
        add(KEY_INITIATE_TYPE, initiateType);
        add(KEY_EXPERIENCE_ID, experienceId);
        add(KEY_EXPERIENCE_NAME, experienceName);
        add(KEY_EXPERIENCE_VERSION, experienceVersion);
        add(KEY_NUM_OUTSIDE_APPS, numOutsideApps);
        add(KEY_VOICE_COMMANDS, numVoiceCommands);
        add(KEY_TOUCH_PAGE_VIEWS, numTouchPageViews);

        // We have all the data - trigger a collection event
        allDataCollected();

        // Keys are cleared only after the summary has been handed to the engine. The session id is
        // passed to releaseSessionEvents before it is reset on the following lines.
        clearPrefs();
        engine.releaseSessionEvents(currentSessionId);
        // Only the id, start time and off duration are reset here. The durations and counters keep
        // their values until the next beginSession sets them to zero.
        currentSessionId = 0;
        sessionStartTime = 0;
        offDuration = 0;
    }

    //----------------------------------------------------------------------------------------------
    public void beginOutsideTime()
    {
        // Starts the outside measurement only once per session, so repeated calls keep the first
        // start. Each call also closes any running face, voice or touch timer.
        Log.d(LOG_ID, "beginOutsideTime()");
        final long currentTime = TimeSync.currentTimeMillis();
        // Only outsideStartTime is written here. The face, voice and touch durations changed below
        // are stored at the next saveToPrefs.
        if (outsideStartTime == 0) {
            outsideStartTime = TimeSync.currentTimeMillis();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREFSKEY_OUTSIDE_START_TIME, outsideStartTime);
            editor.apply();
        }

        // Close off any active face, voice or touch duration
        if (faceStartTime > 0) {
            faceDuration += (currentTime - faceStartTime);
            faceStartTime = 0;
        }
        if (voiceStartTime > 0) {
            voiceDuration += (currentTime - voiceStartTime);
            voiceStartTime = 0;
        }
        if (touchStartTime > 0) {
            touchDuration += (currentTime - touchStartTime);
            touchStartTime = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    void detectedPageView()
    {
        Log.d(LOG_ID, "detectedPageView()");
        // Raises the page-view count and stores only that one key.
        numTouchPageViews++;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFSKEY_TOUCH_PAGE_VIEWS, numTouchPageViews);
        editor.apply();
    }

    //----------------------------------------------------------------------------------------------
    void detectedOutsideApp()
    {
        Log.d(LOG_ID, "detectedOutsideApp()");
        // Raises the outside-app count and stores only that one key. endSession reports it next to
        // the outside duration.
        numOutsideApps++;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFSKEY_OUTSIDE_APP_COUNT, numOutsideApps);
        editor.apply();
    }

    //----------------------------------------------------------------------------------------------
    public void addOffDuration(final long offTime)
    {
        // Off time counts only while a session has a start time. It is kept in memory here and
        // written at the next saveToPrefs.
        if (sessionStartTime > 0) {
            offDuration += offTime;
            Log.d(LOG_ID, "addOffDuration(" + offTime + "): offDuration now " + offDuration);
        } else {
            Log.d(LOG_ID, "addOffDuration(): No active session - ignoring");
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void clear(final JSONObject json)
    {
        // Only logs. No session state is cleared through this method.
        Log.d(LOG_ID, "clear()");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void collect(final Context context)
    {
        // Only logs. The summary is built in endSession, not here.
        Log.d(LOG_ID, "collect()");
    }

    //----------------------------------------------------------------------------------------------
    public void add(final String key, final String value)
    {
        // Each add overload forwards to the engine. endSession uses the long and String versions
        // to build the summary.
        engine.add(key, value);
    }

    //----------------------------------------------------------------------------------------------
    public void add(final String key, final long value) { engine.add(key, value); }

    //----------------------------------------------------------------------------------------------
    public void add(final String key, final double value) { engine.add(key, value); }

    //----------------------------------------------------------------------------------------------
    public void add(final String key, final boolean value) { engine.add(key, value); }

    //----------------------------------------------------------------------------------------------
    public void add(final String key, final List<Object> value) { engine.add(key, value); }

    //----------------------------------------------------------------------------------------------
    private void allDataCollected()
    {
        // We have all the data - trigger a collection event
        engine.allDataCollected(0);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean isEnabled() { return engine.isEnabled(); }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean isVBIv3Enabled() { return engine.isVBIv3Enabled();  }
}
