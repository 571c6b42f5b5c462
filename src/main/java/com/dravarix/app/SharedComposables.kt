/*
 * Fixed UI pieces: the app root wrapped in its theme, plus the Romanian labels and section headers
 * used as button, dialog and lazy-list slot content. MainActivity sets themeWrapper, which puts
 * themedApp inside DravaRixTheme, and themedApp composes PrimeViewApp, so every screen runs under
 * the theme. Each label's receiver, RowScope, LazyItemScope or none, matches the slot it fills.
 */
package com.dravarix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.ui.theme.DravaRixTheme

/**
 * Each lambda is built once and shared, so composables that receive one get the same instance on
 * every recomposition. The strings are shown as written, with no resource lookup.
 */
object SharedComposables {
  /**
   * PrimeViewApp takes no parameters, so this lambda captures nothing and builds all app state
   * inside its own composition.
   */
  val themedApp: @Composable() () -> Unit = {
    PrimeViewApp()
  }

  /**
   * The theme gets the shared themedApp lambda rather than a new one, so the whole app tree sits
   * inside DravaRixTheme.
   */
  val themeWrapper: @Composable() () -> Unit = {
    DravaRixTheme(content = themedApp)
  }

  /**
   * The RowScope receiver lets these lambdas fill row-scoped content slots, such as a button
   * label.
   */
  val closeButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Închide")
  }

  /**
   * Label of the connection-error screen's reload button.
   */
  val reloadOutlined: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Reîncarcă")
  }

  /**
   * Shared by the connection-error and activation screens, both of which open the server dialog.
   */
  val configureServer: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Configurează serverul")
  }

  /**
   * Confirm label of the server dialog; that button starts saveServerSettings.
   */
  val saveAndVerify: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Salvează și verifică")
  }

  val cancel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Anulează")
  }

  /**
   * This duplicates reloadOutlined and reloadText, but each is a separate value, so editing one
   * label leaves the other two unchanged.
   */
  val activationReload: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Reîncarcă")
  }

  /**
   * No receiver, because the dialog's title slot takes a plain composable.
   */
  val serverRotvLive: @Composable() () -> Unit = {
    Text(text = "Server ROTV Live")
  }

  /**
   * The example address is shown only as the field's label; it never becomes a value.
   */
  val apiHint: @Composable() () -> Unit = {
    Text(text = "API, ex. https://api.exemplu.ro")
  }

  /**
   * Set at 12sp, smaller than the other button labels here.
   */
  val networkCurrent: @Composable() (RowScope.() -> Unit) = {
    Text(
      text = "Rețeaua curentă",
      fontSize = 12.sp
    )
  }

  /**
   * Payment screen button that repeats start-up to check the payment.
   */
  val verifyPayment: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Verifică plata")
  }

  /**
   * Payment screen's back label, in the default text color.
   */
  val back: @Composable() (RowScope.() -> Unit) = {
    Text(text = "‹ Înapoi")
  }

  /**
   * The LazyItemScope receiver lets these lambdas be passed directly as lazy-list item content.
   */
  val sectionFavorites: @Composable() (LazyItemScope.() -> Unit) = {
    SectionTitle(
      title = "Preferate",
      subtitle = "Salvate pe contul clientului"
    )
  }

  /**
   * Each section header hands a title and a subtitle to SectionTitle.
   */
  val sectionRecent: @Composable() (LazyItemScope.() -> Unit) = {
    SectionTitle(
      title = "Deschise recent",
      subtitle = "Continuă de unde ai rămas"
    )
  }

  val sectionTv: @Composable() (LazyItemScope.() -> Unit) = {
    SectionTitle(title = "Acum la TV", subtitle = "Canale românești, gata de redare")
  }

  val sectionRecommendedMovies: @Composable() (LazyItemScope.() -> Unit) = {
    SectionTitle(title = "Filme recomandate", subtitle = "Postere, povești și seri lungi")
  }

  val sectionSeries: @Composable() (LazyItemScope.() -> Unit) = {
    SectionTitle(title = "Seriale", subtitle = "Sezoane și episoade, organizate")
  }

  val sectionRecommendedSeries: @Composable() (LazyItemScope.() -> Unit) = {
    SectionTitle(
      title = "Seriale recomandate",
      subtitle = "Alege un titlu pentru episoade"
    )
  }

  /**
   * The padding keeps the empty-list message off the list edges.
   */
  val emptyState: @Composable() (LazyItemScope.() -> Unit) = {
    Text(
      text = "Nu există conținut disponibil.",
      modifier = Modifier.padding(24.dp),
      color = Color(0xFF9AA6BD)
    )
  }

  val serverText: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Server")
  }

  val reloadText: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Reîncarcă")
  }

  val seeAll: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Vezi toate")
  }

  /**
   * White and bold so it stays readable over the black full-screen player.
   */
  val playerBack: @Composable() (RowScope.() -> Unit) = {
    Text(text = "‹ Înapoi", color = Color.White, fontWeight = FontWeight.Bold)
  }

  val trailer: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Trailer")
  }

  /**
   * The fixed 24dp size keeps the spinner small inside a list item.
   */
  val loadingIndicator: @Composable() (LazyItemScope.() -> Unit) = {
    CircularProgressIndicator(modifier = Modifier.size(24.dp))
  }

  val backToSeries: @Composable() (RowScope.() -> Unit) = {
    Text(text = "‹ Înapoi la seriale")
  }

  /**
   * Same text and styling as playerBack, but a separate value, so the two can change
   * independently.
   */
  val detailsBack: @Composable() (RowScope.() -> Unit) = {
    Text(text = "‹ Înapoi", color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * Same text as the payment screen's back label, without color or weight overrides.
   */
  val backPlain: @Composable() (RowScope.() -> Unit) = {
    Text(text = "‹ Înapoi")
  }
}
