package financial.atomic.util

import android.content.Context
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.os.Build

/**
 * Detects whether the device/Activity is currently in night mode.
 *
 * This extension function inspects the current [resources.configuration.uiMode].
 * - For Android R (API 30+), it uses [Configuration.isNightModeActive].
 * - For older APIs, it inspects the [UI_MODE_NIGHT_MASK] flags to determine whether
 *   [UI_MODE_NIGHT_YES] is set.
 *
 * Notes:
 * - This relies on [Build.VERSION.SDK_INT] to select the appropriate check.
 *
 * @return `true` if the current configuration indicates night mode is active; `false` otherwise.
 */
fun Context.isNightModeActive(): Boolean {
    // isNightModeActive exists only from API 30. Older releases must mask uiMode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        resources
            .configuration
            .isNightModeActive
    } else {
        // The infix `and` binds tighter than `==`, so this compares the masked bits with
        // UI_MODE_NIGHT_YES.
        resources
            .configuration
            .uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES
    }
}
