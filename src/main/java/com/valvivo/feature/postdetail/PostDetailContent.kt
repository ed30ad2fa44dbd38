/*
 * Shows one post and its comments with a comment composer under them. PostDetailScreen starts
 * loading the post by id and collects the view model's five flows into Compose State holders. It
 * passes those holders, not their values, to PostDetailContent, which reads them to build the list
 * and the input row. Typed text goes back through updateComment, and the send button calls
 * submitComment with the same post id.
 */
package com.valvivo.feature.postdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valvivo.network.NetworkModule

import com.valvivo.common.model.Comment
import com.valvivo.common.model.Post

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostDetailScreen(postId: Int, onBack: () -> Unit, viewModel: PostDetailViewModel = viewModel()) {
    // Keyed on postId, loadPost runs on first composition and again only when postId changes, not
    // on every recomposition as a direct call in the body would.
    LaunchedEffect(postId) { viewModel.loadPost(postId) }
    // collectAsState turns each view model flow into a State that recomposes its readers when a
    // new value is emitted.
    val post = viewModel.post.collectAsState()
    val comments = viewModel.comments.collectAsState()
    val error = viewModel.error.collectAsState()
    val commentText = viewModel.commentText.collectAsState()
    val submitting = viewModel.submitting.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("帖子详情") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize()) {
            // PostDetailContent extends BoxScope, so it can only be called inside this Box; the
            // Scaffold padding keeps it clear of the top bar.
            PostDetailContent(padding, post, comments, error, viewModel, postId, commentText, submitting)
        }
    }
}

@Composable
private fun PostItem(post: Post) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(post.nickname, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            // The title line is skipped when the title is empty, while nickname, content and the
            // counts line are always drawn.
            if (post.title.isNotEmpty()) Text(post.title, style = MaterialTheme.typography.titleLarge)
            Text(post.content, style = MaterialTheme.typography.bodyLarge)
            post.images.forEach {
                // Each image path goes through NetworkModule.resolveUrl and is cropped to full
                // width at a fixed 200dp height.
                AsyncImage(model = NetworkModule.resolveUrl(it), contentDescription = "图片", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(200.dp))
            }
            post.attachments.forEach { Text("📎 ${it.name}", style = MaterialTheme.typography.bodySmall) }
            // Tags are prefixed and space-joined, so ["a", "b"] shows as "#a #b".
            if (post.tags.isNotEmpty()) Text(post.tags.joinToString(" ") { "#$it" }, color = MaterialTheme.colorScheme.secondary)
            // With likeCount 3, favoriteCount 1 and commentCount 2 this reads "3 赞 · 1 收藏 · 2 评论".
            Text("${post.likeCount} 赞 · ${post.favoriteCount} 收藏 · ${post.commentCount} 评论", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun CommentsHeader(commentsState: State<List<Comment>>) {
    // The count is the size of the loaded comments list, a separate value from the
    // post.commentCount shown in PostItem.
    Text("评论（${commentsState.value.size}）", style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun CommentItem(comment: Comment) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(comment.nickname, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        Text(comment.content, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A plain function that builds the placeholder lambda for the text field.
 */
private fun commentLabel(): @Composable () -> Unit = { Text("写下你的评论…") }

@Composable
private fun submitIcon(submittingState: State<Boolean>) {
    // A small spinner replaces the send icon while a submission is running.
    if (submittingState.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送")
}

@Composable
private fun BoxScope.PostDetailContent(
    padding: PaddingValues,
    postState: State<Post?>,
    commentsState: State<List<Comment>>,
    errorState: State<String>,
    viewModel: PostDetailViewModel,
    postId: Int,
    commentTextState: State<String>,
    submittingState: State<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        // The post and comments are read once here, so every list item built in this pass uses the
        // same values.
        val post = postState.value
        val comments = commentsState.value
        // weight(1f) gives the list all height the composer column leaves over, which keeps the
        // composer pinned at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Until the post has loaded and is non-null, only the comments header and the comment
            // rows are shown.
            if (post != null) {
                item {
                    PostItem(post = post)
                }
            }
            item {
                CommentsHeader(commentsState)
            }
            // Each comment in the current list becomes one row.
            items(comments) { comment ->
                CommentItem(comment = comment)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(8.dp)
        ) {
            // The error line appears only when the error string is non-empty.
            if (errorState.value.isNotEmpty()) {
                Text(
                    text = errorState.value,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                val currentComment = commentTextState.value
                OutlinedTextField(
                    value = currentComment,
                    onValueChange = viewModel::updateComment,
                    modifier = Modifier.weight(1f),
                    enabled = !submittingState.value,
                    placeholder = commentLabel(),
                    maxLines = 4
                )
                // Sending needs visible text and no running submission: "  " is blank and disables
                // the button, and "hi" disables it too while submitting is true.
                val canSubmit = currentComment.isNotBlank() && !submittingState.value
                // The button passes the screen's postId and an empty lambda to submitComment.
                IconButton(
                    onClick = {
                        viewModel.submitComment(postId) {
                        }
                    },
                    enabled = canSubmit
                ) {
                    submitIcon(submittingState)
                }
            }
        }
    }
}
