package com.dalvotix.shaer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.theme.MenuNode
import com.dalvotix.shaer.theme.RepeatNode
import com.dalvotix.shaer.theme.ThemePackage
import com.dalvotix.shaer.theme.menuRoot
import com.dalvotix.shaer.theme.menuSpots
import com.dalvotix.shaer.theme.menuTemplate
import kotlin.math.cos
import kotlin.math.sin

// Home menu: a door chip that opens the menu, and one theme-drawn chip (or
// the plain pill when the theme has no chip template) per menu spot.
@Composable
internal fun BoxWithConstraintsScope.HomeMenu(
    homePkg: ThemePackage,
    dalvotix: DalvotixViewModel,
    messagesMode: MutableState<Boolean>,
    showOrbit: MutableState<Boolean>,
    showFriends: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
) {
    val heightPx = with(LocalDensity.current) { maxHeight.toPx() }
    // All entries in declaration order; it also keys the spot and door caches.
    val order = MenuNode.entries
    val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
    val spots = remember(homePkg, heightPx, widthPx, order) {
        menuSpots(homePkg.doc, order, heightPx, widthPx)
    }
    val template = remember(homePkg) { menuTemplate(homePkg.doc) }
    // The door chip of the menu; null when the theme defines none.
    val door = remember(homePkg, heightPx, widthPx, order) {
        menuRoot(homePkg.doc, order, heightPx, widthPx)
    }
    // Open state is saved per theme doc; without a door the menu starts open.
    val open = rememberSaveable(homePkg.doc.id) { mutableStateOf(door == null) }
    // A `repeat over menu` laid out as a ring keeps its door chip shown while open.
    val forceRing = remember(homePkg) {
        // Only the first `repeat` over "menu" counts. With none, the comparison with "ring" is
        // false.
        homePkg.doc.nodes
            .filterIsInstance<RepeatNode>()
            .firstOrNull { it.over == "menu" }
            ?.layout == "ring"
    }
    // With forceRing the door stays drawn while open, so it sits alongside the spots.
    if (door != null && (!open.value || forceRing)) {
        val rootRadius = chipDiscRadius(door.node)
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(
                    x = (maxWidth * door.xFraction) - rootRadius.dp,
                    y = maxHeight * door.yFraction,
                )
                .clickable { open.value = true }
                // Shifted left by the disc radius, padded back by the same.
                .padding(start = rootRadius.dp),
        ) {
            // The door chip is drawn with an empty label.
            ThemeMenuChip(door.node, homePkg.doc.palette, "", homePkg.baseDir)
        }
    }
    // The close layer exists only with a door chip. Without one, nothing in this function sets
    // open back to false, so the menu stays open.
    if (door != null && open.value) {
        // Tap anywhere to close: an invisible full-screen layer under the
        // spots, which are composed later and so still get their taps.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures { open.value = false } },
        )
    }
    for (spot in if (open.value) spots else emptyList()) {
        val label = spot.option.label(messagesMode.value, dalvotix.wards.isNotEmpty())
        // The tap action is cached per spot, so only a new spot rebuilds it.
        val tap = remember(spot) {
            {
                // Each MenuNode entry needs its own branch here.
                when (spot.option) {
                    MenuNode.MESSAGES -> { messagesMode.value = !messagesMode.value }
                    MenuNode.ORBIT -> { showOrbit.value = true }
                    MenuNode.FRIENDS -> { showFriends.value = true }
                    MenuNode.ACCOUNT -> { showAccount.value = true }
                }
            }
        }
        // Rotated spots shift by the chip's disc radius along their angle,
        // plus half the chip height vertically.
        val chipRadius = chipDiscRadius(template)
        val angle = Math.toRadians(spot.rotationDeg.toDouble())
        // At rotation 0 a spot gets no lift at all, not even the half chip height. At 90° with a
        // 20 radius, liftX is about 0 and liftY is CHIP_HEIGHT / 2 + 20dp. At 180°, liftX is
        // -20dp, which moves the chip right.
        val liftX = if (spot.rotationDeg == 0f) 0.dp else (cos(angle).toFloat() * chipRadius).dp
        val liftY = if (spot.rotationDeg == 0f) 0.dp
        else CHIP_HEIGHT / 2 + (sin(angle).toFloat() * chipRadius).dp
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(
                    x = (maxWidth * spot.xFraction) - liftX,
                    y = (maxHeight * spot.yFraction) - liftY,
                )
                .graphicsLayer { rotationZ = spot.rotationDeg },
        ) {
            if (template != null) {
                ThemeMenuChip(
                    template,
                    homePkg.doc.palette,
                    label,
                    homePkg.baseDir,
                    Modifier.clickable(onClick = tap),
                )
            } else {
                // This pill is the fallback when the theme has no chip template.
                HomeBasePill(label, tap)
            }
        }
    }
}
