/*
 * Shows a full-screen checklist of the files in a folder share and passes the checked entries to
 * onConfirm. The checked state is a map keyed by fileId, kept apart from the searched and sorted
 * view, so filtering or re-sorting never changes what is selected. The footer's select-all box,
 * counter and confirm button all read the full files list, not the visible rows. SortChip is the
 * small clickable label in the sort row, and its click handlers set both the sort key and the
 * direction.
 */
package net.obtatix.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.obtatix.client.R
import net.obtatix.client.data.FileEntry
import net.obtatix.client.data.Fmt
import net.obtatix.client.ui.components.Eyebrow
import net.obtatix.client.ui.components.GhostButton
import net.obtatix.client.ui.components.PrimaryButton
import net.obtatix.client.ui.components.ctlShape
import net.obtatix.client.ui.theme.Ink
import net.obtatix.client.ui.theme.monoSmall
import net.obtatix.client.ui.theme.monoText

/**
 * 文件夹分享时逐个选文件，默认全不选。
 */
@Composable
fun FilePickerScreen(
    files: List<FileEntry>,
    /** true = 服务端列表被截断，目录下仍有未列出的文件 */
    truncated: Boolean = false,
    onCancel: () -> Unit,
    onConfirm: (List<FileEntry>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Maps fileId to a checked flag, and a missing key counts as unchecked, so every file starts
    // unselected. It is remembered without keys, so it outlives changes to files; entries for
    // fileIds that left the list stay in the map but are ignored, because picked only looks up ids
    // found in files.
    val checked = remember { mutableStateMapOf<String, Boolean>() }
    var search by remember { mutableStateOf("") }
    var sortBySize by remember { mutableStateOf(false) }
    var descending by remember { mutableStateOf(false) }

    // Recomputed only when files, search, sort key or direction change. It filters, then sorts
    // ascending by name or size, then reverses for descending. A blank query such as "  " matches
    // everything. The name sort is a case-sensitive String compare, so names "b", "A", "c" come
    // out A, b, c, and c, b, A when descending.
    val shown = remember(files, search, sortBySize, descending) {
        files
            .filter { search.isBlank() || it.name.contains(search, ignoreCase = true) }
            .let { if (sortBySize) it.sortedBy { f -> f.size } else it.sortedBy { f -> f.name } }
            .let { if (descending) it.reversed() else it }
    }

    // Derived from files rather than shown, so checked files hidden by the current search still
    // count, still add to the size total and are still confirmed. The order follows files, not the
    // on-screen sort.
    val picked = files.filter { checked[it.fileId] == true }
    // With an empty files list, picked is also empty, so the state is Off rather than On.
    val allState = when {
        picked.isEmpty() -> ToggleableState.Off
        picked.size == files.size -> ToggleableState.On
        else -> ToggleableState.Indeterminate
    }

    Column(modifier = modifier.fillMaxSize().background(Ink.floor)) {
        TopBar("选择要下载的文件", onCancel)

        // 警告横幅 + 搜索 + 排序
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp),
        ) {
            // The truncation note is appended only when truncated is true, warning that some files
            // cannot be picked here.
            Text(
                text = "这是一个文件夹分享，需要逐个文件下载。整包下载在服务端有体积上限，大目录会直接失败。" +
                    if (truncated) " 列表被截断，未显示的文件请到网页端处理。" else "",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(ctlShape)
                    .background(Ink.cyanFaint)
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                color = Ink.textDim,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(14.dp))

            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索文件…") },
                leadingIcon = { Icon(painterResource(R.drawable.ic_search), null) },
                singleLine = true,
                shape = ctlShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Ink.text,
                    unfocusedTextColor = Ink.text,
                    focusedContainerColor = Ink.surface,
                    unfocusedContainerColor = Ink.raised,
                    cursorColor = Ink.cyan,
                    focusedBorderColor = Ink.cyan,
                    unfocusedBorderColor = Ink.line,
                ),
            )
            Spacer(Modifier.height(12.dp))

            // 排序
            Row(verticalAlignment = Alignment.CenterVertically) {
                Eyebrow("sort by")
                Spacer(Modifier.width(12.dp))
                // Tapping the chip that is already active flips the direction, while switching
                // from the size sort resets to ascending. For example, name ascending, then tap 名称
                // gives name descending, then tap 大小 gives size ascending.
                SortChip("名称", !sortBySize) {
                    descending = if (!sortBySize) !descending else false
                    sortBySize = false
                }
                Spacer(Modifier.width(8.dp))
                SortChip("大小", sortBySize) {
                    descending = if (sortBySize) !descending else false
                    sortBySize = true
                }
            }
        }

        // The message tells apart a share with no files from a search that matched nothing.
        if (shown.isEmpty()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    text = if (files.isEmpty()) "这个分享里没有可下载的文件" else "没有匹配「$search」的文件",
                    color = Ink.textFaint,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.weight(1f),
            ) {
                // Rows are keyed by fileId so they keep their identity when the list is reordered
                // or filtered, which requires fileIds to be unique within files.
                items(shown, key = { it.fileId }) { file ->
                    val isOn = checked[file.fileId] == true
                    // The whole row toggles the file as well, writing the opposite of the isOn
                    // value read in this composition.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(ctlShape)
                            .background(Ink.surface)
                            .border(
                                1.dp,
                                if (isOn) Ink.cyan else Ink.line,
                                ctlShape,
                            )
                            .clickable { checked[file.fileId] = !isOn }
                            .padding(13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Writes the new value straight into the shared map, so the row border,
                        // the counter and the select-all box all recompose from it.
                        Checkbox(
                            checked = isOn,
                            onCheckedChange = { checked[file.fileId] = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Ink.cyan,
                                uncheckedColor = Ink.textFaint,
                                checkmarkColor = Ink.cyanInk,
                            ),
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(painterResource(R.drawable.ic_file), null, tint = Ink.cyan, modifier = Modifier.padding(end = 8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(file.name, color = Ink.text, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(Fmt.size(file.size), color = Ink.textDim, style = monoSmall, modifier = Modifier.padding(top = 2.dp))
                        }
                    }
                }
            }
        }

        // 底栏:全选 + CTA
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ink.surface)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Clears every file when all are already checked. From Off or Indeterminate it
                // checks every file, including files the search currently hides, so select-all is
                // not limited to the visible rows.
                TriStateCheckbox(
                    state = allState,
                    onClick = {
                        val all = allState != ToggleableState.On
                        files.forEach { checked[it.fileId] = all }
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Ink.cyan,
                        uncheckedColor = Ink.textFaint,
                        checkmarkColor = Ink.cyanInk,
                    ),
                )
                Text("全选", color = Ink.text, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.weight(1f))
                // The total adds up the size of every picked file with sumOf before formatting,
                // for example three files of 1, 2 and 3 units total 6.
                Text(
                    text = if (picked.isEmpty()) "未选择文件" else "已选 ${picked.size} 个 · ${Fmt.size(picked.sumOf { it.size })}",
                    color = Ink.textDim,
                    style = monoText,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton(
                    "取消",
                    onCancel,
                    Modifier.weight(1f),
                )
                // Enabled only while at least one file is picked, so onConfirm never gets an empty
                // list. It receives picked as computed in the latest composition.
                PrimaryButton(
                    "添加到下载",
                    { onConfirm(picked) },
                    Modifier.weight(1f),
                    picked.isNotEmpty(),
                )
            }
        }
    }
}

/**
 * Draws a highlighted background and cyan text when active. It holds no state of its own, and the
 * caller's onClick decides both the key and the direction.
 */
@Composable
private fun SortChip(text: String, active: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .clip(ctlShape)
            .background(if (active) Ink.cyanGhost else Ink.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 6.dp),
        color = if (active) Ink.cyan else Ink.textDim,
        style = monoSmall,
    )
}
