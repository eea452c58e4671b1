/*
 * Robolectric tests of the main screen. Each test builds MainActivity, then arranges what it reads
 * (shared preferences, the static TodVpnService.isRunning flag, the package manager or the VPN
 * consent result), simulates clicks with performClick, and checks the outcome in view text,
 * backgrounds, toasts, the status line or the next started activity.
 */
package com.lorsario.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume, so the returned activity has already read preferences
     * and service state.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun opensWithSavedSubscription() {
        // commit() writes synchronously, so the number and expiry are stored before launch()
        // builds the activity that reads them.
        app.getSharedPreferences("tod_sub", Context.MODE_PRIVATE).edit()
            .putString("phone", "0501234567").putString("expires_at", "2027-01-31").commit()
        val activity = launch()
        assertEquals("0501234567", activity.text(R.id.etPhone))
        assertEquals("تاريخ الانتهاء: 2027-01-31", activity.text(R.id.tvExpiry))
        assertEquals("متوقف", activity.text(R.id.tvStatus))
        assertEquals("00:00:00", activity.text(R.id.tvTimer))
        assertEquals("تشغيل", activity.text(R.id.btnToggle))
    }

    @Test
    fun modeButtonsSwapSelectionOnlyWhileStopped() {
        val activity = launch()
        val normal = activity.findViewById<TextView>(R.id.btnModeNormal)
        val advanced = activity.findViewById<TextView>(R.id.btnModeAdvanced)
        // A button counts as selected when Robolectric's drawable shadow records that its
        // background came from bg_mode_selected.
        fun selected(view: TextView) = shadowOf(view.background).createdFromResId == R.drawable.bg_mode_selected
        assertEquals(listOf(true, false), listOf(selected(normal), selected(advanced)))

        advanced.performClick()
        assertEquals(listOf(false, true), listOf(selected(normal), selected(advanced)))
        assertEquals(0xFF0B0F17.toInt(), advanced.currentTextColor)
        assertEquals(0xFF8A94A6.toInt(), normal.currentTextColor)

        // While the service is flagged as running, clicking the other mode must leave the
        // selection as it is. The finally block clears the static flag even when that assertion
        // fails.
        TodVpnService.isRunning = true
        try {
            normal.performClick()
            assertEquals(listOf(false, true), listOf(selected(normal), selected(advanced)))
        } finally {
            TodVpnService.isRunning = false
        }
        normal.performClick()
        assertEquals(listOf(true, false), listOf(selected(normal), selected(advanced)))
    }

    @Test
    fun openTodStartsItsLauncherOrSaysItIsMissing() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btnOpenTod).performClick()
        // No activity is registered for the package yet, so the click can only produce the
        // not-installed toast.
        assertEquals("تطبيق TOD غير مثبت على الجهاز", ShadowToast.getTextOfLatestToast())

        val tod = ComponentName("com.todtv.tod", "com.todtv.tod.Main")
        // An activity with a MAIN/LAUNCHER filter lets a launch intent for the package resolve, so
        // the second click starts exactly this component.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(tod)
            addIntentFilterForActivity(tod, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        activity.findViewById<Button>(R.id.btnOpenTod).performClick()
        assertEquals(tod, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun checkVpnTellsMissingConsentFromStoppedService() {
        val activity = launch()
        // VpnService.prepare returns an intent while consent is still needed and null once it is
        // granted. With consent granted and the service not running, the status reports the
        // stopped service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        activity.findViewById<Button>(R.id.btnCheckVpn).performClick()
        assertEquals("لم يتم منح إذن الـ VPN للتطبيق", activity.text(R.id.tvStatus))

        ShadowVpnService.setPrepareResult(null)
        activity.findViewById<Button>(R.id.btnCheckVpn).performClick()
        assertEquals("الإذن مفعّل، لكن الخدمة متوقفة", activity.text(R.id.tvStatus))
    }
}
