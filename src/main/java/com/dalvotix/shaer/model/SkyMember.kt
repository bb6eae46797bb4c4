package com.dalvotix.shaer.model

/**
 * One member of a guardian-union container; icon is null when absent.
 */
data class SkyMember(val icon: String?, val name: String)
