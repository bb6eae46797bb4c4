/*
 * Builds the body of the guardianship dialog from state held in a DalvotixViewModel, plus the
 * user's own label from AppViewModel. A single composable reads guardians, wards, offers and the
 * server's follow, lapse and escalation lists, and lays them out in sections that show only when
 * their list is non-empty. Items whose ward is not among the user's wards are filtered into a
 * separate section with a Refresh button that calls dalvotix.refresh(). Closed help requests go
 * into a collapsible history, and the Done button hands control back through onDismiss.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvotix.shaer.AppViewModel
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.guardianNote

/**
 * Holds the two view models and the dismiss callback; every recomposition reads their current
 * state afresh, so the dialog follows whatever the view models expose.
 */
internal class GuardianshipDialogContent(
    private val vm: AppViewModel,
    private val dalvotix: DalvotixViewModel,
    private val onDismiss: () -> Unit,
) {

    /**
     * Declared on ColumnScope, so it can only be called from inside a Column; the dialog's own
     * content is laid out in the inner Column below.
     */
    @Composable
    fun ColumnScope.Content() {
                    // The sections can grow long, so the column scrolls; rememberScrollState keeps
                    // the scroll position across recompositions.
                    Column(
                        Modifier.padding(16.dp)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("Guardianship", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "You are: ${vm.guardianshipLabel}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The banner appears only while dalvotix.banner is non-null.
                        dalvotix.banner?.let { msg -> Banner(msg) }

                        // The notice only adds text; the sections below still render whatever
                        // lists the view model holds.
                        if (!dalvotix.hasQueues) {
                            Text(
                                "Your server does not provide guardian queues yet, so offers and " +
                                    "approvals cannot be shown here.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        // ── Who guards you ──
                        if (dalvotix.guardianUris.isNotEmpty()) {
                            HorizontalDivider()
                            Text("My guardians", style = MaterialTheme.typography.titleMedium)
                            dalvotix.guardianUris.forEach { uri ->
                                // Friend's display name if known, otherwise the last path segment of the URI.
                                val who = dalvotix.friends.firstOrNull { it.uri == uri }
                                // The fallback drops a trailing slash first, so a URI ending in
                                // users/alice/ shows alice rather than an empty name.
                                val display = who?.display
                                    ?: uri.trimEnd('/').substringAfterLast('/')
                                // A guardian with no matching status entry simply gets no
                                // availability chip.
                                val st = dalvotix.guardianStatuses.firstOrNull { it.uri == uri }
                                Column(
                                    Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    ) {
                                        Avatar(display, true)
                                        Column(Modifier.weight(1f)) {
                                            Text(display, style = MaterialTheme.typography.bodyMedium)
                                            Text(
                                                actorHandle(uri),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                        if (st != null) AvailabilityChip(st)
                                    }
                                    // The validity lookup may be null for a guardian with no
                                    // entry; guardianNote receives that value as it is.
                                    GuardianNoteLabel(guardianNote(dalvotix.guardianValidity[uri]))
                                }
                            }
                        }

                        // ── Who you guard ──
                        if (dalvotix.wards.isNotEmpty()) {
                            HorizontalDivider()
                            Text("My wards", style = MaterialTheme.typography.titleMedium)
                            // Each ward, with its own pending items, is rendered by WardBlock.
                            dalvotix.wards.forEach { w ->
                                WardBlock(dalvotix, w)
                            }
                        }

                        AskForGates(dalvotix)
                        StepAway(dalvotix)

                        // Items the server lists for us that are not tied to one of our wards are
                        // collected here so they stay visible.
                        val wardIds = dalvotix.wards.map { it.uri }.toSet()
                        // Gate follows whose ward is not in the current ward list; those for
                        // listed wards are not shown in this section.
                        val looseFollows = dalvotix.gateFollows.filter { it.wardUri !in wardIds }
                        // Outgoing follows whose ward is the user's own actor id are the user's
                        // own requests awaiting guardian approval.
                        val mineWaiting = dalvotix.outgoingFollows.filter {
                            it.wardUri == dalvotix.myActorId
                        }
                        // The remaining outgoing follows count as loose only when their ward is
                        // also missing from wardIds, so each outgoing follow lands in at most one
                        // of these two lists.
                        val looseWants = dalvotix.outgoingFollows.filter {
                            it.wardUri != dalvotix.myActorId && it.wardUri !in wardIds
                        }
                        // Only lapses whose outcome is exactly "open" are kept; any other outcome
                        // string drops the lapse from this section.
                        val looseLapses = dalvotix.lapses.filter {
                            it.outcome == "open" && it.ward !in wardIds
                        }
                        // Open escalations authored by someone outside the ward list; open ones
                        // from listed wards appear in neither this list nor the history.
                        val looseHelp = dalvotix.escalations.filter {
                            it.author !in wardIds && dalvotix.helpOpen(it)
                        }
                        // History takes every escalation helpOpen reports as closed, whatever its
                        // author, so closed requests from current wards also show here.
                        val helpHistory = dalvotix.escalations.filter { !dalvotix.helpOpen(it) }

                        // ── Your own follow requests, waiting on your guardians ──
                        if (mineWaiting.isNotEmpty()) {
                            HorizontalDivider()
                            Text(
                                "Waiting for your guardians",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                "You asked to follow these accounts. Your guardians decide, and you " +
                                    "will see it here when they have.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            mineWaiting.forEach {
                                // Each waiting request is drawn with the number of guardians the
                                // user has, taken from guardianUris.
                                WaitingOnGuardiansRow(it, dalvotix.guardianUris.size)
                            }
                        }

                        // One non-empty list among the four is enough to show the whole section,
                        // heading and Refresh button included.
                        if (looseFollows.isNotEmpty() || looseWants.isNotEmpty() ||
                            looseLapses.isNotEmpty() || looseHelp.isNotEmpty()
                        ) {
                            HorizontalDivider()
                            Text("Not tied to a ward you have", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Shown here so nothing waits unseen. The server counts you as a party " +
                                    "to these, so your list of wards is probably behind. Refresh first; " +
                                    "if they stay, something is genuinely out of step.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The button asks for fresh data; the loose lists are recomputed from
                            // dalvotix on the next composition.
                            OutlinedButton(onClick = { dalvotix.refresh() }) {
                                Text("Refresh")
                            }

                            // Rows are grouped by kind in a fixed order: help requests, then gate
                            // follows, outgoing follows and lapses.
                            looseHelp.forEach { EscalationRow(dalvotix, it) }
                            looseFollows.forEach { GateFollowRow(dalvotix, it) }
                            looseWants.forEach { OutgoingRow(dalvotix, it) }
                            looseLapses.forEach { LapseRow(dalvotix, it) }
                        }

                        // ── Answered or closed help requests, collapsed by default ──
                        if (helpHistory.isNotEmpty()) {
                            HorizontalDivider()
                            // Because remember sits inside the if, the flag leaves the composition
                            // when the history empties; if it fills again, it starts collapsed.
                            var openHistory by remember { mutableStateOf(false) }
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { openHistory = !openHistory },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The count picks the wording: 1 gives "1 earlier help request", 3
                                // gives "3 earlier help requests".
                                val hc = helpHistory.size
                                Text(
                                    if (hc == 1) "1 earlier help request"
                                    else "$hc earlier help requests",
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // Shows a minus sign while expanded and a plus while collapsed;
                                // tapping anywhere on the row toggles openHistory.
                                Text(if (openHistory) "\u2212" else "+", style = MaterialTheme.typography.bodyMedium)
                            }
                            // Rows are composed only while expanded, so collapsing removes them
                            // rather than hiding them.
                            if (openHistory) {
                                helpHistory.forEach { EscalationRow(dalvotix, it) }
                            }
                        }

                        // ── Incoming guardianship offers ──
                        if (dalvotix.offers.isNotEmpty()) {
                            HorizontalDivider()
                            Text("Guardianship offers", style = MaterialTheme.typography.titleMedium)
                            // Each incoming offer gets its own Card, and OfferCard is handed
                            // dalvotix along with the offer.
                            dalvotix.offers.forEach { offer ->
                                Card {
                                    OfferCard(offer, dalvotix)
                                }
                            }
                        }

                        // Done only invokes onDismiss; align(Alignment.End) pushes it to the
                        // trailing edge of the column.
                        Button(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                            Text("Done")
                        }
                    }
    }
}
