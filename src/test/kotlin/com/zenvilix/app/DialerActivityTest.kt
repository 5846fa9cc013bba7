/*
 * Drives DialerActivity's keypad and checks the calls that the shadowed TelecomManager records as
 * placed.
 */
package com.zenvilix.app

import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialerActivityTest {
    private val placed get() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls

    @Test
    fun dialPrefillsKeysEditAndDialPlacesTheCall() {
        val activity = Robolectric.buildActivity(DialerActivity::class.java, Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550199"))).setup().get()
        val field = activity.findViewById<EditText>(R.id.editDialNumber)
        assertEquals("5550199", field.text.toString())
        // The field goes from "5550199" through "55501991*#", and backspace then removes the "#"
        // before "0" is added, which leaves "55501991*0".
        for (key in listOf(R.id.btn1, R.id.btnStar, R.id.btnPound, R.id.btnBackspace, R.id.btn0)) activity.findViewById<Button>(key).performClick()
        assertEquals("55501991*0", field.text.toString())
        activity.findViewById<Button>(R.id.btnDial).performClick()
        // The address is decoded because the "*" arrives escaped in the tel: URI.
        assertEquals("tel:55501991*0", Uri.decode(placed.single().address.toString()))
    }

    @Test
    fun emptyFieldPlacesNoCall() {
        val activity = Robolectric.buildActivity(DialerActivity::class.java).setup().get()
        // Backspace on an empty field must do no harm, and dialling with the field empty places no
        // call.
        activity.findViewById<Button>(R.id.btnBackspace).performClick()
        activity.findViewById<Button>(R.id.btnDial).performClick()
        assertEquals(0, placed.size)
    }
}
