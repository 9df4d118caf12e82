// Stand-in for an unidentified type of the analytics service's library, named by gt, gu and ha.
package com.flurry.android.monolithic.sdk.impl;

interface fr {
    void a(fq fqVar);
}
