// Stand-in for R8's annotation on the classes it synthesises (R8 is not served from a reachable
// registry); it only carries the values the marked classes give.
package com.android.tools.r8.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SynthesizedClassV2 {
    int kind();

    String versionHash();
}
