/*
 * Keeps a gz, a string and a long; its callback first calls gz.access$500 with the string, then
 * passes the string and the boxed long to the gz's a method.
 */
package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    final gz c;
    final String a;
    final long b;

    ha(gz gzVar, String str, long j) {
        this.c = gzVar;
        this.a = str;
        this.b = j;
    }

    @Override
    public void a(fq fqVar) {
        gz.access$500(this.c, fqVar, this.a);
        this.c.a(this.a, Long.valueOf(this.b));
    }
}
