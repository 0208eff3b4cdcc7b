/*
 * Adapts vm.refresh into a () -> Unit value that callers can pass on as a callback.
 */
package de.jalterix.nowcast

class RefreshAction(private val vm: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.refresh()
    }
}
