/*
 * Holds the app's fixed German UI texts and one icon as composable lambdas. Each is created once
 * as a property of this object, so every caller shares the same lambda instance. None of them
 * capture state; each only emits a single Text or Icon. Lambdas without a receiver fit label,
 * title and dialog-body slots, and those with a RowScope receiver fit button-content slots.
 */
package de.jalterix.nowcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas of MainActivity.kt that capture no state.
 */
internal object ComposableSingletonsMainActivityKt {
  /**
   * The second argument is the content description that accessibility services read aloud, because
   * the icon shows no visible text.
   */
  internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Aktualisieren") }

  internal val pushPromptTitle: @Composable () -> Unit = { Text(text = "Push-Benachrichtigungen aktivieren?") }

  /**
   * This tells the user that push only wakes the app, that the app then loads the server snapshot,
   * and that polling keeps running either way, so the text must change whenever that behaviour
   * does.
   */
  internal val pushPromptText: @Composable () -> Unit = { Text(text = "Push weckt die App bei einem neuen TWWR-Stand. Anschließend lädt die App den autoritativen Server-Snapshot. Polling bleibt unabhängig von deiner Auswahl aktiv.") }

  /**
   * The RowScope receiver matches the content parameter of Material3 buttons, so this and the
   * other RowScope lambdas can be passed there directly.
   */
  internal val yesEnableButton: @Composable RowScope.() -> Unit = { Text(text = "Ja, aktivieren") }

  internal val noButton: @Composable RowScope.() -> Unit = { Text(text = "Nein") }

  internal val setUpLocationButton: @Composable RowScope.() -> Unit = { Text(text = "Warnort einrichten") }

  internal val moreButton: @Composable RowScope.() -> Unit = { Text(text = "\u2039 Mehr") }

  internal val locationOrPostcodeLabel: @Composable () -> Unit = { Text(text = "Ort oder Postleitzahl") }

  internal val useCurrentLocationButton: @Composable RowScope.() -> Unit = { Text(text = "Aktuellen Standort übernehmen") }

  internal val locationNameLabel: @Composable () -> Unit = { Text(text = "Name des Warnorts") }

  internal val latitudeLabel: @Composable () -> Unit = { Text(text = "Breitengrad") }

  internal val longitudeLabel: @Composable () -> Unit = { Text(text = "Längengrad") }

  internal val confirmLocationButton: @Composable RowScope.() -> Unit = { Text(text = "Warnort bestätigen") }

  internal val saveFavoriteButton: @Composable RowScope.() -> Unit = { Text(text = "Als Favorit speichern") }

  internal val chooseSystemToneButton: @Composable RowScope.() -> Unit = { Text(text = "Systemton wählen") }

  internal val stopButton: @Composable RowScope.() -> Unit = { Text(text = "Stopp") }

  internal val previewToneButton: @Composable RowScope.() -> Unit = { Text(text = "Probehören") }

  internal val androidNotificationSettingsButton: @Composable RowScope.() -> Unit = { Text(text = "Android-Benachrichtigungseinstellungen") }

  internal val recreateServerLinkButton: @Composable RowScope.() -> Unit = { Text(text = "Serveranbindung neu anlegen …") }

  internal val newServerInstallPrompt: @Composable () -> Unit = { Text(text = "Neue Serverinstallation anlegen?") }

  /**
   * This states what re-linking keeps (settings, history, diagnostic archives) and what it drops
   * (pending messages of the old ID), and it notes that the old server installation remains.
   */
  internal val newInstallationInfoText: @Composable () -> Unit = { Text(text = "Dies ist keine identitätserhaltende Token-Erneuerung. Die App erhält eine neue Installations-ID. Einstellungen, Warnverlauf und Diagnosearchive bleiben erhalten. Ausstehende Meldungen der alten Installation werden nicht unter der neuen ID versendet; die alte Serverinstallation wird hier nicht gelöscht.") }

  internal val confirmNewLinkButton: @Composable RowScope.() -> Unit = { Text(text = "Neue Anbindung bestätigen") }

  internal val cancelButton: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }

  internal val exportDiagnosticsButton: @Composable RowScope.() -> Unit = { Text(text = "Diagnose-ZIP exportieren") }

  internal val shareDiagnosticsButton: @Composable RowScope.() -> Unit = { Text(text = "Diagnose-ZIP über WhatsApp teilen") }
}
