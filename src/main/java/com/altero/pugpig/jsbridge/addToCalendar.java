package com.altero.pugpig.jsbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Helper;

import java.net.URL;
import java.util.Map;

/**
 * Allows for calendar events to be added to the phones diary for its native
 * handling.
 * 
 * Parameters can be:
 *   title:string - for the event.
 *   location:string - of the event.
 *   notes:string - about the event.
 *   startdate:POSIX time from Epoch - for event.
 *   enddate:POSIX time from Epoch - for event.
 *   allday:yes - if it's an all day event.
 *   
 * Note: dates/times are specified as POSIX time values (seconds from Epoch UTC)
 * which can be obtained from JS appropriately.
 * 
 */
public class addToCalendar implements JavascriptBridgeInterface {

	public addToCalendar() {
	}

	@Override
	public void didExecuteCommand(PagedDocControl pageControl, URL url) {
	    Map<String, String> parameters = JavascriptBridge.parametersFromURL(url);
	    
		String title = parameters.get("title");
		String location = parameters.get("location");
		String notes = parameters.get("notes");

		// A bare "allday" key with no value counts as true; any value other than "yes" or "1"
		// counts as false.
		boolean allDay = parameters.containsKey("allday");
		if (allDay) {
		    String strAllDay = parameters.get("allday");
			if (strAllDay == null || strAllDay.equalsIgnoreCase("yes") || strAllDay.equalsIgnoreCase("1"))
				allDay = true;
			else
				allDay = false;
		}
		// Dates arrive in seconds since the epoch. A missing or non-numeric date becomes -1, so a
		// real timestamp of -1 can't be told apart from an absent one.
		long startDate = safeParseLong(parameters.get("startdate"), 10, -1);
		long endDate = safeParseLong(parameters.get("enddate"), 10, -1);
		
		if (startDate == -1) {
		    Helper.Log("Failed to add event "+title+" to calendar - no start date.");
		    return;
		} else {
			if (endDate == -1)
				endDate = startDate + 3600; // 1 hour duration
			startDate = startDate * 1000; // Need ms as opposed to s
			endDate = endDate * 1000;     // Need ms as opposed to s 
		}
		
		Intent calendarIntent = null;
		// First see if we can cast a version 14 intent
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calendarIntent = createCalendarIntentV14(title, location, notes, allDay, startDate, endDate);
		}

		// Falls back to the older edit intent when the API level is below 14 or no activity
		// handles the insert intent.
		if (calendarIntent == null || !canResolveIntent(calendarIntent)) {
			// Couldn't use the preferred version so fall back to the normal one
			calendarIntent = createCalendarIntent(title, location, notes, allDay, startDate, endDate);
		}
		
		if (canResolveIntent(calendarIntent)) {
			launchCalendarIntent(calendarIntent);
		} else {
		    Helper.Log("Failed to add event "+title+" to calendar.");
		}
		
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected Intent createCalendarIntentV14(String title, String location, String notes, boolean allDay, long startDate, long endDate) {
		Intent i = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate);
		if (title != null) {
			i.putExtra(Events.TITLE, title);
		}
		if (location != null) {
			i.putExtra(Events.EVENT_LOCATION, location);
		}
		if (notes != null) {
			i.putExtra(Events.DESCRIPTION, notes);
		}
		if (allDay) {
			i.putExtra(Events.ALL_DAY, true);
		}
		return i;
	}

	protected Intent createCalendarIntent(String title, String location, String notes, boolean allDay, long startDate, long endDate) {
		Intent i = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event").putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate).putExtra(
				CalendarContract.EXTRA_EVENT_END_TIME, endDate);

		if (title != null) {
			i.putExtra("title", title);
		}
		if (location != null) {
			i.putExtra("eventLocation", location);
		}
		if (notes != null) {
			i.putExtra("description", notes);
		}
		if (allDay) {
			i.putExtra("allDay", true);
		}
		return i;
	}

	protected void launchCalendarIntent(Intent intent) {
		Context context;
		
		if (Application.topViewController() != null)
			context = Application.topViewController().getContext();
		else {
			context = Application.context();
			// With only an application context there is no activity task, so a new task must be
			// requested or startActivity fails.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);			
	}
	
	protected boolean canResolveIntent(Intent intent) {
		return intent.resolveActivity(Application.context().getPackageManager()) != null;
	}

	/**
	 * The radix argument is ignored and base 10 is always used. A null string also throws
	 * NumberFormatException, so it returns the default.
	 */
	static long safeParseLong(String string, int radix, int defaultValue) {
		long value = defaultValue;
		try {
			value = Long.parseLong(string,  10);
		} catch (NumberFormatException e) {
		}
		return value;
	}
}
