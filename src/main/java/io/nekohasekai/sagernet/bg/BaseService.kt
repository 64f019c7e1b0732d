package io.nekohasekai.sagernet.bg

object BaseService {
    /**
     * The service reports a state by its ordinal, so the order is part of the interface.
     */
    enum class State(
        val canStop: Boolean = false,
        val started: Boolean = false,
        val connected: Boolean = false,
    ) {
        Idle,
        Connecting(canStop = true, started = true),
        Connected(canStop = true, started = true, connected = true),
        Stopping(started = true),
        Stopped,
    }
}
