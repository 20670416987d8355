/*
 * Compares freshly fetched unanswered-inquiry and order counts with the last values kept in
 * private shared preferences, and posts a high-priority local notification when either count has
 * grown. checkAlerts reads the stored baseline, decides, then always writes the new counts back,
 * so each increase alerts once. notify creates the alert channel on API 26+ if it is absent, then
 * builds a notification whose tap reopens MainActivity.
 */
package com.raldavia.shopyaar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// Local alerts, raised when fresh counts arrive:
// new unanswered inquiry => a customer waiting for the human to reply;
// new order => a sale recorded.
fun checkAlerts(ctx: Context, unanswered: Int, totalOrders: Int) {
    val prefs = ctx.getSharedPreferences("alerts", Context.MODE_PRIVATE)
    // A missing key reads as -1, so the first call only records a baseline. For example, stored 3
    // and new 5 alerts once, while new 2 alerts nothing but lowers the baseline to 2.
    val prevUnanswered = prefs.getInt("unanswered", -1)   // -1 = first run, baseline only
    val prevOrders = prefs.getInt("orders", -1)
    if (prevUnanswered >= 0 && unanswered > prevUnanswered) {
        notify(ctx, 1001, "یک مشتری منتظر توست", "دستیار جواب این مشتری را نداده؛ خودت جواب بده.")
    }
    if (prevOrders >= 0 && totalOrders > prevOrders) {
        notify(ctx, 1002, "سفارش تازه آمد", "یک سفارش تازه در شاپ‌یار ثبت شد.")
    }
    prefs.edit().putInt("unanswered", unanswered).putInt("orders", totalOrders).apply()
}

private fun notify(ctx: Context, id: Int, title: String, body: String) {
    if (Build.VERSION.SDK_INT >= 26) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The existence check means the channel is created once. The builder below must use this
        // same channel id, or the notification has no channel on API 26+.
        if (nm.getNotificationChannel("shopyaar-alerts") == null) {
            nm.createNotificationChannel(
                NotificationChannel("shopyaar-alerts", "هشدارهای شاپ‌یار", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
    val open = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // The notification id doubles as the request code, so the two alerts keep separate
    // PendingIntents, and FLAG_UPDATE_CURRENT only replaces the one with the same id.
    val pi = PendingIntent.getActivity(
        ctx, id, open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val n = NotificationCompat.Builder(ctx, "shopyaar-alerts")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .build()
    try {
        NotificationManagerCompat.from(ctx).notify(id, n)
    } catch (_: SecurityException) {
        // notification permission not granted; silently skip
    }
}
