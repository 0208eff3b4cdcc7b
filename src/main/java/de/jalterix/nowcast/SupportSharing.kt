/*
 * Prepares shareable diagnostics archives and opens support contact through Android intents.
 * newZipUri prunes old archives and returns a content Uri for a new file that the caller writes;
 * shareZip then hands that Uri to WhatsApp when requested and installed, otherwise to a system
 * chooser.
 */
package de.jalterix.nowcast

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object SupportSharing {
    const val EMAIL = "support@helpdesk.example"
    private const val PHONE = "490000000000"

    fun newZipUri(context: Context): Uri {
        val dir = File(context.cacheDir, "diagnostics-share").apply { mkdirs() }
        // Keep only the four newest diagnostics archives before a new one is added.
        dir.listFiles()?.filter { it.isFile && it.name.startsWith("WetterWarnung-Diagnose-") && it.extension == "zip" }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(4)
            ?.forEach { it.delete() }
        // The random UUID keeps each archive name unique, and the prefix and extension match the
        // pruning filter above.
        val file = File(dir, "WetterWarnung-Diagnose-${BuildConfig.VERSION_NAME}-${UUID.randomUUID()}.zip")
        // The authority must match this package's declared FileProvider; no file is created by
        // this call.
        return FileProvider.getUriForFile(context, "${context.packageName}.support-files", file)
    }

    fun shareZip(context: Context, uri: Uri, whatsapp: Boolean) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "TWWR Diagnose ${BuildConfig.VERSION_NAME}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData carries the Uri so the read grant also reaches the app picked through the
            // chooser.
            clipData = ClipData.newRawUri("TWWR Diagnose", uri)
        }
        // A missing package makes getPackageInfo throw, so the first installed package in list
        // order wins, and none gives null.
        val whatsAppPackage = if (whatsapp) listOf("com.whatsapp", "com.whatsapp.w4b").firstOrNull {
            runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess
        } else null
        if (whatsAppPackage != null) {
            intent.setPackage(whatsAppPackage)
            intent.putExtra("jid", "$PHONE@s.whatsapp.net")
            context.startActivity(intent)
        } else {
            context.startActivity(Intent.createChooser(intent, "Diagnose-ZIP teilen – Empfänger prüfen"))
        }
    }

    fun email(context: Context) {
        context.startActivity(
            Intent(
                Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", EMAIL, null)
            ).putExtra(Intent.EXTRA_SUBJECT, "WetterWarnung ${BuildConfig.VERSION_NAME} – Feedback / Support")
        )
    }
}
