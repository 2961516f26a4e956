// Stand-in for Expo's event listeners (expo.modules.kotlin.events): the host calls a module's
// ON_ACTIVITY_RESULT listener with the activity and the result.
package expo.modules.kotlin.events

import android.content.Intent

enum class EventName {
  ON_ACTIVITY_RESULT
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class EventListenerWithSenderAndPayload<Sender, Payload>(
  val eventName: EventName,
  val body: (Sender, Payload) -> Unit
)
