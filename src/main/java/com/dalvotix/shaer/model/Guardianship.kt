/*
 * Turns guardianship JSON from the server into model lists, and maps raw values to display labels
 * and warning notes. Each collection parser walks "orderedItems" and drops entries that are not
 * objects or have an empty "id", so one malformed entry is skipped without failing the list.
 * Missing keys fall back to fixed defaults. parseOffers and parseLapses read the same kind of
 * collection and split it by whether the inner object has type "shaer:Lapse". parseWards calls
 * parseGates for each ward.
 */
package com.dalvotix.shaer.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Any other state, including null or an unknown string, counts as SENT.
 */
fun followOutcomeOf(state: String?): FollowOutcome = when (state) {
    "awaiting_guardian" -> FollowOutcome.AWAITING_GUARDIAN
    "refused_by_guardian" -> FollowOutcome.REFUSED_BY_GUARDIAN
    else -> FollowOutcome.SENT
}

/**
 * A null array gives an empty list, and empty strings are dropped, so the result can be shorter
 * than the array.
 */
private fun strings(a: JSONArray?): List<String> =
    if (a == null) emptyList()
    else (0 until a.length()).mapNotNull { a.optString(it).ifEmpty { null } }

fun parseOffers(collection: JSONObject): List<PendingOffer> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    // Entries that are not JSON objects are dropped before any other check.
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        // lapse proposals are read by parseLapses
        if (o.optJSONObject("object")?.optString("type") == "shaer:Lapse") return@mapNotNull null
        // An entry survives only with a non-empty id; the ward, candidate and flag fields fall
        // back to empty strings or false.
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        PendingOffer(
            id = id,
            ward = o.optString("shaer:ward"),
            candidate = o.optString("shaer:candidate"),
            existingGuardians = strings(o.optJSONArray("shaer:existingGuardians")),
            acceptedBy = strings(o.optJSONArray("shaer:acceptedBy")),
            needsMyAccept = o.optBoolean("shaer:needsMyAccept", false),
            readyToCommit = o.optBoolean("shaer:readyToCommit", false),
            iAmCandidate = o.optBoolean("shaer:iAmCandidate", false),
        )
    }
}

fun parseHelpStates(collection: JSONObject): List<HelpState> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        // "id" becomes the note URI and "attributedTo" the ward.
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        // "shaer:open" defaults to true, so a missing flag reads as still open. pickedUpBy keeps
        // empty strings, unlike strings(), so its length always matches the array. Empty
        // timestamps and handler names become null.
        HelpState(
            noteUri = id,
            ward = o.optString("attributedTo"),
            open = o.optBoolean("shaer:open", true),
            pickedUpBy = o.optJSONArray("shaer:pickedUpBy")
                ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            oldestPickupAt = o.optString("shaer:oldestPickupAt").ifEmpty { null },
            handledBy = o.optString("shaer:handledBy").ifEmpty { null },
            handledAt = o.optString("shaer:handledAt").ifEmpty { null },
            formerWard = o.optBoolean("shaer:formerWard", false),
        )
    }
}

fun parseGates(arr: JSONArray?): List<Gate> {
    // A ward with no gates array gets an empty list.
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val g = arr.optJSONObject(i) ?: return@mapNotNull null
        // A gate with no feature name is dropped, since gateLabel and the rest of the model key on
        // it.
        val feature = g.optString("feature").ifEmpty { return@mapNotNull null }
        val th = g.optJSONObject("threshold")
        // proposalStatus is null both when there is no proposal object and when its status is
        // empty. Defaults: kind is "setting", available and reversible are true, and the other
        // flags are false. waiting and requested default to 0.
        val prop = g.optJSONObject("proposal")
        // value is null when "value" is absent or JSON null, so a missing value stays apart from
        // false. need, of and proposalValue are null when their key is absent, so a missing
        // threshold never reads as 0.
        Gate(
            feature = feature,
            kind = g.optString("kind", "setting"),
            value = if (g.has("value") && !g.isNull("value")) g.optBoolean("value") else null,
            decided = g.optBoolean("decided", false),
            available = g.optBoolean("available", true),
            reversible = g.optBoolean("reversible", true),
            adjustable = g.optBoolean("adjustable", false),
            fixed = g.optBoolean("fixed", false),
            blockedBy = g.optString("blockedBy").ifEmpty { null },
            need = th?.takeIf { it.has("need") }?.optInt("need"),
            of = th?.takeIf { it.has("of") }?.optInt("of"),
            proposalStatus = prop?.optString("status")?.ifEmpty { null },
            proposalValue = prop?.takeIf { it.has("value") }?.optBoolean("value"),
            waiting = g.optInt("waiting", 0),
            requested = g.optInt("requested", 0),
        )
    }
}

fun parseWards(collection: JSONObject): List<Ward> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        // The username falls back to ApActor.nameFromId(id) when preferredUsername is empty. The
        // quorum defaults to "all".
        Ward(
            uri = id,
            username = o.optString("preferredUsername").ifEmpty { ApActor.nameFromId(id) },
            quorum = o.optString("shaer:quorum", "all"),
            gates = parseGates(o.optJSONArray("shaer:gates")),
        )
    }
}

/**
 * Unknown features show their raw name minus the prefix, e.g. "shaer:polls" gives "polls".
 */
fun gateLabel(feature: String): String = when (feature) {
    "shaer:compose" -> "Posting"
    "shaer:replies" -> "Replying in a conversation"
    "shaer:quoteCards" -> "Quoted posts"
    "shaer:externalEmbeds" -> "Link previews"
    "shaer:images" -> "Images"
    "shaer:music" -> "Music"
    "shaer:customEmoji" -> "Custom emoji"
    "shaer:messages" -> "Messages"
    "shaer:externalThreads" -> "Replies from strangers"
    "shaer:follows" -> "Follow requests"
    "shaer:following" -> "Following someone"
    "shaer:publicProfile" -> "A public profile"
    "shaer:externalPlayback" -> "Playing media in the app"
    "shaer:independence" -> "Deciding for themselves"
    "shaer:accountMove" -> "Moving the account"
    else -> feature.removePrefix("shaer:")
}

fun parseGuardianStatuses(collection: JSONObject): List<GuardianStatus> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        // availability defaults to "active". JSONObject.isNull is true both for a missing key and
        // for JSON null, so either case gives awayUntil null rather than 0.
        GuardianStatus(
            uri = id,
            availability = o.optString("shaer:availability", "active"),
            awayUntil = if (o.isNull("shaer:awayUntil")) null
                        else o.optLong("shaer:awayUntil"),
            lapse = o.optString("shaer:lapse").ifEmpty { null },
        )
    }
}

/**
 * null means no warning to show.
 */
fun guardianNote(check: ApActor.Check?): GuardianNote? = when (check) {
    // No check result means there is nothing to warn about.
    null -> null
    // A failed check gives a note of UNKNOWN severity, not an alarm, since the guardian's state is
    // not known.
    ApActor.Check.Unreachable ->
        GuardianNote(
            "Could not reach this guardian to check it.",
            GuardianNoteSeverity.UNKNOWN,
        )
    is ApActor.Check.State -> when (check.guardianship) {
        // Both the NotATeapot and Ward states raise an ALARM, each with its own wording.
        ApActor.Guardianship.NotATeapot ->
            GuardianNote(
                "Misconfigured: this guardian is a ward as well.",
                GuardianNoteSeverity.ALARM,
            )
        is ApActor.Guardianship.Ward ->
            GuardianNote(
                "This guardian has guardians of their own.",
                GuardianNoteSeverity.ALARM,
            )
        // Guardian and Free are the states that need no note.
        ApActor.Guardianship.Guardian, ApActor.Guardianship.Free -> null
    }
}

fun parseOutgoingFollows(collection: JSONObject): List<PendingOutgoingFollow> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        // The target comes from "shaer:target", else from "object".
        val target = o.optString("shaer:target").ifEmpty { o.optString("object") }
        // When targetHandle is missing, it is the last path segment of the target after trailing
        // slashes are trimmed; a target ending "/users/alice/" gives "alice". The quorum here
        // defaults to "any", not "all". approvals defaults to 0 and myVote to false.
        PendingOutgoingFollow(
            id = id,
            wardUri = o.optString("actor"),
            target = target,
            targetHandle = o.optString("shaer:targetHandle")
                .ifEmpty { target.trimEnd('/').substringAfterLast('/') },
            quorum = o.optString("shaer:quorum", "any"),
            approvals = o.optInt("shaer:approvals", 0),
            myVote = o.optBoolean("shaer:myVote", false),
        )
    }
}

/**
 * True once the page is the whole truth, so something absent from it is
 * absent.
 */
fun parseOpenComplete(collection: JSONObject): Boolean =
    collection.optBoolean("shaer:openComplete", false)

fun parseGateFollows(collection: JSONObject): List<PendingGateFollow> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        // The ward comes from "shaer:ward", else from "object", and wardName applies nameFromId to
        // that same fallback. The quorum defaults to "all"; approvals and guardianCount default to
        // 0.
        PendingGateFollow(
            id = id,
            follower = o.optString("actor"),
            wardUri = o.optString("shaer:ward").ifEmpty { o.optString("object") },
            wardName = ApActor.nameFromId(o.optString("shaer:ward").ifEmpty { o.optString("object") }),
            quorum = o.optString("shaer:quorum", "all"),
            approvals = o.optInt("shaer:approvals", 0),
            guardianCount = o.optInt("shaer:guardianCount", 0),
            myVote = o.optBoolean("shaer:myVote", false),
        )
    }
}

fun parseLapses(collection: JSONObject): List<PendingLapse> {
    val items = collection.optJSONArray("orderedItems") ?: return emptyList()
    return (0 until items.length()).mapNotNull { i ->
        val o = items.optJSONObject(i) ?: return@mapNotNull null
        // The lapse details sit in the nested "object", while the vote counts and the actor sit on
        // the outer entry.
        val lapse = o.optJSONObject("object") ?: return@mapNotNull null
        // Only "shaer:Lapse" objects are kept here, the exact set that parseOffers skips.
        if (lapse.optString("type") != "shaer:Lapse") return@mapNotNull null
        val id = o.optString("id").ifEmpty { return@mapNotNull null }
        // outcome defaults to "open", and closesAt, threshold and accepts default to 0. A missing
        // deadline therefore reads as 0, not as null.
        PendingLapse(
            id = id,
            ward = lapse.optString("shaer:ward"),
            target = lapse.optString("object"),
            openedBy = o.optString("actor"),
            set = strings(o.optJSONArray("shaer:set")),
            accepts = o.optInt("shaer:accepts", 0),
            threshold = o.optInt("shaer:threshold", 0),
            myVote = o.optBoolean("shaer:myVote", false),
            outcome = o.optString("shaer:outcome", "open"),
            closesAt = o.optLong("shaer:closesAt", 0L),
        )
    }
}
