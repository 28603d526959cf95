/*
 * Stand-in for the V3 Mobile Plus SDK's result listener (the SDK is not served), with the
 * callbacks that MainActivity implements.
 */
package com.telsarix.v3mobileplus.interfaces;

public interface V3MobilePlusResultListener {

    /** scanType 1: V3 Mobile Plus accepted the licence and runs. */
    void OnV3MobilePlusStatus(int scanType, String status);

    void OnPatchState(boolean isPatched);

    void OnV3MobilePlusStarted();
}
