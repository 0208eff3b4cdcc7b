package de.jalterix.nowcast.stub

// SKELETON: replaced by the warning server's replacement (issue 3).
object StubServer {
    fun start() {}
}
