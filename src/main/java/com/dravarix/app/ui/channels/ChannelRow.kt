/*
 * Draws one channel as a tappable row with its logo, name, group and a heart for favourites,
 * highlighted when selected. AppEmptyState draws a single muted, padded line for lists with
 * nothing to show.
 */
package com.dravarix.app.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.RemoteImage

@Composable
fun ChannelRow(channel: ChannelUiModel, selected: Boolean, onClick: () -> Unit) {
    // The background comes before clickable, so the highlight fills the whole row. Padding comes
    // after it, so the padded margin is tappable too.
    Row(
        Modifier.fillMaxWidth().background(if (selected) Color(0xFF123055) else Color.Transparent).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(channel.logoUrl, channel.name, Modifier.size(56.dp, 32.dp))
        // The weight takes the remaining width, pushing the favourite heart to the row's end.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(channel.name, color = if (selected) Color(0xFF67C9FF) else Color.White, fontWeight = FontWeight.SemiBold)
            Text(channel.groupName, color = Color(0xFF8FA1BC), fontSize = 12.sp)
        }
        // For non-favourites nothing is drawn, not even a blank slot.
        if (channel.favorite) Text("♥", color = Color(0xFFFF5575))
    }
}

@Composable
fun AppEmptyState(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = Color(0xFF9AA6BD))
}
