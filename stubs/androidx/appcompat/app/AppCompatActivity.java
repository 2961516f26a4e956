// Stand-in for androidx.appcompat's AppCompatActivity (Google's repository is not reachable):
// a plain Activity, which is all its callers here use of it.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly; the library's extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
