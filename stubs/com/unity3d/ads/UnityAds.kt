// Stand-in for the Unity Ads SDK, an ad service that no machine here reaches. It answers as a
// service with nothing to show: initialization completes, every load fails with no fill and every
// show fails. It never reports a loaded ad or a completed show, so it unlocks nothing.
package com.unity3d.ads

import android.app.Activity
import android.content.Context

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(adUnitId: String)
    fun onUnityAdsFailedToLoad(adUnitId: String, error: UnityAds.UnityAdsLoadError, message: String)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(adUnitId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onUnityAdsShowStart(adUnitId: String)
    fun onUnityAdsShowClick(adUnitId: String)
    fun onUnityAdsShowComplete(adUnitId: String, finishState: UnityAds.UnityAdsShowCompletionState)
}

class UnityAdsShowOptions

object UnityAds {
    enum class UnityAdsInitializationError
    enum class UnityAdsLoadError { NO_FILL }
    enum class UnityAdsShowError { NOT_READY }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    /**
     * The listener is called at once on the caller's thread and gameId and testMode are ignored,
     * unlike the SDK, which reports initialization asynchronously.
     */
    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener) {
        listener.onInitializationComplete()
    }

    fun load(adUnitId: String, listener: IUnityAdsLoadListener) {
        listener.onUnityAdsFailedToLoad(adUnitId, UnityAdsLoadError.NO_FILL, "No ad to show")
    }

    fun show(activity: Activity, adUnitId: String, options: UnityAdsShowOptions, listener: IUnityAdsShowListener) {
        listener.onUnityAdsShowFailure(adUnitId, UnityAdsShowError.NOT_READY, "No ad loaded")
    }
}
