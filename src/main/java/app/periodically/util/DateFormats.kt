/*
 * Shared immutable formatters with fixed patterns and an English locale, so output does not follow
 * the device locale. compactDateTime runs year through minute with no separators, and time24 uses
 * a 24-hour clock.
 */
package app.periodically.util

import java.time.format.DateTimeFormatter
import java.util.Locale

object DateFormats
{
  val isoDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
  val compactDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ENGLISH)
  val compactDateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.ENGLISH)
  val time24: DateTimeFormatter = DateTimeFormatter.ofPattern("HHmm", Locale.ENGLISH)
  // Callers also reach the formatters as DateFormats.instance.x.
  val instance: DateFormats get() = this
}
