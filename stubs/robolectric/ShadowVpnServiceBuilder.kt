// Stand-in for the device behind VpnService.Builder, which Robolectric does not shadow: it keeps
// what the service sets for the tests to read, and establish() hands out a plain file descriptor
// in place of a TUN, or null where VPN consent is missing, as on a device.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    var mtuValue = 0
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()
    var tun: ParcelFileDescriptor? = null

    companion object {
        /** The builder whose establish() was called last. */
        var last: ShadowVpnServiceBuilder? = null
    }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { mtuValue = mtu }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        // Throws PackageManager.NameNotFoundException for a package that isn't installed.
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return builder.also { allowedApps += packageName }
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder =
        builder.also { disallowedApps += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        last = this
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        tun = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
        return tun
    }
}
