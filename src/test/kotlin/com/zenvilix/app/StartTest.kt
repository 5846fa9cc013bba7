package com.zenvilix.app

import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsBlockingStepSchedulesHeartbeatAndStartsBubble() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Blocking step: consent", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(HeartbeatWorker::class.java, WorkManager.getInstance(app).uniqueWork["heartbeat"]?.workerClass)
        assertEquals(ConnectivityBubbleService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
