package com.fenmelio.appconsent.core.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Socket factory whose sockets have TLS 1.2 (and 1.3 where supported) enabled: older Android
 * versions support TLS 1.2 but leave it off.
 */
class TLSSocketFactory : SSLSocketFactory() {

    /**
     * Null arguments make init use the platform's default key and trust managers.
     */
    private val factory: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    private fun Socket.withTls(): Socket = apply {
        // Sockets that are not SSLSocket pass through unchanged. Every other protocol, older TLS
        // included, is turned off. If the platform supports neither version, the socket has no
        // protocol enabled.
        if (this is SSLSocket) enabledProtocols = supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
    }

    override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites
    /**
     * Wrapping an existing socket is also restricted, so layered connections get the same
     * protocols.
     */
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean) =
        factory.createSocket(s, host, port, autoClose).withTls()
    override fun createSocket(host: String?, port: Int) = factory.createSocket(host, port).withTls()
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int) =
        factory.createSocket(host, port, localHost, localPort).withTls()
    override fun createSocket(host: InetAddress?, port: Int) = factory.createSocket(host, port).withTls()
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int) =
        factory.createSocket(address, port, localAddress, localPort).withTls()
}
