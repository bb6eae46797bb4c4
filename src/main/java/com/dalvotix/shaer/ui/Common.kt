package com.dalvotix.shaer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small pieces the screens share: avatars, the banner line, the home pill and busy labels.

/**
 * A person's round picture: their [icon] when it loads, else their initial on a disc. With
 * [motive] the disc takes a colour of its own from the name, so people tell apart at a glance.
 */
@Composable
fun Avatar(name: String, motive: Boolean, icon: String? = null, size: Dp = 40.dp) {
    val bmp = rememberRemoteBitmap(icon)
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(if (motive) SkyPalette.presets[Math.floorMod(name.hashCode(), SkyPalette.presets.size)] else Color(0xFF9AA0AE)),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            Image(bmp, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            Text(
                name.trimStart('@').take(1).uppercase(),
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp,
            )
        }
    }
}

/** The view model's message line: why something failed, or what just happened. */
@Composable
fun Banner(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** A panel's title with its Close button at the end. */
@Composable
fun PanelTitle(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = onClose) { Text("Close") }
    }
}

/** The plain menu chip: a dark pill with its [label], for themes that bring no chip of their own. */
@Composable
fun HomeBasePill(label: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(CHIP_HEIGHT / 2),
        color = Color(0xE611131A),
        contentColor = Color.White,
        modifier = Modifier.padding(vertical = 4.dp),
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.titleMedium)
    }
}

/** A button's [text], with a small spinner beside it while [busy]. */
@Composable
fun ButtonLabel(text: String, busy: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = androidx.compose.material3.LocalContentColor.current)
        Text(text)
    }
}
