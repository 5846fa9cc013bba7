/*
 * Helpers shared by the Robolectric tests. They cover the application and its zenvilix
 * preferences, opening the setup gate, waiting on the main looper, and reading the bubble and the
 * local whitelist table. They also build Telecom calls whose requests are recorded, run workers,
 * and provide a contacts provider filled per test. telecomRequests and TestContacts.entries
 * outlive a single call: the first keeps growing, and the second carries over until register
 * replaces it.
 */
package com.zenvilix.app

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.ContactsContract
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.android.internal.telecom.IInCallAdapter
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The file name must match the one the app reads, or these writes would not reach it.
 */
fun prefs() = app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)

/** A signed-in user who consented, with every permission the setup gate checks. */
fun openGate() {
    // The token plus onboarding_complete already counts as consent, as SetupGateTest shows;
    // setConsent then stores the consent explicitly.
    prefs().edit().putString("auth_token", "test-token").putBoolean("onboarding_complete", true).commit()
    SetupGate.setConsent(app, true)
    // These grants take blockingGate past the permissions step, as SetupGateTest shows.
    shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    ShadowSettings.setCanDrawOverlays(true)
}

/**
 * Runs the tasks already due on the main looper. Delayed tasks wait until the clock is moved, as
 * with idleFor.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until another thread makes the condition true, for up to 10 s. */
fun awaitUntil(condition: () -> Boolean) {
    // The wait is bounded by system time, because the main looper's clock does not advance by
    // itself in these tests.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // check throws IllegalStateException with the message timed out, which fails the test
        // instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        idleMain()
        // The short sleep leaves time for the other thread to make progress between idles.
        Thread.sleep(20)
    }
}

/** The connectivity bubble on screen, or null. */
fun bubble(): LinearLayout? =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<LinearLayout>().singleOrNull()

/** The bubble's indicator letters and their colours. */
fun bubbleColors(): Map<String, Int> =
    bubble()!!.let { b -> (0 until b.childCount).map { b.getChildAt(it) as TextView }.associate { it.text.toString() to it.currentTextColor } }

/** What the app asked Telecom to do with the calls from newCall, by request name. */
val telecomRequests = CopyOnWriteArrayList<String>()

/**
 * Builds a real android.telecom.Call through its hidden constructor, with the handle, state and
 * caller display name the test chooses. A null number gives a call with no handle.
 */
fun newCall(number: String?, state: Int, name: String = ""): Call {
    // Each method the app calls on the call's adapter is recorded by name and answered with null,
    // so no request reaches Telecom.
    val adapter = Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
        telecomRequests += method.name
        null
    } as IInCallAdapter
    val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null), from(String::class.java, "call"),
        from(InCallAdapter::class.java, InCallAdapter(adapter)), from(String::class.java, app.packageName), from(Int::class.javaPrimitiveType, 34))
    val details = CallDetailsBuilder.newBuilder().setHandle(number?.let { Uri.fromParts("tel", it, null) }).setState(state).build()
    // The caller display name is written straight into the details' field by reflection.
    ReflectionHelpers.setField(details, "mCallerDisplayName", name)
    // Both the details and the state are set on the shadow, so they agree before any
    // triggerStateChanged.
    shadowOf(call).setDetails(details)
    shadowOf(call).setState(state)
    return call
}

/**
 * Each caller closes the database it opens here, as localWhitelist does.
 */
fun localDb() = app.openOrCreateDatabase("zenvilix_local.db", Context.MODE_PRIVATE, null)

/** Runs a worker as WorkManager does and hands back its result. */
fun runWorker(worker: Class<out ListenableWorker>) =
    WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(worker).build()).get()

/** The local whitelist table, number to type; empty while there is no table. */
fun localWhitelist(): Map<String, String> {
    val db = localDb()
    // The query fails while the table does not exist, and that failure gives the empty map.
    return runCatching {
        // The sequence ends when moveToNext returns false, so each row is read once. If a number
        // repeats, toMap keeps its last type.
        db.rawQuery("SELECT number, type FROM whitelist", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toMap()
        }
    }.getOrDefault(emptyMap()).also { db.close() }
}

/** The phone's contacts provider, holding the given number to name pairs. */
class TestContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * A phone_lookup URI is answered with the entries whose digits equal its last segment. Any
     * other URI is answered with every entry.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val lookup = uri.pathSegments.first() == "phone_lookup"
        val cursor = MatrixCursor(projection ?: arrayOf(ContactsContract.PhoneLookup._ID))
        // Example: (808) 555-0100 filters to 8085550100 and so matches a lookup ending in
        // 8085550100. Each matching row holds the name under DISPLAY_NAME and the number in every
        // other requested column.
        entries.filter { !lookup || it.first.filter(Char::isDigit) == uri.lastPathSegment }
            .forEach { (number, name) -> cursor.addRow(projection!!.map { if (it == ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) name else number }) }
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes change nothing: whatever the app inserts, updates or deletes leaves entries as it is.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Shared by every provider instance, and kept across tests until register replaces it.
         */
        var entries = listOf<Pair<String, String>>()

        fun register(vararg contacts: Pair<String, String>) {
            // Replaces the earlier contacts rather than adding to them, then creates a provider
            // under the contacts authority so the app's queries reach it.
            entries = contacts.toList()
            Robolectric.buildContentProvider(TestContacts::class.java).create(ContactsContract.AUTHORITY)
        }
    }
}
