package io.nekohasekai.sagernet.start

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part for the tunnel: a tunnel is a device, which Robolectric lacks, so establish()
 * hands out the read end of a pipe as the tunnel's descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        return pipe[0]
    }
}
