/*
 * Shows the configuration area behind a sponsor check. Non-sponsors get a single action card, and
 * sponsors get a four-tab layout of accounts, message settings, schedule and logs. Each tab keeps
 * its own remembered Compose state and starts network work in its rememberCoroutineScope. That
 * work goes through ApiClient.xhh(TokenManager.panelBase) with a "Bearer <token>" header, and
 * results are written back into the same MutableState objects so Compose redraws. Many small
 * top-level helpers take those MutableState objects as parameters and only read or write .value,
 * so a state is shared between a composable and its helpers by passing the same instance. A
 * loading flag is raised before a request, where the caller does it, and is cleared once the
 * coroutine finishes, whether the request succeeded or failed.
 */
package com.evsanor.xhh.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.ui.theme.XhhColors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import com.evsanor.xhh.network.SettingsIn
import androidx.compose.foundation.layout.PaddingValues
import com.evsanor.xhh.network.ScheduleItem
import com.evsanor.xhh.network.SlotsOut
import androidx.compose.material3.Switch
import com.evsanor.xhh.network.EnabledIn
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults

/**
 * The index order is a contract with ConfigScreen's when: 0 shows accounts, 1 messages, 2
 * schedule, and any other index shows logs. Reordering or inserting labels here changes which tab
 * a label opens unless that when is changed with it.
 */
private val TABS = listOf("账号", "消息", "定时", "日志")

/**
 * Top-level screen. It re-reads SponsorStore.isSponsor on every recomposition and forces a
 * recomposition about once per second through a self-reposting main-thread Runnable, so a change
 * in sponsor status shows within roughly a second. Non-sponsors return before the tab row is
 * built. Sponsors see a TabRow whose selection picks one tab composable.
 */
@Composable
fun ConfigScreen(onLogout: () -> Unit, onGoSponsor: () -> Unit = {}) {
    // Plain remember, not rememberSaveable, so the selected tab starts again at 0 whenever this
    // composable enters composition anew.
    var tab by remember { mutableIntStateOf(0) }
    // tick 仅作状态变化触发器
    var tick by remember { mutableStateOf(0) }
    // Read during composition, so each tick-driven recomposition takes a fresh value from the
    // store.
    val isSponsor = SponsorStore.isSponsor
    // The Unit key means the timer is started once per entry into composition and is not restarted
    // on recomposition.
    DisposableEffect(Unit) {
        // A Handler on the main looper runs tick++ on the UI thread, where the composition reads
        // the same state.
        val h = Handler(Looper.getMainLooper())
        val r = object : Runnable {
            // Each run schedules the next one by posting `this` again, so the loop keeps going at
            // about 1000 ms intervals until removeCallbacks is called.
            override fun run() { tick++; h.postDelayed(this, 1000) }
        }
        // The first run is delayed 1000 ms too; the first check after entering therefore happens
        // about one second after the first frame.
        h.postDelayed(r, 1000)
        // Removing the pending Runnable on dispose ends the loop; without it the Runnable would
        // keep reposting itself after the screen has gone.
        onDispose { h.removeCallbacks(r) }
    }
    // The read subscribes this composable's scope to tick, which is what makes each increment
    // cause a recomposition.
    tick.let { /* 读取以便重组 */ }
    // Non-sponsor path: a scrollable column with one bordered card and no tabs; the tab state is
    // kept but not shown.
    if (!isSponsor) {
        // 非赞助者：不显示 Tab
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // Rounded, outlined and elevated card whose content is configActions, with the two
            // callbacks passed straight through.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                shadowElevation = 4.dp
            ) { configActions(onGoSponsor = onGoSponsor, onLogout = onLogout) }
        }
        // Early return from a composable is allowed here; the tab layout below is then simply not
        // emitted for this pass.
        return
    }
    // Sponsor layout: the tab row at the top with the selected tab's content under it.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // selectedTabIndex must lie within TABS' indices; tab is only ever set from forEachIndexed
        // over TABS, so it stays in 0..3.
        TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.background,
            contentColor = XhhColors.primary) {
            // Clicking a tab only writes the index; the when below recomposes to the matching
            // content.
            TABS.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
        }
        // Only one tab composable is in composition at a time, so switching tabs drops the
        // previous tab's remembered state and cancels its scope, and coming back reloads its data.
        when (tab) {
            // TokenManager.username is passed as the key for that overload's LaunchedEffect, so a
            // different username reloads the account list.
            0 -> AccountsTab(TokenManager.username)
            1 -> MessageTab()
            2 -> ScheduleTab()
            else -> LogsTab(onLogout)
        }
    }
}

// Loads the panel's accounts into the given states; a failure keeps the old list and shows why.
private fun loadAccounts(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    accounts: MutableState<List<Map<String, Any>>>,
) {
    // Set synchronously before the launch so the caller's next frame already shows the spinner and
    // hides any earlier error.
    loading.value = true
    error.value = ""
    // The work runs in the caller's scope; if that scope is cancelled, for example because the
    // composable left, the request is cancelled with it.
    scope.launch {
        try {
            // The list is replaced only when the call returns; the header count and rows keep the
            // previous list until then.
            accounts.value = ApiClient.xhh(TokenManager.panelBase).accounts("Bearer ${TokenManager.token}")
        } catch (e: Exception) {
            // A string template prints a null message as "null", so an exception without a message
            // yields "加载失败：null".
            error.value = "加载失败：${e.message}"
        } finally {
            // The finally block clears the flag on success, on failure and on cancellation, so the
            // spinner cannot stay on after the coroutine ends.
            loading.value = false
        }
    }
}

// Lists the linked accounts, shows loading and error states, and opens the account editor.
@Composable
private fun AccountsTab() {
    // The scope is tied to this composable, so requests started from clicks or effects here are
    // cancelled when the tab leaves composition.
    val scope = rememberCoroutineScope()
    // Accounts are untyped maps; fields are read by string keys further down.
    val accounts = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Starts true so the very first frame shows the spinner rather than the empty-list text.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // The account map being edited; null means no dialog. Setting it to a row's map opens
    // AccountEditDialog for that row.
    val editing = remember { mutableStateOf<Map<String, Any>?>(null) }

    // The Unit key runs this once per entry; loadAccounts launches into the remembered scope, not
    // the effect's own scope.
    LaunchedEffect(Unit) { loadAccounts(scope, loading, error, accounts) }

    // Copied to a local val so the null check smart-casts; editing.value is a property read and
    // cannot be smart-cast across calls.
    val ed = editing.value
    if (ed != null) {
        AccountEditDialog(
            account = ed,
            onSaved = { editing.value = null; loadAccounts(scope, loading, error, accounts) },
            onDismiss = { editing.value = null },
        )
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The count always reflects the current list, so after a failed reload it still shows
            // the previous size even though the error replaces the rows.
            Text("抖音账号（${accounts.value.size}）", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Row {
                IconButton(onClick = { loadAccounts(scope, loading, error, accounts) }) { Text("刷新") }
            }
        }
        Text("添加账号请在「连接」页扫码登录", color = XhhColors.inkSoft, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))

        // Branch order matters: loading hides everything else, an error hides the list, and the
        // empty text only appears for a successful load with no accounts.
        when {
            loading.value -> Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp))
            }
            error.value.isNotEmpty() -> Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            accounts.value.isEmpty() -> Text(
                "暂无账号，去「连接」页扫码添加", color = XhhColors.inkSoft, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row is keyed by position, since no key is given, so a reload that reorders
                // accounts reuses item slots by index.
                items(accounts.value) { a ->
                    val name = ConfigRepo.str(a, "带货账号名称", "带货昵称", "账号名称")
                    // Compared below with the literal "关闭"; any other value, including an empty
                    // one, is shown as it is.
                    val delivery = ConfigRepo.str(a, "基础计划投放方式")
                    XhhGlassCard {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(name, color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                }
                                // The if expression is the last operand of the concatenation. With
                                // an empty budget and delivery "关闭" the text is "预算上限 ≤ -   投放 ❌";
                                // with budget "50" and delivery "自动" it is "预算上限 ≤ 50   投放 自动".
                                Text(
                                    "预算上限 ≤ " + (ConfigRepo.str(a, "预算上限").ifEmpty { "-" }) +
                                        "   投放 " + if (delivery == "关闭") "❌" else delivery,
                                    color = XhhColors.inkSoft, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            // Stores this row's map in editing, which makes the dialog above
                            // appear on the next recomposition.
                            TextButton(onClick = { editing.value = a }) { Text("编辑") }
                        }
                    }
                }
            }
        }
    }
}

// ==================== 账号Tab ====================

@Composable
private fun AccountsTab(user: String) {
    // This overload's state is held in delegated vars. The local load() closure below reads and
    // writes them, so every call to load sees and updates the same states as the UI.
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf(listOf<Map<String, Any>>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var editingAccount by remember { mutableStateOf<Map<String, Any>?>(null) }

    // Each call clears the error and raises loading before launching, so repeated refresh clicks
    // can start overlapping requests; whichever finishes last sets the list.
    fun load() {
        loading = true
        error = ""
        scope.launch {
            try {
                // The client is built from TokenManager.panelBase on every load, so a changed base
                // address takes effect on the next refresh.
                val api = ApiClient.xhh(TokenManager.panelBase)
                // The list is only assigned on success; on failure the previous accounts stay in
                // state.
                accounts = api.accounts("Bearer ${TokenManager.token}")
            } catch (e: Exception) {
                // A null exception message is printed as "null" by the string template.
                error = "加载失败：${e.message}"
            } finally {
                // Runs for success, failure and cancellation alike.
                loading = false
            }
        }
    }

    // 初始加载
    LaunchedEffect(user) {
        // Keyed on user, so the list reloads whenever a different user is passed in.
        load()
    }

    // 账号编辑弹窗
    editingAccount?.let { account ->
        AccountEditDialog(
            account = account,
            onSaved = { editingAccount = null; load() },
            onDismiss = { editingAccount = null },
        )
    }

    // Holds the refresh button, then the status line and the list below it.
    Column(modifier = Modifier.fillMaxSize()) {
        // Aligned to the end of the column; clicking it reruns load(), which also clears a shown
        // error.
        IconButton(
            modifier = Modifier.align(Alignment.End),
            onClick = { load() },
        ) {
            // The 18 dp size shrinks only the icon; the IconButton keeps its own touch target.
            Icon(Icons.Default.Refresh, contentDescription = "刷新", modifier = Modifier.size(18.dp))
        }

        when {
            // This when has no else, and the LazyColumn below is outside it, so during a reload or
            // after an error the previous accounts stay listed under the spinner or the message.
            loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(32.dp))
            error.isNotEmpty() -> Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            accounts.isEmpty() -> Text("暂无账号", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
        }
        // fillMaxSize takes the rest of the column; the list is still composed when it is empty,
        // and then it shows nothing.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(accounts) { acc ->
                val accUid = acc["unique_id"]?.toString() ?: ""
                // Any non-null value is turned into text with toString; only a missing or null
                // username shows "(未知)".
                val username = acc["username"]?.toString() ?: "(未知)"
                // Counts entries only when the value is a List; e.g. ["a","b"] gives 2 and the
                // chip reads "2 目标", while a string or a missing key gives 0.
                val targets = (acc["targets"] as? List<*>)?.size ?: 0

                XhhGlassCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = username,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = "UID: ${accUid.take(8)}...",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = if (targets > 0) MaterialTheme.colorScheme.primaryContainer
                                        else MaterialTheme.colorScheme.secondaryContainer
                                ),
                            ) {
                                Text(
                                    text = "$targets 目标",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // Opens AccountEditDialog with this exact map; the dialog seeds its fields
                        // from it.
                        IconButton(onClick = { editingAccount = acc }) {
                            Icon(Icons.Default.Edit, contentDescription = "编辑")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Edits one panel account held as a map. The name field and an editable list of targets are seeded
 * from the map on first composition only, because the remember calls have no keys. Save sends the
 * name and targets to updateAccount under the account's unique_id. The second button sends only
 * enabled = false. Both call onSaved on success so the caller can close the dialog and reload.
 */
@Composable
private fun AccountEditDialog(
    account: Map<String, Any>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // An absent unique_id yields "", and both requests still go out with that id.
    val uid = account["unique_id"]?.toString() ?: ""
    var name by remember { mutableStateOf(account["username"]?.toString() ?: "") }
    // Copies each element with toString into a new list, so the dialog never changes the map it
    // was given; a non-list value starts as an empty list.
    var targets by remember {
        mutableStateOf(
            (account["targets"] as? List<*>)?.map { it.toString() }?.toMutableList() ?: mutableListOf<String>()
        )
    }
    // Text of the "add" field; it is cleared only after a successful add.
    var newTarget by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // Raised inside the coroutine before the request; until it takes effect a fast
                    // second click can still launch another save.
                    saving = true
                    error = ""
                    try {
                        val api = ApiClient.xhh(TokenManager.panelBase)
                        // The map holds the targets list as it is at click time; later edits
                        // replace the state with a new list and do not change this one.
                        val body = mapOf(
                            "username" to name,
                            "targets" to targets,
                        )
                        // The Bearer prefix is built from TokenManager.token at call time, so a
                        // token changed since the dialog opened is used.
                        api.updateAccount("Bearer ${TokenManager.token}", uid, body)
                        // saving is not cleared on success, so the Save button stays disabled
                        // until the caller removes the dialog.
                        onSaved()
                    } catch (e: Exception) {
                        error = "保存失败：${e.message}"
                        // Cleared only on failure so the user can try again after reading the
                        // message.
                        saving = false
                    }
                }
            }, enabled = !saving) {
                Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp))
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                scope.launch {
                    try {
                        val api = ApiClient.xhh(TokenManager.panelBase)
                        // Sends a body with only the enabled key set to false, leaving the name
                        // and targets out of the request.
                        api.updateAccount("Bearer ${TokenManager.token}", uid, mapOf("enabled" to false))
                        onSaved()
                    } catch (_: Exception) {
                        // A failure closes the dialog without any message, while success goes
                        // through onSaved and triggers the caller's reload.
                        onDismiss()
                    }
                }
            }) { Text("禁用", color = MaterialTheme.colorScheme.error) }
        },
        title = { Text("编辑账号") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Bound directly to name; the value is sent exactly as typed, without trimming.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("用户名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Each entry in targets is listed under this label with its own remove button.
                Text("别名", style = MaterialTheme.typography.labelMedium)

                // 已有别名列表
                targets.forEachIndexed { idx, target ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Rows are built with forEachIndexed, so each remove button is bound to
                        // its position when composed.
                        Text(
                            text = target,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                        )
                        // Removes by index from a copy and assigns the copy; changing the existing
                        // list in place would not touch the state and Compose would not redraw.
                        IconButton(
                            onClick = {
                                val nl = targets.toMutableList()
                                nl.removeAt(idx)
                                targets = nl
                            },
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "删除", modifier = Modifier.size(16.dp))
                        }
                    }
                }

                // 添加新别名
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Single-line input for one new entry, held in newTarget until added.
                    OutlinedTextField(
                        value = newTarget,
                        onValueChange = { newTarget = it },
                        placeholder = { Text("添加别名...") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Blank input is ignored and the rest is trimmed, e.g. "  abc " adds "abc"; an
                    // entry equal to one already listed is still appended.
                    TextButton(onClick = {
                        if (newTarget.isNotBlank()) {
                            val nl = targets.toMutableList()
                            nl.add(newTarget.trim())
                            targets = nl
                            newTarget = ""
                        }
                    }) { Text("添加") }
                }

                // Only save failures set error; the disable button never writes it.
                if (error.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}

/**
 * Builds an Account locally with no network call. The user edits a name and a list of target
 * friend names, and confirm checks the input, reports the first problem inline and returns the new
 * Account through onConfirm. When existing is null the title says add; otherwise the id, messages
 * and enabled flag are carried over from existing.
 */
@Composable
private fun AccountEditDialog(
    existing: Account?,
    onCancel: () -> Unit,
    onConfirm: (Account) -> Unit,
) {
    // Only picks the title; the confirm logic uses existing directly to choose which fields to
    // carry over.
    val isEdit = existing != null
    // Seeded once from existing; a different existing passed later does not reset the field while
    // the dialog stays in composition.
    var name by remember { mutableStateOf(existing?.name ?: "") }

    // 目标列表(每项一个好友名称)与新增目标的临时输入
    val targets = remember {
        // Blank remarks from an existing account are dropped on open, and untrimmed ones are kept
        // as they are until confirm trims them.
        mutableStateOf(existing?.friendRemarks?.filter { it.isNotBlank() } ?: emptyList())
    }
    var newTarget by remember { mutableStateOf("") }
    // Set only by confirm's checks and shown under the inputs; it stays until the next confirm
    // attempt.
    var errorMessage by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(if (isEdit) "修改账号" else "添加账号") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The entered name is trimmed only at confirm, so leading spaces are allowed while
                // typing.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("账号名称（备注名/昵称，用于标识）") },
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))

                // 目标好友列表（每项一个好友名称/备注名），可增删
                Text(
                    "目标好友（${targets.value.size}）",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                // Each row shows one target; removal works by value, not position.
                targets.value.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(t, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        IconButton(
                            onClick = { targets.value = targets.value - t },
                            modifier = Modifier.size(28.dp),
                        ) {
                            Text("×", fontSize = 16.sp, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newTarget,
                        onValueChange = { newTarget = it },
                        label = { Text("新增目标好友名称") },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Adds the trimmed input when it is non-empty and not already listed. With
                    // ["A"] listed, typing " A " leaves the list as it is and keeps the text in
                    // the field.
                    IconButton(
                        onClick = {
                            val v = newTarget.trim()
                            if (v.isNotEmpty() && targets.value.none { it == v }) {
                                targets.value = targets.value + v
                                newTarget = ""
                            }
                        },
                    ) { Text("+", fontSize = 20.sp) }
                }

                if (errorMessage.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val n = name.trim()
                val rs = targets.value.map { it.trim() }.filter { it.isNotEmpty() }
                if (n.isEmpty()) {
                    // The checks run in a fixed order of name, at least one target, length, then
                    // duplicates; the first failure sets its message and returns, leaving the
                    // dialog open and onConfirm uncalled.
                    errorMessage = "请填写账号名称"
                    return@TextButton
                }
                if (rs.isEmpty()) {
                    // rs is the trimmed list with empty entries dropped, so a list holding only
                    // whitespace entries fails here.
                    errorMessage = "至少添加一个目标好友（在下方增加好友名称）"
                    return@TextButton
                }
                if (rs.any { it.length > 64 }) {
                    // String.length counts UTF-16 code units, so a 65-unit name is rejected and
                    // emoji count as two units each.
                    errorMessage = "目标对象名称不能超过 64 字符"
                    return@TextButton
                }
                // 重复检测
                val dup = rs.groupingBy { it }.eachCount().filter { it.value > 1 }
                if (dup.isNotEmpty()) {
                    // Trimming can create duplicates: existing remarks " a" and "a" both become
                    // "a", eachCount gives {a=2}, and the message ends with "a".
                    errorMessage = "目标列表中存在重复项：${dup.keys.joinToString("、")}"
                    return@TextButton
                }
                val account = Account(
                    id = existing?.id ?: Account().id,
                    name = n,
                    friendRemarks = rs,
                    messages = existing?.messages.orEmpty(),
                    enabled = existing?.enabled ?: true,
                )
                onConfirm(account)
            }) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
    )
}

// Reads and writes of the edit dialog's states.
fun setAccountEditName(nameDelegate: MutableState<String>, value: String) { nameDelegate.value = value }
/**
 * Each read goes through .value, so a call made during composition subscribes that composable to
 * the state.
 */
fun accountEditTargets(targetsDelegate: MutableState<List<String>>): List<String> = targetsDelegate.value
fun setAccountEditTargets(targetsDelegate: MutableState<List<String>>, value: List<String>) { targetsDelegate.value = value }
fun accountEditNewTarget(newTargetDelegate: MutableState<String>): String = newTargetDelegate.value
fun setAccountEditNewTarget(newTargetDelegate: MutableState<String>, value: String) { newTargetDelegate.value = value }
/**
 * AccountEditSaveButton reads this while composing, so a change to the loading state re-enables or
 * disables the button.
 */
fun accountEditLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value
fun setAccountEditLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) { loadingDelegate.value = value }

/**
 * Forwards a field change to the name state; used as an onValueChange handler.
 */
fun onAccountEditNameChanged(
    nameDelegate: MutableState<String>,
    value: String
) {
    setAccountEditName(nameDelegate, value)
}

/**
 * Copies, removes the first equal entry and assigns the copy. If t is absent the new list equals
 * the old one, and the default structural-equality policy of mutableStateOf treats that as no
 * change.
 */
fun removeAccountEditTarget(
    targetsDelegate: MutableState<List<String>>,
    t: String
) {
    val list = accountEditTargets(targetsDelegate).toMutableList()
    list.remove(t)
    setAccountEditTargets(targetsDelegate, list)
}

/**
 * Forwards text-field input to the new-target state unchanged; trimming happens only in
 * addAccountEditTarget.
 */
fun onAccountEditNewTargetChanged(
    newTargetDelegate: MutableState<String>,
    value: String
) {
    setAccountEditNewTarget(newTargetDelegate, value)
}

// Adds the trimmed new target when it is non-empty and not yet listed, then clears the input.
fun addAccountEditTarget(
    newTargetDelegate: MutableState<String>,
    targetsDelegate: MutableState<List<String>>
) {
    // Example: with ["x"] stored, input " x " trims to "x", which is already present, so nothing
    // is added and the input is kept.
    val t = accountEditNewTarget(newTargetDelegate).trim()
    if (t.isNotEmpty() && t !in accountEditTargets(targetsDelegate)) {
        val list = accountEditTargets(targetsDelegate).toMutableList()
        list.add(t)
        setAccountEditTargets(targetsDelegate, list)
        // Cleared only after a successful add, so rejected input stays in the field for
        // correction.
        setAccountEditNewTarget(newTargetDelegate, "")
    }
}

/**
 * Save button for the helper-based editor. Its click lambda is remembered with scope, account, uid
 * and onSaved as keys; the state objects are not keys, so the lambda keeps the instances it was
 * built with and reads their current values at click time.
 */
@Composable
fun AccountEditSaveButton(
    scope: CoroutineScope,
    account: Map<String, Any?>,
    uid: String,
    onSaved: () -> Unit,
    loadingDelegate: MutableState<Boolean>,
    nameDelegate: MutableState<String>,
    targetsDelegate: MutableState<List<String>>,
    errorDelegate: MutableState<String>
) {
    // The remember keeps the same lambda instance across recompositions while the keys stay equal,
    // so Button is not handed a new onClick each time.
    val onClick: () -> Unit = remember(
        scope, account, uid, onSaved
    ) {
        {
            launchAccountEditSave(scope, loadingDelegate, account, uid, onSaved, nameDelegate, targetsDelegate, errorDelegate)
        }
    }
    // enabled reads the loading state during composition, so the button redraws as soon as
    // launchAccountEditSave raises it.
    Button(
        onClick = onClick,
        enabled = !accountEditLoading(loadingDelegate),
        content = { Text("Save") }
    )
}

fun launchAccountEditSave(
    scope: CoroutineScope,
    loadingDelegate: MutableState<Boolean>,
    account: Map<String, Any?>,
    uid: String,
    onSaved: () -> Unit,
    nameDelegate: MutableState<String>,
    targetsDelegate: MutableState<List<String>>,
    errorDelegate: MutableState<String>
) {
    // Loading is set before the launch so the Save button is disabled at once, and a second click
    // cannot start another save. Only saveAccountEdit receives loadingDelegate to clear it.
    setAccountEditLoading(loadingDelegate, true)
    // Everything after the loading flag runs in the given scope; cancelling that scope stops the
    // save part-way.
    scope.launch {
        saveAccountEdit(account, uid, onSaved, nameDelegate, targetsDelegate, errorDelegate, loadingDelegate)
    }
}

/**
 * Delete button for the helper-based editor; its click lambda is remembered with all four
 * parameters as keys, so a new callback rebuilds it.
 */
@Composable
fun AccountEditDeleteButton(
    scope: CoroutineScope,
    uid: String,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    // No loading state is involved, so repeated clicks each launch their own delete.
    val onClick: () -> Unit = remember(
        scope, uid, onSaved, onDismiss
    ) {
        {
            launchAccountEditDelete(scope, uid, onSaved, onDismiss)
        }
    }
    // Always enabled, unlike the save button.
    TextButton(onClick = onClick, content = { Text("Delete") })
}

/**
 * Starts deleteAccountEdit in the given scope without touching any state first.
 */
fun launchAccountEditDelete(
    scope: CoroutineScope,
    uid: String,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    scope.launch {
        deleteAccountEdit(uid, onSaved, onDismiss)
    }
}

/** 消息模版 Tab —— 模版 / 一言类型 / 匹配方式 */
@Composable
private fun MessageTab() {
    // Requests launched from the save button run in this scope and are cancelled when the tab
    // leaves composition.
    val scope = rememberCoroutineScope()
    var template by remember { mutableStateOf("") }
    // Defaults used until the settings load, and kept if the load fails or returns no types.
    var htTypes by remember { mutableStateOf(listOf("文学", "影视", "诗词", "哲学")) }
    // Only "nickname" and "short_id" are ever set by the chips below; a server value is taken as
    // it is.
    var matchMode by remember { mutableStateOf("nickname") }
    // Starts true so the form is not shown before the stored settings arrive.
    var loading by remember { mutableStateOf(true) }
    // Result line under the save button; set only by a save and never cleared here.
    var msg by remember { mutableStateOf("") }
    // Eleven choices; chunked(3) lays them out in rows of 3, 3, 3 and 2.
    val allTypes = listOf("动画", "漫画", "游戏", "文学", "原创", "来自网络", "其他", "影视", "诗词", "哲学", "抖机灵")

    // 加载设置
    LaunchedEffect(Unit) {
        // Any failure is swallowed and the defaults above stay; loading is cleared after the try
        // in either case.
        try {
            val api = ApiClient.xhh(TokenManager.panelBase)
            val r = api.settings("Bearer ${TokenManager.token}")
            // A null template from the server becomes an empty field.
            template = r.messageTemplate ?: ""
            // A null list keeps the defaults, whereas an empty list replaces them and leaves no
            // chip selected.
            htTypes = r.hitokotoTypes ?: htTypes
            // A null mode falls back to "nickname", which preselects the first chip.
            matchMode = r.matchMode ?: "nickname"
        } catch (_: Exception) {}
        loading = false
    }

    // While loading, only a spinner is composed and the function returns, so the form never shows
    // defaults that the load then overwrites under the user.
    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // 消息模版
        Text("消息模板", color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // The fixed 120 dp height gives the multi-line template a stable box inside the scrolling
        // column.
        OutlinedTextField(
            value = template,
            onValueChange = { template = it },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            placeholder = { Text("你好呀\\n[API]", fontSize = 12.sp) },
            shape = RoundedCornerShape(14.dp)
        )
        // Documents the placeholders sent in the template as written: a literal backslash-n and
        // the [API] token.
        Text("占位符：\\n 换行 · [API] 一言内容", color = XhhColors.inkSoft, fontSize = 11.sp)
        Spacer(Modifier.height(16.dp))

        // 一言类型
        Text("一言类型", color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Example of the grid: the first row holds 动画, 漫画 and 游戏, and the last row holds only 抖机灵
        // and 哲学's neighbour 其他? No: the last row is 哲学 and 抖机灵, the tenth and eleventh entries.
        allTypes.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { type ->
                    val selected = type in htTypes
                    // selected is computed per chip from htTypes at composition, so the click
                    // handler toggles from that value.
                    FilterChip(
                        selected = selected,
                        onClick = {
                            htTypes = if (selected) htTypes.minus(type) else htTypes + type
                        },
                        label = { Text(type, fontSize = 12.sp) }
                    )
                }
            }
            // Vertical gap after each chip row, including the last.
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(10.dp))

        // 匹配方式
        Text("好友匹配方式", color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Two exclusive chips; clicking the selected one keeps it selected, so there is always
        // exactly one choice unless the server sent another value.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selects matching by nickname; the string "nickname" is what gets saved.
            FilterChip(
                selected = matchMode == "nickname",
                onClick = { matchMode = "nickname" },
                label = { Text("群昵称", fontSize = 12.sp) }
            )
            // Selects matching by short code; saved as "short_id".
            FilterChip(
                selected = matchMode == "short_id",
                onClick = { matchMode = "short_id" },
                label = { Text("短码", fontSize = 12.sp) }
            )
        }
        // Gap before the save button.
        Spacer(Modifier.height(16.dp))

        // 保存按钮
        Button(
            onClick = {
                scope.launch {
                    // No loading flag guards the save, so each click launches a separate PUT of
                    // the current values, and the last reply to arrive writes msg.
                    try {
                        val api = ApiClient.xhh(TokenManager.panelBase)
                        // Sends all three fields together, including hitokoto types in the order
                        // they were toggled on.
                        api.putSettings(
                            "Bearer ${TokenManager.token}",
                            SettingsIn(
                                messageTemplate = template,
                                hitokotoTypes = htTypes,
                                matchMode = matchMode
                            )
                        )
                        // Overwrites any earlier result text; the same success color is used for
                        // both outcomes.
                        msg = "保存成功"
                    } catch (e: Exception) { msg = "保存失败: ${e.message}" }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XhhColors.primary)
        ) { Text("保存", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // Hidden until the first save completes.
        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(msg, color = XhhColors.success, fontSize = 12.sp)
        }
    }
}

/**
 * These getters and setters wrap the message-tab states; the setters are private, so code outside
 * this file writes through the internal handlers below.
 */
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

/**
 * Read through .value like the others; a call during composition subscribes to the loading state.
 */
private fun messageTabLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value

private fun setMessageTabLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

private fun messageTabMsg(msgDelegate: MutableState<String>): String = msgDelegate.value

/**
 * Internal so other code can set the result line after a save.
 */
internal fun setMessageTabMsg(msgDelegate: MutableState<String>, value: String) {
    msgDelegate.value = value
}

/**
 * Text-field handler that stores the edited template without changes.
 */
internal fun onMessageTabTemplateChanged(templateDelegate: MutableState<String>, it: String) {
    setMessageTabTemplate(templateDelegate, it)
}

// Removes the tag when it is currently selected, otherwise adds it.
internal fun toggleMessageTabHitokoto(on: Boolean, t: String, hitokotoDelegate: MutableState<List<String>>) {
    // Example: with ["文学","诗词"], on = true and t = "诗词" gives ["文学"]; on = false and t = "动画"
    // gives ["文学","诗词","动画"], appended at the end.
    setMessageTabHitokoto(hitokotoDelegate, if (on) messageTabHitokoto(hitokotoDelegate) - t else messageTabHitokoto(hitokotoDelegate) + t)
}

@Composable
internal fun MessageTabTag(t: String) {
    Text(text = t, fontSize = 12.sp)
}

/**
 * The literal must match what MessageTab compares against, or no chip shows as selected.
 */
internal fun selectMessageTabNickname(matchModeDelegate: MutableState<String>) {
    setMessageTabMatchMode(matchModeDelegate, "nickname")
}

/**
 * Same literal as the short-code chip in MessageTab.
 */
internal fun selectMessageTabShortId(matchModeDelegate: MutableState<String>) {
    setMessageTabMatchMode(matchModeDelegate, "short_id")
}

// The save block that launchMessageTab starts: the settings go to the panel and msg tells the result.
private fun MessageTabLaunchBlock(
    templateDelegate: MutableState<String>,
    hitokotoDelegate: MutableState<List<String>>,
    matchModeDelegate: MutableState<String>,
    msgDelegate: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    saveMessageSettings(templateDelegate, hitokotoDelegate, matchModeDelegate, msgDelegate)
}

/**
 * Builds the save block and launches it in the given scope; nothing is set before launch, so there
 * is no guard against repeated saves.
 */
internal fun launchMessageTab(
    scope: CoroutineScope,
    templateDelegate: MutableState<String>,
    hitokotoDelegate: MutableState<List<String>>,
    matchModeDelegate: MutableState<String>,
    msgDelegate: MutableState<String>,
) {
    // Named block argument so the suspend lambda from MessageTabLaunchBlock is passed as the
    // coroutine body.
    scope.launch(
        block = MessageTabLaunchBlock(
            templateDelegate = templateDelegate,
            hitokotoDelegate = hitokotoDelegate,
            matchModeDelegate = matchModeDelegate,
            msgDelegate = msgDelegate,
        )
    )
}

/**
 * These accessors read .value; the schedule tab calls them while composing, which subscribes it to
 * each state.
 */
private fun isPickerShown(showPicker: MutableState<Boolean>): Boolean = showPicker.value
private fun slotsOf(slots: MutableState<SlotsOut?>): SlotsOut? = slots.value
/**
 * Used to choose between the spinner and the task list.
 */
private fun isLoading(loading: MutableState<Boolean>): Boolean = loading.value
private fun scheduleItems(items: MutableState<List<ScheduleItem>>): List<ScheduleItem> = items.value
/**
 * Result text shown under the list when non-empty.
 */
private fun messageOf(msg: MutableState<String>): String = msg.value

@Composable
private fun addButtonLabel() {
    // Label of the add button in the schedule header.
    Text("添加", fontSize = 13.sp)
}

// Scheduled-task tab: task list with an add button, time-slot picker,
// loading indicator and status message.
@Composable
private fun ScheduleTab() {
    // Used for the loads, the slot fetch and the per-row toggle and delete requests; all are
    // cancelled when the tab leaves.
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<ScheduleItem>>(emptyList()) }
    // Starts true; only loadSchedule clears it, so the spinner shows until the first load ends,
    // success or not.
    val loading = remember { mutableStateOf(true) }
    // Raised by openTimePicker after the slot fetch and lowered by a pick or a dismiss.
    val showPicker = remember { mutableStateOf(false) }
    // Null until the first slot fetch succeeds; a failed fetch leaves the previous value in place.
    val slots = remember { mutableStateOf<SlotsOut?>(null) }
    val msg = remember { mutableStateOf("") }

    // Launches the first load into the remembered scope; the Unit key means it runs once per entry
    // into the tab.
    LaunchedEffect(Unit) { loadSchedule(scope, items, loading) }

    if (isPickerShown(showPicker)) {
        // With no slots loaded the picker gets an empty usage map and capacity 3, so every cell
        // shows as free.
        val s = slotsOf(slots)
        TimeSlotPickerDialog(
            usage = s?.usage ?: emptyMap(),
            capacity = s?.capacity ?: 3,
            onPick = { label -> onTimePicked(scope, showPicker, msg, items, loading, label) },
            onDismiss = { onPickerDismissed(showPicker) },
        )
    }

    // The whole tab scrolls as one column, so the task list below is composed in full rather than
    // lazily.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("定时任务（每天自动发送）", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Opens the picker only after the slot request returns, so there can be a short delay
            // before the dialog appears.
            Button(
                onClick = { openTimePicker(scope, slots, showPicker) },
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) { addButtonLabel() }
        }
        Text(
            "每账号最多 2 个时间段 · 每个 3 分钟时间格最多 3 人共用",
            color = XhhColors.inkSoft,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Depends on the loading flag alone; reloads that do not raise it update the list in place
        // with no spinner.
        if (isLoading(loading)) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            // Each task gets its own bordered row; the items come from the shared list state,
            // which loads and row actions replace.
            scheduleItems(items).forEach { item ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                ) { ScheduleItemRow(item, scope, items, loading) }
            }
            // Shown only after loading ends with an empty list, including when the load failed.
            if (scheduleItems(items).isEmpty()) {
                Text("暂无定时任务，点右上「添加」选择时间", color = XhhColors.inkSoft, fontSize = 12.sp)
            }
        }
        // The text uses the success color whatever its content.
        if (messageOf(msg).isNotEmpty()) {
            Spacer(Modifier.height(8.dp)); Text(messageOf(msg), color = XhhColors.success, fontSize = 12.sp)
        }
    }
}

// ── Schedule tab ──

// Reloads the schedule list in the background; errors are ignored and the
// loading flag is cleared afterwards.
internal fun loadSchedule(
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>
) {
    // Does not raise the loading flag itself; callers that want a spinner must set it before
    // calling.
    scope.launch {
        try {
            val api = ApiClient.xhh(TokenManager.panelBase)
            // On failure the list keeps its previous contents.
            items.value = api.schedule("Bearer ${TokenManager.token}")
        } catch (_: Exception) {
        }
        // Cleared after the try in every outcome, so a failed load ends with the current list or
        // the empty text.
        loading.value = false
    }
}

// Called with the time chosen in the picker: closes the picker and adds the entry.
private fun onTimePicked(
    scope: CoroutineScope,
    showPicker: MutableState<Boolean>,
    msg: MutableState<String>,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>,
    time: String
) {
    // The picker is hidden before the request starts, so the dialog closes at once even while the
    // add is still running.
    showPicker.value = false
    scope.launch {
        // scope and the list states are passed on so the add can trigger its own reload.
        addScheduleItem(time, msg, scope, items, loading)
    }
}

/**
 * Closing the picker keeps the fetched slots, so the next open can show them again if a new fetch
 * fails.
 */
private fun onPickerDismissed(showPicker: MutableState<Boolean>) {
    showPicker.value = false
}

// Fetches the free slots, then opens the time picker.
private fun openTimePicker(
    scope: CoroutineScope,
    slots: MutableState<SlotsOut?>,
    showPicker: MutableState<Boolean>
) {
    // The fetch and the showing happen in one coroutine, in that order.
    scope.launch {
        try {
            // A new client is built for each fetch from the current panel base address.
            slots.value = ApiClient.xhh(TokenManager.panelBase)
                .slots("Bearer ${TokenManager.token}")
        } catch (_: Exception) {
        }
        // Set after the try whether or not the fetch worked, so a failure still opens the picker
        // with the old or default usage.
        showPicker.value = true
    }
}

/**
 * One task row: time, weekdays, an enable switch and a delete button. The switch and delete each
 * launch a request and hand over ::loadSchedule together with the list and loading states so the
 * list can be refreshed afterwards.
 */
@Composable
private fun ScheduleItemRow(
    item: ScheduleItem,
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The time string is shown as the server sent it.
        Text(
            item.time,
            color = XhhColors.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(12.dp))
        // An empty weekday list is shown as every day (每天).
        if (item.weekdays.isEmpty()) {
            Text("每天", color = XhhColors.primary, fontSize = 11.sp)
        } else {
            // Each weekday is an index into the seven-character string, starting with 日 at 0. For
            // example [1,3] gives "周一周三". Values outside 0..6 throw
            // StringIndexOutOfBoundsException during composition.
            Text(
                item.weekdays.joinToString("") { "周" + "日一二三四五六"[it] },
                color = XhhColors.primary,
                fontSize = 11.sp
            )
        }
        // The weighted spacer pushes the switch and delete button to the row's end.
        Spacer(Modifier.weight(1f))
        // There is no local checked state; the switch only moves once the items list is replaced
        // with an updated item.
        Switch(
            checked = item.enabled,
            onCheckedChange = { checked ->
                scope.launch {
                    updateItem(item, checked, scope, items, loading, ::loadSchedule)
                }
            }
        )
        // Each click launches its own delete; nothing disables the button while a delete runs.
        IconButton(
            onClick = {
                scope.launch {
                    deleteItem(item, scope, items, loading, ::loadSchedule)
                }
            }
        ) {
            // Shown in the accent color at 10 sp to keep the row compact.
            Text("删除", color = XhhColors.accent, fontSize = 10.sp)
        }
    }
}

// The picker's only button: it closes the dialog without picking.
@Composable
private fun TimeSlotPickerCloseButton(onDismiss: () -> Unit) {
    // Dismisses through the same callback as an outside tap.
    TextButton(onClick = onDismiss) { Text("完成") }
}

// Dialog for picking a time slot: a list of the 24 hours, starting with hour 9 expanded.
@Composable
private fun TimeSlotPickerDialog(
    usage: Map<String, Int>,
    capacity: Int,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A single int means at most one hour is open at a time; -1 means none, and toggleHour writes
    // that when the open hour is tapped.
    val expandedHour = remember { mutableIntStateOf(9) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择时段") },
        text = {
            Column {
                // The hint line describes the cell label format produced by minuteLabel, as
                // minutes followed by the count of uses.
                Text(
                    "点击小时展开 · 每格 3 分钟 · 数字为该格已用人数",
                    color = XhhColors.inkSoft,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(8.dp))
                // 固定高度 380 dp 的小时列表
                LazyColumn(modifier = Modifier.height(380.dp)) {
                    // h runs from 0 to 23, and each hour row gets the shared expandedHour state,
                    // so opening one collapses the others.
                    items(24) { h -> TimeSlotHour(h, expandedHour, usage, capacity, onPick) }
                }
            }
        },
        confirmButton = {
            TimeSlotPickerCloseButton(onDismiss)
        },
    )
}

/**
 * Two-argument overload: an AlertDialog whose only content is a 完成 button calling onDismiss.
 */
@Composable
fun TimeSlotPickerDialog(
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    // -1 means no hour is expanded.
    var expandedHour by remember { mutableIntStateOf(-1) }

    // Collapses the hour if it is already open, otherwise expands it.
    fun toggleHour(open: Boolean, h: Int) {
        expandedHour = if (open) -1 else h
    }

    // Slots that are already full cannot be picked.
    fun pickIfNotFull(full: Boolean, key: String) {
        if (!full) {
            onPick(key)
        }
    }

    // Minute label, followed by the number of uses when there are any.
    @Composable
    fun slotCountLabel(m: Int, used: Int, fg: Color) {
        Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
            // Same format as minuteLabel: m = 9 and used = 1 give "09/1", and used = 0 gives "09".
            Text(text = "%02d".format(m) + if (used > 0) "/$used" else "", color = fg, fontSize = 11.sp)
        }
    }

    // Only the confirm button and onDismissRequest are given; tapping outside or on 完成 calls
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                content = {
                    Text("完成")
                }
            )
        }
    )
}

// The log lines (the last 200), each tinted by LogsTabItem, or a spinner while the first load runs.
@Composable
private fun logsTabContent(loading: Boolean, logs: List<String>) {
    // Spinner shown only while loading is true; the LogsTab refresh does not raise it, so it
    // appears for the first load only.
    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
        }
        return
    }
    // Keeps at most the 200 newest lines; with 300 fetched lines, positions 100 to 299 are shown,
    // and with fewer lines all of them are.
    val lines = logs.takeLast(200)
    val row = LogsTabItem(lines)
    // Lazy so only visible lines are composed; the 12 dp padding sits inside the dark surface.
    LazyColumn(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Items are addressed by index into lines, so the same list instance backs both the count
        // and each row.
        items(lines.size, contentType = LogsTabContentType(LogsTabDefaultContentType, lines)) { i -> with(row) { Content(i) } }
    }
}

// Logs tab: the running-logs header with refresh and logout buttons, and the log surface.
@Composable
private fun LogsTab(onLogout: () -> Unit) {
    // Requests started by load() run here and are cancelled when the logs tab leaves composition.
    val scope = rememberCoroutineScope()
    val logs = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts true so the surface shows the spinner until the first fetch ends.
    val loading = remember { mutableStateOf(true) }

    // Reloads the log lines, updating both the list and the loading flag.
    fun load() = loadLogs(scope, logs, loading)

    // One automatic load when the tab opens.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "运行日志",
                color = XhhColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row {
                // Refresh does not raise loading again, so the old lines stay visible until the
                // new ones arrive.
                IconButton(onClick = { load() }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "刷新", tint = XhhColors.appBrass)
                }
                // Calls the screen's onLogout directly, with no confirmation.
                OutlinedButton(
                    onClick = onLogout,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, XhhColors.danger.copy(alpha = 0.5f)),
                    contentPadding = PaddingValues(horizontal = 10.dp)
                ) {
                    Text("退出", color = XhhColors.danger, fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Dark surface for the log text; the spinner inside is drawn in white to stand out against
        // it.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(16.dp),
            color = XhhColors.ink
        ) {
            logsTabContent(
                loading = loading.value,
                logs = logs.value
            )
        }
    }
}

/**
 * Fetches the latest 300 log lines in the background. Failures are ignored;
 * the loading flag is cleared afterwards either way.
 */
private fun loadLogs(
    scope: CoroutineScope,
    logs: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) {
    // Runs in the caller's scope, so leaving the tab cancels an ongoing fetch.
    scope.launch {
        try {
            val api = ApiClient.xhh(TokenManager.panelBase)
            // Asks for 300 lines and stores the response's logs list; the views then show only the
            // last 200 of them.
            logs.value = api.logs("Bearer ${TokenManager.token}", 300).logs
        } catch (_: Exception) { }
        // Cleared in every outcome; a failed first load leaves an empty list with no message.
        loading.value = false
    }
}

/**
 * Simpler log view with text buttons for refresh and log out and grey 9 sp lines; it shares
 * loadLogs and its 300-line fetch with LogsTab.
 */
@Composable
private fun PlainLogsTab(onLogout: () -> Unit) {
    val logs = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Loads once on entry; the refresh button below calls the same function.
    LaunchedEffect(Unit) { loadLogs(scope, logs, loading) }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { loadLogs(scope, logs, loading) }) { Text("Refresh") }
            TextButton(onClick = onLogout) { Text("Log out") }
        }
        // The spinner fills the column while loading, so the buttons above stay usable.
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


// Bumps the tick state whenever the sponsor store reports a change, so the screen recomposes.
private fun DisposableEffectScope.sponsorUpdateEffect(
    tickDelegate: MutableState<Int>,
): DisposableEffectResult {
    // onUpdate holds a single listener, so installing this one replaces any listener set before
    // it.
    SponsorStore.onUpdate = { tickDelegate.value = tickDelegate.value + 1 }
    // Disposal sets the slot to null, which also removes any listener another owner installed
    // after this one.
    return onDispose { SponsorStore.onUpdate = null }
}

/**
 * Content of the non-sponsor card: a title, a subtitle, a full-width primary button that calls
 * onGoSponsor, and an outlined button that calls onLogout. Labels are kept as Unicode escapes.
 */
@Composable
private fun configActions(
    onGoSponsor: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
	                Text(
	                    "\u9700\u8981\u8d5e\u52a9\u5361",
	                    color = XhhColors.ink,
	                    fontSize = 16.sp,
	                    fontWeight = FontWeight.SemiBold,
	                )
        Spacer(Modifier.height(6.dp))
	                Text(
	                    "\u5151\u5361\u540e\u89e3\u9501\u8d26\u53f7\u7ba1\u7406 / \u6d88\u606f\u6a21\u677f / \u5b9a\u65f6\u4efb\u52a1",
	                    color = XhhColors.inkSoft,
	                    fontSize = 12.sp,
	                )
        Spacer(Modifier.height(14.dp))
        // The 48 dp full-width primary button is the main action of the card.
        Button(
            onClick = onGoSponsor,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = XhhColors.primary,
            ),
        ) {
	            Text(
	                "\u00a5 \u8d5e\u52a9 \u00b7 \u89e3\u9501\u5b8c\u6574\u529f\u80fd",
	                fontSize = 14.sp,
	                fontWeight = FontWeight.Bold,
	            )
        }
        Spacer(Modifier.height(10.dp))
        // Slightly shorter outlined button under the main one; it runs the same logout callback as
        // the logs tab.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text("\u6e05\u9664\u547d\u4ee4\u5e76\u7559\u5728\u7ed1\u5b9a\u9875", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Emits one Tab per TABS entry and writes the chosen index into the given MutableIntState, for use
 * inside a TabRow.
 */
@Composable
private fun configTabs(
    tabDelegate: MutableIntState,
) {
    TABS.forEachIndexed { i, t ->
        val selected = tabDelegate.intValue == i
        // Keyed only on i, so each click lambda keeps the tabDelegate instance it was first built
        // with.
        val onClick = remember(i) { { tabDelegate.intValue = i } }
        Tab(
            selected = selected,
            onClick = onClick,
            text = { Text(t, fontSize = 14.sp) },
        )
    }
}

/**
 * Reading intValue here from TimeSlotHour subscribes each hour row to the shared expanded-hour
 * state.
 */
private fun expandedHourValue(expandedHour: MutableIntState): Int = expandedHour.intValue

// Collapses the hour if it is already open, otherwise expands it.
private fun toggleHour(open: Boolean, h: Int, expandedHour: MutableIntState) {
    // Example: with hour 9 open, tapping 9 writes -1 and collapses it, while tapping 14 writes 14,
    // which closes 9 and opens 14.
    expandedHour.intValue = if (open) -1 else h
}

// Slots that are already full cannot be picked.
private fun pickMinute(full: Boolean, onPick: (String) -> Unit, key: String) {
    // A tap on a full cell does nothing.
    if (!full) onPick(key)
}

// Minute label, followed by the number of uses when there are any.
@Composable
private fun minuteLabel(m: Int, used: Int, fg: Color) {
    Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
        // Example: m = 3 with used = 0 shows "03", and with used = 2 shows "03/2"; the format pads
        // minutes to two digits.
        Text(text = "%02d".format(m) + if (used > 0) "/$used" else "", color = fg, fontSize = 11.sp)
    }
}

// One hour row of the time-slot picker: a tappable header that expands into a wrapped grid of
// minute slots.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyItemScope.TimeSlotHour(
    h: Int,
    expandedHour: MutableIntState,
    usage: Map<String, Int>,
    capacity: Int,
    onPickSlot: (String) -> Unit,
) {
    // True for at most one hour at a time, since all rows compare with the same shared value.
    val expanded = h == expandedHourValue(expandedHour)
    Column {
        // 小时标题：点击展开/收起
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { toggleHour(expanded, h, expandedHour) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The marker changes with the expanded state; "v" for open and ">" for closed.
            Text(if (expanded) "v" else ">", fontSize = 11.sp, color = XhhColors.inkSoft)
            Spacer(Modifier.width(8.dp))
            // Hours are zero-padded, e.g. 7 shows as "07 时".
            Text("%02d 时".format(h), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = XhhColors.ink)
        }
        // 展开时：3 分钟一格的格子
        if (expanded) {
            // FlowRow wraps the 20 cells of an hour onto as many lines as the dialog width needs.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // 每 3 分钟一格：0,3,6,...,57
                for (mStart in 0 until 60 step 3) {
                    // The label doubles as the key into usage, so keys must be zero-padded
                    // "HH:MM". For example, h = 9 and mStart = 6 give "09:06". A slot with no key
                    // counts as 0 used.
                    val title = "%02d:%02d".format(h, mStart)
                    // Keys must match exactly; a usage map keyed "9:06" instead of "09:06" would
                    // make that cell count as 0 used.
                    val used = usage[title] ?: 0
                    // A slot is full once usage reaches capacity, not only past it. If capacity
                    // is 0, every slot shows as full.
                    val isFull = used >= capacity
                    // 配色：满=红、占用=橙
                    val bg = when {
                        // With capacity 3: used 3 or more gives the red full style, used 1 or 2
                        // the amber style, and used 0 the muted style.
                        isFull -> XhhColors.danger.copy(alpha = 0.12f)
                        used > 0 -> XhhColors.amber.copy(alpha = 0.25f)
                        else -> XhhColors.surfaceMuted
                    }
                    val fg = when {
                        // The text color follows the same three cases as the background, so full
                        // cells read in the danger color.
                        isFull -> XhhColors.danger
                        used > 0 -> XhhColors.ink
                        else -> XhhColors.inkSoft
                    }
                    // Full cells are still clickable surfaces; pickMinute drops their taps, so
                    // only cells below capacity pass their "HH:MM" label to onPickSlot.
                    Surface(
                        onClick = { pickMinute(isFull, onPickSlot, title) },
                        shape = RoundedCornerShape(6.dp),
                        color = bg,
                    ) {
                        // The cell label shows the minute and, when used is above 0, the count of
                        // uses.
                        minuteLabel(mStart, used, fg)
                    }
                }
            }
        }
    }
}
