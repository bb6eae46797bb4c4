package com.dalvotix.shaer.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Timestamp formatting: accepts RFC3339 or the legacy space-separated `YYYY-MM-DD HH:MM:SS`.
 * Formats in the device's local zone with localized patterns. Invalid/null input → "".
 */
object Stamp {
    private val timeOnly = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    private val dateOnly = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    private val dateAndTime = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    private val weekday = DateTimeFormatter.ofPattern("EEE")

    /** Parse RFC3339 or the legacy `YYYY-MM-DD HH:MM:SS` (UTC) → Instant, or null. */
    fun instant(iso: String?): Instant? {
        if (iso.isNullOrEmpty()) return null
        // runCatching is inline, so this return leaves instant(); a parse failure falls through to
        // the next format.
        runCatching { return Instant.parse(iso) }            // RFC3339 with Z
        runCatching { return OffsetDateTime.parse(iso).toInstant() }
        // Only the exact 19-character space form is accepted; it carries no offset, so UTC is
        // assumed.
        if (iso.length == 19 && iso.contains(' ')) {          // legacy space form, treat as UTC
            runCatching { return LocalDateTime.parse(iso.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }
        }
        return null
    }

    /** Today → time only, otherwise localized date+time. */
    fun full(iso: String?): String {
        val i = instant(iso) ?: return ""
        val z = i.atZone(ZoneId.systemDefault())
        // LocalDate.now() also uses the system zone, so both sides compare in one zone.
        return if (z.toLocalDate() == LocalDate.now()) z.format(timeOnly) else z.format(dateAndTime)
    }

    /** The inline stamp: today → time, within the last week → weekday, older → date. */
    fun short(iso: String?): String {
        val i = instant(iso) ?: return ""
        val z = i.atZone(ZoneId.systemDefault())
        val today = LocalDate.now()
        return when {
            z.toLocalDate() == today -> z.format(timeOnly)
            // Strictly after seven days back: one to six days ago show a weekday, so no weekday
            // repeats today's.
            z.toLocalDate() > today.minusDays(7) -> z.format(weekday)
            else -> z.format(dateOnly)
        }
    }

    /** Localized date only. */
    fun day(iso: String?): String {
        val i = instant(iso) ?: return ""
        return i.atZone(ZoneId.systemDefault()).format(dateOnly)
    }
}
