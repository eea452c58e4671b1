// Stand-in for the subscription server (https://subscriptions.example, mapped to this machine by
// stubs/hosts). It checks no subscription and always refuses: POST /api/check answers 403 with
// {"ok": false, "expired": true, "msg": ...}, the msg naming the phone number it received. Its
// key is the one that prepare.sh makes and the tests trust (javax.net.ssl.trustStore).
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SubscriptionServer : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/api/check") { exchange ->
            val phone = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).optString("phone")
            val body = JSONObject().put("ok", false).put("expired", true)
                .put("msg", "لا يوجد اشتراك فعّال للرقم $phone").toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
