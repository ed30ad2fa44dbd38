/*
 * Stores the fixed enabled flag as the booking-notification preference each time the action is
 * invoked.
 */
package com.valvivo.feature.settings

import com.valvivo.datastore.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal class NotifyBookingAction(val enabled: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        AppPreferences.setNotifyBooking(enabled)
    }
}
