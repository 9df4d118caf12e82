// Stand-in for an unidentified type of the analytics service's library, called by gt and gu; it
// does nothing.
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

class gr {
    static void access$600(fq fqVar, fr frVar, gx gxVar, HashMap hashMap) {
    }
}
