/*
 * Shows a post-call screen, built in code, for the number passed in the "number" extra, with
 * buttons to add it to contacts, blacklist it or dismiss. A five-second CountDownTimer updates a
 * label each second and closes the screen unless something cancels it first; every button cancels
 * it before acting. Blacklisting sends an authorized GET to the screening server. On success it
 * enqueues a second request that rebuilds the local whitelist table from the server's full list,
 * then shows a toast and closes without waiting for that sync. Network callbacks run off the main
 * thread, so UI work there goes through runOnUiThread.
 */
package com.zenvilix.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.ContactsContract
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

class PostCallActivity : AppCompatActivity() {
    val TAG = "ZenviLix"
    /**
     * Number written into the whitelist after every successful sync, in addition to the server's
     * entries.
     */
    val FMP_DID = "5555555555"
    /**
     * One client shared by the blacklist request and the whitelist sync it triggers.
     */
    private val client = OkHttpClient()
    private var countDownTimer: CountDownTimer? = null
    private lateinit var tvCountdown: TextView
    /**
     * Reads the token from preferences on every call, so each request carries whatever token is
     * stored when it is built.
     */
    private fun getAuthHeader(): String {
        val token = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .getString("auth_token", "") ?: ""
        return "Bearer $token"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a number there is nothing to show, so the screen closes before any views or the
        // timer are created.
        val number = intent.getStringExtra("number") ?: run {
            Log.e(TAG, "PostCallActivity: no number provided")
            finish(); return
        }
        Log.d(TAG, "PostCallActivity launched for $number")

        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#001F3F"), Color.parseColor("#0D0D0D"))
        )
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = gradient
            setPadding(60, 80, 60, 80)
        }

        val tvScreenCall = TextView(this).apply {
            text = "Unknown Caller"
            textSize = 24f
            setTextColor(Color.WHITE)
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 16)
        }

        val tvScreenNumber = TextView(this).apply {
            text = number
            textSize = 32f
            setTextColor(Color.parseColor("#00ff88"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 48)
        }

        // Kept as a field because the timer's onTick updates it after onCreate has returned.
        tvCountdown = TextView(this).apply {
            text = "Closing in 5..."
            textSize = 14f
            setTextColor(Color.GRAY)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 48)
        }

        val btnAddToContacts = Button(this).apply {
            text = "ADD TO CONTACTS"
            textSize = 16f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#1a6b3c"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.setMargins(0, 0, 0, 24) }
            setOnClickListener {
                Log.d(TAG, "PostCallActivity: Add to contacts tapped for $number")
                countDownTimer?.cancel()
                addToContacts(number)
            }
        }

        val btnBlacklist = Button(this).apply {
            text = "BLACKLIST"
            textSize = 16f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#8b1a1a"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.setMargins(0, 0, 0, 24) }
            setOnClickListener {
                Log.d(TAG, "PostCallActivity: Blacklist tapped for $number")
                // Stopping the timer keeps the screen open while the request is in flight. It
                // closes from the success handler; after a failure it stays open and shows a
                // toast.
                countDownTimer?.cancel()
                blacklistNumber(number)
            }
        }

        val btnDismiss = Button(this).apply {
            text = "DISMISS"
            textSize = 16f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#333333"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener {
                Log.d(TAG, "PostCallActivity: Dismissed")
                countDownTimer?.cancel()
                finish()
            }
        }

        container.addView(tvScreenCall)
        container.addView(tvScreenNumber)
        container.addView(tvCountdown)
        container.addView(btnAddToContacts)
        container.addView(btnBlacklist)
        container.addView(btnDismiss)
        setContentView(container)

        // Auto dismiss after 5 seconds
        countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvCountdown.text = "Closing in ${millisUntilFinished / 1000}..."
            }
            override fun onFinish() {
                Log.d(TAG, "PostCallActivity: auto dismissed")
                finish()
            }
        }.start()
    }

    private fun addToContacts(number: String) {
        Log.d(TAG, "PostCallActivity: opening add contact for $number")
        // ACTION_INSERT with the raw-contacts type opens a new-contact editor with the phone field
        // prefilled; this screen finishes as soon as it hands off.
        val intent = Intent(Intent.ACTION_INSERT).apply {
            type = ContactsContract.RawContacts.CONTENT_TYPE
            putExtra(ContactsContract.Intents.Insert.PHONE, number)
        }
        startActivity(intent)
        finish()
    }

    private fun blacklistNumber(number: String) {
        Log.d(TAG, "PostCallActivity: blacklisting $number")
        // Uri.encode keeps characters such as '+' from being read as URL syntax in the query
        // string.
        val request = Request.Builder()
            .url("https://api.screener.example/add?number=${Uri.encode(number)}&type=B")
            .addHeader("Authorization", getAuthHeader())
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "PostCallActivity: blacklist failed ${e.message}")
                runOnUiThread { Toast.makeText(this@PostCallActivity, "Blacklist failed", Toast.LENGTH_SHORT).show() }
            }
            // A rejected request takes the failure path above; only a success leads to the sync
            // and the close below. The body is not needed, so the response is closed at once.
            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "PostCallActivity: blacklist response ${response.code}")
                response.close()
                if (!response.isSuccessful) return onFailure(call, IOException("HTTP ${response.code}"))

                // Refresh the local whitelist from the server
                val syncRequest = Request.Builder()
                    .url("https://api.screener.example/get_all")
                    .addHeader("Authorization", getAuthHeader())
                    .build()
                // The sync is only enqueued here. The toast and finish below run at once without
                // waiting for it, and a sync failure is only logged.
                client.newCall(syncRequest).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, "PostCallActivity: whitelist sync failed ${e.message}")
                    }
                    override fun onResponse(call: Call, response: Response) {
                        // A missing body ends the sync and leaves the local table untouched.
                        val body = response.body?.string() ?: return
                        try {
                            val arr = JSONArray(body)
                            if (arr.length() == 0) {
                                Log.e(TAG, "PostCallActivity: get_all returned 0 - refusing to wipe DB")
                                return
                            }
                            val db = openOrCreateDatabase("zenvilix_local.db", Context.MODE_PRIVATE, null)
                            // The delete and all inserts share one transaction. If any entry lacks
                            // number, type or auth, getString throws and setTransactionSuccessful
                            // is skipped, so endTransaction rolls everything back and the previous
                            // whitelist stays intact.
                            db.beginTransaction()
                            try {
                                db.execSQL("""CREATE TABLE IF NOT EXISTS whitelist (
                                    number TEXT PRIMARY KEY,
                                    name TEXT,
                                    type TEXT,
                                    auth TEXT,
                                    expires TEXT
                                )""".trimIndent())
                                // Clearing first makes the table mirror the server list, so
                                // numbers the server no longer returns are removed. Because of
                                // INSERT OR REPLACE, a number listed twice keeps its last entry.
                                db.execSQL("DELETE FROM whitelist")
                                for (i in 0 until arr.length()) {
                                    val obj = arr.getJSONObject(i)
                                    // name and expires are optional and stored as empty strings
                                    // when absent; number, type and auth are required.
                                    db.execSQL(
                                        "INSERT OR REPLACE INTO whitelist (number, name, type, auth, expires) VALUES (?, ?, ?, ?, ?)",
                                        arrayOf(obj.getString("number"), obj.optString("name", ""),
                                            obj.getString("type"), obj.getString("auth"),
                                            obj.optString("expires", ""))
                                    )
                                }
                                // Always keep FMP whitelisted
                                db.execSQL("INSERT OR REPLACE INTO whitelist (number, name, type, auth, expires) VALUES (?, ?, ?, ?, ?)",
                                    arrayOf(FMP_DID, "FMP", "F", "A", ""))
                                db.setTransactionSuccessful()
                                // The logged count is the length of the server list, so duplicates
                                // in that list would leave fewer stored rows than reported.
                                Log.d(TAG, "PostCallActivity: whitelist synced ${arr.length()} entries + FMP")
                            } finally {
                                db.endTransaction()
                                // The database is opened for each sync and closed here whether or
                                // not the transaction committed.
                                db.close()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "PostCallActivity: sync error ${e.message}")
                        }
                    }
                })

                runOnUiThread {
                    Toast.makeText(this@PostCallActivity, "$number blacklisted", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer when the screen goes away by any other route, so no later tick or
        // onFinish runs.
        countDownTimer?.cancel()
    }
}
