// Stand-in for Google Mobile Ads (com.google.android.gms.ads.LoadAdError): the error every ad load reports (no ad).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
