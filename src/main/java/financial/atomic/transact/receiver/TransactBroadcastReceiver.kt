/*
 * Decodes Transact event broadcasts into callbacks that an app's subclass overrides. onReceive
 * checks, in order, the extras, the "type" name against Transact.Event, the "data" JSON and the
 * action. It logs and drops the intent at the first failure. For each handled event it calls the
 * raw JSON overload first, then the overload with extracted fields. Every hook is empty except
 * onOpenURL(Uri, Context?), which by default opens the URL in a viewer activity.
 */
package financial.atomic.transact.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import financial.atomic.transact.Transact

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class TransactBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Verify we can handle intent
        // If the intent or its extras are missing we return, no action
        val extras = intent?.extras ?: return

        // Verify we can get a valid Event
        val eventType = try {
            // A missing "type" is looked up as "", so it is logged and ignored like an unknown name.
            Transact.Event.valueOf(extras.getString("type") ?: "")
        } catch (e: IllegalArgumentException) {
            // An unknown name, such as a misspelled constant, makes valueOf throw, so the
            // broadcast is dropped here.
            Log.e("TBR", "Invalid Event Type", e)
            return
        }

        // Missing "data" becomes an empty object, so the optString reads below yield "" rather
        // than null; malformed "data" is logged and ignored.
        val data = try {
            JSONObject(extras.getString("data") ?: "{}")
        } catch (e: JSONException) {
            Log.e("TBR", "Invalid Event Data", e)
            return
        }

        // Because the action is checked after parsing, an intent with the wrong action and a bad
        // type or bad data is logged as the type or data error.
        if(intent.action != Transact.ACTION_EVENT) {
            Log.e("TBR", "Invalid Intent Action: ${intent.action}")
            return
        }

        when (eventType) {
            Transact.Event.CLOSE -> {
                // optString gives "" when "reason" is absent, so onClose(String) never receives
                // null from a missing key.
                val reason = data.optString("reason")
                onClose(data)
                onClose(reason)
            }
            Transact.Event.OPEN_URL -> {
                onOpenURL(data, context)
                // A missing "url" becomes "", which Uri.parse turns into an empty Uri before the
                // default opener runs.
                onOpenURL(Uri.parse(data.optString("url")), context)
            }
            Transact.Event.INTERACTION -> {
                val name = data.optString("name")
                // A missing or non-object "value" is replaced by an empty object.
                val value = data.optJSONObject("value") ?: JSONObject()
                onInteraction(data)
                onInteraction(name, value)
            }
            Transact.Event.DATA_REQUEST -> {
                // Missing "fields" yields an empty list; each element is read through getString in
                // array order.
                val fields = arrayListOf<String>()
                (data.optJSONArray("fields") ?: JSONArray()).let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        fields.add(jsonArray.getString(i))
                    }
                    onDataRequest(data)
                    onDataRequest(fields, data.optString("taskId"), data.optString("userId"), data.optString("identifier"))
                }
            }
            Transact.Event.FINISH -> {
                val taskId = data.optString("taskId")
                onFinish(data)
                onFinish(taskId)
            }
            else -> { }
        }
    }

    open fun onClose(reason: String) { }
    open fun onClose(data: JSONObject) { }

    open fun onOpenURL(url: Uri, context: Context?) {
        // With a null context, nothing is opened and the call returns silently.
        if(context != null) {
            Intent(Intent.ACTION_VIEW, url).apply {
                // NEW_TASK is needed because a receiver's context is not an Activity, and starting
                // an activity from such a context requires it.
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                this.putExtras(
                    Bundle().apply {
                        // The "new_window" extra is passed along to whichever activity handles the
                        // view intent.
                        putBoolean("new_window", true)
                    }
                )
                context.startActivity(this)
            }
        }
    }
    open fun onOpenURL(data: JSONObject, context: Context?) { }

    open fun onInteraction(name: String, value: JSONObject) { }
    open fun onInteraction(data: JSONObject) { }

    open fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) { }
    open fun onDataRequest(data: JSONObject) {}

    open fun onFinish(taskId: String) { }
    open fun onFinish(data: JSONObject) { }
}
