package com.valvivo.feature.settings

import com.valvivo.datastore.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal class NotifyBookingAction(val `$value`: Boolean) {
    suspend operator fun invoke(`$this$launch`: CoroutineScope) {
        // Persists the booking flag captured when this action was created.
        AppPreferences.setNotifyBooking(`$value`)
    }
}
