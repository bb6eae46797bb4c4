/*
 * Lists the people in the orbit and the blocked people from the view model in one scrolling
 * column, and turns gestures into view-model calls. A long press on an orbit row goes through
 * detectOrbitLongPress to releaseFromOrbit, and the Unblock button goes through OrbitUnblockAction
 * to unblock; both calls pass the home AppViewModel along. ThingRow lays out an avatar, the name
 * and a trailing slot, which both sections share.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.AppViewModel
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.NiceThing

/**
 * The people kept out of the feed and the conversations: the orbit (a long press releases one)
 * and the blocked (each with Unblock).
 */
@Composable
fun OrbitPanel(dalvotix: DalvotixViewModel, home: AppViewModel, onClose: () -> Unit) {
    // Wrapped once here so each row hands over only an id.
    val onRelease: (String) -> Unit = { dalvotix.releaseFromOrbit(it, home) }
    val onUnblock: (String) -> Unit = { dalvotix.unblock(it, home) }
    val orbit = dalvotix.orbitThings
    val blocked = dalvotix.blockedThings
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                PanelTitle("Orbit", onClose)
            }
            // With an empty orbit this line becomes the empty message; the blocked section needs
            // its own line below.
            item { Text(if (orbit.isEmpty()) "No one in your orbit." else "Long-press someone to release them.", style = MaterialTheme.typography.bodySmall) }
            // The "o" and "b" prefixes keep keys distinct when one person is in both lists;
            // LazyColumn throws on duplicate keys.
            items(orbit, key = { "o" + it.id }) { thing ->
                ThingRow(thing, Modifier.pointerInput(thing.id) { detectOrbitLongPress(onRelease, thing) }) {}
            }
            item { Text("Blocked", style = MaterialTheme.typography.titleMedium) }
            if (blocked.isEmpty()) item { Text("No one blocked.", style = MaterialTheme.typography.bodySmall) }
            items(blocked, key = { "b" + it.id }) { thing ->
                ThingRow(thing, Modifier) { OutlinedButton(onClick = OrbitUnblockAction(onUnblock, thing)) { Text("Unblock") } }
            }
        }
    }
}

@Composable
private fun ThingRow(thing: NiceThing, modifier: Modifier, action: @Composable () -> Unit) {
    // The caller's modifier comes first, so a long-press pointerInput covers the whole row,
    // padding included.
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Avatar(thing.name, motive = true, icon = thing.iconUrl)
        Text(thing.name, Modifier.weight(1f))
        action()
    }
}
