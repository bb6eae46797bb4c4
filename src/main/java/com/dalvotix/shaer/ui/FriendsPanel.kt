package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.AppViewModel
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.FollowOutcome
import com.dalvotix.shaer.model.Friend

/**
 * The account's people in their sections, a field to find someone by handle, and per person:
 * follow or unfollow (with what became of the follow), say hello, put in orbit, block.
 */
@Composable
fun FriendsPanel(
    dalvotix: DalvotixViewModel,
    home: AppViewModel,
    onSayHello: (Triple<String, String, String>) -> Unit,
    onClose: () -> Unit,
) {
    // What each follow sent from here came to; guardian outcomes are also kept by the view model.
    val outcomes = remember { mutableStateMapOf<String, FollowOutcome>() }
    var handle by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<Friend?>(null) }
    var searched by remember { mutableStateOf(false) }
    val row: @Composable (String, String, String?, String?) -> Unit = { uri, name, icon, label ->
        PersonRow(dalvotix, home, uri, name, icon, label, outcomes, onSayHello)
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                PanelTitle("Friends", onClose)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(handle, { handle = it; searched = false }, Modifier.weight(1f), label = { Text("Handle") }, singleLine = true)
                    Button(onClick = { dalvotix.lookupHandle(handle.trim()) { f -> found = f; searched = true } }, enabled = handle.isNotBlank()) { Text("Find") }
                }
            }
            if (searched) item {
                val f = found
                if (f == null) Text("No one found.") else row(f.uri, f.display, f.iconUrl, f.handle)
            }
            listOf("Connected" to home.connected, "In orbit" to home.inOrbit, "Discovered" to home.discovered).forEach { (title, things) ->
                if (things.isNotEmpty()) {
                    item { Text(title, style = MaterialTheme.typography.titleMedium) }
                    items(things, key = { title + it.id }) { row(it.id, it.name, it.iconUrl, it.relation.label) }
                }
            }
        }
    }
}

@Composable
private fun PersonRow(
    dalvotix: DalvotixViewModel,
    home: AppViewModel,
    uri: String,
    name: String,
    icon: String?,
    label: String?,
    outcomes: SnapshotStateMap<String, FollowOutcome>,
    onSayHello: (Triple<String, String, String>) -> Unit,
) {
    val following = uri in dalvotix.followingUris
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(name, motive = true, icon = icon)
            Column(Modifier.weight(1f)) {
                Text(name, style = MaterialTheme.typography.bodyLarge)
                label?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // A guardian outcome stays with the view model; a plain sent follow only shows here.
                when (dalvotix.followOutcomes[uri] ?: outcomes[uri]) {
                    FollowOutcome.SENT -> "Follow sent."
                    FollowOutcome.AWAITING_GUARDIAN -> "Awaiting your guardians."
                    FollowOutcome.REFUSED_BY_GUARDIAN -> "Refused by your guardians."
                    null -> null
                }?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            }
        }
        FlowRow {
            TextButton(onClick = {
                if (following) dalvotix.unfollow(uri) { ok -> if (ok) outcomes.remove(uri) }
                else dalvotix.follow(uri) { outcome -> if (outcome != null) outcomes[uri] = outcome }
            }) { Text(if (following) "Unfollow" else "Follow") }
            TextButton(onClick = { onSayHello(Triple(uri, name, icon ?: "")) }) { Text("Say hello") }
            if (uri !in dalvotix.orbit) TextButton(onClick = { dalvotix.putInOrbit(uri, home) }) { Text("Put in orbit") }
            TextButton(onClick = { dalvotix.block(uri, home) }) { Text("Block") }
        }
    }
}
