/*
 * Draws the guardianship dialog's pieces from the view model's lists. WardBlock gathers under one
 * ward that ward's gates, plus the escalations, gate follows, outgoing follows and lapses filtered
 * to it. Each row's buttons call straight into DalvotixViewModel with the item's id or ward uri.
 * People are named through who, which prefers a friend's display name and falls back to
 * actorHandle. Dates go through day, which turns epoch milliseconds into an Instant string for
 * Stamp.day. Only AskForGates (the set of features asked for) and StepAway (the typed day count)
 * keep state of their own; every other row reads the view model again on each recomposition.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.Gate
import com.dalvotix.shaer.model.GuardianNote
import com.dalvotix.shaer.model.GuardianNoteSeverity
import com.dalvotix.shaer.model.GuardianStatus
import com.dalvotix.shaer.model.PendingGateFollow
import com.dalvotix.shaer.model.PendingLapse
import com.dalvotix.shaer.model.PendingOffer
import com.dalvotix.shaer.model.PendingOutgoingFollow
import com.dalvotix.shaer.model.Stamp
import com.dalvotix.shaer.model.Ward
import com.dalvotix.shaer.model.gateLabel
import com.dalvotix.shaer.model.guardianNote
import com.dalvotix.shaer.net.C2SNote
import java.time.Instant

// The rows and sections of the guardianship dialog (GuardianshipDialogContent): each shows one
// queue item with the answers the view model sends for it.

/** A person as the rows name them: a friend's display name, else their handle. */
private fun who(dalvotix: DalvotixViewModel, uri: String): String =
    dalvotix.friends.firstOrNull { it.uri == uri }?.display ?: actorHandle(uri)

/**
 * Epoch milliseconds become an Instant, whose ISO-8601 text is handed to Stamp.day for formatting.
 */
private fun day(epochMs: Long): String = Stamp.day(Instant.ofEpochMilli(epochMs).toString())

/**
 * The shared style for status lines and hints: small body type in the muted onSurfaceVariant
 * colour.
 */
@Composable
private fun Small(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

/** A guardian's availability as a small pill: available, away until a day, or lapsing. */
@Composable
internal fun AvailabilityChip(status: GuardianStatus) {
    // Only the exact string "active" counts as available; any other availability value gets the
    // tertiary colour below.
    val active = status.availability == "active"
    // The first match wins. An open lapse beats even "active", then comes available, then an away
    // date. Otherwise the raw availability is shown with its first letter capitalised, e.g.
    // "paused" becomes "Paused".
    val text = when {
        status.lapse != null -> "Lapse open"
        active -> "Available"
        status.awayUntil != null -> "Away until ${day(status.awayUntil)}"
        else -> status.availability.replaceFirstChar { it.uppercase() }
    }
    // A 50% corner radius makes a pill. The colour follows only active, so an active guardian with
    // an open lapse reads "Lapse open" on the secondary colour.
    Surface(
        shape = RoundedCornerShape(50),
        color = if (active) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/** The warning about a guardian's own standing; nothing when there is none. */
@Composable
internal fun GuardianNoteLabel(note: GuardianNote?) {
    // A null note draws nothing, so callers can pass guardianNote's result straight in.
    note ?: return
    // Only ALARM severity uses the error colour; every other severity is drawn muted.
    Text(
        note.text,
        color = if (note.severity == GuardianNoteSeverity.ALARM) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** One ward: its gates, then its open help requests, gated follows, outgoing follows and lapses. */
@Composable
internal fun WardBlock(dalvotix: DalvotixViewModel, ward: Ward) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(ward.username, true)
            Column {
                Text(ward.username, style = MaterialTheme.typography.bodyMedium)
                // Any quorum value other than "any" is described as all guardians deciding.
                Small(actorHandle(ward.uri) + if (ward.quorum == "any") " · any guardian decides" else " · all guardians decide")
            }
        }
        // Every gate is listed, adjustable or not; GateRow decides whether to offer Allow and
        // Deny.
        ward.gates.forEach { GateRow(dalvotix, ward, it) }
        // Escalations come from one shared list, so each is matched to this ward by author uri.
        // Only those that helpOpen reports as open appear, so closed requests never reach
        // EscalationRow from here.
        dalvotix.escalations.filter { it.author == ward.uri && dalvotix.helpOpen(it) }.forEach { EscalationRow(dalvotix, it) }
        // Gated and outgoing follows match on wardUri. Lapses match on ward and appear only while
        // their outcome is exactly "open".
        dalvotix.gateFollows.filter { it.wardUri == ward.uri }.forEach { GateFollowRow(dalvotix, it) }
        dalvotix.outgoingFollows.filter { it.wardUri == ward.uri }.forEach { OutgoingRow(dalvotix, it) }
        dalvotix.lapses.filter { it.ward == ward.uri && it.outcome == "open" }.forEach { LapseRow(dalvotix, it) }
    }
}

/** A gate of a ward: what it is, where it stands, and Allow/Deny where guardians may change it. */
@Composable
private fun GateRow(dalvotix: DalvotixViewModel, ward: Ward, g: Gate) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label the remaining width, which pushes the status text to the
            // right edge.
            Text(gateLabel(g.feature), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(
                when (g.value) { true -> "Allowed"; false -> "Not allowed"; null -> "Not decided" },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // listOfNotNull drops each note whose condition fails. A proposalValue of true reads
        // "allow"; false or null reads "deny". For example, a proposal to allow with need 2 and of
        // 3 on an irreversible gate gives "Proposed: allow (status, 2 of 3 needed) · Cannot be
        // undone". The count appears only when need and of are both non-null.
        val notes = listOfNotNull(
            g.proposalStatus?.let { st ->
                "Proposed: ${if (g.proposalValue == true) "allow" else "deny"} ($st" +
                    (if (g.need != null && g.of != null) ", ${g.need} of ${g.of} needed)" else ")")
            },
            g.blockedBy?.let { "Waits on ${gateLabel(it)}" },
            "Cannot be undone".takeIf { !g.reversible },
            "${ward.username} asked ${g.requested}×".takeIf { g.requested > 0 },
        )
        // When every note drops out, no hint line is drawn at all.
        if (notes.isNotEmpty()) Small(notes.joinToString(" · "))
        // The buttons appear only when the gate is adjustable, available and not fixed. Both call
        // proposeGate with the ward's uri and the feature, differing only in the proposed value.
        if (g.adjustable && g.available && !g.fixed) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { dalvotix.proposeGate(ward.uri, g.feature, true) }) { Text("Allow") }
                TextButton(onClick = { dalvotix.proposeGate(ward.uri, g.feature, false) }) { Text("Deny") }
            }
        }
    }
}

/** For a ward: the features the server has off for them, each to ask the guardians for. */
@Composable
internal fun AskForGates(dalvotix: DalvotixViewModel) {
    // Only an account with guardians sees this section; with none it draws nothing, not even the
    // divider.
    if (dalvotix.guardianUris.isEmpty()) return
    val c = dalvotix.caps
    // Each feature key is paired with its capability flag, and only keys whose flag is false are
    // kept, in this fixed order. For example, with only images and music off the result is
    // shaer:images, then shaer:music.
    val off = listOf(
        "shaer:compose" to c.compose, "shaer:replies" to c.replies, "shaer:following" to c.following,
        "shaer:images" to c.images, "shaer:music" to c.music, "shaer:video" to c.video,
        "shaer:externalEmbeds" to c.embeds, "shaer:externalPlayback" to c.playback, "shaer:externalLinks" to c.links,
    ).filterNot { it.second }.map { it.first }
    // With every capability on, the section draws nothing.
    if (off.isEmpty()) return
    // The asked set is held with remember, not saved, so it starts empty whenever the section
    // enters the composition again.
    var asked by remember { mutableStateOf(emptySet<String>()) }
    HorizontalDivider()
    Text("Ask your guardians", style = MaterialTheme.typography.titleMedium)
    Small("These are off for you. Ask, and your guardians decide.")
    off.forEach { f ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(gateLabel(f), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // A feature moves to "Asked" only when askForGate's callback reports success. A failed
            // ask leaves the button in place, so the user can try again.
            if (f in asked) Small("Asked")
            else TextButton(onClick = { dalvotix.askForGate(f) { ok -> if (ok) asked = asked + f } }) { Text("Ask") }
        }
    }
}

/** For a guardian: tell the wards' servers you are away for a number of days. */
@Composable
internal fun StepAway(dalvotix: DalvotixViewModel) {
    // The section shows only for an account with at least one ward.
    if (dalvotix.wards.isEmpty()) return
    // The count defaults to seven days, and rememberSaveable keeps the typed value across
    // configuration changes.
    var days by rememberSaveable { mutableStateOf("7") }
    HorizontalDivider()
    Text("Away for a while", style = MaterialTheme.typography.titleMedium)
    Small("Your wards' servers learn you are unavailable until then; your other guardians carry on.")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Input is cut to at most three digits, so any non-empty value parses to a number from 0
        // to 999.
        OutlinedTextField(
            value = days,
            onValueChange = { days = it.filter(Char::isDigit).take(3) },
            label = { Text("Days") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(96.dp),
        )
        // The button is enabled only when the text parses to a positive number. An empty field or
        // "0" disables it, so toInt only ever sees 1 to 999.
        Button(onClick = { dalvotix.declareAway(days.toInt()) }, enabled = (days.toIntOrNull() ?: 0) > 0) {
            Text("Step away")
        }
    }
}

/** One of your own follow requests, with how far your guardians are. */
@Composable
internal fun WaitingOnGuardiansRow(follow: PendingOutgoingFollow, guardians: Int) {
    Column {
        Text(follow.targetHandle, style = MaterialTheme.typography.bodyMedium)
        // With quorum "any" no count is shown. Otherwise approvals are set against the guardians
        // count the caller passes, e.g. "Approved by 1 of 2".
        Small(
            if (follow.quorum == "any") "Waiting for one of your guardians"
            else "Approved by ${follow.approvals} of $guardians",
        )
    }
}

/** A ward's help request: who, when, its text, and where it stands; guardians pick it up or close it. */
@Composable
internal fun EscalationRow(dalvotix: DalvotixViewModel, note: C2SNote) {
    // Help state may be null for a note, and every use of st below allows for that.
    val st = dalvotix.helpState(note.id)
    // The ward is the note's author, else the ward from help state, else empty text.
    val ward = note.author ?: st?.ward.orEmpty()
    val open = dalvotix.helpOpen(note)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The author info's display name is preferred; who's lookup of the ward is the fallback.
        Text(
            "${note.authorInfo?.display ?: who(dalvotix, ward)} asks for help · ${Stamp.short(note.published)}",
            style = MaterialTheme.typography.labelMedium,
        )
        // Content is reduced to plain text and cut to four lines with an ellipsis.
        Text(notePlainText(note.content), maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        Small(
            when {
                st?.handledBy != null -> "Handled by ${who(dalvotix, st.handledBy)}"
                st?.formerWard == true -> "No longer your ward"
                // Each picker's uri goes through who and the names are joined with commas, e.g.
                // two guardians give "Picked up by A, B".
                !st?.pickedUpBy.isNullOrEmpty() -> "Picked up by " + st.pickedUpBy.joinToString { who(dalvotix, it) }
                open -> "Nobody has picked this up yet"
                else -> "Closed"
            },
        )
        if (open) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Picked up" is hidden once the current user is in pickedUpBy, and always shown
                // when there is no help state.
                if (st == null || dalvotix.myActorId !in st.pickedUpBy) {
                    // Both buttons call markHelp with the note id and ward; false records a
                    // pickup, and true (the Handled button) records it as handled.
                    OutlinedButton(onClick = { dalvotix.markHelp(note.id, ward, false) }) { Text("Picked up") }
                }
                Button(onClick = { dalvotix.markHelp(note.id, ward, true) }) { Text("Handled") }
            }
        }
    }
}

/** Someone asks to follow a ward; the guardians approve or reject. */
@Composable
internal fun GateFollowRow(dalvotix: DalvotixViewModel, f: PendingGateFollow) {
    Column {
        Text("${who(dalvotix, f.follower)} wants to follow ${f.wardName}", style = MaterialTheme.typography.bodyMedium)
        // With quorum "any" the target is 1, otherwise guardianCount, e.g. "Approved by 1 of 3 ·
        // you voted".
        Small("Approved by ${f.approvals} of ${if (f.quorum == "any") 1 else f.guardianCount}" + if (f.myVote) " · you voted" else "")
        // The buttons show only until this user has voted, and approveFollow is given a callback
        // that does nothing.
        if (!f.myVote) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { dalvotix.approveFollow(f.id) {} }) { Text("Approve") }
                OutlinedButton(onClick = { dalvotix.rejectFollow(f.id) }) { Text("Reject") }
            }
        }
    }
}

/** A ward asks to follow someone; the guardians approve or reject. */
@Composable
internal fun OutgoingRow(dalvotix: DalvotixViewModel, f: PendingOutgoingFollow) {
    Column {
        // The ward is named through who, so a friend's display name is preferred over the handle.
        Text("${who(dalvotix, f.wardUri)} wants to follow ${f.targetHandle}", style = MaterialTheme.typography.bodyMedium)
        // Unlike GateFollowRow, this line shows no target count, only the approvals and the quorum
        // rule.
        Small(
            "${f.approvals} approved · " + (if (f.quorum == "any") "one guardian is enough" else "all guardians must approve") +
                if (f.myVote) " · you voted" else "",
        )
        if (!f.myVote) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Approve and Reject use OutgoingApproveAction and OutgoingRejectAction, each
                // given the view model and this follow.
                Button(onClick = OutgoingApproveAction(dalvotix, f)) { Text("Approve") }
                OutlinedButton(onClick = OutgoingRejectAction(dalvotix, f)) { Text("Reject") }
            }
        }
    }
}

/** A vote on ending someone's guardianship of a ward. */
@Composable
internal fun LapseRow(dalvotix: DalvotixViewModel, l: PendingLapse) {
    Column {
        Text(
            "${who(dalvotix, l.openedBy)} proposes ending ${who(dalvotix, l.target)}'s guardianship of ${who(dalvotix, l.ward)}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The closing day is added only for a positive closesAt; a zero or negative value leaves
        // it out.
        Small("${l.accepts} of ${l.threshold} agree" + (if (l.closesAt > 0) " · closes ${day(l.closesAt)}" else "") + if (l.myVote) " · you voted" else "")
        // Only the lapse's voting set gets the buttons; the ward and the guardian concerned only see it.
        if (!l.myVote && dalvotix.myActorId in l.set) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // voteLapse gets true to agree and false to disagree.
                Button(onClick = { dalvotix.voteLapse(l.id, true) }) { Text("Agree") }
                OutlinedButton(onClick = { dalvotix.voteLapse(l.id, false) }) { Text("Disagree") }
            }
        }
    }
}

/** A guardianship offer: a candidate to join a ward's guardians, with who has accepted so far. */
@Composable
internal fun OfferCard(offer: PendingOffer, dalvotix: DalvotixViewModel) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The ward reads "you" when the current user is that ward.
        val ward = if (offer.ward == dalvotix.myActorId) "you" else who(dalvotix, offer.ward)
        Text(
            (if (offer.iAmCandidate) "You are" else "${who(dalvotix, offer.candidate)} is") + " offered as a guardian for $ward",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The standing warning is shown only when someone else is the candidate. The candidate's
        // entry in guardianValidity, which may be missing, goes through guardianNote.
        if (!offer.iAmCandidate) GuardianNoteLabel(guardianNote(dalvotix.guardianValidity[offer.candidate]))
        Small(
            "Accepted by ${offer.acceptedBy.size} of ${offer.existingGuardians.size} guardians" +
                if (offer.readyToCommit) " · ready" else "",
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Accept shows when this user's accept is needed, or when the user is the candidate
            // and the offer is ready to commit. Reject always shows.
            if (offer.needsMyAccept || (offer.iAmCandidate && offer.readyToCommit)) {
                Button(onClick = { dalvotix.acceptOffer(offer) }) { Text("Accept") }
            }
            OutlinedButton(onClick = { dalvotix.rejectOffer(offer.id) }) { Text("Reject") }
        }
    }
}
