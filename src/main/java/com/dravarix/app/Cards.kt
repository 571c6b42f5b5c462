/*
 * Compose pieces for content rows: a section heading, poster, channel and wide list cards, each
 * drawing its artwork through RemoteImage. RemoteImage keeps a bitmap per URL in composition state
 * and fills it from a coroutine that downloads and decodes on the IO dispatcher. A card therefore
 * first shows its placeholder colour and redraws once the picture arrives. Two overloads take a
 * Composer and change flags directly and forward to the composable cards.
 */
package com.dravarix.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An image fetched from url; a dark box stands in until (or unless) it arrives. */
@Composable
fun RemoteImage(url: String?, contentDescription: String?, modifier: Modifier = Modifier) {
    // Keyed on url, so a new address drops the old bitmap at once. The bitmap lives only in this
    // composition, so a card composed again downloads its picture again.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        // Null or blank URLs never start a fetch.
        if (!url.isNullOrBlank()) {
            bitmap = withContext(Dispatchers.IO) {
                // Network errors, decode errors and streams that BitmapFactory cannot decode all
                // end as null, so failures show only as the empty box; use closes the stream
                // either way.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }.getOrNull()
            }
        }
    }
    Box(modifier.background(Color(0xFF14213A))) {
        // matchParentSize sizes the picture to whatever the caller gave the box, and Crop fills
        // that area while keeping the aspect ratio.
        bitmap?.let { Image(it, contentDescription, Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column(Modifier.padding(start = 24.dp, top = 18.dp, bottom = 8.dp)) {
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = Color(0xFF9AA6BD), fontSize = 13.sp)
    }
}

@Composable
fun PosterCard(item: ContentItem, onClick: () -> Unit) {
    // The 150 dp width includes the 6 dp padding, so the artwork is 138 dp wide and, at 2:3, 207
    // dp tall.
    Card(
        modifier = Modifier.width(150.dp).padding(6.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0C1628)),
    ) {
        RemoteImage(item.iconUrl, item.name, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Text(item.name, Modifier.padding(8.dp, 6.dp, 8.dp, 0.dp), color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank parts drop out before joining: a blank year with category Drama shows just Drama,
        // with no separator.
        Text(listOf(item.year, item.categoryName).filter { it.isNotBlank() }.joinToString(" · "), Modifier.padding(8.dp, 0.dp, 8.dp, 8.dp), color = Color(0xFF9AA6BD), fontSize = 11.sp, maxLines = 1)
    }
}

/** PosterCard called in its compiled form, as the dashboard's item classes do. */
@JvmName("PosterCardWithComposer")
fun PosterCard(item: ContentItem, onClick: () -> Unit, composer: Composer, changed: Int) {
    // The explicit composable type selects the two-argument overload rather than this one; the
    // cast lets it be invoked with the caller's composer and flags.
    val real: @Composable (ContentItem, () -> Unit) -> Unit = ::PosterCard
    @Suppress("UNCHECKED_CAST")
    (real as Function4<ContentItem, () -> Unit, Composer, Int, Unit>)(item, onClick, composer, changed)
}

@Composable
fun LiveChannelCard(item: ContentItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier.width(220.dp).padding(6.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0C1628)),
    ) {
        // 220 dp less 12 dp of padding leaves 208 dp of width, so the 16:9 artwork is 117 dp tall.
        RemoteImage(item.iconUrl, item.name, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        Text(item.name, Modifier.padding(8.dp, 6.dp, 8.dp, 0.dp), color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.categoryName, Modifier.padding(8.dp, 0.dp, 8.dp, 8.dp), color = Color(0xFF67C9FF), fontSize = 11.sp, maxLines = 1)
    }
}

/** LiveChannelCard called in its compiled form, as the dashboard's item classes do. */
@JvmName("LiveChannelCardWithComposer")
fun LiveChannelCard(item: ContentItem, onClick: () -> Unit, composer: Composer, changed: Int) {
    val real: @Composable (ContentItem, () -> Unit) -> Unit = ::LiveChannelCard
    @Suppress("UNCHECKED_CAST")
    (real as Function4<ContentItem, () -> Unit, Composer, Int, Unit>)(item, onClick, composer, changed)
}

@Composable
fun CinematicListCard(item: ContentItem, onClick: () -> Unit) {
    // Order matters: the first padding is a margin outside the rounded background and the click
    // area, and the last 10 dp insets the content within them.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp).background(Color(0xFF0C1628), RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(item.iconUrl, item.name, Modifier.size(64.dp, 96.dp))
        Column(Modifier.padding(start = 14.dp)) {
            Text(item.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            // Also joins the rating; with values A, blank and B the line reads A · B.
            Text(listOf(item.year, item.categoryName, item.rating).filter { it.isNotBlank() }.joinToString(" · "), color = Color(0xFF9AA6BD), fontSize = 12.sp)
            Text(item.description, color = Color(0xFFC8D2E4), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
