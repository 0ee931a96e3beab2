/*
 * Wraps a list of log lines, which is empty when none are given.
 */
package com.evsanor.xhh.network

data class LogsOut(val logs: List<String> = emptyList())
