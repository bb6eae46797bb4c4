/*
 * Lays out the messages sky. skyPeople builds the people from the view model's conversations,
 * friends, guardians, hidden entries and unread counts. orbitPlacement turns each person's age
 * into a spot, and fitZoom scales the spots to the available space. Each person is drawn out from
 * the centre at their spot times the cell size and zoom, with an unread badge and a clipped name.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.SkyPerson
import com.dalvotix.shaer.model.Stamp
import com.dalvotix.shaer.model.fitZoom
import com.dalvotix.shaer.model.orbitPlacement
import com.dalvotix.shaer.model.skyPeople

/** One sky cell in dp, as [fitZoom] counts it. */
private const val SKY_CELL = 92.0

/**
 * Messages mode: the account's people as a sky around the centre, newer conversations closer in,
 * each with their name under the avatar and their unread count or 👋. A tap calls [onPerson].
 */
@Composable
fun MessagesSky(dalvotix: DalvotixViewModel, onPerson: (SkyPerson) -> Unit, modifier: Modifier = Modifier) {
    // Rebuilt on each recomposition with the current time; a stamp that Stamp.instant cannot read
    // gives null instead of a time.
    val people = skyPeople(
        conversations = dalvotix.conversations, friends = dalvotix.friends,
        guardians = dalvotix.guardianUris.toSet(), hidden = dalvotix.hidden, unread = dalvotix.unreadFor,
        myActorId = dalvotix.myActorId, now = System.currentTimeMillis(),
        stampMs = { Stamp.instant(it)?.toEpochMilli() },
    )
    // The spots follow the order of people, which the zip below relies on; zip drops any entries
    // left over on either side.
    val spots = orbitPlacement(people.map { it.ageMs })
    BoxWithConstraints(modifier.fillMaxSize()) {
        // With no people the hint shows, and the loop below draws nothing.
        if (people.isEmpty()) {
            Text("No one to talk to yet.", Modifier.align(Alignment.Center), color = SkyPalette.onSky)
        }
        // maxWidth and maxHeight are in dp, the same unit as SKY_CELL, so the zoom is worked out
        // in one unit.
        val zoom = fitZoom(spots, maxWidth.value.toDouble(), maxHeight.value.toDouble(), SKY_CELL)
        // A spot counts cells from the centre: x = 1.5 with zoom 0.8 sits 1.5 × 92 × 0.8 = 110.4dp
        // right of centre.
        people.zip(spots).forEach { (person, spot) ->
            Column(
                Modifier.align(Alignment.Center)
                    .offset((spot.x * SKY_CELL * zoom).dp, (spot.y * SKY_CELL * zoom).dp)
                    .clickable { onPerson(person) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    // The avatar shrinks with the zoom but never below 32dp: zoom 1 gives 56dp,
                    // and zoom 0.5 gives 28dp, which is raised to 32dp.
                    Avatar(person.name, motive = true, icon = person.icon, size = (56 * zoom).coerceAtLeast(32.0).dp)
                    // The unread count sits on the avatar's corner; an unread wave shows as 👋.
                    if (person.unread > 0 || person.unreadWave) {
                        // When both apply, the wave shows instead of the count.
                        Text(
                            if (person.unreadWave) "👋" else person.unread.toString(),
                            Modifier.align(Alignment.TopEnd).background(Color(0xFFE53935), CircleShape).padding(horizontal = 5.dp),
                            color = Color.White, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Names are capped at 96dp wide and one line, and end in an ellipsis when longer.
                Text(
                    person.name, Modifier.widthIn(max = 96.dp), color = SkyPalette.onSky, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
