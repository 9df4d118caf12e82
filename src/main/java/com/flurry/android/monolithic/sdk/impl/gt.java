/*
 * Implements fs by passing all four arguments of its one callback, unchanged, to the static
 * gr.access$600.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.util.HashMap;

final class gt implements fs {
    gt() {
    }

    @Override
    public void a(fq fqVar, fr frVar, gx gxVar, HashMap hashMap) {
        gr.access$600(fqVar, frVar, gxVar, hashMap);
    }
}
