// Stand-in for androidx.core's ActivityOptionsCompat (Google's repository is not reachable):
// handed on to the platform's ActivityOptions.
package androidx.core.app

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle

class ActivityOptionsCompat private constructor(private val options: ActivityOptions) {
    fun toBundle(): Bundle? = options.toBundle()

    companion object {
        @JvmStatic
        fun makeCustomAnimation(context: Context, enterResId: Int, exitResId: Int) =
            ActivityOptionsCompat(ActivityOptions.makeCustomAnimation(context, enterResId, exitResId))
    }
}
