package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches the latest 300 log lines in the background. Failures are ignored;
 * the loading flag is cleared afterwards either way.
 */
private fun loadLogs(
  scope: CoroutineScope,
  logs: androidx.compose.runtime.MutableState<List<String>>,
  loading: androidx.compose.runtime.MutableState<Boolean>,
) {
  scope.launch {
    try {
      // Base and token are read anew on each load.
      val api = ApiClient.xhh(TokenManager.panelBase)
      // With 300 lines returned, only entries 101 to 300 are rendered.
      val r = api.logs("Bearer ${TokenManager.token}", 300)
      logs.value = r.logs
    } catch (_: Exception) { }
    // Also reached after a failure, leaving the previous list in place, which is empty on first
    // load.
    loading.value = false
  }
}

@Composable
private fun LogsTab(onLogout: () -> Unit) {
  val logs = remember { mutableStateOf<List<String>>(emptyList()) }
  val loading = remember { mutableStateOf(true) }
  val scope = rememberCoroutineScope()

  // Fetches on the remembered scope, so the load is cancelled when this tab leaves composition.
  LaunchedEffect(Unit) { loadLogs(scope, logs, loading) }

  Column(Modifier.fillMaxSize()) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Refresh keeps the current list visible instead of the spinner; overlapping loads run in
      // parallel and the last to finish sets the list.
      TextButton(onClick = { loadLogs(scope, logs, loading) }) { Text("Refresh") }
      TextButton(onClick = onLogout) { Text("Log out") }
    }
    if (loading.value) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
      }
    } else {
      LazyColumn(
        modifier = Modifier
          .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // Only the most recent 200 lines are rendered.
        items(logs.value.takeLast(200)) { line ->
          Text(line, fontSize = 9.sp, color = Color(0xFF888888), lineHeight = 13.sp)
        }
      }
    }
  }
}
