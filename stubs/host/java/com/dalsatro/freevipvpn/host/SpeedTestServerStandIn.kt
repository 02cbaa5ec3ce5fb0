// Stand-in for the speed test server the app uses (speedtest.tele2.net): a small working replacement run on
// this machine. An Apache FtpServer on 127.0.0.1:21 lets "anonymous" in, serves a 100 MB 100MB.zip (a sparse
// file) and takes uploads in upload/; a socket on 127.0.0.1:80 accepts and closes connections for the ping.
// The host name is pointed here by the hosts file beside this tree (-Djdk.net.hosts.file=stubs/host/hosts).
package com.dalsatro.freevipvpn.host

import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread

object SpeedTestServerStandIn {
    const val HOST = "127.0.0.1"
    const val FTP_PORT = 21
    const val PING_PORT = 80
    const val DOWNLOAD_SIZE = 100L * 1024 * 1024

    // Robolectric may load this class once per sandbox, so the running server is kept JVM-wide: its root
    // in a system property and its stop action beside it.
    private const val HOME_PROPERTY = "speedtest.standin.home"
    private const val STOP_KEY = "speedtest.standin.stop"

    /** The server's root: 100MB.zip and upload/. */
    val home: File
        get() = File(System.getProperty(HOME_PROPERTY))

    @JvmStatic
    @Synchronized
    fun start() {
        if (System.getProperty(HOME_PROPERTY) != null) return
        val home = Files.createTempDirectory("speedtest-standin").toFile()
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
        RandomAccessFile(File(home, "100MB.zip"), "rw").use { it.setLength(DOWNLOAD_SIZE) }
        File(home, "upload").mkdir()

        val userManager = PropertiesUserManagerFactory().createUserManager()
        userManager.save(BaseUser().apply {
            name = "anonymous"
            homeDirectory = home.absolutePath
            // The properties user manager keeps only a yes/no write flag, so write is allowed in the whole home.
            authorities = listOf(WritePermission())
        })
        val factory = FtpServerFactory()
        factory.userManager = userManager
        factory.addListener("default", ListenerFactory().apply {
            serverAddress = HOST
            port = FTP_PORT
        }.createListener())
        val server = factory.createServer().also { it.start() }

        val socket = ServerSocket(PING_PORT, 50, InetAddress.getByName(HOST))
        thread(isDaemon = true, name = "speedtest-standin-ping") {
            while (!socket.isClosed) {
                try {
                    socket.accept().close()
                } catch (e: Exception) {
                }
            }
        }
        System.getProperties()[STOP_KEY] = AutoCloseable {
            server.stop()
            socket.close()
            home.deleteRecursively()
        }
        System.setProperty(HOME_PROPERTY, home.absolutePath)
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        (System.getProperties().remove(STOP_KEY) as AutoCloseable?)?.close()
        System.clearProperty(HOME_PROPERTY)
    }
}
