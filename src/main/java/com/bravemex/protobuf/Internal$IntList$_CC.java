/*
 * Static forwarder: takes an IntList as an explicit first argument and calls its own
 * mutableCopyWithCapacity.
 */
package com.bravemex.protobuf;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "ea87655719898b9807d7a88878e9de051d12af172d2fab563c9881b5e404e7d4")
public final class Internal$IntList$_CC {
    /**
     * The call dispatches on _this, so the IntList implementation's own method produces the
     * returned list.
     */
    public static Internal.ProtobufList $default$mutableCopyWithCapacity(Internal.IntList _this, int capacity) {
        return _this.mutableCopyWithCapacity(capacity);
    }
}
