/*
 * Runs a caller-supplied JavaScript snippet in a page as a Kotlin suspend function, then sends the
 * snippet's result back through a page event tagged with the request's message UUID.
 */
package financial.atomic.automation;

import financial.atomic.muppet.Page;
import financial.atomic.transact.Transact;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScriptEvaluator {
  /**
   * Runs the given script in the page and emits its result, tagged with the message UUID,
   * as an evaluate response event.
   */
  public static final Object evaluate(final Page page, final JSONObject evaluatePayload, final Continuation<? super Unit> completion) throws JSONException
{
    final var script = evaluatePayload.getString("script");
    final var messageUUID = evaluatePayload.getString("messageUUID");
    // The script is placed right before `.then`, so it must be an expression yielding a promise,
    // and its result is spread into an object alongside messageUUID.
    final Object result = page.evaluate("(async () => {\n        " + script + "\n        .then(result => \n          TransactEvents.emit('" + Transact.Event.EVALUATE_RESPONSE.getValue() + "', JSON.stringify({\n            ...result,\n            messageUUID: '" + messageUUID + "'\n          }))\n        )\n    })()", (Continuation) completion);
    // If the page call suspended, hand the marker up so the coroutine resumes later.
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
      return result;
    }
    return Unit.INSTANCE;
  }
}
