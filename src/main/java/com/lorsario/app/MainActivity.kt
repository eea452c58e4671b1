/*
 * Shows a screen that checks a phone-number subscription with a remote JSON endpoint and then
 * starts or stops TodVpnService in one of two modes. Pressing the toggle while stopped posts the
 * number and device id on a background thread; an ok reply saves the number and expiry to
 * preferences, asks for VPN permission if needed, then sends ACTION_START with the chosen mode.
 * The screen keeps no running state of its own and reads TodVpnService.isRunning, currentMode and
 * startTimeMillis on each refresh. A broadcast receiver registered in onResume and removed in
 * onPause triggers those refreshes.
 */
package com.lorsario.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var btnModeNormal: TextView
    private lateinit var btnModeAdvanced: TextView
    private lateinit var btnToggle: Button
    private lateinit var btnCheckVpn: Button
    private lateinit var btnOpenTod: Button
    private lateinit var tvStatus: TextView
    private lateinit var etPhone: EditText
    private lateinit var tvTimer: TextView
    private lateinit var tvExpiry: TextView
    private lateinit var prefs: SharedPreferences

    /**
     * Holds either "VPN" or "ADVANCED_VPN"; it is sent as EXTRA_MODE on start and drives the
     * selector styling.
     */
    private var selectedMode = "VPN"
    private val handler = Handler(Looper.getMainLooper())

    private val apiUrl = "https://subscriptions.example/api/check"

    /**
     * Must be registered as a field initializer so it exists before the activity starts; its
     * result only continues to start the service when the user accepted the system VPN dialog.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startTodVpnService()
        } else {
            Toast.makeText(this, "يجب الموافقة على إذن VPN للتشغيل", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reschedules itself every second only while the service reports running with a start time
     * set, so the loop ends by itself once the service stops.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (TodVpnService.isRunning && TodVpnService.startTimeMillis > 0) {
                // For example, a diff of 3,725,000 ms gives sec 3725, h 1, m 2, s 5, shown as
                // "01:02:05"; hours are not wrapped at 24.
                val diff = System.currentTimeMillis() - TodVpnService.startTimeMillis
                val sec = diff / 1000
                val h = sec / 3600
                val m = (sec % 3600) / 60
                val s = sec % 60
                tvTimer.text = String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Ignores the intent contents and simply re-renders from the service's state.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("tod_sub", MODE_PRIVATE)

        etPhone = findViewById(R.id.etPhone)
        tvTimer = findViewById(R.id.tvTimer)
        tvStatus = findViewById(R.id.tvStatus)
        tvExpiry = findViewById(R.id.tvExpiry)
        btnModeNormal = findViewById(R.id.btnModeNormal)
        btnModeAdvanced = findViewById(R.id.btnModeAdvanced)
        btnToggle = findViewById(R.id.btnToggle)
        btnCheckVpn = findViewById(R.id.btnCheckVpn)
        btnOpenTod = findViewById(R.id.btnOpenTod)

        // An empty default leaves the field blank and the expiry label unchanged on first launch.
        etPhone.setText(prefs.getString("phone", ""))
        val savedExp = prefs.getString("expires_at", "")
        if (!savedExp.isNullOrEmpty()) tvExpiry.text = "تاريخ الانتهاء: $savedExp"

        // Restores the mode only for the two known values, so an unexpected currentMode keeps the
        // default "VPN" here.
        if (TodVpnService.isRunning && (TodVpnService.currentMode == "VPN" || TodVpnService.currentMode == "ADVANCED_VPN")) {
            selectedMode = TodVpnService.currentMode
        }

        // Mode can only be changed while stopped, so the running service's mode and the selector
        // never disagree.
        btnModeNormal.setOnClickListener {
            if (!TodVpnService.isRunning) { selectedMode = "VPN"; updateModeSelector() }
        }

        btnModeAdvanced.setOnClickListener {
            if (!TodVpnService.isRunning) { selectedMode = "ADVANCED_VPN"; updateModeSelector() }
        }

        // Stopping is sent straight to the service, while starting must pass the subscription
        // check first.
        btnToggle.setOnClickListener {
            if (TodVpnService.isRunning) {
                val intent = Intent(this, TodVpnService::class.java)
                intent.action = TodVpnService.ACTION_STOP
                startService(intent)
            } else {
                verifySubscriptionAndStart()
            }
        }

        btnCheckVpn.setOnClickListener { checkVpnStatus() }

        // Without a launch intent for that package, a toast is shown instead of starting anything.
        btnOpenTod.setOnClickListener {
            val intent = packageManager.getLaunchIntentForPackage("com.todtv.tod")
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                Toast.makeText(this, "تطبيق TOD غير مثبت على الجهاز", Toast.LENGTH_LONG).show()
            }
        }

        updateUI()
    }

    // التحقق من الرقم عبر السيرفر قبل تشغيل الـ VPN
    private fun verifySubscriptionAndStart() {
        // Only length is checked, so any trimmed input of 9 or more characters is sent.
        val phone = etPhone.text.toString().trim()
        if (phone.length < 9) {
            Toast.makeText(this, "الرجاء إدخال رقم جوال صحيح أولاً", Toast.LENGTH_SHORT).show()
            return
        }
        // Falls back to "unknown" so the payload always has a device_id string.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

        // Disabling the toggle prevents a second request while one is pending; both the reply and
        // the error path enable it again.
        btnToggle.isEnabled = false
        tvStatus.text = "جاري التحقق من الاشتراك..."
        tvStatus.setTextColor(0xFFFFD600.toInt())

        // Network I/O runs off the main thread, and every view update is sent back through
        // runOnUiThread.
        Thread {
            try {
                val conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                val payload = JSONObject().put("phone", phone).put("device_id", deviceId).toString()
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

                // Non-2xx replies are still read and parsed, so the server can explain a refusal
                // in the same JSON shape.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val respText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(respText)

                // Missing keys fall back to defaults, so a reply without "ok" counts as not
                // subscribed and days_left shows 0.
                val ok = json.optBoolean("ok", false)
                val msg = json.optString("msg", "")
                val expiresAt = json.optString("expires_at", "")
                val daysLeft = json.optInt("days_left", 0)

                // Prefs are written only on success; a refusal keeps the earlier saved phone and
                // expiry.
                runOnUiThread {
                    btnToggle.isEnabled = true
                    if (ok) {
                        prefs.edit()
                            .putString("phone", phone)
                            .putString("expires_at", expiresAt)
                            .apply()
                        tvExpiry.text = "تاريخ الانتهاء: $expiresAt (متبقي $daysLeft يوم)"
                        tvExpiry.setTextColor(0xFF00E676.toInt())
                        if (msg.isNotEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

                        // prepare returns null when permission is already granted, so the service
                        // starts at once; otherwise the system dialog is launched and
                        // startTodVpnService runs from its callback.
                        val intent = VpnService.prepare(this)
                        if (intent != null) vpnPermissionLauncher.launch(intent)
                        else startTodVpnService()
                    } else {
                        val reason = if (msg.isEmpty()) "الاشتراك غير فعّال" else msg
                        tvStatus.text = reason
                        tvStatus.setTextColor(0xFFFF5252.toInt())
                        // The expiry label changes only when the server marks the subscription as
                        // expired; other refusals touch only the status line.
                        if (json.optBoolean("expired", false)) {
                            tvExpiry.text = "الاشتراك منتهي - تواصل للتجديد"
                            tvExpiry.setTextColor(0xFFFF5252.toInt())
                        }
                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Any failure, including timeouts after 8 s, bad JSON or an unreadable stream,
                // ends here and re-enables the toggle.
                runOnUiThread {
                    btnToggle.isEnabled = true
                    tvStatus.text = "تعذّر الاتصال بخادم الاشتراكات"
                    tvStatus.setTextColor(0xFFFF5252.toInt())
                    Toast.makeText(this, "خطأ في الاتصال: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun updateModeSelector() {
        // Anything other than "VPN" is styled as the advanced mode.
        val isNormal = selectedMode == "VPN"
        btnModeNormal.setBackgroundResource(if (isNormal) R.drawable.bg_mode_selected else R.drawable.bg_mode_unselected)
        btnModeNormal.setTextColor(if (isNormal) 0xFF0B0F17.toInt() else 0xFF8A94A6.toInt())
        btnModeAdvanced.setBackgroundResource(if (!isNormal) R.drawable.bg_mode_selected else R.drawable.bg_mode_unselected)
        btnModeAdvanced.setTextColor(if (!isNormal) 0xFF0B0F17.toInt() else 0xFF8A94A6.toInt())
        // Dims the selector and locks the phone field while running, matching the click guards in
        // onCreate.
        val alpha = if (TodVpnService.isRunning) 0.55f else 1f
        btnModeNormal.alpha = alpha
        btnModeAdvanced.alpha = alpha
        etPhone.isEnabled = !TodVpnService.isRunning
    }

    private fun startTodVpnService() {
        val intent = Intent(this, TodVpnService::class.java).apply {
            action = TodVpnService.ACTION_START
            putExtra(TodVpnService.EXTRA_MODE, selectedMode)
        }
        // From Android O the service must be started as a foreground service when started this
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun checkVpnStatus() {
        try {
            // A non-null prepare intent means this app does not hold VPN permission right now.
            val needsPermission = VpnService.prepare(this) != null
            var tunIfaceExists = false
            var hasVpnFlag = false
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                if (interfaces != null) {
                    // Looks for any interface that is up and whose name contains "tun" or "ppp";
                    // the first match ends the scan.
                    for (iface in Collections.list(interfaces)) {
                        if (iface.isUp && (iface.name.contains("tun") || iface.name.contains("ppp"))) {
                            tunIfaceExists = true
                            break
                        }
                    }
                }
            } catch (ignored: Exception) {}

            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Any network reporting the VPN transport sets the flag, whichever app owns that
                // VPN.
                for (net in cm.allNetworks) {
                    val caps = cm.getNetworkCapabilities(net)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        hasVpnFlag = true
                        break
                    }
                }
            } catch (ignored: Exception) {}

            when {
                // Order matters: missing permission wins, then a detected tunnel counts only if
                // the service also reports running, and every other case, including a tunnel
                // without the service, falls to the last message.
                needsPermission -> {
                    tvStatus.text = "لم يتم منح إذن الـ VPN للتطبيق"
                    tvStatus.setTextColor(0xFFFFD600.toInt())
                }
                (tunIfaceExists || hasVpnFlag) && TodVpnService.isRunning -> {
                    tvStatus.text = "متصل ويعمل بنجاح"
                    tvStatus.setTextColor(0xFF00E676.toInt())
                }
                else -> {
                    tvStatus.text = "الإذن مفعّل، لكن الخدمة متوقفة"
                    tvStatus.setTextColor(0xFFFF9800.toInt())
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "خطأ في الفحص: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun updateUI() {
        // Clearing pending callbacks first keeps repeated calls from running several timer loops
        // in parallel.
        handler.removeCallbacks(timerRunnable)
        if (TodVpnService.isRunning) {
            // Any mode other than "VPN" maps to "ADVANCED_VPN", so selectedMode always stays one
            // of the two values.
            selectedMode = if (TodVpnService.currentMode == "VPN") "VPN" else "ADVANCED_VPN"
            btnToggle.text = "إيقاف"
            btnToggle.setBackgroundResource(R.drawable.btn_circle_stop)
            tvStatus.text = if (selectedMode == "VPN") "متصل (VPN)" else "متصل (VPN متقدم)"
            tvStatus.setTextColor(0xFF00E676.toInt())
            handler.post(timerRunnable)
        } else {
            btnToggle.text = "تشغيل"
            btnToggle.setBackgroundResource(R.drawable.btn_circle_start)
            tvStatus.text = "متوقف"
            tvStatus.setTextColor(0xFF9E9E9E.toInt())
            tvTimer.text = "00:00:00"
        }
        updateModeSelector()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered not exported on Android 13 and later, so only broadcasts from
        // inside the app are delivered there.
        val filter = IntentFilter("ZAPRET_STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        updateUI()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; the timer stops too, and updateUI restarts it
        // on return.
        unregisterReceiver(stateReceiver)
        handler.removeCallbacks(timerRunnable)
    }
}
