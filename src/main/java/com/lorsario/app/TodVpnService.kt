/*
 * Runs a foreground service that launches the bundled ciadpi proxy binary and, outside STREAM
 * mode, a TUN tunnel that feeds device traffic into it. onStartCommand sends start and stop
 * intents to startVpn and stopVpn. startVpn starts the ciadpi process, and in the advanced mode
 * also a SmartSocksRouter in front of it. It then builds the TUN interface, writes tun.yml and
 * hands the descriptor to TProxyService. The companion fields are process-wide state read from
 * outside the service, and every change to them is followed by a ZAPRET_STATE_CHANGED broadcast
 * limited to this package. stopVpn releases everything and is also the failure path of startVpn.
 */
package com.lorsario.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import hev.sockstun.TProxyService
import java.io.File

class TodVpnService : VpnService() {


    /**
     * These three handles are kept only so stopVpn can release them; in STREAM mode the router and
     * interface stay null.
     */
    private var ciadpiProcess: Process? = null
    private var smartRouter: SmartSocksRouter? = null
    private var vpnInterface: ParcelFileDescriptor? = null

    companion object {
        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val EXTRA_MODE = "EXTRA_MODE"
        const val CHANNEL_ID = "activate_tod_vpn"

        /**
         * Set to true only after every start step succeeds, and it blocks a second start.
         */
        var isRunning = false
        var startTimeMillis: Long = 0L
        /**
         * Assigned before setup runs, so after a failed start it still names the mode that failed.
         */
        var currentMode: String = "STREAM"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A start intent without the extra falls back to STREAM; an intent with no action
                // or an unknown action does nothing.
                val mode = intent.getStringExtra(EXTRA_MODE) ?: "STREAM"
                startVpn(mode)
            }
            ACTION_STOP -> stopVpn()
        }
        // After the process is killed, the system restarts the service with the last start intent,
        // so the tunnel comes back up in the same mode.
        return START_REDELIVER_INTENT
    }

    private fun startVpn(mode: String) {
        // A start request while running is ignored even if its mode differs, so switching modes
        // needs a stop first.
        if (isRunning) return
        currentMode = mode

        createNotificationChannel()
        val modeLabel = when (mode) {
            "VPN" -> "VPN محلي (ByeDPI)"
            "ADVANCED_VPN" -> "VPN متقدم (سريع)"
            else -> "وضع البث (بروكسي Hotspot :1080)"
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Activate TOD")
            .setContentText("متصل - $modeLabel")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .build()
        // Notification id 1 is shown here and removed by stopForeground in stopVpn.
        startForeground(1, notification)

        try {
            val binaryPath = File(applicationInfo.nativeLibraryDir, "libciadpi.so").absolutePath
            
            // يعمل بلا VPN: بروكسي ciadpi مباشر على المنفذ 1080 لجميع الواجهات
            if (mode == "STREAM") {
                // STREAM binds ciadpi to all interfaces on 1080 with no tunnel, so other devices
                // on the hotspot can use it as a proxy.
                ciadpiProcess = ProcessBuilder(
                    binaryPath,
                    "-i", "0.0.0.0",
                    "-p", "1080",
                    "--split", "2", 
                    "--tlsrec", "1+s",
                    "--disorder", "1"
                ).redirectErrorStream(true).start()

            } else {
                // ضبط المنفذ: في وضع VPN العادي يستمع ciadpi على 1080،
                // وفي الوضع المتقدم على 1081 خلف الموجه الذكي
                val ciadpiPort = if (mode == "VPN") "1080" else "1081"
                
                ciadpiProcess = ProcessBuilder(
                    binaryPath,
                    "-i", "127.0.0.1",
                    "-p", ciadpiPort,
                    "--split", "2",
                    "--tlsrec", "1+s",
                    "--disorder", "1"
                ).redirectErrorStream(true).start()
                
                if (mode != "VPN") {
                    // تشغيل الموجه الذكي على المنفذ 1080 مع ciadpi على 1081
                    smartRouter = SmartSocksRouter(this, 1080, 1081)
                    smartRouter?.start()
                }

                // إعداد واجهة TUN بقيمة MTU 8500
                val builder = Builder()
                    .setSession("Activate TOD")
                    .setMtu(8500)
                    .addAddress("10.10.10.2", 30) // عنوان محلي لواجهة TUN
                    .addRoute("0.0.0.0", 0)       // توجيه جميع ترافيك الجهاز
                    .apply {
                        if (mode == "VPN") {
                            addDnsServer("1.1.1.1")
                        } else {
                            // عنوان mapdns الوهمي المعرّف في tun.yml
                            addDnsServer("198.18.0.2")
                        }
                    }

                // addAllowedApplication throws when that package is not installed, and the
                // fallback then tunnels every app except this one.
                if (mode == "VPN") {
                    try {
                        // تمرير تطبيق TOD وحده عبر النفق، وإلا استثناء هذا التطبيق
                        builder.addAllowedApplication("com.todtv.tod")
                    } catch (e: Exception) {
                        builder.addDisallowedApplication(packageName)
                    }
                } else {
                    // استثناء هذا التطبيق من النفق
                    builder.addDisallowedApplication(packageName)
                }
                
                // establish returns null when VPN permission has not been granted; the throw below
                // sends control to the catch, which tears down.
                vpnInterface = builder.establish()

                if (vpnInterface == null) {
                    throw IllegalStateException("VPN Error")
                }

                val tunCfgFile = File(filesDir, "tun.yml")
                val tunCfg = if (mode == "VPN") {
                    """
                    tunnel:
                      mtu: 8500
                    socks5:
                      port: 1080
                      address: 127.0.0.1
                      udp: 'udp'
                    """.trimIndent() + "\n"
                } else {
                    """
                    tunnel:
                      mtu: 8500
                    socks5:
                      port: 1080
                      address: 127.0.0.1
                      udp: 'udp'
                    mapdns:
                      address: 198.18.0.2
                      port: 53
                      network: 198.18.0.0
                      netmask: 255.254.0.0
                      cache-size: 10000
                    """.trimIndent() + "\n"
                }
                tunCfgFile.writeText(tunCfg)

                // The descriptor stays owned by vpnInterface, and stopVpn stops the tunnel before
                // it closes that descriptor.
                TProxyService.TProxyStartService(tunCfgFile.absolutePath, vpnInterface!!.fd)
            }

            isRunning = true
            startTimeMillis = System.currentTimeMillis()
            sendBroadcast(Intent("ZAPRET_STATE_CHANGED").setPackage(packageName))

        } catch (e: Exception) {
            e.printStackTrace()
            // stopVpn also calls stopSelf, so a failed start ends the service and broadcasts the
            // stopped state.
            stopVpn()
        }
    }

    private fun stopVpn() {
        // Errors from stopping the tunnel are swallowed so the process, router and interface are
        // still released, including in STREAM mode where no tunnel was started.
        try { TProxyService.TProxyStopService() } catch (_: Exception) {}
        ciadpiProcess?.destroy()
        smartRouter?.stop()
        vpnInterface?.close()

        ciadpiProcess = null
        smartRouter = null
        vpnInterface = null
        isRunning = false
        startTimeMillis = 0L

        sendBroadcast(Intent("ZAPRET_STATE_CHANGED").setPackage(packageName))

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Teardown also runs when the system destroys the service without a stop intent.
        stopVpn()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Activate TOD VPN",
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
