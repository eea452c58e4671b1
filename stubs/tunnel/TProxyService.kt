// Stand-in for the Java binding of the hev-socks5-tunnel native library, which turns the TUN's
// packets into SOCKS5 connections to the address in its config. It has no TCP/IP stack: it keeps
// the config path and TUN fd that it was started with, so that a test can read them.
package hev.sockstun

object TProxyService {
    var configPath: String? = null
    var fd = -1

    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int) {
        this.configPath = configPath
        this.fd = fd
    }

    @JvmStatic
    fun TProxyStopService() {
        configPath = null
        fd = -1
    }
}
