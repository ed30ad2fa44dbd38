package com.valvivo.feature.settings

import androidx.compose.runtime.MutableState
import com.valvivo.database.ValvivoDatabase
import kotlinx.coroutines.CoroutineScope

internal class ClearDataAction(val showClearDialog: MutableState<String>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val db = ValvivoDatabase.getInstance()
        // "cache" clears cached posts and the NLP cache; anything else clears drafts
        if (showClearDialog.value == "cache") {
            // Cached posts are cleared first; if that throws, the NLP cache is left untouched.
            db.postDao().clearCachedPosts()
            db.nlpCacheDao().clear()
        } else {
            db.postDao().clearDrafts()
        }
    }
}
