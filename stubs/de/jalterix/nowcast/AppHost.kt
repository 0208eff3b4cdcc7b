/*
 * Stand-in for the host's part (not app code): what a phone does before the app starts, which
 * Robolectric leaves out, plus the replacement of the warning server. Used by the tests and the
 * README's start command.
 */
package de.jalterix.nowcast

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import de.jalterix.nowcast.stub.StubServer
import org.robolectric.Robolectric

object AppHost {
    /**
     * Android creates every <provider> of the manifest before Application.onCreate (highest initOrder
     * first); Robolectric does not, so androidx.startup's InitializationProvider (WorkManager) and
     * FirebaseInitProvider are created here. Robolectric also leaves ApplicationInfo.processName null
     * (Android fills in the package name), and WorkManager then leaves all work ENQUEUED. Android
     * starts the providers in a new process; Robolectric keeps statics between tests, so the
     * singletons they fill (androidx.startup's and WorkManager's) and AndroidViewModelFactory's
     * cached instance (which hands MainViewModel its Application) are emptied first and then hold
     * this run's Application.
     */
    fun startManifestProviders() {
        listOf(
            AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance", AndroidViewModelFactory::class.java to "_instance",
        )
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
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
