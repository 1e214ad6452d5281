/*
 * Drives MainActivity under Robolectric through its address field, its WebView client, the back
 * dispatcher and its ad-listener methods, then checks the loaded URL, the switch and unlock
 * button, intercepted responses, injected script and the stored unlock expiry. View helpers fetch
 * widgets by id, and the WebView's Robolectric shadow records loads, reloads, goBack calls and
 * evaluated JavaScript for the assertions. Unlock state lives in the activity's preferences, so it
 * carries from one launch to the next within a test. The ad tests report a load before any show
 * result, as watchAd does.
 */
package com.example.glimpse

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Each test starts MainActivity as Android does. Where a job sits behind the rewarded ad, the test
 * plays the ad service's part by calling the activity's own listener methods.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Ad unit id passed to every listener call the tests make.
     */
    private val rewarded = "Rewarded_Android"
    /**
     * Preference key for the unlock expiry in epoch milliseconds; the expiry helper reads 0 when
     * it was never written.
     */
    private val expiryKey = "ad_block_unlocked_until"

    /**
     * setup() runs the lifecycle through resume and visible, so the layout and the WebView client
     * exist before any helper reads them.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private val MainActivity.webView get() = findViewById<WebView>(R.id.webview)
    /**
     * The shadow exposes lastLoadedUrl, reloadInvocations, goBackInvocations and
     * lastEvaluatedJavascript, which stand in for real page loads in the assertions.
     */
    private val MainActivity.web get() = shadowOf(webView)
    private val MainActivity.adBlockSwitch get() = findViewById<SwitchCompat>(R.id.ad_block_switch)
    private val MainActivity.unlockButton get() = findViewById<Button>(R.id.unlock_ad_block_button)
    /**
     * getPreferences names its file after the activity class, so a second launch of MainActivity
     * reads what the first one stored.
     */
    private val MainActivity.expiry get() = getPreferences(Context.MODE_PRIVATE).getLong(expiryKey, 0L)

    /**
     * Types into the address field and clicks load, the path a user takes, so trimming and scheme
     * handling are the activity's own.
     */
    private fun MainActivity.go(text: String) {
        findViewById<EditText>(R.id.url_input).setText(text)
        findViewById<Button>(R.id.load_url_button).performClick()
    }

    /**
     * A main-frame GET with no headers; both intercept and the load-error test build their
     * requests here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls the activity's client directly: null means the request goes to the network, a response
     * means it was blocked.
     */
    private fun MainActivity.intercept(url: String) =
        web.webViewClient.shouldInterceptRequest(webView, request(url))

    /**
     * Fires page-finished and returns the last script evaluated; null means the activity has
     * evaluated no script at all so far.
     */
    private fun MainActivity.finishPage(): String? {
        web.webViewClient.onPageFinished(webView, "https://example.com/")
        return web.lastEvaluatedJavascript
    }

    /**
     * Reporting a load first enables the unlock button, as before a real show.
     */
    private fun MainActivity.watchAd(state: UnityAdsShowCompletionState) {
        onUnityAdsAdLoaded(rewarded)
        onUnityAdsShowComplete(rewarded, state)
    }

    /**
     * Locked means switch off and disabled, unlock button visible, and a known ad host passed
     * through with null.
     */
    private fun MainActivity.assertLocked() {
        assertFalse(adBlockSwitch.isChecked)
        assertFalse(adBlockSwitch.isEnabled)
        assertEquals(View.VISIBLE, unlockButton.visibility)
        assertNull(intercept("https://ad.doubleclick.net/x.js"))
    }

    @Test
    fun launchShowsStartPageLocked() {
        val activity = launch()

        assertEquals("https://www.google.com", activity.findViewById<EditText>(R.id.url_input).text.toString())
        // lastLoadedUrl proves the start page was actually loaded, not only written into the
        // field.
        assertEquals("https://www.google.com", activity.web.lastLoadedUrl)
        activity.assertLocked()
        // The stand-in ad service delivers no ad, so the unlock button stays disabled.
        assertFalse(activity.unlockButton.isEnabled)
    }

    @Test
    fun goLoadsTrimmedAddressWithHttps() {
        val activity = launch()

        activity.go("  example.com/page  ")

        assertEquals("https://example.com/page", activity.web.lastLoadedUrl)
    }

    @Test
    fun goKeepsHttpAndIgnoresBlankInput() {
        val activity = launch()

        activity.go("http://example.org")
        assertEquals("http://example.org", activity.web.lastLoadedUrl)

        // Input that is blank once trimmed leaves lastLoadedUrl at the previous address, so
        // nothing was loaded.
        activity.go("   ")
        assertEquals("http://example.org", activity.web.lastLoadedUrl)
    }

    @Test
    fun mainFrameLoadErrorIsLogged() {
        val activity = launch()
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host lookup failed"
        }

        // request() reports a main frame, the case whose error the test expects to be logged under
        // the activity's tag at error level.
        activity.web.webViewClient.onReceivedError(activity.webView, request("https://nowhere.test/"), error)

        assertTrue(ShadowLog.getLogsForTag("MainActivity").any {
            it.type == Log.ERROR && it.msg.contains("host lookup failed")
        })
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        val activity = launch()
        // The pushed entries let the first back press go back in history instead of finishing.
        activity.web.pushEntryToHistory("https://example.com/")
        activity.web.pushEntryToHistory("https://example.com/next")

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // With going back ruled out, the next press must finish the activity.
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun completedRewardedAdUnlocksForADay() {
        val activity = launch()
        activity.onUnityAdsAdLoaded(rewarded)
        assertTrue(activity.unlockButton.isEnabled)
        // Counts taken before the show, so the later comparison sees only the reload the unlock
        // causes.
        val reloads = activity.web.reloadInvocations
        val before = System.currentTimeMillis()

        activity.onUnityAdsShowComplete(rewarded, UnityAdsShowCompletionState.COMPLETED)

        // One day is 86,400,000 ms; the expiry must fall between before + day and now + day,
        // bracketing the moment it was stored.
        val day = 24 * 60 * 60 * 1000L
        assertTrue(activity.expiry in before + day..System.currentTimeMillis() + day)
        assertTrue(activity.adBlockSwitch.isChecked)
        assertTrue(activity.adBlockSwitch.isEnabled)
        assertEquals(View.GONE, activity.unlockButton.visibility)
        assertTrue(activity.web.reloadInvocations > reloads)
    }

    @Test
    fun unfinishedOrFailedShowUnlocksNothing() {
        val activity = launch()

        // A skipped ad counts as not watched.
        activity.watchAd(UnityAdsShowCompletionState.SKIPPED)
        activity.assertLocked()

        // Reloaded first, so the failure hits a loaded ad; the expiry must stay unwritten, the
        // default 0.
        activity.onUnityAdsAdLoaded(rewarded)
        activity.onUnityAdsShowFailure(rewarded, UnityAdsShowError.NOT_READY, "failed")
        activity.assertLocked()
        assertEquals(0L, activity.expiry)
    }

    @Test
    fun failedLoadDisablesUnlockButton() {
        val activity = launch()
        activity.onUnityAdsAdLoaded(rewarded)

        // A failed load after a successful one must disable the button again.
        activity.onUnityAdsFailedToLoad(rewarded, UnityAdsLoadError.NO_FILL, "no fill")

        assertFalse(activity.unlockButton.isEnabled)
    }

    @Test
    fun switchTurnsBlockingOffAndOnWhileUnlocked() {
        val activity = launch()
        activity.watchAd(UnityAdsShowCompletionState.COMPLETED)
        val reloads = activity.web.reloadInvocations

        // Setting isChecked runs the activity's change listener as a user toggle would; turning
        // blocking off also reloads the page.
        activity.adBlockSwitch.isChecked = false
        assertNull(activity.intercept("https://ad.doubleclick.net/x.js"))
        assertTrue(activity.web.reloadInvocations > reloads)

        activity.adBlockSwitch.isChecked = true
        assertEquals(200, activity.intercept("https://ad.doubleclick.net/x.js")?.statusCode)
    }

    @Test
    fun switchRefusesToTurnOnWhileLocked() {
        val activity = launch()

        // While locked, the attempt to check the switch must be undone.
        activity.adBlockSwitch.isChecked = true

        activity.assertLocked()
    }

    @Test
    fun blocksAdHostsAndAdUrlPatternsWhileOn() {
        val activity = launch()
        activity.watchAd(UnityAdsShowCompletionState.COMPLETED)

        // A criteo subdomain counts as an ad host; the block reply is an empty 200 text/plain body
        // with a wildcard CORS header, so read() returns -1 at once.
        val response = activity.intercept("https://static.x.criteo.com/tag.js")!!
        assertEquals("text/plain", response.mimeType)
        assertEquals(200, response.statusCode)
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals(-1, response.data.read())

        // A pagead path on an ordinary host is blocked by its URL, while the same path on
        // youtube.com must pass.
        assertEquals(200, activity.intercept("https://cdn.example.com/pagead/show_ads.js")?.statusCode)
        assertNull(activity.intercept("https://www.youtube.com/pagead/conversion"))
        assertNull(activity.intercept("https://example.com/index.html"))
    }

    @Test
    fun nothingBlockedOrInjectedWhileOff() {
        val activity = launch()

        // Right after launch blocking is off, so neither interception nor injection happens.
        assertNull(activity.intercept("https://cdn.example.com/pagead/show_ads.js"))
        assertNull(activity.finishPage())
    }

    @Test
    fun finishedPageGetsAdRemovalScriptWhileOn() {
        val activity = launch()
        activity.watchAd(UnityAdsShowCompletionState.COMPLETED)

        // Only the hideAdElements name is checked, not the rest of the script.
        assertTrue(activity.finishPage()!!.contains("hideAdElements"))
    }

    @Test
    fun unlockSurvivesRestart() {
        // This first activity is thrown away; only its stored expiry reaches the restarted one.
        launch().watchAd(UnityAdsShowCompletionState.COMPLETED)

        val restarted = launch()

        assertTrue(restarted.adBlockSwitch.isEnabled)
        assertEquals(View.GONE, restarted.unlockButton.visibility)
    }

    @Test
    fun passedExpiryLocksAndTurnsBlockingOff() {
        val activity = launch()
        activity.watchAd(UnityAdsShowCompletionState.COMPLETED)
        // commit() writes at once, putting the expiry 1 ms in the past.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putLong(expiryKey, System.currentTimeMillis() - 1).commit()

        // The show failure serves as the next event after which the activity must notice the
        // passed expiry.
        activity.onUnityAdsShowFailure(rewarded, UnityAdsShowError.NOT_READY, "failed")

        activity.assertLocked()
        assertNull(activity.finishPage())
    }
}
