package com.dalvotix.shaer.model

/** What an attempt to follow did: sent, held for a guardian, or refused by one. */
enum class FollowOutcome { SENT, AWAITING_GUARDIAN, REFUSED_BY_GUARDIAN }
