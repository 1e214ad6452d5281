/*
 * Runs a one-screen browser whose ad filter can be switched on only while a rewarded-ad unlock is
 * still valid. Watching a rewarded ad to the end, reported through the Unity Ads listener
 * callbacks, writes an expiry time into the activity's preferences. isAdBlockUnlocked compares
 * that time with the clock, and updateAdBlockUI keeps the switch, the unlock button and
 * adBlockingEnabled in line with it. While blocking is on, the WebViewClient answers matching
 * requests with an empty body and injects a hiding script after each page load. Changing the
 * switch reloads the page so the new state applies.
 */
package com.example.glimpse

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

/**
 * The activity implements all three Unity Ads listener interfaces, so it passes itself as the
 * callback to initialize, load and show.
 */
class MainActivity : AppCompatActivity(), IUnityAdsInitializationListener, IUnityAdsLoadListener,
    IUnityAdsShowListener {

    private lateinit var webView: WebView
    private lateinit var urlInput: EditText
    private lateinit var loadUrlButton: Button
    private lateinit var adBlockSwitch: SwitchCompat
    private lateinit var unlockAdBlockButton: Button

    /**
     * Marked volatile because shouldInterceptRequest reads it on a WebView background thread,
     * while the UI thread writes it.
     */
    @Volatile private var adBlockingEnabled = false
    /**
     * Set only by onUnityAdsAdLoaded for the rewarded unit and cleared after a show completes or
     * fails or a load fails; it decides whether the unlock button shows the ad or first requests a
     * new load.
     */
    private var isRewardedAdLoaded = false

    // IMPORTANT: REPLACE with YOUR actual Game ID from Unity Dashboard
    private val unityGameID = "YOUR_UNITY_GAME_ID"
    private val testMode = false // Set to 'true' for development/testing with Unity Ads, 'false' for production

    // IMPORTANT: REPLACE with YOUR actual Rewarded Ad Placement ID from Unity Dashboard
    // This often matches your Unity Ads Ad Unit ID, e.g., "Rewarded_Android"
    private val rewardedAdUnitId = "Rewarded_Android"

    // Duration for ad block unlock (1 day in milliseconds)
    private val adBlockDurationMillis = TimeUnit.DAYS.toMillis(1)

    // Key for SharedPreferences to save ad block unlock status
    private val AD_BLOCK_UNLOCK_KEY = "ad_block_unlocked_until"

    private val TAG = "MainActivity"

    /**
     * Matched by substring against the request host, so a subdomain of an entry is blocked, and so
     * is any host whose name merely contains an entry's text.
     */
    private val adHosts = setOf(
        "ad.doubleclick.net",
        "ad-g.doubleclick.net",
        "adservice.google.com",
        "googleads.g.doubleclick.net",
        "pubads.g.doubleclick.net",
        "securepubads.g.doubleclick.net",
        "pagead2.googlesyndication.com",
        "admob.com",
        "app-measurement.com",
        "analytics.google.com",
        "adcolony.com",
        "applovin.com",
        "vungle.com",
        "unityads.unity3d.com",
        "mopub.com",
        "chartboost.com",
        "inmobi.com",
        "advertising.com",
        "smartadserver.com",
        "adsrvr.org",
        "openx.net",
        "criteo.com",
        "taboola.com",
        "outbrain.com",
        "revcontent.com",
        "rubiconproject.com",
        "media.net",
        "amazon-adsystem.com",
        "yieldmo.com",
        "sharethrough.com",
        "scorecardresearch.com",
        "quantserve.com",
        "comscore.com",
        "googletagmanager.com",
        "mixpanel.com",
        "optimizely.com",
        "flurry.com",
        "crashlytics.com",
        "localytics.com",
        "segment.com"
    )

    /**
     * Hides matching elements through inline styles marked important rather than removing them,
     * and skips any element inside the player container or a thumbnail. The interval reruns the
     * scan every 500 ms until the page is reloaded or left.
     */
    private val adRemovalJs = """
        (function() {
            function hideAdElements() {
                const selectors = [
                    // Very specific YouTube ad containers, avoid general selectors that might hit video player
                    '.video-ads', '.ytp-ad-module', '.ytp-ad-player-overlay',
                    '.ytp-ad-image-overlay', '.ytp-ad-text-overlay',
                    'ytd-ad-slot-renderer', 'ytd-promoted-sparkles-web-renderer',
                    '#player-ads', '#masthead-ad', '#watch7-sidebar-ads',
                    'div[data-layer-id="ad-slot-layer"]',

                    // More general but usually safe ad selectors for other sites
                    'ins.adsbygoogle', '[id^="google_ads"]', '[class*="ad-container"]',
                    '[class*="ad-wrapper"]', '[class*="ad-placement"]',
                    '[data-ad-slot]', '[data-ad-client]'
                ];
                document.querySelectorAll(selectors.join(', ')).forEach(el => {
                    // Only hide if the element is not the main video player itself or a critical thumbnail
                    if (!el.closest('#player-container') && !el.closest('ytd-thumbnail')) {
                        el.style.setProperty('display', 'none', 'important');
                        el.style.setProperty('visibility', 'hidden', 'important');
                        el.style.setProperty('width', '0px', 'important');
                        el.style.setProperty('height', '0px', 'important');
                    }
                });
            }
            
            hideAdElements();
            // Run repeatedly to catch dynamically loaded ads
            setInterval(hideAdElements, 500);
        })();
    """.trimIndent()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate so it can take over the
        // starting theme.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Handle edge-to-edge padding
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root view by the system bar sizes so content drawn edge to edge is not
            // hidden under the status or navigation bar.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        webView = findViewById(R.id.webview)
        urlInput = findViewById(R.id.url_input)
        loadUrlButton = findViewById(R.id.load_url_button)
        adBlockSwitch = findViewById(R.id.ad_block_switch)
        unlockAdBlockButton = findViewById(R.id.unlock_ad_block_button)

        // --- Initialize Unity Ads SDK ---
        UnityAds.initialize(this, unityGameID, testMode, this)

        // --- Set up UI interactions ---
        adBlockSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !isAdBlockUnlocked()) {
                // If user tries to turn it on but it's locked, revert the switch
                adBlockSwitch.isChecked = false
                // Setting the switch back to false fires this listener again with false, which
                // runs the other branch and clears adBlockingEnabled.
                Log.d(TAG, "Ad block is locked. Please watch a rewarded ad to unlock.")
            } else {
                adBlockingEnabled = isChecked
                // The filter and the script apply only to loads that happen after the flag
                // changes, so the current page is fetched again.
                webView.reload() // Reload page to apply ad blocking/unblocking
                updateAdBlockUI() // Update UI based on current state
            }
        }

        // When the unlock is still valid, this button is already hidden by updateAdBlockUI, so the
        // second branch is reached only if the unlock expired after the last UI update.
        unlockAdBlockButton.setOnClickListener {
            if (!isAdBlockUnlocked()) {
                loadAndShowRewardedAd()
            } else {
                Log.d(TAG, "Ad block is already unlocked.")
            }
        }

        // Runs before Unity Ads has reported anything, so in the locked state it requests a load
        // and leaves the button disabled until onUnityAdsAdLoaded enables it.
        updateAdBlockUI() // Initial UI update on launch

        // WebView settings
        val webSettings: WebSettings = webView.settings
        // Needed for the script that onPageFinished injects.
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.domStorageEnabled = true

        // IMPORTANT: Setup WebViewClient to intercept requests and inject JS
        webView.webViewClient = object : WebViewClient() {
            // WebView calls this off the UI thread for every resource, the main page included.
            // Returning null through super lets the request go to the network.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url
                if (adBlockingEnabled && url != null) {
                    val urlString = url.toString()
                    // A URL with no host becomes an empty string, so none of the host checks below
                    // match it.
                    val host = url.host ?: ""

                    // --- Comprehensive Ad Blocking Rules ---

                    if (host.contains("youtube.com") || host.contains("googlevideo.com")) {
                        // For YouTube, we rely on JS injection to hide ads.
                        return super.shouldInterceptRequest(view, request) // Allow all YouTube video requests, rely on JS to hide banner
                    }

                    // 1. Block known ad/tracking domains
                    val blocked = adHosts.any { host.contains(it) }
                    // A host listed in adHosts is answered here, and the path checks below are not
                    // reached.
                    if (blocked) {
                        Log.d(TAG, "BLOCKING AD RESOURCE: $url")
                        val headers = mutableMapOf<String, String>()
                        headers["Access-Control-Allow-Origin"] = "*"
                        // An empty 200 reply with a wildcard CORS header lets the page's own
                        // cross-origin requests succeed with no content, rather than fail.
                        return WebResourceResponse(
                            "text/plain", "utf-8", 200, "OK",
                            headers, ByteArrayInputStream("".toByteArray())
                        )
                    }

                    // 2. Block common ad-related URL patterns regardless of host (more aggressive, use with care)
                    // This will catch things hosted on general CDNs but still are ads.
                    if (urlString.contains("/pagead/") ||
                        urlString.contains("/doubleclick/") ||
                        urlString.contains("googlead.") ||
                        urlString.contains("googlesyndication.")
                    ) {
                        Log.d(TAG, "BLOCKING AD RESOURCE: $url")
                        val headers = mutableMapOf<String, String>()
                        headers["Access-Control-Allow-Origin"] = "*"
                        return WebResourceResponse(
                            "text/plain", "utf-8", 200, "OK",
                            headers, ByteArrayInputStream("".toByteArray())
                        )
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Injection happens on every finished load while blocking is on. After the switch
                // is turned off, the reload drops any script injected earlier.
                if (adBlockingEnabled) {
                    Log.d(TAG, "Injecting ad removal JS for URL: $url")
                    view?.evaluateJavascript(adRemovalJs, null)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only errors for the top-level page are logged. Failed subresources, blocked ones
                // included, are not.
                if (request?.isForMainFrame == true) {
                    Log.e(TAG, "WebView MAIN FRAME Error: ${error?.errorCode} - ${error?.description} for URL: ${request.url}")
                }
            }
        }

        // Load initial URL
        val initialUrl = "https://www.google.com" // Start with Google or YouTube for testing
        urlInput.setText(initialUrl)
        // Loads before the Unity Ads callbacks arrive, so the first page may load with blocking
        // off even if an unlock is still valid from an earlier session.
        webView.loadUrl(initialUrl)

        // Button click listener to load the URL
        loadUrlButton.setOnClickListener {
            var urlToLoad = urlInput.text.toString().trim()
            if (urlToLoad.isNotBlank()) {
                if (!urlToLoad.startsWith("http://") && !urlToLoad.startsWith("https://")) {
                    urlToLoad = "https://$urlToLoad"
                }
                webView.loadUrl(urlToLoad)
            }
        }

        // Handle back button for WebView navigation
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history and closes the activity only when there is
                // no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish() // Exit the app if no more history
                }
            }
        })
    }

    // --- Unity Ads Listener Implementations ---
    override fun onInitializationComplete() {
        Log.d(TAG, "Unity Ads Initialization Complete")
        // Starts loading the rewarded ad at once, so the unlock button can be enabled as soon as
        // onUnityAdsAdLoaded arrives.
        UnityAds.load(rewardedAdUnitId, this)
        updateAdBlockUI() // Ensure UI is correct after init
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
        Log.e(TAG, "Unity Ads Initialization Failed: $error - $message")
        updateAdBlockUI() // Still update UI, even if init failed
    }

    override fun onUnityAdsAdLoaded(adUnitId: String) {
        Log.d(TAG, "Unity Ads Ad Loaded: $adUnitId")
        // Callbacks for other ad units do not change the rewarded-ad state.
        if (adUnitId == rewardedAdUnitId) {
            isRewardedAdLoaded = true
            unlockAdBlockButton.isEnabled = true
        }
    }

    override fun onUnityAdsFailedToLoad(adUnitId: String, error: UnityAds.UnityAdsLoadError, message: String) {
        Log.e(TAG, "Unity Ads Failed to Load: $adUnitId - $error - $message")
        if (adUnitId == rewardedAdUnitId) {
            isRewardedAdLoaded = false
            unlockAdBlockButton.isEnabled = false
        }
    }

    override fun onUnityAdsShowStart(adUnitId: String) {
        Log.d(TAG, "Unity Ads Show Start: $adUnitId")
    }

    override fun onUnityAdsShowClick(adUnitId: String) {
        Log.d(TAG, "Unity Ads Show Click: $adUnitId")
    }

    override fun onUnityAdsShowComplete(adUnitId: String, finishState: UnityAds.UnityAdsShowCompletionState) {
        Log.d(TAG, "Unity Ads Show Complete: $adUnitId - Finish State: $finishState")
        if (adUnitId == rewardedAdUnitId) {
            // A shown ad cannot be shown again, so the flag is cleared whatever the finish state.
            isRewardedAdLoaded = false
        }
        // Only a fully watched ad unlocks blocking. A skipped ad just leads to the reload below.
        if (finishState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            unlockAdBlockFeature()
            Log.d(TAG, "Ad Block feature unlocked for 1 day!")
        } else {
            Log.d(TAG, "Ad Block not unlocked: Ad not completed.")
        }
        // Queues the next ad so the button can work again once the day-long unlock runs out.
        UnityAds.load(rewardedAdUnitId, this) // Load the next ad
        updateAdBlockUI()
    }

    override fun onUnityAdsShowFailure(adUnitId: String, error: UnityAds.UnityAdsShowError, message: String) {
        Log.e(TAG, "Unity Ads Show Failure: $adUnitId - $error - $message")
        if (adUnitId == rewardedAdUnitId) {
            isRewardedAdLoaded = false
        }
        UnityAds.load(rewardedAdUnitId, this) // Try to load again
        updateAdBlockUI()
    }

    private fun loadAndShowRewardedAd() {
        // If no ad is ready, the button is disabled until the requested load reports success.
        if (isRewardedAdLoaded) {
            UnityAds.show(this, rewardedAdUnitId, UnityAdsShowOptions(), this)
        } else {
            Log.d(TAG, "Rewarded Ad not loaded yet. Trying to load...")
            UnityAds.load(rewardedAdUnitId, this)
            unlockAdBlockButton.isEnabled = false
        }
    }

    private fun unlockAdBlockFeature() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            // Stores an absolute expiry time, the current time plus 86,400,000 ms, so the unlock
            // survives restarts and runs out on its own.
            putLong(AD_BLOCK_UNLOCK_KEY, System.currentTimeMillis() + adBlockDurationMillis)
            apply()
        }
        adBlockingEnabled = true
        // This comes after the preference write, so the switch listener sees a valid unlock and
        // keeps the switch on rather than turning it back off.
        adBlockSwitch.isChecked = true
        webView.reload() // Reload page to apply ad blocking
        updateAdBlockUI()
    }

    private fun isAdBlockUnlocked(): Boolean {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val unlockedUntil = sharedPref.getLong(AD_BLOCK_UNLOCK_KEY, 0L)
        // With no stored value the default is 0, so the check is false and the feature starts
        // locked.
        return System.currentTimeMillis() < unlockedUntil
    }

    private fun updateAdBlockUI() {
        val unlocked = isAdBlockUnlocked()
        // The switch can be used only while unlocked, and the unlock button is shown only while
        // locked.
        adBlockSwitch.isEnabled = unlocked
        unlockAdBlockButton.visibility = if (unlocked) View.GONE else View.VISIBLE
        if (unlocked) {
            // The switch follows adBlockingEnabled here rather than the other way round, so an
            // unlock that is valid when the app starts still leaves blocking off until the user
            // turns it on.
            adBlockSwitch.isChecked = adBlockingEnabled
            val sharedPref = getPreferences(Context.MODE_PRIVATE)
            val unlockedUntil = sharedPref.getLong(AD_BLOCK_UNLOCK_KEY, 0L)
            val remainingMillis = unlockedUntil - System.currentTimeMillis()
            // For example, 5,400,000 ms left gives 1 hour, and 90 minutes modulo 60 gives 30, so
            // the log reads "1h 30m".
            val remainingHours = TimeUnit.MILLISECONDS.toHours(remainingMillis)
            val remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis) % 60
            Log.d(TAG, "Ad block unlocked for: ${remainingHours}h ${remainingMinutes}m")
        } else {
            adBlockSwitch.isChecked = false
            // When the unlock has run out, blocking is forced off even if the switch was on.
            adBlockingEnabled = false
            Log.d(TAG, "Ad block is currently locked.")
            // Each locked-state refresh with no ad ready asks for a new load, and the button stays
            // disabled until that load succeeds.
            if (!isRewardedAdLoaded) {
                UnityAds.load(rewardedAdUnitId, this)
            }
            unlockAdBlockButton.isEnabled = isRewardedAdLoaded
        }
    }
}
