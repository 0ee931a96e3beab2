package com.evsanor.xhh.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.trim

fun accountEditDialogLambda88Lambda87Lambda75Lambda74(
  nameDelegate: MutableState<String>,
  it: String
): Unit {
  com.evsanor.xhh.ui.accountEditDialogLambda54(nameDelegate, it)
}

fun accountEditDialogLambda88Lambda87Lambda80Lambda79Lambda78Lambda77(
  targetsDelegate: MutableState<List<String>>,
  t: String
): Unit {
  // The state gets a new list object instead of the current one changed in place.
  val list = com.evsanor.xhh.ui.accountEditDialogLambda57(targetsDelegate).toMutableList()
  list.remove(t)
  com.evsanor.xhh.ui.accountEditDialogLambda58(targetsDelegate, list)
}

fun accountEditDialogLambda88Lambda87Lambda86Lambda82Lambda81(
  newTargetDelegate: MutableState<String>,
  it: String
): Unit {
  com.evsanor.xhh.ui.accountEditDialogLambda61(newTargetDelegate, it)
}

// Adds the trimmed new target when it is non-empty and not yet listed, then clears the input.
fun accountEditDialogLambda88Lambda87Lambda86Lambda85Lambda84(
  newTargetDelegate: MutableState<String>,
  targetsDelegate: MutableState<List<String>>
): Unit {
  val t = com.evsanor.xhh.ui.accountEditDialogLambda60(newTargetDelegate).trim()
  // The trimmed value is checked, so " a " is skipped when "a" is listed. This keeps the list free
  // of duplicates, so remove() takes out the only match. A rejected entry stays in the input.
  if (t.isNotEmpty() && t !in com.evsanor.xhh.ui.accountEditDialogLambda57(targetsDelegate)) {
    val list = com.evsanor.xhh.ui.accountEditDialogLambda57(targetsDelegate).toMutableList()
    list.add(t)
    com.evsanor.xhh.ui.accountEditDialogLambda58(targetsDelegate, list)
    com.evsanor.xhh.ui.accountEditDialogLambda61(newTargetDelegate, "")
  }
}

@Composable
fun accountEditDialogLambda70(
  scope: CoroutineScope,
  account: Map<String, Any?>,
  uid: String,
  onSaved: () -> Unit,
  loadingDelegate: MutableState<Boolean>,
  nameDelegate: MutableState<String>,
  targetsDelegate: MutableState<List<String>>,
  errorDelegate: MutableState<String>
) {
  // The delegates are not remember keys because the lambda reads them when clicked.
  val onClick: () -> Unit = remember(
	scope, account, uid, onSaved
  ) {
	{
	  com.evsanor.xhh.ui.accountEditDialogLambda70Lambda69Lambda68(scope, loadingDelegate, account, uid, onSaved, nameDelegate, targetsDelegate, errorDelegate)
	}
  }
  Button(
	onClick = onClick,
	enabled = !com.evsanor.xhh.ui.accountEditDialogLambda66(loadingDelegate),
	content = { Text("Save") }
  )
}

fun accountEditDialogLambda70Lambda69Lambda68(
  scope: CoroutineScope,
  loadingDelegate: MutableState<Boolean>,
  account: Map<String, Any?>,
  uid: String,
  onSaved: () -> Unit,
  nameDelegate: MutableState<String>,
  targetsDelegate: MutableState<List<String>>,
  errorDelegate: MutableState<String>
): Unit {
  // Loading is set before the launch so the Save button is disabled at once, and a second click
  // cannot start another save. Only saveAccount receives loadingDelegate to clear it.
  com.evsanor.xhh.ui.accountEditDialogLambda67(loadingDelegate, true)
  // The save runs in the caller's scope and stops if that scope is cancelled.
  scope.launch {
	com.evsanor.xhh.ui.saveAccount(account, uid, onSaved, nameDelegate, targetsDelegate, errorDelegate, loadingDelegate)
  }
}

@Composable
fun accountEditDialogLambda73(
  scope: CoroutineScope,
  uid: String,
  onSaved: () -> Unit,
  onDismiss: () -> Unit
) {
  val onClick: () -> Unit = remember(
	scope, uid, onSaved, onDismiss
  ) {
	{
	  com.evsanor.xhh.ui.accountEditDialogLambda73Lambda72Lambda71(scope, uid, onSaved, onDismiss)
	}
  }
  TextButton(onClick = onClick, content = { Text("Delete") })
}

fun accountEditDialogLambda73Lambda72Lambda71(
  scope: CoroutineScope,
  uid: String,
  onSaved: () -> Unit,
  onDismiss: () -> Unit
): Unit {
  scope.launch {
	com.evsanor.xhh.ui.deleteAccount(uid, onSaved, onDismiss)
  }
}
