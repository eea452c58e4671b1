/*
 * Robolectric tests of the subscription check behind the toggle. A number is typed and the toggle
 * clicked, then the result is read once the check finishes. The tests run against a local HTTPS
 * server that always refuses, or with nothing listening at all.
 */
package com.lorsario.app

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.SubscriptionServer

@RunWith(RobolectricTestRunner::class)
class SubscriptionCheckTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity and fresh
     * views.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val toggle = activity.findViewById<Button>(R.id.btnToggle)
    private val status = activity.findViewById<TextView>(R.id.tvStatus)

    // Enters the number, clicks the toggle and waits for the request's answer on the main thread.
    private fun check(phone: String) {
        activity.findViewById<EditText>(R.id.etPhone).setText(phone)
        toggle.performClick()
        // The toggle stays disabled while the request is pending. Polling every 50 ms and idling
        // the main looper lets the posted answer run. After 20 seconds the final assertion fails.
        val deadline = System.currentTimeMillis() + 20_000
        while (!toggle.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(toggle.isEnabled)
    }

    @Test
    fun shortNumberReachesNoServer() {
        // Trimmed, this leaves five digits. The screen rejects that before sending anything, so
        // the status keeps its initial text without any server.
        check(" 12345 ")
        assertEquals("الرجاء إدخال رقم جوال صحيح أولاً", ShadowToast.getTextOfLatestToast())
        assertEquals("متوقف", status.text.toString())
    }

    @Test
    fun refusalFromServerIsShownAndNothingStarts() {
        // use closes the server as soon as the check has finished.
        SubscriptionServer().use { check("0551234567") }
        assertEquals("لا يوجد اشتراك فعّال للرقم 0551234567", status.text.toString())
        assertEquals(0xFFFF5252.toInt(), status.currentTextColor)
        assertEquals("الاشتراك منتهي - تواصل للتجديد", activity.findViewById<TextView>(R.id.tvExpiry).text.toString())
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("tod_sub", Context.MODE_PRIVATE).contains("phone"))
        assertNull(shadowOf(activity).nextStartedService)
    }

    @Test
    fun unreachableServerIsReported() {
        // No server is started here, so the connection fails.
        check("0551234567")
        assertEquals("تعذّر الاتصال بخادم الاشتراكات", status.text.toString())
    }
}
