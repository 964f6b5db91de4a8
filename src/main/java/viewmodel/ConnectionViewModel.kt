package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.network.observer.TunnelController.TunnelState

/**
 * The tunnel state as the UI last heard it, and when the tunnel last became connected.
 */
class ConnectionViewModel : ViewModel() {
    private val mutableStatus = MutableLiveData(TunnelState.IDLE)

    val status: LiveData<TunnelState> get() = mutableStatus

    /** Epoch milliseconds of the last transition to CONNECTED. */
    var connectedAt: Long = 0L

    fun setStatus(state: TunnelState) {
        mutableStatus.value = state
    }
}
