/*
 * Reacts to the check alarm: it re-arms the alarm for the next hour marked in the saved
 * 24-character CheckHour mask, stores that time and a true diaper flag in preferences, posts a
 * sounding notification and sends message 300 to MainActivity's handler when one is set. setAlarm
 * is public and static, so it can arm the same alarm outside a broadcast.
 */
package com.dortedex.diapertx;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class DiaperAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String diaper=context.getResources().getString(R.string.diaper_alarm);
		// Other actions are ignored; the default mask of 24 zeros makes setAlarm cancel the alarm
		// and return 0.
		if(diaper.equals(intent.getAction())){
			SharedPreferences appData=context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
			String sCheckHour=appData.getString("CheckHour", "000000000000000000000000");
			long NextCheckTime=DiaperAlarmReceiver.setAlarm(context, sCheckHour);
			appData.edit().putLong("NextCheckTime", NextCheckTime).putBoolean("diaper", true).commit();
			OutNoti(context);
			OutActivity(context, NextCheckTime);
		}
	}
	
	private void OutNoti(Context context){
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Notification id 1 is reused, so each alert replaces the previous one; NEW_TASK is needed
		// because the activity is started from a receiver's context, not an activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder mBuilder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon_notify_tx32)
				.setContentIntent(contentIntent)
				.setTicker(context.getResources().getString(R.string.strNotifyContent))
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setAutoCancel(true)
				.setContentText(context.getResources().getString(R.string.strNotifyContent));

		Notification noti=mBuilder.build();
		noti.defaults |= Notification.DEFAULT_SOUND;
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1,noti);
	}
	
	private void OutActivity(Context context,long NextCheckTime){
		// The handler is static and null-checked, so the message is only sent while MainActivity
		// has set it.
		if(MainActivity.handler != null){
			MainActivity.handler.sendEmptyMessage(300);
		}
	}
	
	/**
	 * Character i of sCheckHour stands for hour i, with '1' meaning check, so the string needs at
	 * least 24 characters. The search starts at the hour after now and wraps past midnight: at
	 * 10:20 with only hour 10 set, it reaches t=10 on i=23 with d=1, giving tomorrow at 10:00.
	 */
	public static long setAlarm(Context context,String sCheckHour){
		boolean CheckHour[]=new boolean[24];
		for(int i=0;i<24;i++){
			CheckHour[i]= (sCheckHour.charAt(i)=='1');
		}
		
		Calendar now=Calendar.getInstance();
		int d=0;
		int HH=now.get(Calendar.HOUR_OF_DAY)+1;
		int t=HH;
		int i;
		for(i=0;i<24;i++){
			t=HH+i;
			if(t>23){
				t=t-24;
				d=1;
			}
			if(CheckHour[t]){
				break;
			}
		}
		
		long NextCheckTime;
		Intent intent = new Intent(context, DiaperAlarmReceiver.class);
		intent.setAction(context.getResources().getString(R.string.diaper_alarm));
		// Target, action and request code are the same on every call, so set replaces any pending
		// alarm and cancel finds it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarm=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(i==24){
			NextCheckTime=0;
			alarm.cancel(sender);
		}else{
			now.add(Calendar.DAY_OF_YEAR, d);
			now.set(Calendar.HOUR_OF_DAY, t);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			NextCheckTime=now.getTimeInMillis();
			alarm.set(AlarmManager.RTC_WAKEUP, NextCheckTime, sender);
		}
		return NextCheckTime;
	}
}
