// Stand-in for the proxy core, native code outside this project that can't be had here. It takes
// the tunnel and the profile's server, checks what it is given and says whether it runs; it
// carries no traffic.
package proxycore

class ProxyCore(
    private val tunnelFd: Int,
    private val serverAddress: String,
    private val serverPort: Int,
) {
    var isRunning = false
        private set

    /** True when the core runs: it needs an open tunnel descriptor and a server to reach. */
    fun start(): Boolean {
        isRunning = tunnelFd >= 0 && serverAddress.isNotBlank() && serverPort in 1..65535
        return isRunning
    }

    fun close() {
        isRunning = false
    }
}
