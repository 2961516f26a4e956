/*
 * Hosts a Transact view as a full screen, built from the launching intent's extras, and turns the
 * view's close and finish events into activity results. onCreate builds a Config from the extras
 * and creates the Transact instance. It then adds that instance's view to the layout, attaches the
 * CLOSE and FINISH handlers and registers DismissReceiver for Transact.ACTION_EVENT broadcasts.
 * DismissReceiver ends the activity when such a broadcast carries the DISMISS type. onDestroy
 * unregisters that receiver before releasing the Transact instance.
 */
package financial.atomic.transact.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import financial.atomic.transact.Config
import financial.atomic.transact.R
import financial.atomic.transact.Transact

class TransactActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and released in onDestroy.
     */
    lateinit var transact: Transact
    val dismissReceiver = DismissReceiver()
    inner class DismissReceiver(): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Verify we can handle intent
            // If the intent, its extras or the type is missing we return, no action
            val extras = intent?.extras ?: return
            val eventType = extras.getString("type") ?: return

            // The sender must put the exact enum constant name in "type"; any other value leaves
            // the activity open.
            if(eventType == Transact.Event.DISMISS.name) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NOSENSOR stops the screen from following device rotation while the view is shown.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        setContentView(R.layout.activity_transact)
        // Both extras are required: if either is missing, the !! throws and the activity fails to
        // start.
        val env: String = intent.getStringExtra("environment")!!
        val token: String = intent.getStringExtra("token")!!
        val clearCookies: Boolean = intent.getBooleanExtra("clearCookies", false)
        val config = Config(
            token = token,
            environment = env,
            clearCookies = clearCookies,
            nativeAuthentication = intent.getBooleanExtra("nativeAuthentication", true),
            webContentsDebuggingEnabled = intent.getBooleanExtra("webContentsDebuggingEnabled", false)
        )
        transact = Transact(this, config)

        val layout = findViewById<FrameLayout>(R.id.TransactLayout)
        layout!!.addView(transact.view())



        transact.on(Transact.Event.CLOSE) { event ->
            Intent().also { intent ->
                intent.putExtra("reason", event.data?.optString("reason"))
                // The reason is null when the event carries no data; the caller gets
                // RESULT_CANCELED once finish runs.
                setResult(RESULT_CANCELED, intent)
            }
            finish()
        }
        transact.on(Transact.Event.FINISH) { event ->
            Intent().also { intent ->
                intent.putExtra("taskId", event.data?.optString("taskId"))
                // Success is reported as RESULT_OK, with the event's taskId as an extra.
                setResult(RESULT_OK, intent)
            }
            finish()
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            this,
            dismissReceiver,
            IntentFilter(Transact.ACTION_EVENT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
    override fun onDestroy() {
        try {
            this.unregisterReceiver(dismissReceiver)
        } catch (e: IllegalArgumentException){
            // The receiver may already be unregistered, which throws an
            // `IllegalArgumentException`; we can carry on with our shutdown
        }
        // Released after the receiver is removed and before the superclass teardown.
        transact.destroy()
        super.onDestroy()
    }
}
