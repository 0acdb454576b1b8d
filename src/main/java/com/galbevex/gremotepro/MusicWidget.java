package com.galbevex.gremotepro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * The music widget's provider. Every button and the periodic "UPDATE" go to MusicWidgetService as
 * an intent whose action is the command and whose extra "appWidgetId" names the widget.
 */
public class MusicWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int id : appWidgetIds)
		{
			try {
				makeControlPendingIntent(context, MusicWidgetService.UPDATE, id).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int id : appWidgetIds)
		{
			// A widget refused by MusicWidgetConfigure is deleted too; it must not clear the
			// configured one.
			if (prefs.getInt("GRemoteProWidgetId", -1) != id) continue;

			setAlarm(context, id, -1);
			context.stopService(new Intent(context, MusicWidgetService.class));
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("WidgetProfileId");
			edit.remove("GRemoteProWidgetId");
			edit.commit();
		}
	}

	public static PendingIntent makeControlPendingIntent(Context context, String command, int appWidgetId)
	{
		Intent active = new Intent(context, MusicWidgetService.class);
		active.setAction(command);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The action keeps the commands apart, the request code the widgets.
		return PendingIntent.getService(context, appWidgetId, active, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Repeats "UPDATE" every ms milliseconds; a negative ms cancels it. */
	public static void setAlarm(Context context, int appWidgetId, int ms)
	{
		PendingIntent pending = makeControlPendingIntent(context, MusicWidgetService.UPDATE, appWidgetId);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (ms < 0)
			alarms.cancel(pending);
		else
			alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ms, ms, pending);
	}
}
