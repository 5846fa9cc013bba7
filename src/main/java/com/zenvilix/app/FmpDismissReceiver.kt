package com.zenvilix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fired by the Find My Phone notification's Stop action and swipe; FmpAlarm polls the flag. */
class FmpDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .edit().putBoolean("fmp_stop", true).apply()
    }
}
