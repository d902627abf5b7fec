// Stand-in for firebase-messaging's RemoteMessage: only the data payload, built from a map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
