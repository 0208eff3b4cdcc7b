/*
 * Serves as a Compose DisposableEffect result: when the effect leaves composition, dispose
 * detaches the lifecycle observer and then calls the view model's stopForeground.
 */
package de.jalterix.nowcast

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val vm: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        vm.stopForeground()
    }
}
