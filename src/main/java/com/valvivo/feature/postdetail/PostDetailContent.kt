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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valvivo.common.model.Comment
import com.valvivo.common.model.Post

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
        val post = postState.value
        val comments = commentsState.value
        // weight(1f) gives the list only the height left over, which keeps the input area pinned
        // below it instead of pushed off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Until the post loads it is null and its card is skipped, but the header and comments
            // still show.
            if (post != null) {
                item {
                    PostItem(post = post)
                }
            }
            item {
                CommentsHeader(commentsState)
            }
            items(comments) { comment ->
                CommentItem(comment = comment)
            }
        }
        // imePadding lifts the input and error text above the soft keyboard while it is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(8.dp)
        ) {
            // An empty string means there is no error, so the text and its spacing take no room.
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
                    onValueChange = viewModel::onCommentTextChange,
                    modifier = Modifier.weight(1f),
                    enabled = !(submittingState.value),
                    placeholder = commentLabel(),
                    maxLines = 4
                )
                // Sending needs text other than whitespace and no send in progress, so a second
                // tap during a submit cannot post the comment twice.
                val canSubmit = currentComment.isNotBlank() && !(submittingState.value)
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
