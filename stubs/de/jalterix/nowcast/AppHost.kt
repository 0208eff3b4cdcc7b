/*
 * Stand-in for the host's part (not app code): what a phone does before the app starts, which
 * Robolectric leaves out, plus the replacement of the warning server. Used by the tests and the
 * README's start command.
 */
package de.jalterix.nowcast

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import de.jalterix.nowcast.stub.StubServer
import org.robolectric.Robolectric

object AppHost {
    /**
     * Android creates every <provider> of the manifest before Application.onCreate (highest initOrder
     * first); Robolectric does not, so androidx.startup's InitializationProvider (WorkManager) and
     * FirebaseInitProvider are created here. Robolectric also leaves ApplicationInfo.processName null
     * (Android fills in the package name), and WorkManager then leaves all work ENQUEUED.
     */
    fun startManifestProviders() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ctx.applicationInfo.processName = ctx.applicationInfo.processName ?: ctx.packageName
        val providers = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        providers.sortedByDescending { it.initOrder }.forEach { info ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
    }

    /** Starts the warning server's replacement (once per JVM) and the manifest's providers. */
    fun start() {
        StubServer.start()
        startManifestProviders()
    }
}
