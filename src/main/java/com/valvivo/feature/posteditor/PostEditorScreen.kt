/*
 * Post composer that edits a PostEditorViewModel state of title, content, visibility, images and
 * documents. Picked images go straight to the view model. Picked documents first have their name
 * and size read from the content resolver and their extension checked against
 * MediaHelper.ALLOWED_DOCS. The NLP result from the view model is shown under the text fields as
 * topic, sentiment, auto tags and a risk warning. Submission, back handling and raising the
 * save-draft dialog go through the top-bar helper, which receives the shared dialog flag and error
 * state. The dialog then either saves a draft or leaves without saving.
 */
package com.valvivo.feature.posteditor

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valvivo.datastore.AppPreferences
import com.valvivo.media.MediaHelper
import kotlinx.coroutines.flow.first

/** 帖子可见性的取值与显示文字；设置页的默认可见性用同一组。 */
val VISIBILITIES = listOf("public" to "公开", "private" to "仅自己")

/**
 * MIME types offered by the document picker: PDF, legacy and OpenXML Word files, and legacy and
 * OpenXML PowerPoint files. The picker's filter is separate from the extension check applied after
 * picking.
 */
private val DOC_TYPES = arrayOf(
    "application/pdf", "application/msword", "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostEditorScreen(
    onSubmitted: () -> Unit,
    onBack: () -> Unit,
    viewModel: PostEditorViewModel = viewModel(),
) {
    // Needed for the contentResolver queries inside the document picker callback.
    val context = LocalContext.current
    // Kept as a State object because it is passed whole to the top-bar helper; the content below
    // reads it once as st.
    val state = viewModel.state.collectAsState()
    val uploading = viewModel.uploading.collectAsState()
    // Null until an analysis result exists, and the NLP section is hidden while it is null.
    val nlp by viewModel.nlpResult.collectAsState()
    // Shared with the top-bar helper, which can set it to raise the save-draft dialog below.
    val showSaveDialog = remember { mutableStateOf(false) }
    // Shown at the bottom of the form; it is set here when an unsupported document is picked and
    // is also handed to the top bar.
    val errorMsg = remember { mutableStateOf("") }
    // 可见性从设置里的默认值开始
    LaunchedEffect(Unit) { viewModel.updateVisibility(AppPreferences.defaultVisibility.first()) }

    // GetContent returns null when the user cancels, so nothing is added in that case.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(viewModel::addImage) }
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // Fallbacks used when the provider returns no row or lacks a column: the URI's last
            // path segment (or "文档") for the name, and 0 for the size.
            var name = uri.lastPathSegment ?: "文档"
            var size = 0L
            // use closes the cursor even if reading fails; a null cursor leaves the fallbacks in
            // place.
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    // getColumnIndex returns -1 for a missing column, and takeIf skips that case
                    // instead of throwing.
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = c.getString(it) }
                    c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = c.getLong(it) }
                }
            }
            // The extension comes from the display name, not the MIME type. A file accepted by the
            // picker is still rejected if its name ends in an extension not in ALLOWED_DOCS.
            if (MediaHelper.getExtension(name) in MediaHelper.ALLOWED_DOCS) viewModel.addDocument(uri, name, size)
            else errorMsg.value = "仅支持 ${MediaHelper.ALLOWED_DOCS.joinToString(" ")} 文档"
        }
    }

    // The top-bar helper gets the state, the uploading flag, the dialog flag, the error holder and
    // both navigation callbacks. Submit and back behaviour live there, not in this screen.
    Scaffold(
        topBar = { PostEditorTopBarLambda(state, onBack, showSaveDialog, viewModel, onSubmitted, errorMsg, uploading).Content() }
    ) { padding ->
        val st = state.value
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // TitleUpdater and ContentUpdater are the onValueChange handlers; each keystroke goes
            // to the view model, and the field shows st from the next state.
            OutlinedTextField(value = st.title, onValueChange = TitleUpdater(viewModel), label = { Text("标题") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = st.content, onValueChange = ContentUpdater(viewModel), label = { Text("正文") }, modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp))
            // An empty riskLevel hides the warning. Otherwise the level and the hit words, joined
            // with commas, are shown in the error color.
            nlp?.let { r ->
                Text("话题：${r.topic}　情感：${r.sentiment}", style = MaterialTheme.typography.bodySmall)
                if (r.autoTags.isNotEmpty()) Text("标签：" + r.autoTags.joinToString(" ") { "#$it" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                if (r.riskLevel.isNotEmpty()) Text("⚠ 内容可能涉及「${r.riskLevel}」：${r.riskHits.joinToString()}", color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("可见性")
                // One chip per entry in VISIBILITIES; the chip whose value equals st.visibility is
                // marked selected.
                VISIBILITIES.forEach { (v, label) ->
                    FilterChip(selected = st.visibility == v, onClick = { viewModel.updateVisibility(v) }, label = { Text(label) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickImage.launch("image/*") }) { Text("添加图片") }
                OutlinedButton(onClick = { pickDoc.launch(DOC_TYPES) }) { Text("添加文档") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each thumbnail has a remove button anchored to its top-right corner. All images
                // sit in one non-scrolling row.
                st.imageUris.forEach { uri ->
                    Box {
                        AsyncImage(model = uri, contentDescription = "已选图片", modifier = Modifier.size(72.dp))
                        IconButton(onClick = RemoveImageAction(viewModel, uri), modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = "移除图片")
                        }
                    }
                }
            }
            st.docUris.forEach { doc ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Integer division by 1024, so 1,500 bytes shows as 1 KB and any file under
                    // 1,024 bytes, including the size-0 fallback, shows as 0 KB.
                    Text("📎 ${doc.name}（${doc.size / 1024} KB）", modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.removeDocument(doc) }) { Text("移除") }
                }
            }
            if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
        }
    }

    // Both buttons close the dialog and then call onBack. Only the confirm button calls saveDraft
    // first.
    if (showSaveDialog.value) {
        AlertDialog(
            onDismissRequest = { showSaveDialog.value = false },
            title = { Text("保存草稿？") },
            text = { Text("离开前是否把当前内容保存为草稿？") },
            confirmButton = { TextButton(onClick = { showSaveDialog.value = false; viewModel.saveDraft(); onBack() }) { Text("保存草稿") } },
            dismissButton = { TextButton(onClick = { showSaveDialog.value = false; onBack() }) { Text("不保存") } },
        )
    }
}
