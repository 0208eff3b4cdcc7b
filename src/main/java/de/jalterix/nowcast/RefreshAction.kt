package de.jalterix.nowcast

/**
 * Wraps refresh as a no-argument function so it can be passed where a Function0 callback is
 * expected.
 */
class RefreshAction(private val receiver: MainViewModel) : Function0<Unit> {
    override fun invoke() {
        val model = this.receiver
        model.refresh()
    }
}
