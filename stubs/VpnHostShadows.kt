/*
 * The host's part of a VPN under Robolectric, which has no TUN device: VpnService.Builder.establish
 * gives a real descriptor, a named pipe that the tunnel engine reads, so what is written into
 * [ShadowVpnServiceBuilder.tun] is traffic into the tunnel. The builder's address setters take
 * numeric addresses as Android's do (Robolectric's JDK lacks InetAddress.parseNumericAddress), and
 * protect answers for descriptors as Robolectric already does for sockets: nothing on this machine
 * is routed into the tunnel, so every socket already bypasses it.
 */
package com.zalmerex.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /** Null while the user has not consented, as on Android; else a new interface. */
    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val directory = RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn").toFile()
        val fifo = File.createTempFile("tun", "", directory).apply { delete() }
        check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0) { "mkfifo failed" }
        tun = fifo
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The last interface established: a test writes packets into it. */
        @JvmStatic
        var tun: File? = null
            private set
    }
}

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: Int): Boolean = true
}
