/*
 * Renders the signed-in user's profile page: a header card with avatar, identity fields and four
 * counters, an edit button, a three-tab selector and the list for the chosen tab. State comes from
 * ProfileViewModel flows collected as Compose state, and `load` is started once when the screen
 * enters composition. Edits go back through the same view model: its `editing` flag decides
 * whether EditProfileDialog shows, and the dialog returns a map of field names to new strings for
 * `update`. The card helpers only forward a post id or a room code to the caller's callbacks.
 */
package com.valvivo.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

import com.valvivo.common.model.Post
import com.valvivo.common.model.Room
import com.valvivo.common.model.UserProfile

@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onPostClick: (Int) -> Unit = {},
    onOpenCall: (String) -> Unit = {},
    viewModel: ProfileViewModel = viewModel(),
) {
    // collectAsState turns each flow into state, so a new emission recomposes the screen with the
    // latest value.
    val profile by viewModel.profile.collectAsState()
    val editing by viewModel.editing.collectAsState()
    val myPosts by viewModel.myPosts.collectAsState()
    val myFavorites by viewModel.myFavorites.collectAsState()
    val myRooms by viewModel.myRooms.collectAsState()
    // Tab index 0 is posts, 1 is favorites and 2 is rooms. The index is held with remember, so it
    // survives recomposition but starts at 0 again whenever the composition is rebuilt.
    val tab = remember { mutableStateOf(0) }
    // The Unit key never changes, so load runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("我的", fontSize = 18.sp) }, navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }, actions = { TextButton(onClick = onSettings) { Text("设置") } }) }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header, edit button and tab row are only emitted once profile is non-null. The
            // tab list and empty-state text below still render while it is null, so "暂无内容" can
            // appear before the profile arrives.
            profile?.let { p ->
                item {
                    Card {
                        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            AsyncImage(model = p.avatarUrl, contentDescription = "头像", modifier = Modifier.size(72.dp).clip(CircleShape))
                            Text(p.nickname, style = MaterialTheme.typography.headlineSmall, fontSize = 20.sp)
                            Text("@${p.username}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Optional fields are skipped when empty. The school line also prints
                            // college, which leaves a trailing space when college is empty.
                            if (p.signature.isNotEmpty()) Text(p.signature, style = MaterialTheme.typography.bodySmall)
                            if (p.school.isNotEmpty()) Text("${p.school} ${p.college}", style = MaterialTheme.typography.bodySmall)
                            if (p.externalId.isNotEmpty()) Text("UID: ${p.externalId}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = Modifier.padding(top = 8.dp)) {
                                StatItem("帖子", p.postCount)
                                StatItem("获赞", p.likeCount)
                                StatItem("关注", p.followingCount)
                                StatItem("粉丝", p.followerCount)
                            }
                        }
                    }
                }
                // Only flips the view model's editing flag; the dialog itself is shown by the
                // check at the end of this function.
                item { Button(onClick = { viewModel.setEditing(true) }, modifier = Modifier.fillMaxWidth()) { Text("编辑资料") } }

                // Tab selector
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
                        // The position of each label in this list is the value stored in tab, so
                        // reordering labels changes which list each button selects.
                        listOf("动态", "收藏", "通信记录").forEachIndexed { i, label ->
                            TextButton(onClick = { tab.value = i }) { Text(label, color = if (tab.value == i) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                    }
                }

                // There is no else branch, so any tab value other than 0, 1 or 2 renders no list.
                // Keys come from ids so rows keep their identity when lists update; LazyColumn
                // rejects duplicate keys.
                when (tab.value) {
                    0 -> items(myPosts, key = { it.id }) { post -> PostMiniCard(post, onPostClick) }
                    1 -> items(myFavorites, key = { it.id }) { post -> PostMiniCard(post, onPostClick) }
                    // Rooms are keyed by id, while the call action uses the room's code.
                    2 -> items(myRooms, key = { it.id }) { room -> RoomMiniCard(room, onOpenCall) }
                }

                // Empty state
                if ((tab.value == 0 && myPosts.isEmpty()) || (tab.value == 1 && myFavorites.isEmpty()) || (tab.value == 2 && myRooms.isEmpty())) {
                    // This condition mirrors the when above: the placeholder is added only when
                    // the list for the selected tab is empty.
                    item { Text("暂无内容", style = MaterialTheme.typography.bodySmall, color = Color(0xFF9CA3AF), modifier = Modifier.padding(24.dp)) }
                }
            }
        }
    }

    // AlertDialog opens its own window, so placing it outside the Scaffold still draws it above
    // the page.
    if (editing) {
        // Save passes the map to update with an empty completion callback. This screen clears
        // editing only through onDismiss, not on save.
        EditProfileDialog(profile = profile, onDismiss = { viewModel.setEditing(false) }, onSave = { viewModel.update(it) {} })
    }
}

/**
 * Shows the count above its label in a centered column.
 */
@Composable private fun StatItem(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), style = MaterialTheme.typography.titleLarge)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The whole card is clickable and reports only post.id, which the caller uses to open the post.
 */
@Composable internal fun PostMiniCard(post: Post, onClick: (Int) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable { onClick(post.id) }) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The title is kept to one line and omitted when empty. The content is cut at two
            // lines with an ellipsis.
            if (post.title.isNotEmpty()) Text(post.title, style = MaterialTheme.typography.titleSmall, maxLines = 1)
            Text(post.content, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(4.dp))
            Row {
                Text("${post.likeCount} 赞", style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.width(12.dp))
                Text("${post.commentCount} 评论", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The card itself does not react to clicks; only the button calls onCall, and it passes room.code
 * rather than the id.
 */
@Composable internal fun RoomMiniCard(room: Room, onCall: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(room.title, style = MaterialTheme.typography.titleSmall)
            Text("房间号：${room.code}", style = MaterialTheme.typography.bodySmall)
            // take(16) keeps at most the first 16 characters, so a 20-character time string shows
            // its first 16, and shorter strings pass through unchanged.
            Text("时间：${room.startTime.take(16)}", style = MaterialTheme.typography.bodySmall)
            Row {
                TextButton(onClick = { onCall(room.code) }) { Text("参加通话") }
            }
        }
    }
}

/**
 * remember captures the profile fields only when the dialog first composes, so profile changes
 * while it is open do not overwrite typed text. A null profile starts every field empty.
 */
@Composable private fun EditProfileDialog(profile: UserProfile?, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    val nickname = remember { mutableStateOf(profile?.nickname ?: "") }
    val signature = remember { mutableStateOf(profile?.signature ?: "") }
    val school = remember { mutableStateOf(profile?.school ?: "") }
    val college = remember { mutableStateOf(profile?.college ?: "") }
    val grade = remember { mutableStateOf(profile?.grade ?: "") }

    // Confirm always sends all five keys, including unchanged and empty values, and does not close
    // the dialog on its own.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(mapOf("nickname" to nickname.value, "signature" to signature.value, "school" to school.value, "college" to college.value, "grade" to grade.value)) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("编辑资料") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = nickname.value, onValueChange = { nickname.value = it }, label = { Text("昵称") })
                OutlinedTextField(value = signature.value, onValueChange = { signature.value = it }, label = { Text("签名") })
                OutlinedTextField(value = school.value, onValueChange = { school.value = it }, label = { Text("学校") })
                OutlinedTextField(value = college.value, onValueChange = { college.value = it }, label = { Text("学院") })
                OutlinedTextField(value = grade.value, onValueChange = { grade.value = it }, label = { Text("年级") })
            }
        },
    )
}
