/*
 * Activity for a phone dialer with two screens, a dialpad and an incoming-call panel, switched by
 * toggling the visibility of two layouts. onCreate binds every view first, because all later steps
 * and click listeners read these lateinit fields. It then may prefill the number from a dial
 * intent and wires the buttons. Digit buttons edit the text field, and the dial, answer and reject
 * buttons go through TelecomManager. Any exception from those telecom calls is caught, and its
 * message is written to the status text.
 */
package com.zenvilix.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class DialerActivity : AppCompatActivity() {
    private lateinit var tvCallerName: TextView
    private lateinit var tvCallerNumber: TextView
    private lateinit var tvStatus: TextView
    private lateinit var editDialNumber: EditText
    private lateinit var btnAnswer: Button
    private lateinit var btnReject: Button
    private lateinit var btnDial: Button
    private lateinit var dialpadLayout: View
    private lateinit var incomingLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialer)

        // Find views
        tvCallerName = findViewById(R.id.tvCallerName)
        tvCallerNumber = findViewById(R.id.tvCallerNumber)
        tvStatus = findViewById(R.id.tvDialerStatus)
        editDialNumber = findViewById(R.id.editDialNumber)
        btnAnswer = findViewById(R.id.btnAnswer)
        btnReject = findViewById(R.id.btnReject)
        btnDial = findViewById(R.id.btnDial)
        dialpadLayout = findViewById(R.id.dialpadLayout)
        incomingLayout = findViewById(R.id.incomingLayout)

        // Check if this is a DIAL intent
        val action = intent?.action
        val data = intent?.data

        // Both branches show the dialpad; the number is prefilled only for ACTION_DIAL with a data
        // URI, e.g. "tel:123" gives the scheme-specific part "123".
        if (action == Intent.ACTION_DIAL && data != null) {
            // Prefill the number from the DIAL intent
            val number = data.schemeSpecificPart ?: ""
            editDialNumber.setText(number)
            showDialpad()
        } else {
            // Just show the dialpad
            showDialpad()
        }

        // DIAL button click
        btnDial.setOnClickListener {
            val number = editDialNumber.text.toString()
            // An empty field places no call; no other check is made, so input such as "*#" goes
            // straight to makeCall.
            if (number.isNotEmpty()) {
                makeCall(number)
            }
        }

        // Incoming call buttons
        btnAnswer.setOnClickListener { answerCall() }
        btnReject.setOnClickListener { rejectIncomingCall() }

        // Dialpad button listeners
        setupDialpad()
    }

    private fun showDialpad() {
        dialpadLayout.visibility = View.VISIBLE
        incomingLayout.visibility = View.GONE
    }

    /**
     * The two layouts are kept mutually exclusive; a blank name is shown as "Unknown".
     */
    private fun showIncoming(name: String, number: String) {
        dialpadLayout.visibility = View.GONE
        incomingLayout.visibility = View.VISIBLE
        tvCallerName.text = name.ifEmpty { "Unknown" }
        tvCallerNumber.text = number
    }

    /**
     * Uri.fromParts encodes the number as the tel URI's scheme-specific part; the extras bundle is
     * empty, so no phone account or other option is passed. Errors such as a SecurityException
     * without call permission land in tvStatus.
     */
    private fun makeCall(number: String) {
        try {
            val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
            val uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)
            val extras = Bundle()
            telecomManager.placeCall(uri, extras)
        } catch (e: Exception) {
            tvStatus.text = "Error: ${e.message}"
        }
    }

    /**
     * acceptRingingCall acts on whatever call is currently ringing on the device, not on a call
     * tracked by this activity.
     */
    private fun answerCall() {
        try {
            val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
            telecomManager.acceptRingingCall()
        } catch (e: Exception) {
            tvStatus.text = "Error: ${e.message}"
        }
    }

    /**
     * Asks the system to end the current call; a failure is reported in tvStatus like the other
     * telecom actions.
     */
    private fun rejectIncomingCall() {
        try {
            val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
            telecomManager.endCall()
        } catch (e: Exception) {
            tvStatus.text = "Error: ${e.message}"
        }
    }

    private fun setupDialpad() {
        // Keys are view IDs and values the symbols they type; append always adds at the end of the
        // text, whatever the cursor position.
        val dialButtons = mapOf(
            R.id.btn0 to "0", R.id.btn1 to "1", R.id.btn2 to "2",
            R.id.btn3 to "3", R.id.btn4 to "4", R.id.btn5 to "5",
            R.id.btn6 to "6", R.id.btn7 to "7", R.id.btn8 to "8",
            R.id.btn9 to "9", R.id.btnStar to "*", R.id.btnPound to "#"
        )
        dialButtons.forEach { (id, digit) ->
            findViewById<Button>(id).setOnClickListener {
                editDialNumber.append(digit)
            }
        }
        findViewById<Button>(R.id.btnBackspace).setOnClickListener {
            val text = editDialNumber.text
            // Removes only the last character; the isNotEmpty guard avoids delete(-1, 0) on an
            // empty field.
            if (text.isNotEmpty()) editDialNumber.text.delete(text.length - 1, text.length)
        }
    }
}
