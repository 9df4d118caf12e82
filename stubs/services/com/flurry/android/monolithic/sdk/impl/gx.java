// Stand-in for an unidentified type of the analytics service's library, named by gt and gu.
package com.flurry.android.monolithic.sdk.impl;

class gx {
}
