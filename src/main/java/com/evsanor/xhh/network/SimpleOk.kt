/*
 * Carries an optional ok flag plus optional msg and detail text.
 */
package com.evsanor.xhh.network

data class SimpleOk(val ok: Boolean? = null, val msg: String? = null, val detail: String? = null)
