/*
 * Runs a periodic balance check that can raise earnings notifications. scheduleAlarm registers a
 * repeating wake-up alarm that broadcasts back to this receiver, and cancelAlarm removes it. Each
 * broadcast starts a background task that logs in to each active agency, fetches its balance and
 * posts notifications when balances rise. The task reads and writes static state on Norvolix:
 * settings, activeSites, sites, snapshotPending and lastNotifiedIncome. When snapshotPending is
 * set, balance is copied into lastBalance for every agency before the fetch loop, and the summed
 * notification mode measures increases against that copy.
 */
package com.obnomex.norvolix.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvolix.Norvolix;
import com.norvolix.api.ApiHelper;
import com.norvolix.agency.StockAgency;
import com.norvolix.model.AccountEntry;
import com.norvolix.util.NetworkUtils;
import com.obnomex.norvolix.MainActivity;
import com.obnomex.norvolix.R;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// onReceive runs on the main thread, where network calls are not allowed, so the logins
		// and fetches run in an AsyncTask and onReceive returns as soon as the task is started.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Without an application context nothing is checked and the task just returns
				// null.
				if(Norvolix.getContext() != null)
				{
					// On mobile data, only check when charts or analytics are enabled
					if(NetworkUtils.isMobileConnected(Norvolix.getContext()))
						if(!Norvolix.settings.wifiNotifications && !Norvolix.settings.enableAnalytics) return null;

					// All fetching and notifying happens inside this Wi-Fi branch; when it is
					// false the task ends with no work done.
					if(NetworkUtils.isWifiConnected(Norvolix.getContext())){
						Intent notificationIntent = new Intent(context, MainActivity.class);
						// Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier
						// PendingIntent and builds a new one, so tapping a notification opens
						// MainActivity.
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
								notificationIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);

						long startTime = System.currentTimeMillis();
						float totalIncome = 0;

						// The snapshot must run before the loop so that lastBalance holds the
						// balances from before this run's fetches.
						if(Norvolix.settings.wifiNotifications && Norvolix.snapshotPending){
							snapshotBalances();
							Norvolix.snapshotPending = false;
						}

						for (AccountEntry site : Norvolix.activeSites) {
							Log.d("Norvolix", "Checking agency: " + String.valueOf(site.name) + "..............");
							StockAgency sa = Norvolix.sites.get(site.name);
							// oldBalance is restored when the fetch returns null and is the
							// comparison base in per-agency mode; if login or fetch throws,
							// balance is never reassigned and keeps this value.
							Float oldBalance = sa.site.balance;
							try {
								if (sa.login()) {
									sa.site.balance = sa.fetchBalance();
									if (sa.site.balance == null)
										sa.site.balance = oldBalance;
								}

								// With wifiNotifications off the fetched value is discarded and
								// the balance goes back to oldBalance.
								if (!Norvolix.settings.wifiNotifications) sa.site.balance = oldBalance;
							} catch (JSONException | IOException e) {
								e.printStackTrace();
							}

							// Summed mode adds each increase over lastBalance after currency
							// conversion; with lastBalance 10 and balance 12.5, convertPrice(2.5,
							// currency) is added to totalIncome.
							if(Norvolix.settings.wifiNotifications && !Norvolix.settings.notifyEachAgency)
								if(sa.site.balance != null && sa.site.lastBalance != null)
									if(sa.site.balance > sa.site.lastBalance)
										totalIncome += ApiHelper.convertPrice(sa.site.balance - sa.site.lastBalance, sa.site.currency);

							if(Norvolix.settings.wifiNotifications && Norvolix.settings.notifyEachAgency){
								if(sa.site != null) {
									if (sa.site.balance != null && sa.site.lastBalance != null && oldBalance != null) {
										// In per-agency mode each agency is compared with its balance
										// from before this run's fetch, not with lastBalance; with
										// none before it, there is nothing to compare.
										if (sa.site.balance > oldBalance) {
											NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
											builder.setSmallIcon(R.drawable.notification);
											builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
											builder.setContentTitle("Norvolix");
											// The increase is formatted to two decimals without
											// currency conversion, so a rise from 3.0 to 5.5 shows
											// the agency name followed by ": $2.50".
											builder.setContentText(String.format(site.name + ": $%.02f", site.balance - oldBalance));
											builder.setSound(Uri.parse("android.resource://" + Norvolix.getContext().getPackageName() + "/" + R.raw.notification_sound));
											builder.setContentIntent(contentIntent);
											NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
											// The id is the current time in milliseconds cast to
											// int, so notifications posted in different
											// milliseconds get different ids and add to, rather
											// than replace, each other.
											notificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), builder.build());
										}
									}
								}
							}
						}

						// Without per-agency notifications, a single notification reports the summed increase
						// across all agencies.
						if (Norvolix.settings.wifiNotifications && !Norvolix.settings.notifyEachAgency) {
							if(totalIncome > 0){
								// The total must beat Norvolix.lastNotifiedIncome, which then rises to that
								// total. For example, at 5 a total of 7 notifies and sets
								// it to 7. A later total of 6 then stays silent.
								if(totalIncome > Norvolix.lastNotifiedIncome){
									NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
									builder.setSmallIcon(R.drawable.notification);
									builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
									builder.setContentTitle("Norvolix");
									builder.setContentText(String.format("New earnings: $%.02f", totalIncome));
									builder.setSound(Uri.parse("android.resource://" + Norvolix.getContext().getPackageName() + "/" + R.raw.notification_sound));
									builder.setContentIntent(contentIntent);
									NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), builder.build());

									// This method only ever raises this threshold; it is never
									// lowered here.
									Norvolix.lastNotifiedIncome = totalIncome;
								}
							}
						}

						long endTime = System.currentTimeMillis();
						// Integer division truncates to whole seconds, so a run of 1999 ms logs 1.
						Log.d("Norvolix", "Exec Time: " + ((endTime - startTime) / 1000) + " .................");
					}
				}
				return null;
			}

			// Stores each agency's current balance as its last known balance
			private void snapshotBalances(){
				// Walks every entry in Norvolix.sites, not only the active ones, and persists
				// each one.
				for (String agencyName : Norvolix.sites.keySet()) {
					AccountEntry account = Norvolix.sites.get(agencyName).site;
					account.lastBalance = account.balance;
					Norvolix.helper.saveAccount(account);
				}
			}
		};

		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor lets
		// this check run alongside other AsyncTasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	public void cancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// The same component, request code 0 and flags 0 as in scheduleAlarm produce a matching
		// PendingIntent, and that match is what lets cancel remove the scheduled alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
		
	public void scheduleAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent broadcastIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, 0);

		Calendar firstCheck = Calendar.getInstance();
		// The first trigger is minute 40 of the current hour. At 10:55 that time has already
		// passed, so the alarm fires promptly and then repeats every half hour.
		firstCheck.set(Calendar.MINUTE, 40);
		firstCheck.set(Calendar.SECOND, 0);
		firstCheck.set(Calendar.MILLISECOND, 0);
		// The interval INTERVAL_HALF_HOUR is 1,800,000 ms (30 minutes). RTC_WAKEUP wakes the device
		// for each trigger.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstCheck.getTime().getTime(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
	}
}
