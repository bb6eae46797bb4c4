package com.dalvotix.shaer.model

/**
 * One member of a group conversation; icon is null when absent.
 */
data class SkyMember(val icon: String?, val name: String)
