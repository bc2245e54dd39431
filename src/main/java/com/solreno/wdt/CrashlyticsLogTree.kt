/*
 * Routes log calls to both logcat and Crashlytics through one shared instance, reachable only as
 * CrashlyticsLogTree.instance. Each logging method maps to an Android priority and forwards to one
 * of two private helpers. The throwable variants add the stack trace to the logcat line, while the
 * Crashlytics breadcrumb carries only the message text.
 */
package com.solreno.wdt

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logdelegate.LogDelegate

class CrashlyticsLogTree private constructor() : LogDelegate {
  /**
   * This threshold feeds isLoggable only; the logging methods below print and record without
   * checking it.
   */
  private var minPriority = Log.WARN
  private val priorityPrefix = "Priority: "
  private val tagPrefix = "Tag: "
  private val messagePrefix = "Message: "

  override fun debug(tag: String, message: String) {
    logAndRecord(Log.DEBUG, tag, message)
  }

  override fun warn(tag: String, message: String) {
    logAndRecord(Log.WARN, tag, message)
  }

  override fun error(tag: String, message: String) {
    logAndRecord(Log.ERROR, tag, message)
  }

  override fun verbose(tag: String, message: String) {
    logAndRecord(Log.VERBOSE, tag, message)
  }

  override fun info(tag: String, message: String) {
    logAndRecord(Log.INFO, tag, message)
  }

  override fun logError(tag: String, message: String) {
    logAndRecord(Log.ERROR, tag, message)
  }

  override fun debug(tag: String, message: String, throwable: Throwable) {
    logWithThrowable(Log.DEBUG, tag, message, throwable)
  }

  override fun warn(tag: String, message: String, throwable: Throwable) {
    logWithThrowable(Log.WARN, tag, message, throwable)
  }

  override fun error(tag: String, message: String, throwable: Throwable) {
    logWithThrowable(Log.ERROR, tag, message, throwable)
  }

  override fun errorWithTrace(tag: String, message: String, throwable: Throwable) {
    logWithThrowable(Log.ERROR, tag, message, throwable)
  }

  /**
   * With the WARN threshold, isLoggable(Log.INFO) is 5 <= 4, which is false, and
   * isLoggable(Log.ERROR) is true.
   */
  override fun isLoggable(priority: Int): Boolean = minPriority <= priority

  private fun logAndRecord(priority: Int, tag: String, message: String) {
    Log.println(priority, tag, message)
    // The prefixes join with no separator, so priority 6, tag "Net" and message "failed" become
    // "Priority: 6Tag: NetMessage: failed".
    FirebaseCrashlytics.getInstance().log("$priorityPrefix$priority$tagPrefix$tag$messagePrefix$message")
  }

  private fun logWithThrowable(
          priority: Int,
          tag: String,
          message: String,
          throwable: Throwable
  ) {
    Log.println(priority, tag, formatMessage(message, throwable))
    FirebaseCrashlytics.getInstance().log("$priorityPrefix$priority$tagPrefix$tag$messagePrefix$message")
  }

  companion object {
    val instance = CrashlyticsLogTree()

    /**
     * trimIndent drops the shared indent and the blank first and last lines, which leaves the
     * message, a newline, then the stack trace text.
     */
    private fun formatMessage(message: String?, throwable: Throwable?): String =
            """
                   $message
                   ${Log.getStackTraceString(throwable)}
                   """.trimIndent()
  }
}
