// The README's start example, not a test: does the launcher's part (finds the launcher activity
// the manifest declares and starts it) beside the backend stand-in, and prints what the screen shows.
// Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.view.View
import backend.BackendStub
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        BackendStub.start()
        val app = RuntimeEnvironment.getApplication()
        // A signed-in user, as sign-in leaves the prefs.
        app.getSharedPreferences("zenvilix", 0).edit()
            .putString("auth_token", "example-token").putBoolean("onboarding_complete", true).commit()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        println("Launched ${activityClass.name}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
