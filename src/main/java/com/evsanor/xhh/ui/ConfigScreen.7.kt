package com.evsanor.xhh.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun messageTabTemplate(templateDelegate: MutableState<String>): String = templateDelegate.value

private fun setMessageTabTemplate(templateDelegate: MutableState<String>, value: String) {
    templateDelegate.value = value
}

internal fun messageTabHitokoto(hitokotoDelegate: MutableState<List<String>>): List<String> = hitokotoDelegate.value

private fun setMessageTabHitokoto(hitokotoDelegate: MutableState<List<String>>, list: List<String>) {
    hitokotoDelegate.value = list
}

internal fun messageTabMatchMode(matchModeDelegate: MutableState<String>): String = matchModeDelegate.value

private fun setMessageTabMatchMode(matchModeDelegate: MutableState<String>, value: String) {
    matchModeDelegate.value = value
}

private fun messageTabLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value

private fun setMessageTabLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

private fun messageTabMsg(msgDelegate: MutableState<String>): String = msgDelegate.value

internal fun setMessageTabMsg(msgDelegate: MutableState<String>, value: String) {
    msgDelegate.value = value
}

internal fun onMessageTabTemplateChanged(templateDelegate: MutableState<String>, it: String) {
    setMessageTabTemplate(templateDelegate, it)
}

// Removes the tag when it is currently selected, otherwise adds it.
internal fun toggleMessageTabHitokoto(on: Boolean, t: String, hitokotoDelegate: MutableState<List<String>>) {
    // List minus drops only the first equal entry and plus appends even when the tag is already
    // there, so a repeated tag needs one toggle per copy. A new list is assigned rather than
    // changing the old one, so the state holds a fresh value.
    setMessageTabHitokoto(hitokotoDelegate, if (on) messageTabHitokoto(hitokotoDelegate) - t else messageTabHitokoto(hitokotoDelegate) + t)
}

@Composable
internal fun MessageTabTag(t: String) {
    Text(text = t, fontSize = 12.sp)
}

/**
 * These two functions set the only match mode values in this file, "nickname" and "short_id"; code
 * that reads the mode must spell them exactly.
 */
internal fun selectMessageTabNickname(matchModeDelegate: MutableState<String>) {
    setMessageTabMatchMode(matchModeDelegate, "nickname")
}

internal fun selectMessageTabShortId(matchModeDelegate: MutableState<String>) {
    setMessageTabMatchMode(matchModeDelegate, "short_id")
}

internal fun launchMessageTab(
    scope: CoroutineScope,
    templateDelegate: MutableState<String>,
    hitokotoDelegate: MutableState<List<String>>,
    matchModeDelegate: MutableState<String>,
    msgDelegate: MutableState<String>,
) {
    // Returns as soon as the coroutine starts, without waiting for the block to finish.
    scope.launch(
        block = MessageTabLaunchBlock(
            templateDelegate = templateDelegate,
            hitokotoDelegate = hitokotoDelegate,
            matchModeDelegate = matchModeDelegate,
            msgDelegate = msgDelegate,
        )
    )
}
