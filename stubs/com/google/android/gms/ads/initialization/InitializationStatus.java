// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization.InitializationStatus): carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
