/*
 * A process-wide tracking front end that records activity lifecycle, custom, exception and error
 * events. Each public tracking call wraps its work in a Runnable and adds it to an unbounded
 * blocking queue. One background thread, started by setContext, takes the runnables and runs them
 * in order, and each one forwards its event to the shared FenvatorTracker, which stores it. Calls
 * made before setContext wait in the queue, and a runnable that finds no FenvatorTracker does
 * nothing. The constructor also installs a crash handler that records uncaught exceptions
 * directly, then either relaunches MainActivity or hands off to the previous handler.
 */
package com.fenvator.app.sharyshop.utils.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvator.app.sharyshop.MainActivity;
import com.fenvator.app.sharyshop.data.users.Profile;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton front end. Tracking calls are queued and run in order on one background thread that
 * forwards them to FenvatorTracker.
 */
public class EasyTracker {
  private static EasyTracker instance;
  public static final String LOG_TAG = "EZTracker";

  /**
   * Static and shared by the crash handler, submit and every queued runnable; it stays null until
   * the first setContext call.
   */
  private static FenvatorTracker fenvatorTracker;
  /**
   * Count of tracked activities that have started but not stopped, changed only by the start and
   * stop calls from activity lifecycle callbacks.
   */
  private int activitiesActive = 0;
  private boolean sessionNeeded = true;
  private TrackerThread trackerThread;

  private Context gaContext;

  /**
   * Unbounded, so adding work never blocks the caller, and the queue keeps submission order for
   * the single consumer thread.
   */
  private final LinkedBlockingQueue<Runnable> trackerQueue = new LinkedBlockingQueue<Runnable>();
  private Object lock = new Object();
  private final Gson gson = new Gson();

  private EasyTracker() {
    // Records uncaught exceptions as crash events before handling them.
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // The previous handler is captured first so it can still be called when there is no activity
    // to relaunch.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

      @Override
      public void uncaughtException(Thread t, Throwable e) {
        // A null throwable leaves the trace buffer empty rather than failing.
        StringWriter strWr = new StringWriter();
		PrintWriter wr = new PrintWriter(strWr);
		if (e != null) {
			e.printStackTrace(wr);
		}
		wr.flush();

        String desc;
		if (t != null) {
			desc = t.getName();
		} else {
			desc = "<unknown>";
		}
        // The crash is written directly on the crashing thread, not through the queue, so the row
        // is stored before the handler goes on.
        if (fenvatorTracker != null) {
        	String exCause;
        	try {
        		// The trace is stored URL-encoded as one string; if the "UTF8" charset lookup
        		// fails, the single-argument overload uses the platform default encoding.
        		exCause = URLEncoder.encode(strWr.getBuffer().toString(), "UTF8");
        	} catch (UnsupportedEncodingException e2) {
        		exCause = URLEncoder.encode(strWr.getBuffer().toString());
        	}
        	fenvatorTracker.trackEvent("Crash", "uncaught_exception", "Exception in thread " + desc, 1,
        			exCause);
        }

        // If we're in an activity, finish it...
        if (gaContext instanceof Activity) {
          // When the stored context is an Activity, MainActivity is started on a cleared task and
          // the activity is finished, instead of calling the default handler.
          Activity a = (Activity) gaContext;
          Intent i = new Intent(a, MainActivity.class);
          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
          a.startActivity(i);
          a.finish();
        } else {
          defaultHandler.uncaughtException(t, e);
        }
      }
    });
  }

  /**
   * The first call builds the instance, and its constructor replaces the default uncaught
   * exception handler, so crash recording begins here.
   */
  public static EasyTracker getTracker() {
    if (instance == null) {
      instance = new EasyTracker();
    }
    return instance;
  }
  
  /**
   * Does nothing until setContext has created the FenvatorTracker.
   */
  public void submit(Profile profile) {
    	if (fenvatorTracker != null) {
    		fenvatorTracker.maybeSubmitEvents(profile);
    	}
  }

  /**
   * Starts the consumer at most once; until then queued runnables only accumulate.
   */
  private void setupTrackerThread() {
    if (trackerThread == null) {
      trackerThread = new TrackerThread();
      trackerThread.start();
    }
  }

  /**
   * Sets the context used for tracking. Only the first call takes effect.
   */
  public void setContext(Context ctx) {
    // We require context!
    if (ctx == null) {
      Log.e(LOG_TAG, "Context cannot be null");
    }

    // Only the first call with no stored context does any work; later calls keep the first
    // application context and the same thread and tracker.
    if (gaContext == null) {
      gaContext = ctx.getApplicationContext();
      setupTrackerThread();
      // getInstance is a lazy singleton too, so every reader of this static field shares one
      // store.
      fenvatorTracker = FenvatorTracker.getInstance(ctx);
    }
  }

  /**
   * Notifies the tracker that an {@link Activity} that uses tracking has
   * started.  make this call for every activity that uses tracking.
   *
   * @param activity The {@link Activity} calling this method.
   */
  public void trackActivityStart(final Activity activity) {
    // The count and flag change at once on the caller's thread, not in the runnable, so they
    // follow the order of the lifecycle calls.
    ++activitiesActive;
    sessionNeeded = false;
    queueToTrackerThreadIfEnabled(new Runnable() {
      @Override
      public void run() {
        String activityName = getActivityName(activity);
        if (fenvatorTracker != null) {
        	fenvatorTracker.trackEvent("activity", "start", activityName, 1, "");
        }
      }
    });
  }

  /**
   * Notifies the tracker that an {@link Activity} that uses tracking has
   * called onRetainNonConfigurationInstance, but will not be stopped yet. This happens on
   * device orientation changes.
   */
  public void trackActivityRetainNonConfigurationInstance() {
    sessionNeeded = false;
  }

  /**
   * Notifies the tracker that an {@link Activity} that uses tracking has
   * stopped.  make this call for every activity that uses tracking.
   *
   * @param activity The {@link Activity} calling this method.
   */
  public void trackActivityStop(final Activity activity) {
    --activitiesActive;
    // Example: A starts (1), B starts (2), A stops (1, no event), then B stops (0), which queues a
    // stop event for B; start events are queued every time.
    sessionNeeded = activitiesActive == 0;
    // Copied into a final local because the runnable runs later, when sessionNeeded may already
    // hold a newer value.
    final boolean sendEvent = sessionNeeded;
    queueToTrackerThreadIfEnabled(new Runnable() {
      @Override
      public void run() {
        if (sendEvent) {
          if (fenvatorTracker != null) {
        	  String activityName = getActivityName(activity);
        	  fenvatorTracker.trackEvent("activity", "stop", activityName, 1, "");
          }
        }
      }
    });
  }

  private String getActivityName(Activity activity) {
    // The canonical name is null for anonymous or local activity classes.
    return activity.getClass().getCanonicalName();
  }
  
  public void trackEvent(String category, String action, Enum<?> label, long value, String data) {
	  // The enum overloads send label.name(), or the text "null" when the label is null, which
	  // keeps the NOT NULL label column filled.
	  trackEvent(category, action, label != null ? label.name() : "null", value, data);
  }
  
  /**
   * Every other tracking overload ends here; the arguments are captured now and the insert runs
   * later on the tracker thread.
   */
  public void trackEvent(final String category, final String action, final String label, final long value, final String data) {
    queueToTrackerThreadIfEnabled(new Runnable() {
      @Override
      public void run() {
        if (fenvatorTracker != null) {
        	fenvatorTracker.trackEvent(category, action, label, value, data);
        }
      }
    });
  }
  
  public void trackEvent(String category, String action, Enum<?> label, long value, Object... keysAndValues) {
	  trackEvent(category, action, label != null ? label.name() : "null", value, keysAndValues);
  }

  public void trackEvent(String category, String action, String label, long value, Object... keysAndValues) {
	  // The key/value varargs become one JSON object string in the data column.
	  trackEvent(category, action, label, value, toJson(keysAndValues));
  }
  
  public void trackExceptionEvent(String category, String action, Enum<?> label, long value, Throwable ex) {
	  trackExceptionEvent(category, action, label != null ? label.name() : "null", value, ex);
  }
  
  /**
   * A null exception is stored as "<null>"; passing a String picks the plain data overload, since
   * a non-varargs method wins overload resolution.
   */
  public void trackExceptionEvent(String category, String action, String label, long value, Throwable ex) {
	  String exceptionCause;
      if (ex != null) {
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        ex.printStackTrace(wr);
        wr.flush();
        try {
        exceptionCause = URLEncoder.encode(sw.getBuffer().toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
        	exceptionCause = URLEncoder.encode(sw.getBuffer().toString());
        }
      } else {
        exceptionCause = "<null>";
      }
      trackEvent(category, action, label, value, exceptionCause);
  }

  public void trackErrorEvent(String category, String action, Enum<?> label, long value, String error) {
	  trackErrorEvent(category, action, label != null ? label.name() : "null", value, error);
  }
  
  public void trackErrorEvent(String category, String action, String label, long value, String error) {
	  trackEvent(category, action, label, value, gson.toJson(Collections.singletonMap("error", error)));
  }
  
  /**
   * Builds an object from alternating keys and values, with keys turned into strings by
   * String.valueOf. Example: ("id", 5, "name") gives i=0 "id":5, then i=2 has no value, so the
   * result is {"id":5,"name":null}. An empty array gives {}, and a null array gives null.
   */
  public String toJson(Object... keysAndValues) {
	  if (keysAndValues != null) {
		  StringBuilder sb = new StringBuilder();
		  sb.append('{');
		  String sep = "";
		  for (int i = 0; i < keysAndValues.length; i = i + 2) {
			  sb.append(sep);
			  sep = ",";
			  Object key = keysAndValues[i];
			  Object o = i + 1 < keysAndValues.length ? keysAndValues[i + 1] : null;
			  String keyJson = String.valueOf(key);
			  sb.append(gson.toJson(keyJson)).append(':').append(gson.toJson(o));
		  }
		  sb.append('}');
		  return sb.toString();
	  } else {
		  return "null";
	  }
  }

  private void queueToTrackerThreadIfEnabled(Runnable r) {
    synchronized (lock) {
        trackerQueue.add(r);
    }
  }

  /**
   * A single consumer runs the queued work one item at a time, in the order it was submitted.
   */
  private class TrackerThread extends Thread {
    TrackerThread() {
      super("TrackerThread");
    }

    @Override
    public void run() {
      while (true) {
        try {
          // take blocks while the queue is empty; an interrupt is logged and the loop keeps going.
          Runnable r = trackerQueue.take();
          r.run();
        } catch (InterruptedException e) {
          Log.i(LOG_TAG, e.toString());
        }
      }
    }
  }

}
