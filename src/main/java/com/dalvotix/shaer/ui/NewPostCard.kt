/*
 * Defines the post kinds and library choices that the new-post card offers, and the card itself,
 * which starts nothing on its own. Choices leave through three callbacks: onNew for a plain post,
 * onKind with a PostKind from the small buttons, and onPick with a NewPostPick from the library
 * menu. The only state the card holds is whether its dropdown is open.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.R

/** The kinds of post the new-post card starts; TEXT, the plain post, comes first. */
enum class PostKind(val iconRes: Int, val hint: String?) {
    /**
     * Each kind pairs the drawable for its button with a hint. TEXT has no hint and no small
     * button; its icon only decorates "New post".
     */
    TEXT(R.drawable.ic_post_edit, null),
    PHOTO(R.drawable.ic_post_photo_camera, "A photo, straight from the camera."),
    AUDIO(R.drawable.ic_post_mic, "A voice note: tap the mic when you're done."),
    VIDEO(R.drawable.ic_post_videocam, "A video from your library."),
}

/** The new-post card's "from library" choice; the home screen opens the picker and sets NONE again. */
enum class NewPostPick { NONE, MEDIA, AUDIO }

/** First cell of the feed: a "New post" button, one small button per kind and a "from library" menu. */
@Composable
fun NewPostCard(
    onNew: () -> Unit,
    onKind: (PostKind) -> Unit,
    onPick: (NewPostPick) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(painterResource(R.drawable.ic_post_auto_awesome), null, Modifier.size(18.dp))
                Text("Share something", style = MaterialTheme.typography.titleSmall)
            }
            Button(onClick = onNew, modifier = Modifier.fillMaxWidth()) {
                Icon(painterResource(PostKind.TEXT.iconRes), null, Modifier.size(18.dp).padding(end = 4.dp))
                Text("New post")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Content descriptions for the small buttons; a kind without an entry here gets a
                // null description.
                val labels = mapOf(PostKind.PHOTO to "Photo", PostKind.AUDIO to "Voice", PostKind.VIDEO to "Video")
                // The filter keeps declaration order, so the buttons read Photo, Voice, Video.
                PostKind.entries.filter { it != PostKind.TEXT }.forEach { kind ->
                    IconButton(onClick = { onKind(kind) }, Modifier.size(40.dp)) { Icon(painterResource(kind.iconRes), labels[kind]) }
                }
                // Pictures and films share the system picker; a sound file is the second choice.
                var menu by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { menu = true }, Modifier.size(40.dp)) {
                        Icon(painterResource(R.drawable.ic_post_library), "From library")
                    }
                    // Dismissing only closes the menu; onPick is not called.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each item closes the menu before reporting the choice.
                        DropdownMenuItem(text = { Text("Photo or video") },
                            onClick = { menu = false; onPick(NewPostPick.MEDIA) })
                        DropdownMenuItem(text = { Text("Audio file") },
                            onClick = { menu = false; onPick(NewPostPick.AUDIO) })
                    }
                }
            }
        }
    }
}
