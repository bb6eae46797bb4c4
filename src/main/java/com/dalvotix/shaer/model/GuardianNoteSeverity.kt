/*
 * Gives each GuardianNote one of two severities: ALARM or UNKNOWN.
 */
package com.dalvotix.shaer.model

enum class GuardianNoteSeverity { ALARM, UNKNOWN }
