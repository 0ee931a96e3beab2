// Stand-in for the tunnel device: the WireGuard AAR's GoBackend loads an Android-only native
// library, which the JVM can't. This Robolectric shadow (registered in robolectric.properties)
// loads nothing; setState keeps each tunnel's state, reports a change to the tunnel
// (Tunnel.onStateChange) and answers the new state. Config, KeyPair and the rest stay real.
package tunnel

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private val states = HashMap<String, Tunnel.State>()

    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val now = getState(tunnel)
        val next = if (state == Tunnel.State.TOGGLE) (if (now == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (next == Tunnel.State.UP) lastConfig = requireNotNull(config) { "没有隧道配置" }
        if (next != now) {
            states[tunnel.name] = next
            tunnel.onStateChange(next)
        }
        return next
    }

    companion object {
        /** The configuration of the last tunnel brought up. */
        @Volatile var lastConfig: Config? = null
    }
}
