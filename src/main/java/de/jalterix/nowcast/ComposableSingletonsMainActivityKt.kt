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
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * The second argument is the content description, the only text accessibility services announce
   * for this icon.
   */
  internal val `lambda$908431137`: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Aktualisieren") }

  internal val `lambda$1638417428`: @Composable () -> Unit = { Text(text = "Push-Benachrichtigungen aktivieren?") }

  /**
   * This dialog text promises that polling stays active whichever answer is chosen, so it must
   * change along with that behaviour.
   */
  internal val `lambda$954187123`: @Composable () -> Unit = { Text(text = "Push weckt die App bei einem neuen TWWR-Stand. Anschließend lädt die App den autoritativen Server-Snapshot. Polling bleibt unabhängig von deiner Auswahl aktiv.") }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these lambdas can be
   * passed there directly. The plain () -> Unit ones fit title, text, label or placeholder slots.
   */
  internal val `lambda$1523154088`: @Composable RowScope.() -> Unit = { Text(text = "Ja, aktivieren") }

  internal val `lambda$-1202118215`: @Composable RowScope.() -> Unit = { Text(text = "Nein") }

  internal val `lambda$2127403009`: @Composable RowScope.() -> Unit = { Text(text = "Warnort einrichten") }

  internal val `lambda$782723828`: @Composable RowScope.() -> Unit = { Text(text = "\u2039 Mehr") }

  internal val `lambda$949393571`: @Composable () -> Unit = { Text(text = "Ort oder Postleitzahl") }

  internal val `lambda$1781710411`: @Composable RowScope.() -> Unit = { Text(text = "Aktuellen Standort übernehmen") }

  internal val `lambda$1788851276`: @Composable () -> Unit = { Text(text = "Name des Warnorts") }

  internal val `lambda$1189752383`: @Composable () -> Unit = { Text(text = "Breitengrad") }

  internal val `lambda$-1059108312`: @Composable () -> Unit = { Text(text = "Längengrad") }

  internal val `lambda$1209894070`: @Composable RowScope.() -> Unit = { Text(text = "Warnort bestätigen") }

  internal val `lambda$-1513549836`: @Composable RowScope.() -> Unit = { Text(text = "Als Favorit speichern") }

  internal val `lambda$1662105774`: @Composable RowScope.() -> Unit = { Text(text = "Systemton wählen") }

  internal val `lambda$1917921619`: @Composable RowScope.() -> Unit = { Text(text = "Stopp") }

  internal val `lambda$936558044`: @Composable RowScope.() -> Unit = { Text(text = "Probehören") }

  internal val `lambda$-178706259`: @Composable RowScope.() -> Unit = { Text(text = "Android-Benachrichtigungseinstellungen") }

  internal val `lambda$-239719412`: @Composable RowScope.() -> Unit = { Text(text = "Serveranbindung neu anlegen …") }

  internal val `lambda$-871892832`: @Composable () -> Unit = { Text(text = "Neue Serverinstallation anlegen?") }

  /**
   * This confirmation separates a new installation ID from a token renewal and lists what is kept
   * and what is not resent. Its wording has to stay exact.
   */
  internal val `lambda$250386367`: @Composable () -> Unit = { Text(text = "Dies ist keine identitätserhaltende Token-Erneuerung. Die App erhält eine neue Installations-ID. Einstellungen, Warnverlauf und Diagnosearchive bleiben erhalten. Ausstehende Meldungen der alten Installation werden nicht unter der neuen ID versendet; die alte Serverinstallation wird hier nicht gelöscht.") }

  internal val `lambda$198048583`: @Composable RowScope.() -> Unit = { Text(text = "Neue Anbindung bestätigen") }

  internal val `lambda$-1852360315`: @Composable RowScope.() -> Unit = { Text(text = "Abbrechen") }

  internal val `lambda$1608578314`: @Composable RowScope.() -> Unit = { Text(text = "Diagnose-ZIP exportieren") }

  internal val `lambda$-1559988605`: @Composable RowScope.() -> Unit = { Text(text = "Diagnose-ZIP über WhatsApp teilen") }
}
