// Stand-in for an unidentified type of the analytics service's library, called by ha; it does
// nothing.
package com.flurry.android.monolithic.sdk.impl;

class gz {
    static void access$500(gz gzVar, fq fqVar, String str) {
    }

    void a(String str, Long l) {
    }
}
