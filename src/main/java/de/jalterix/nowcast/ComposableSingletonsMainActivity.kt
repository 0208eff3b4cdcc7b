/*
 * Holds fixed German labels, dialog texts and a refresh icon as composable lambdas stored in the
 * vals of one object. Each lambda is created once, when the object is initialized, and that same
 * instance is handed to every place that uses it. Lambdas with a RowScope receiver match slots
 * that take row content, such as Material 3 button content. The plain ones match slots like
 * text-field labels or dialog titles. None of them reads state or parameters, so each one renders
 * the same way every time.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object, its vals are initialized once on first access and shared by the whole process, so
 * editing a text here changes it at every call site.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * The content description is what accessibility services announce for this icon, since the
     * icon shows no visible text.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Aktualisieren",
        )
    }

    val pushPromptTitle: @Composable () -> Unit = {
        Text("Push-Benachrichtigungen aktivieren?")
    }

    /**
     * The three literals are joined with + into one paragraph, and each piece but the last ends
     * with a space so the sentences do not run together.
     */
    val pushPromptText: @Composable () -> Unit = {
        Text(
            "Push weckt die App bei einem neuen TWWR-Stand. " +
                "Anschließend lädt die App den autoritativen Server-Snapshot. " +
                "Polling bleibt unabhängig von deiner Auswahl aktiv.",
        )
    }

    /**
     * The RowScope receiver is what row-content slots such as button content require; without it
     * the lambda's type would no longer fit those slots.
     */
    val yesEnableButton: @Composable RowScope.() -> Unit = {
        Text("Ja, aktivieren")
    }

    val noButton: @Composable RowScope.() -> Unit = {
        Text("Nein")
    }

    val setUpLocationButton: @Composable RowScope.() -> Unit = {
        Text("Warnort einrichten")
    }

    val moreButton: @Composable RowScope.() -> Unit = {
        Text("‹ Mehr")
    }

    val locationOrPostcodeLabel: @Composable () -> Unit = {
        Text("Ort oder Postleitzahl")
    }

    val useCurrentLocationButton: @Composable RowScope.() -> Unit = {
        Text("Aktuellen Standort übernehmen")
    }

    val locationNameLabel: @Composable () -> Unit = {
        Text("Name des Warnorts")
    }

    val latitudeLabel: @Composable () -> Unit = {
        Text("Breitengrad")
    }

    val longitudeLabel: @Composable () -> Unit = {
        Text("Längengrad")
    }

    val confirmLocationButton: @Composable RowScope.() -> Unit = {
        Text("Warnort bestätigen")
    }

    val saveFavoriteButton: @Composable RowScope.() -> Unit = {
        Text("Als Favorit speichern")
    }

    val chooseSystemToneButton: @Composable RowScope.() -> Unit = {
        Text("Systemton wählen")
    }

    val stopButton: @Composable RowScope.() -> Unit = {
        Text("Stopp")
    }

    val previewToneButton: @Composable RowScope.() -> Unit = {
        Text("Probehören")
    }

    val androidNotificationSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Android-Benachrichtigungseinstellungen")
    }

    val recreateServerLinkButton: @Composable RowScope.() -> Unit = {
        Text("Serveranbindung neu anlegen …")
    }

    val newServerInstallPrompt: @Composable () -> Unit = {
        Text("Neue Serverinstallation anlegen?")
    }

    /**
     * Shown before the server link is recreated. It states that a new installation ID is issued,
     * that local settings and history stay, and that pending messages of the old ID are not sent
     * under the new one.
     */
    val newInstallationInfoText: @Composable () -> Unit = {
        Text(
            "Dies ist keine identitätserhaltende Token-Erneuerung. " +
                "Die App erhält eine neue Installations-ID. " +
                "Einstellungen, Warnverlauf und Diagnosearchive bleiben erhalten. " +
                "Ausstehende Meldungen der alten Installation werden nicht unter " +
                "der neuen ID versendet; die alte Serverinstallation wird hier nicht gelöscht.",
        )
    }

    val confirmNewLinkButton: @Composable RowScope.() -> Unit = {
        Text("Neue Anbindung bestätigen")
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    val exportDiagnosticsButton: @Composable RowScope.() -> Unit = {
        Text("Diagnose-ZIP exportieren")
    }

    /**
     * WhatsApp appears only in the label text; nothing in this object decides where the ZIP is
     * shared.
     */
    val shareDiagnosticsButton: @Composable RowScope.() -> Unit = {
        Text("Diagnose-ZIP über WhatsApp teilen")
    }
}
