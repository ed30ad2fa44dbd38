package com.valvivo.feature.profile

import com.valvivo.common.model.Post

// Default content type for post items: none.
class DefaultItemType : Function1<Post, Void?> {
    /**
     * Void? admits only null, so every post yields null here.
     */
    override fun invoke(item: Post): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultItemType()
    }
}
