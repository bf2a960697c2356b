// Stand-in for Google's Api.
package com.google.android.gms.common.api;

public class Api<O> {}
