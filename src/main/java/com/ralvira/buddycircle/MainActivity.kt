/*
 * Hosts the web app in a full-screen WebView and connects it to Android features: deep links,
 * runtime permissions, file uploads, downloads, call audio and Picture-in-Picture. onCreate builds
 * a FrameLayout with the WebView under an offline overlay and a splash overlay, configures the
 * WebView, then loads a URL resolved from the launching intent. Web pages reach native code
 * through the BuddyNative JavaScript interface, whose methods hop to the UI thread for anything
 * that touches views, the window, audio or activities. Requests that need a user answer (media and
 * location permissions, file picking) park their WebView callback in a pending field, launch an
 * activity-result contract, and complete that callback in the result handler. Call state reported
 * by the web drives screen-on, audio routing and automatic Picture-in-Picture when the user leaves
 * the app.
 */
package com.ralvira.buddycircle

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.ralvira.buddycircle.data.PermissionManager
import com.ralvira.buddycircle.service.BuddyBackgroundService
import com.ralvira.buddycircle.service.BuddyRingtonePlayer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * These views are assigned in onCreate before configureWebView wires any client, so every
     * WebView callback sees them initialized.
     */
    private lateinit var webView: WebView
    private lateinit var splashOverlay: LinearLayout
    private lateinit var offlineOverlay: LinearLayout
    private lateinit var rootContainer: FrameLayout
    /**
     * Holds the WebView's upload callback between onShowFileChooser and the chooser result; it is
     * nulled as soon as it is answered, or answered with null when a newer chooser replaces it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null while a page element is shown fullscreen; onShowCustomView uses it to refuse a
     * second view and the back handler uses it to close the current one first.
     */
    private var customFullscreenView: View? = null
    private var customFullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Media request waiting on the system permission dialog; runtimePermissionsLauncher's result
     * handler grants or denies it, then clears it.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Callback and origin are set and cleared together; the result handler invokes the callback
     * with the stored origin.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null
    /**
     * FileProvider URI the camera app writes into; used as the upload result when the chooser
     * returns OK without data, and cleared on every chooser result.
     */
    private var pendingCameraPhotoUri: Uri? = null
    /**
     * Flips once, on the first finished page, so the splash fade runs a single time even as later
     * pages load.
     */
    private var initialLoadDone = false

    // ── Call mode ─────────────────────────────────────────────────────────────
    // Set by the web layer (via BuddyNativeBridge.setCallAudioMode) when a
    // call starts and ends. Drives automatic entry to system
    // Picture-in-Picture when the user leaves the app mid-call.
    private var isInActiveCall = false
    /**
     * When true, the js side asked us to resize the webview when the
     * soft-keyboard opens. Chat detail URLs are always resized; everywhere
     * else the keyboard OVERLAYS the webview unless this flag is set.
     */
    private var allowKeyboardResize = false

    /**
     * Shared by every runtime permission request in this class: the startup check, web media
     * requests, geolocation prompts and requestAllPermissions. The handler ignores the returned
     * map, re-reads each permission, and settles whichever pending WebView request or geolocation
     * callback exists. It is a property initializer because AndroidX requires result contracts to
     * be registered before the activity is started.
     */
    private val runtimePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        pendingWebPermissionRequest?.let { request ->
            val granted = request.resources.filter { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        PermissionManager.isGranted(this, Manifest.permission.CAMERA)
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        PermissionManager.isGranted(this, Manifest.permission.RECORD_AUDIO)
                    else -> true
                }
            }
            // granted keeps only resources whose permission is now held; resources not tied to
            // camera or microphone pass through. Example: video plus audio requested and only the
            // microphone allowed grants just the audio resource; with neither allowed the list is
            // empty and the request is denied.
            if (granted.isNotEmpty()) request.grant(granted.toTypedArray()) else request.deny()
            pendingWebPermissionRequest = null
        }
        pendingGeoCallback?.let { callback ->
            val allowed = PermissionManager.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionManager.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Either fine or coarse location counts as allowed; the third argument true asks
            // WebView to remember the answer for this origin.
            callback.invoke(pendingGeoOrigin, allowed, true)
            pendingGeoCallback = null
            pendingGeoOrigin = null
        }
        // After any permission result, a saved user triggers saveUserAndStart again, the same call
        // made near the end of onCreate.
        BuddyBackgroundService.getSavedUserId(this)?.let { userId ->
            BuddyBackgroundService.saveUserAndStart(this, userId)
        }
    }

    /**
     * Turns the chooser result from onShowFileChooser into the Uri array the upload callback
     * expects; returns at once if no callback is waiting.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileUploadCallback ?: return@registerForActivityResult
        // Cleared before answering so a later chooser never reuses an answered callback.
        fileUploadCallback = null
        val uris = mutableListOf<Uri>()
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val clipData = intent?.clipData
            val data = intent?.data
            when {
                // Multiple selection arrives in clipData and takes priority over data; when
                // neither is present, the FileProvider URI from createCameraImageIntent is used,
                // which covers an image capture that wrote to EXTRA_OUTPUT.
                clipData != null && clipData.itemCount > 0 -> {
                    for (index in 0 until clipData.itemCount) {
                        clipData.getItemAt(index).uri?.let { uris.add(it) }
                    }
                }
                data != null -> uris.add(data)
                pendingCameraPhotoUri != null -> uris.add(pendingCameraPhotoUri!!)
            }
        }
        pendingCameraPhotoUri = null
        // An empty list, from a cancel or a result with no URIs, is reported as null, which tells
        // the page nothing was picked.
        callback.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
    }

    /**
     * Builds the view tree in code, wires the WebView, asks for missing permissions and loads the
     * first URL; the views must exist before configureWebView and setupBackNavigation, since both
     * capture them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ── Allow this activity to appear OVER the lock screen ──────────
        // When the user taps the incoming-call full-screen notification,
        // the activity has to be shown on top of the keyguard and wake
        // the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // The bars share the page background colour; with setDecorFitsSystemWindows(false) content
        // draws behind them, so the insets listener below supplies padding instead.
        window.statusBarColor = Color.parseColor("#0D1117")
        window.navigationBarColor = Color.parseColor("#0D1117")
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Ensure notification channels exist before any incoming call can land
        BuddyBackgroundService.ensureChannels(this)

        rootContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0D1117"))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#0D1117"))
            overScrollMode = WebView.OVER_SCROLL_NEVER
        }
        // Pad for system bars (status/nav) and, when allowed, for the soft
        // keyboard. Counting the IME inset into the bottom padding makes
        // bottom-anchored elements in the web view sit just above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The keyboard is overlaid by default. Only resize the webview when
            // the web side opted in or the chat detail screen is open (so the
            // body text input stays visible).
            val imeAllowed = allowKeyboardResize || isChatDetailUrl(webView.url)
            // Example: a system bar bottom of 48 px and a keyboard bottom of 900 px give 900 when
            // resizing is allowed and 48 otherwise; maxOf keeps the nav-bar inset when the
            // keyboard is closed and ime.bottom is 0.
            val imeBottom = if (imeAllowed) maxOf(systemBars.bottom, ime.bottom) else systemBars.bottom
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, imeBottom)
            insets
        }
        splashOverlay = createSplashOverlay()
        offlineOverlay = createOfflineOverlay()

        // Order sets stacking: later children draw on top, so the splash covers the offline
        // overlay, which covers the WebView.
        rootContainer.addView(webView)
        rootContainer.addView(offlineOverlay)
        rootContainer.addView(splashOverlay)
        setContentView(rootContainer)

        configureWebView()
        setupBackNavigation()

        // Asks up front for any permission PermissionManager reports missing; the shared result
        // handler then restarts the background service for a saved user.
        val missing = PermissionManager.getMissingPermissions(this)
        if (missing.isNotEmpty()) runtimePermissionsLauncher.launch(missing)
        BuddyBackgroundService.getSavedUserId(this)?.let { userId ->
            BuddyBackgroundService.saveUserAndStart(this, userId)
        }
        // Launched by tapping the call notification: stop the ringtone and
        // remove the call notification.
        intent?.let {
            if (it.getBooleanExtra(EXTRA_FROM_CALL_NOTIF, false)) {
                BuddyRingtonePlayer.stop()
                BuddyBackgroundService.cancelCallNotification(this)
            }
        }
        // A deep link from the intent wins; with none, or one that resolves to a foreign host, the
        // app home URL loads.
        val initialUrl = resolveDeepLinkUrl(intent) ?: "https://app.webhost.example"
        webView.loadUrl(initialUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this launch rather than the
        // first one.
        setIntent(intent)
        // App already running: stop the ringtone and remove the call
        // notification when opened from it.
        if (intent.getBooleanExtra(EXTRA_FROM_CALL_NOTIF, false)) {
            BuddyRingtonePlayer.stop()
            BuddyBackgroundService.cancelCallNotification(this)
        }
        // With no usable deep link the current page is kept instead of being reloaded.
        val url = resolveDeepLinkUrl(intent) ?: return
        webView.loadUrl(url)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // When the user hits Home / Recents while on a call (or on the call
        // URL itself), enter system Picture-in-Picture mode so the OS floats
        // our video feed on top of other apps.
        //
        // We check both:
        //   • `isInActiveCall` — set via the bridge's setCallAudioMode.
        //   • the current URL containing /call/ or livekit — for the window
        //     where the bridge flag hasn't been set yet.
        val onCallUrl = webView.url?.let { u ->
            u.contains("/call/") || u.contains("livekit")
        } ?: false
        if (isInActiveCall || onCallUrl) enterSystemPiPMode()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // No-op: the WebView stays attached either way.
    }

    /**
     * Requests a portrait 9:16 window; runCatching absorbs the exception enterPictureInPictureMode
     * throws when the device or activity does not support PiP.
     */
    private fun enterSystemPiPMode() {
        runCatching {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16)) // mobile-call ratio
                .build()
            enterPictureInPictureMode(params)
        }
    }

    /**
     * Examples: /chat/42 and /chat/42/history return true; /chat and /chat/ return false because
     * the path must be longer than the six-character prefix. A null, blank or unparseable URL
     * returns false.
     */
    private fun isChatDetailUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val path = runCatching { Uri.parse(url).path.orEmpty() }.getOrDefault("")
        // Match /chat/:id or /chat/:id/history etc., but NOT /chat itself
        // (the chats list view has no text input and shouldn't resize).
        return path.startsWith("/chat/") && path.length > "/chat/".length
    }

    /**
     * Tries the trimmed EXTRA_OPEN_URL string first, then the intent's data URI; if the extra
     * resolves to null, such as an https link on a foreign host, the data URI is still tried.
     * Returns null when neither yields an app URL.
     */
    private fun resolveDeepLinkUrl(intent: Intent?): String? {
        intent?.getStringExtra(EXTRA_OPEN_URL)?.takeIf { it.isNotBlank() }?.let { raw ->
            resolveAppUrl(Uri.parse(raw.trim()))?.let { return it }
        }
        val uri = intent?.data ?: return null
        return resolveAppUrl(uri)
    }

    private fun resolveAppUrl(uri: Uri): String? {
        return when (uri.scheme?.lowercase(Locale.US)) {
            null -> {
                val relative = uri.toString()
                "https://app.webhost.example" + if (relative.startsWith("/")) relative else "/$relative"
            }
            "buddycircle", "web+buddycircle" -> {
                val path = uri.path.orEmpty()
                val query = uri.query?.let { "?$it" }.orEmpty()
                "https://app.webhost.example" + path.let { if (it.startsWith("/")) it else "/$it" } + query
            }
            "http", "https" -> if (isAppHost(uri.host)) uri.toString() else null
            else -> null
        }
    }

    /**
     * Case-insensitive match on the app host or any subdomain; the leading dot in the suffix check
     * requires a label boundary, so a host that merely ends with the same letters is rejected.
     * Null hosts return false.
     */
    private fun isAppHost(host: String?): Boolean {
        val h = host?.lowercase(Locale.US) ?: return false
        return h == "app.webhost.example" || h.endsWith(".app.webhost.example")
    }

    /**
     * Installs the bridge, settings, navigation and chrome clients and the download handler; it
     * runs once in onCreate before the first loadUrl, so the first page already sees the
     * BuddyNative object.
     */
    private fun configureWebView() {
        webView.addJavascriptInterface(BuddyNativeBridge(), "BuddyNative")
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            setGeolocationEnabled(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            // Tag our webview so the JS side can detect it's running inside
            // the native wrapper.
            userAgentString = userAgentString
                .replace("; wv", "")
                .replace("Version/4.0 ", "") + " BuddyCircleNativeApp/7"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true means the link
            // was handed to another app. mailto, tel, sms and whatsapp links always go out; other
            // links stay in the WebView only for the listed domains and for about, blob and data
            // URLs. A failed startActivity, such as no app for the link, is swallowed but the
            // navigation is still cancelled.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val host = uri.host?.lowercase(Locale.US).orEmpty()
                val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
                // under("livekit.cloud") matches livekit.cloud and x.livekit.cloud but not
                // xlivekit.cloud, because the suffix includes the dot.
                fun under(domain: String) = host == domain || host.endsWith(".$domain")
                return when (scheme) {
                    "mailto", "tel", "sms", "whatsapp" -> { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }; true }
                    else -> {
                        if (under("webhost.example") || under("google.com") || under("googleapis.com") || under("firebaseapp.com") || under("cloudinary.com") || under("livekit.cloud") || under("supabase.co") || scheme == "about" || scheme == "blob" || scheme == "data") false
                        else { runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }; true }
                    }
                }
            }
            // Runs after every page, not only the first: cookies are flushed, the offline overlay
            // is hidden, and the splash fade is guarded by initialLoadDone.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                CookieManager.getInstance().flush()
                offlineOverlay.visibility = View.GONE
                if (!initialLoadDone) {
                    initialLoadDone = true
                    // A 260 ms fade, then GONE so the invisible overlay drops out of layout and
                    // drawing.
                    splashOverlay.animate().alpha(0f).setDuration(260).withEndAction { splashOverlay.visibility = View.GONE }.start()
                }
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures swap the splash for the offline overlay; a failed image
                // or script on a loaded page is ignored.
                if (request?.isForMainFrame == true) {
                    splashOverlay.visibility = View.GONE
                    offlineOverlay.visibility = View.VISIBLE
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Only requests from the app host are considered. Resources that need a missing camera
            // or microphone permission are collected and asked for, and the request waits in
            // pendingWebPermissionRequest for the shared result handler. If nothing is missing,
            // every requested resource is granted at once.
            override fun onPermissionRequest(request: PermissionRequest?) {
                val req = request ?: return
                if (!isAppHost(req.origin?.host)) { req.deny(); return }
                // The decision is posted to the UI thread, where the launcher is started and the
                // pending field written.
                runOnUiThread {
                    val wanted = mutableListOf<String>()
                    if (req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && !PermissionManager.isGranted(this@MainActivity, Manifest.permission.CAMERA)) wanted += Manifest.permission.CAMERA
                    if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && !PermissionManager.isGranted(this@MainActivity, Manifest.permission.RECORD_AUDIO)) wanted += Manifest.permission.RECORD_AUDIO
                    if (wanted.isNotEmpty()) { pendingWebPermissionRequest = req; runtimePermissionsLauncher.launch(wanted.toTypedArray()) } else req.grant(req.resources)
                }
            }
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Non-app origins are refused with retain false, so WebView does not store the
                // refusal. If either location permission is already held the origin is allowed and
                // remembered; otherwise origin and callback wait for the shared permission result.
                if (!isAppHost(Uri.parse(origin.orEmpty()).host)) { callback?.invoke(origin, false, false); return }
                if (PermissionManager.isGranted(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionManager.isGranted(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) callback?.invoke(origin, true, true)
                else { pendingGeoOrigin = origin; pendingGeoCallback = callback; runtimePermissionsLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
            }
            // Builds a system chooser over ACTION_GET_CONTENT, adding camera capture intents when
            // the camera permission is held. Returning true obliges the result handler to answer
            // filePathCallback.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // A chooser still waiting is answered with null before its callback is replaced,
                // so it is not left unanswered.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                val acceptTypes = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }.orEmpty()
                val wantsImages = acceptTypes.any { it.startsWith("image/") }
                val wantsVideos = acceptTypes.any { it.startsWith("video/") }
                val galleryType = when {
                    wantsImages && !wantsVideos -> "image/*"
                    wantsVideos && !wantsImages -> "video/*"
                    else -> "*/*"
                }
                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = galleryType
                    if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
                val cameraIntents = mutableListOf<Intent>()
                val hasCameraPermission = PermissionManager.isGranted(this@MainActivity, Manifest.permission.CAMERA)
                // Photo capture is offered for image or mixed pickers and video capture for video
                // or mixed ones; createCameraImageIntent also records pendingCameraPhotoUri, and a
                // null return from it just omits the photo option.
                if (hasCameraPermission && (galleryType == "image/*" || galleryType == "*/*")) {
                    createCameraImageIntent()?.let(cameraIntents::add)
                }
                if (hasCameraPermission && (galleryType == "video/*" || galleryType == "*/*")) {
                    cameraIntents += Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                }
                val chooser = Intent.createChooser(galleryIntent, "Select from Buddy Circle").apply {
                    if (cameraIntents.isNotEmpty()) putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
                }
                return try {
                    fileChooserLauncher.launch(chooser)
                    true
                } catch (_: Exception) {
                    // On launch failure the callback is dropped and false returned, so WebView
                    // does not wait on it.
                    fileUploadCallback = null
                    false
                }
            }
            // Only one fullscreen view at a time: a second request is dismissed immediately
            // through its own callback.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (customFullscreenView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customFullscreenView = view
                customFullscreenCallback = callback
                // FLAG_FULLSCREEN hides the status bar while the view is added above everything
                // else in rootContainer.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                rootContainer.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            // Reverses onShowCustomView and is also called by the back handler; each step
            // tolerates null, so calling it with no view shown only clears the fullscreen flag.
            override fun onHideCustomView() {
                customFullscreenView?.let { rootContainer.removeView(it) }
                customFullscreenView = null
                customFullscreenCallback?.onCustomViewHidden()
                customFullscreenCallback = null
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        // Hands downloads to DownloadManager with the WebView's user agent and the site's cookies,
        // so requests tied to the page session carry them. blob: and data: URLs are skipped
        // because DownloadManager.Request accepts only HTTP and HTTPS URIs. Any failure is
        // swallowed by runCatching, and then no toast appears.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (url.isNullOrBlank() || url.startsWith("blob:") || url.startsWith("data:")) return@setDownloadListener
            runCatching {
                // guessFileName combines the URL, Content-Disposition and MIME type; the result is
                // both the notification title and the file name in the public Downloads folder.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(url.toUri()).apply {
                    setMimeType(mimeType)
                    addRequestHeader("User-Agent", userAgent)
                    CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                    setTitle(fileName)
                    setDescription("Downloading from Buddy Circle")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                Toast.makeText(this, "Downloading $fileName...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * JS bridge exposed to the web app as `BuddyNative`. Each method either
     * kicks an immediate action or returns a cheap snapshot.
     */
    private inner class BuddyNativeBridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, not the main thread, so
         * methods that touch views, the window or activities post through runOnUiThread.
         */
        @JavascriptInterface
        fun setUser(uid: String?) {
            // Null or blank IDs are ignored and leave any saved user as it is.
            if (uid.isNullOrBlank()) return
            BuddyBackgroundService.saveUserAndStart(this@MainActivity, uid)
            // First time we get a valid UID is a natural moment to ask for
            // battery exemption. We use a "already asked once" flag so we
            // don't pester the user on every login.
            runOnUiThread { maybePromptBatteryExemptionOnce() }
        }

        @JavascriptInterface
        fun clearUser() {
            // Nothing here resets the battery prompt flag, so signing out and in again does not
            // show that prompt a second time.
            BuddyBackgroundService.clearUserAndStop(this@MainActivity)
        }

        @JavascriptInterface
        fun startRingtone() {
            BuddyRingtonePlayer.start(this@MainActivity)
        }

        @JavascriptInterface
        fun stopRingtone() {
            // Stopping the ringtone also removes the call notification, matching what onCreate and
            // onNewIntent do when opened from it.
            BuddyRingtonePlayer.stop()
            BuddyBackgroundService.cancelCallNotification(this@MainActivity)
        }

        @JavascriptInterface
        fun showLocalNotification(title: String?, body: String?, url: String?) {
            // Blank arguments fall back to fixed defaults; the URL default is the /alerts path.
            BuddyBackgroundService.postSimpleNotification(
                this@MainActivity,
                title?.takeIf { it.isNotBlank() } ?: "BUDDY CIRCLE",
                body?.takeIf { it.isNotBlank() } ?: "You have a new notification!",
                url?.takeIf { it.isNotBlank() } ?: "/alerts",
            )
        }

        /**
         * Called by the web's call hook to enable/disable native call-mode
         * behaviours: routing call audio to a headset or the loudspeaker and
         * keeping the screen on for the duration of the call.
         */
        @JavascriptInterface
        fun setCallAudioMode(inCall: Boolean) {
            // Posted to the UI thread because configureCallAudio changes window flags and the
            // activity's volume stream.
            runOnUiThread { configureCallAudio(inCall) }
        }

        /**
         * Returns PermissionManager's JSON text synchronously; JavaScript receives it as a string
         * to parse.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getPermissionsStatus(): String = PermissionManager.getPermissionsJson(this@MainActivity)

        @JavascriptInterface
        fun requestAllPermissions() {
            runOnUiThread {
                val missing = PermissionManager.getMissingPermissions(this@MainActivity)
                // When nothing is missing the app details screen opens instead, so the call still
                // leads to a place where permissions can be changed.
                if (missing.isNotEmpty()) runtimePermissionsLauncher.launch(missing) else openAppDetailsSettings()
            }
        }

        @JavascriptInterface
        fun requestBatteryOptimizationExemption() {
            runOnUiThread { launchBatteryOptimizationPrompt() }
        }

        @JavascriptInterface
        fun openFullScreenIntentSettings() {
            runOnUiThread { launchFullScreenIntentSettings() }
        }

        @JavascriptInterface
        fun openAppSettings() {
            runOnUiThread { openAppDetailsSettings() }
        }

        @JavascriptInterface
        fun getVersionName(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun getVersionCode(): Int = BuildConfig.VERSION_CODE

        /**
         * Web side flips this when a view wants the keyboard to push the
         * content up, and flips it back when the user navigates away.
         * Default off — outside the chat detail view the keyboard floats
         * over the page.
         */
        @JavascriptInterface
        fun setKeyboardResize(enabled: Boolean) {
            runOnUiThread {
                // Only a real change re-applies insets; the listener reads allowKeyboardResize on
                // that pass.
                if (allowKeyboardResize != enabled) {
                    allowKeyboardResize = enabled
                    // Re-trigger the inset listener so the padding update
                    // takes effect immediately.
                    ViewCompat.requestApplyInsets(rootContainer)
                }
            }
        }

        @JavascriptInterface
        fun openExternalUrl(url: String?) {
            // Starts a VIEW intent for any non-blank URL with FLAG_ACTIVITY_NEW_TASK; a failure
            // such as no app for the URL is swallowed.
            if (url.isNullOrBlank()) return
            runOnUiThread {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
            }
        }

        /**
         * Returns a quick `{lat, lng, accuracy}` snapshot from the most
         * accurate cached fix among GPS_PROVIDER, NETWORK_PROVIDER and
         * PASSIVE_PROVIDER. Returns an empty string when no location
         * permission is granted, no fix is cached, or anything fails.
         */
        @JavascriptInterface
        fun getLastKnownLocation(): String {
            val granted = PermissionManager.isGranted(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionManager.isGranted(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (!granted) return ""
            return runCatching {
                val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return@runCatching ""
                val providers = listOf(
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
                )
                // Each provider is read in its own runCatching, so one that is missing or throws
                // is skipped. minByOrNull keeps the smallest accuracy radius in metres: a GPS fix
                // at 12 m beats a network fix at 40 m, and the JSON then reports accuracy 12.
                val best: Location? = providers.mapNotNull { p ->
                    runCatching { lm.getLastKnownLocation(p) }.getOrNull()
                }.minByOrNull { it.accuracy }
                if (best == null) "" else JSONObject().apply {
                    put("lat", best.latitude)
                    put("lng", best.longitude)
                    put("accuracy", best.accuracy)
                }.toString()
            }.getOrDefault("")
        }
    }

    /**
     * Opens Android's system "ignore battery optimizations" prompt — the in-place
     * sheet that just says OK / Cancel. Without this exemption, the system may
     * stop background work while the app is closed.
     *
     * Fall back to the regular app-info page only if the system intent isn't
     * available.
     */
    private fun launchBatteryOptimizationPrompt() {
        // The package: URI targets this app in the system dialog.
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            })
        }.onFailure {
            openAppDetailsSettings()
        }
    }

    private fun launchFullScreenIntentSettings() {
        // The per-app full-screen intent settings action exists only from Android 14, so older
        // versions go to the app details page, and a failed launch on 14+ falls back the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+. Jump straight to the per-app toggle.
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:$packageName")
                })
            }.onFailure {
                openAppDetailsSettings()
            }
        } else {
            openAppDetailsSettings()
        }
    }

    /**
     * Asks the battery-optimisation prompt at most once per install. Stored
     * in plain SharedPreferences because it's not security-sensitive — just
     * a gate so we don't re-prompt the user on every login.
     */
    private fun maybePromptBatteryExemptionOnce() {
        // The flag is written before the prompt opens, so a dismissed or failed prompt still
        // counts as asked. An app that is already exempt returns without writing the flag, so the
        // check runs again on the next setUser.
        val prefs = getSharedPreferences("buddy_native_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("asked_battery_exemption", false)) return
        if (PermissionManager.isIgnoringBatteryOptimizations(this)) return
        prefs.edit().putBoolean("asked_battery_exemption", true).apply()
        launchBatteryOptimizationPrompt()
    }

    /**
     * Runs when the web layer reports a call has started or ended. Two
     * sub-responsibilities:
     *  1. Screen-on flag for the entire call duration so the OS doesn't
     *     dim or lock the display while a call is live.
     *  2. Audio routing: put the audio manager into MODE_IN_COMMUNICATION
     *     and prefer a connected headset, otherwise the built-in speaker.
     *
     * On call end (inCall=false) we clear the routing and let the audio
     * manager drop back to MODE_NORMAL.
     */
    private fun configureCallAudio(inCall: Boolean) {
        // Recorded first and outside runCatching, so onUserLeaveHint sees the call state even when
        // audio setup fails.
        isInActiveCall = inCall
        runCatching {
            // This return leaves configureCallAudio itself because runCatching is inline; the
            // window flags and volume stream then stay unchanged.
            val audio = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
            if (inCall) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Hardware volume keys adjust the voice-call stream while the
                // call is live.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                // On Android 12+ the communication-device API is used: the first Bluetooth SCO,
                // BLE, wired or USB headset wins, else the built-in speaker; if neither is listed,
                // routing is left as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audio.availableCommunicationDevices
                    val headset = devices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                    }
                    val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    (headset ?: speaker)?.let { audio.setCommunicationDevice(it) }
                } else {
                    // Before Android 12, Bluetooth SCO is started when SCO is usable off-call and
                    // a Bluetooth route is already on; otherwise the speakerphone is switched on.
                    if (audio.isBluetoothScoAvailableOffCall && (audio.isBluetoothA2dpOn || audio.isBluetoothScoOn)) {
                        audio.startBluetoothSco()
                        audio.isBluetoothScoOn = true
                    } else {
                        @Suppress("DEPRECATION")
                        audio.isSpeakerphoneOn = true
                    }
                }
            } else {
                // Call end undoes each step of the inCall branch: screen-on flag, volume stream,
                // routing, then the audio mode back to MODE_NORMAL.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // Let hardware volume keys go back to the OS-default routing
                // once the call ends so notification/media volume works again.
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    audio.stopBluetoothSco()
                    audio.isBluetoothScoOn = false
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = false
                }
                audio.mode = AudioManager.MODE_NORMAL
            }
        }
    }

    /**
     * Creates an empty JPEG in the app's external Pictures directory, or cacheDir when that is
     * unavailable, named BUDDY_ plus a yyyyMMdd_HHmmss stamp plus createTempFile's random suffix.
     * Its FileProvider URI is stored in pendingCameraPhotoUri as a side effect; any failure yields
     * null and leaves that field unchanged.
     */
    private fun createCameraImageIntent(): Intent? = runCatching {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val baseDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: cacheDir
        val imageFile = File.createTempFile("BUDDY_${stamp}_", ".jpg", baseDir)
        // The authority must match a FileProvider configured for this app, or getUriForFile throws
        // and the photo option is dropped.
        val imageUri = FileProvider.getUriForFile(this, "com.ralvira.buddycircle.fileprovider", imageFile)
        pendingCameraPhotoUri = imageUri
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            // The grant flags let the camera app write the photo through the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
    }.getOrNull()

    /**
     * Back first closes a fullscreen view, then walks WebView history; on the first page the
     * callback disables itself, re-dispatches so the system default runs, then re-enables itself
     * for the next press.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (customFullscreenView != null) webView.webChromeClient?.onHideCustomView()
                else if (webView.canGoBack()) webView.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        })
    }

    /**
     * density converts dp to pixels: on a 3.0-density screen the 116 dp logo is 348 px square and
     * the 18 dp text padding is 54 px.
     */
    private fun createSplashOverlay(): LinearLayout {
        val density = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#0D1117"))
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(ImageView(this@MainActivity).apply { setImageResource(R.drawable.buddy_logo); layoutParams = LinearLayout.LayoutParams((116 * density).toInt(), (116 * density).toInt()) })
            addView(TextView(this@MainActivity).apply { text = "BUDDY CIRCLE"; setTextColor(Color.WHITE); textSize = 24f; setPadding(0, (18 * density).toInt(), 0, (18 * density).toInt()) })
            addView(ProgressBar(this@MainActivity).apply { isIndeterminate = true })
        }
    }

    /**
     * Starts GONE; onReceivedError shows it for main-frame failures and onPageFinished hides it
     * again.
     */
    private fun createOfflineOverlay(): LinearLayout {
        val density = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setBackgroundColor(Color.parseColor("#0D1117"))
            setPadding((28 * density).toInt(), 0, (28 * density).toInt(), 0)
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(TextView(this@MainActivity).apply { text = "No Internet Connection"; setTextColor(Color.WHITE); textSize = 22f; gravity = Gravity.CENTER })
            addView(TextView(this@MainActivity).apply { text = "Check your connection and tap Retry to open Buddy Circle."; setTextColor(Color.parseColor("#94A3B8")); textSize = 14f; gravity = Gravity.CENTER; setPadding(0, (10 * density).toInt(), 0, (22 * density).toInt()) })
            // Retry hides the overlay and reloads; if the reload fails, onReceivedError shows the
            // overlay again.
            addView(Button(this@MainActivity).apply { text = "Retry"; setBackgroundColor(Color.parseColor("#EF4444")); setTextColor(Color.WHITE); setOnClickListener { offlineOverlay.visibility = View.GONE; webView.reload() } })
        }
    }

    /**
     * The foreground flag follows visibility for the background service, and WebView.onResume and
     * onPause keep the page in step with the activity lifecycle.
     */
    override fun onResume() { super.onResume(); BuddyBackgroundService.setAppInForeground(true); webView.onResume() }
    override fun onPause() { BuddyBackgroundService.setAppInForeground(false); webView.onPause(); super.onPause() }
    /**
     * Teardown resets call audio and the screen-on flag, covering an activity destroyed mid-call,
     * then destroys the WebView before super.onDestroy.
     */
    override fun onDestroy() { BuddyBackgroundService.setAppInForeground(false); configureCallAudio(inCall = false); webView.destroy(); super.onDestroy() }

    /**
     * Shared fallback for the settings launchers; errors are swallowed, so a device without this
     * screen just does nothing.
     */
    private fun openAppDetailsSettings() {
        runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
    }

    /**
     * Intent extra keys: EXTRA_FROM_CALL_NOTIF marks a launch from the call notification, and
     * EXTRA_OPEN_URL carries a link for resolveDeepLinkUrl.
     */
    companion object {
        const val EXTRA_FROM_CALL_NOTIF = "from_call_notif"
        const val EXTRA_OPEN_URL = "open_url"
    }
}
