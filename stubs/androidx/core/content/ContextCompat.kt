// Stand-in for androidx.core's ContextCompat (Google's repository is not reachable): receiver
// registration handed on to the platform with the matching flag.
package androidx.core.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ContextCompat {
    const val RECEIVER_NOT_EXPORTED = 0x4

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter, flags: Int): Intent? =
        context.registerReceiver(
            receiver, filter,
            if (flags and RECEIVER_NOT_EXPORTED != 0) Context.RECEIVER_NOT_EXPORTED else Context.RECEIVER_EXPORTED
        )
}
