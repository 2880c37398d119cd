/*
 * Hands each incoming FCM message, with this service as context, to
 * APushFcmPlugin.handleRemoteMessage. New tokens go only to the base class.
 */
package com.example.a_push_fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class APushFcmMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    APushFcmPlugin.handleRemoteMessage(this, message)
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
  }
}
