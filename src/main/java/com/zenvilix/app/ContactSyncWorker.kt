package com.zenvilix.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes the device's contacts, pulls the full whitelist back and rewrites the local table; every
 * exit path leaves the FMP_DID row present.
 */
class ContactSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val TAG = "ZenviLix"
    private val FMP_DID = "5555555555"

    override fun doWork(): Result {
        Log.d(TAG, "ContactSyncWorker: starting background sync")

        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "ContactSyncWorker: no contacts permission, skipping")
            // Without contacts access the local table still gets the FMP row, and the run counts
            // as done rather than retrying.
            ensureFmpEntry()
            return Result.success()
        }

        val prefs = applicationContext.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", "") ?: ""
        if (token.isEmpty()) {
            Log.w(TAG, "ContactSyncWorker: no auth token, skipping")
            ensureFmpEntry()
            return Result.success()
        }
        val auth = "Bearer $token"
        Log.d(TAG, "ContactSyncWorker: token found, proceeding")

        return try {
            val contacts = mutableMapOf<String, String>()
            applicationContext.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val raw = cursor.getString(0) ?: continue
                    val name = cursor.getString(1) ?: ""
                    // Keeps digits only, e.g. "+1 (808) 555-0100" becomes "18085550100".
                    val digits = raw.replace(Regex("[^0-9]"), "")
                    // An 11-digit number with a leading 1 loses the 1 ("8085550100"); any other
                    // length, such as 7-digit or international numbers, is dropped.
                    val normalized = when {
                        digits.length == 11 && digits.startsWith("1") -> digits.substring(1)
                        digits.length == 10 -> digits
                        else -> null
                    }
                    // When several contacts share a number, the first name the cursor returns is
                    // kept.
                    if (normalized != null && !contacts.containsKey(normalized)) {
                        contacts[normalized] = name
                    }
                }
            }

            // With nothing to push, the server is not contacted and the run counts as done.
            if (contacts.isEmpty()) {
                Log.d(TAG, "ContactSyncWorker: no contacts found")
                ensureFmpEntry()
                return Result.success()
            }

            Log.d(TAG, "ContactSyncWorker: pushing ${contacts.size} contacts")
            val client = OkHttpClient()
            val numbersArray = JSONArray()
            for ((num, name) in contacts) {
                numbersArray.put(JSONObject().put("number", num).put("name", name))
            }
            val json = JSONObject().put("numbers", numbersArray).toString()

            val request = Request.Builder()
                .url("https://api.callguard.example/add_bulk")
                .addHeader("Authorization", auth)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            // Only the status is read, so the response is closed at once.
            val resp = client.newCall(request).execute().also { it.close() }
            // A rejected push leaves the local whitelist as it was, apart from the FMP row, and
            // asks WorkManager to retry.
            if (!resp.isSuccessful) {
                Log.e(TAG, "ContactSyncWorker: push failed ${resp.code}")
                ensureFmpEntry()
                return Result.retry()
            }
            Log.d(TAG, "ContactSyncWorker: pushed ${contacts.size} contacts")

            val pullRequest = Request.Builder()
                .url("https://api.callguard.example/get_all")
                .addHeader("Authorization", auth)
                .build()
            val pullResp = client.newCall(pullRequest).execute()
            // A missing body is read as an empty array, which the check below rejects.
            val bodyStr = pullResp.body?.string() ?: "[]"

            val arr = JSONArray(bodyStr)
            val db = applicationContext.openOrCreateDatabase("zenvilix_local.db", Context.MODE_PRIVATE, null)
            // Migration, wipe and refill share one transaction, so any throw before
            // setTransactionSuccessful rolls back to the old table.
            db.beginTransaction()
            try {
                migrateDb(db)
                // An empty list would otherwise delete every entry; the throw rolls back and leads
                // to a retry.
                if (arr.length() == 0) throw Exception("get_all returned 0 entries - refusing to wipe local DB")
                db.execSQL("DELETE FROM whitelist")
                for (i in 0 until arr.length()) {
                    // getString throws when "number", "type" or "auth" is absent, which discards
                    // the whole batch.
                    val obj = arr.getJSONObject(i)
                    db.execSQL(
                        "INSERT OR REPLACE INTO whitelist (number, name, type, auth, expires) VALUES (?, ?, ?, ?, ?)",
                        arrayOf(
                            obj.getString("number"),
                            obj.optString("name", ""),
                            obj.getString("type"),
                            obj.getString("auth"),
                            obj.optString("expires", "")
                        )
                    )
                }
                // Written after the server rows so it replaces any server row with the same
                // number.
                db.execSQL(
                    "INSERT OR REPLACE INTO whitelist (number, name, type, auth, expires) VALUES (?, ?, ?, ?, ?)",
                    arrayOf(FMP_DID, "FMP", "F", "A", "")
                )
                db.setTransactionSuccessful()
                Log.d(TAG, "ContactSyncWorker: whitelist updated with ${arr.length()} entries + FMP entry")
            } finally {
                db.endTransaction()
                db.close()
            }
            Result.success()
        } catch (e: Exception) {
            // Network, JSON and database errors all end here as a retry.
            Log.e(TAG, "ContactSyncWorker: error ${e.message}")
            ensureFmpEntry()
            Result.retry()
        }
    }

    /**
     * Creates the table if needed and upserts the FMP row; errors are only logged so callers'
     * results are unchanged.
     */
    private fun ensureFmpEntry() {
        try {
            val db = applicationContext.openOrCreateDatabase("zenvilix_local.db", Context.MODE_PRIVATE, null)
            db.execSQL("CREATE TABLE IF NOT EXISTS whitelist (number TEXT PRIMARY KEY, name TEXT, type TEXT, auth TEXT, expires TEXT)")
            db.execSQL(
                "INSERT OR REPLACE INTO whitelist (number, name, type, auth, expires) VALUES (?, ?, ?, ?, ?)",
                arrayOf(FMP_DID, "FMP", "F", "A", "")
            )
            db.close()
            Log.d(TAG, "ContactSyncWorker: FMP entry ensured")
        } catch (e: Exception) {
            Log.e(TAG, "ContactSyncWorker: ensureFmpEntry error ${e.message}")
        }
    }

    /**
     * The probe throws when the table is missing or has no type column; either way it is dropped
     * and recreated with the current columns.
     */
    private fun migrateDb(db: SQLiteDatabase) {
        try {
            db.rawQuery("SELECT type FROM whitelist LIMIT 1", null).close()
        } catch (e: Exception) {
            db.execSQL("DROP TABLE IF EXISTS whitelist")
            Log.d(TAG, "ContactSyncWorker: dropped old schema for migration")
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS whitelist (number TEXT PRIMARY KEY, name TEXT, type TEXT, auth TEXT, expires TEXT)")
    }
}
