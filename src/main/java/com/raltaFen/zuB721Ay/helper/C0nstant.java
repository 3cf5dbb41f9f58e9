package com.raltaFen.zuB721Ay.helper;

public final class C0nstant {

    /** Key of the stored debug flag that LogUtil reads. */
    public static final String FLAG_ISDEBUG = "isDebug";
}
