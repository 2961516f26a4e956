/*
 * Static forwarder: takes a BooleanList as an explicit first argument and calls its own
 * mutableCopyWithCapacity.
 */
package com.bravemex.protobuf;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "ea87655719898b9807d7a88878e9de051d12af172d2fab563c9881b5e404e7d4")
public final class Internal$BooleanList$_CC {
    /**
     * Capacity is passed unchanged, and the list's result is returned typed only as ProtobufList.
     */
    public static Internal.ProtobufList $default$mutableCopyWithCapacity(Internal.BooleanList _this, int capacity) {
        return _this.mutableCopyWithCapacity(capacity);
    }
}
