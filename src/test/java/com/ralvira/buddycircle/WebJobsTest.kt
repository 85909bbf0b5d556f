package com.ralvira.buddycircle

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.Button

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    private val app = "https://app.webhost.example"
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    private fun openUrl(url: String) = Intent().putExtra(MainActivity.EXTRA_OPEN_URL, url)

    @Test
    fun deepLinkLoadsTheAppUrlAtStartAndThroughNewIntent() {
        val controller = launch(openUrl("/chat/42"))
        assertEquals("$app/chat/42", controller.get().web.lastLoadedUrl)
        controller.newIntent(view("buddycircle://open/alerts"))
        assertEquals("$app/alerts", controller.get().web.lastLoadedUrl)
    }

    @Test
    fun deepLinksOfEachFormAndAForeignHostIsRefused() {
        fun loaded(intent: Intent) = launch(intent).get().web.lastLoadedUrl
        assertEquals("$app/chat/7?x=1", loaded(view("web+buddycircle://open/chat/7?x=1")))
        assertEquals("$app/p/1", loaded(view("$app/p/1")))
        assertEquals("$app/calls", loaded(openUrl("calls")))
        assertEquals(app, loaded(view("https://evil.example/chat/1")))
        val controller = launch(openUrl("/calls"))
        controller.newIntent(openUrl("https://evil.example/x"))
        assertEquals("$app/calls", controller.get().web.lastLoadedUrl)
    }

    @Test
    fun pageFinishedHidesTheSplashAndAnErrorShowsOfflineUntilRetry() {
        val activity = launch().get()
        val client = activity.web.webViewClient
        client.onPageFinished(activity.webView, app)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, activity.splashOverlay.visibility)
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(activity.webView, request("$app/logo.png", mainFrame = false), offline)
        assertEquals(View.GONE, activity.offlineOverlay.visibility)
        client.onReceivedError(activity.webView, request(app), offline)
        assertEquals(View.VISIBLE, activity.offlineOverlay.visibility)
        (activity.offlineOverlay.getChildAt(2) as Button).performClick()
        assertEquals(View.GONE, activity.offlineOverlay.visibility)
        assertEquals(1, activity.web.reloadInvocations)
    }

    @Test
    fun foreignLinksOpenOutsideAndAppLinksStay() {
        val activity = launch().get()
        val client = activity.web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$app/feed")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/a")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://news.example/a", opened.action to opened.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://evilwebhost.example/a")))
    }

    @Test
    fun linkRoutingOfOutsideSchemesAndAllowedHosts() {
        val activity = launch().get()
        shadowOf(activity).clearNextStartedActivities()
        val client = activity.web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.example")))
        assertEquals("mailto:a@b.example", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://res.cloudinary.com/x.jpg")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://res.cloudinary.com.evil.example/x.jpg")))
    }

    @Test
    fun webCameraRequestIsGrantedForWhatTheUserGranted() {
        val activity = launch().get()
        activity.answerPermissions() // the launch's own dialog, declined
        val wanted = WebPermissionRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        activity.web.webChromeClient.onPermissionRequest(wanted)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), wanted.granted)
    }

    @Test
    fun webPermissionRequestDeniedWhenNothingIsGrantedAndGrantedAtOnceWhenHeld() {
        val activity = launch().get()
        activity.answerPermissions() // the launch's own dialog, declined
        val denied = WebPermissionRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        activity.web.webChromeClient.onPermissionRequest(denied)
        activity.answerPermissions()
        assertTrue(denied.denied)
        val held = WebPermissionRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.web.webChromeClient.onPermissionRequest(held)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), held.granted)
        val foreign = WebPermissionRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, origin = "https://ads.example")
        activity.web.webChromeClient.onPermissionRequest(foreign)
        assertTrue(foreign.denied && foreign.granted == null)
    }

    @Test
    fun geolocationPromptIsAnsweredWithThePermissionState() {
        val activity = launch().get()
        activity.answerPermissions() // the launch's own dialog, declined
        val answers = mutableListOf<Boolean>()
        fun prompt(origin: String = app) = activity.web.webChromeClient.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> answers += allow }
        prompt()
        activity.answerPermissions()
        prompt()
        activity.answerPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        prompt()
        prompt("https://maps.example/")
        assertEquals(listOf(false, true, true, false), answers)
    }

    private fun showChooser(activity: MainActivity, mode: Int, onFiles: (Array<Uri>?) -> Unit): Intent {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(activity.web.webChromeClient.onShowFileChooser(activity.webView, { onFiles(it) }, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndHandsThePickedFile() {
        val activity = launch().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        var files: Array<Uri>? = null
        val chooser = showChooser(activity, WebChromeClient.FileChooserParams.MODE_OPEN) { files = it }
        @Suppress("DEPRECATION")
        val gallery = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.ralvira.buddycircle.fileprovider", photo.authority)
        val picked = Uri.parse("content://media/image/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), files)
    }

    @Test
    fun fileChooserHandsSeveralFilesAndNullOnCancel() {
        val activity = launch().get()
        val results = mutableListOf<List<Uri>?>()
        val chooser = showChooser(activity, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) { results += it?.toList() }
        @Suppress("DEPRECATION")
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val (a, b) = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val clip = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val again = showChooser(activity, WebChromeClient.FileChooserParams.MODE_OPEN) { results += it?.toList() }
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a, b), null), results)
    }

    @Test
    fun backLeavesFullscreenThenGoesBackInHistoryThenCloses() {
        val activity = launch().get()
        val video = View(activity)
        var hidden = false
        activity.web.webChromeClient.onShowCustomView(video) { hidden = true }
        assertEquals(activity.root, video.parent)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden && video.parent == null)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, activity.web.goBackInvocations)
    }

    @Test
    fun downloadIsEnqueuedWithCookieAndUserAgentAndBlobIsIgnored() {
        val activity = launch().get()
        android.webkit.CookieManager.getInstance().setCookie(app, "sid=abc")
        val listener = activity.web.downloadListener
        listener.onDownloadStart("$app/files/report.pdf", "UA/1", "attachment; filename=report.pdf", "application/pdf", 10)
        listener.onDownloadStart("blob:$app/1", "UA/1", "", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals(mapOf("User-Agent" to "UA/1", "Cookie" to "sid=abc"), headers)
        assertEquals("Downloading report.pdf...", ShadowToast.getTextOfLatestToast())
    }

    private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun callModeRoutesAudioKeepsTheScreenOnAndIsUndone() {
        val controller = launch()
        val activity = controller.get()
        val audio = activity.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
        activity.bridge("setCallAudioMode", true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.communicationDevice?.type)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.volumeControlStream)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        activity.bridge("setCallAudioMode", false)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.volumeControlStream)
    }

    @Test
    fun pictureInPictureOnACallUrlOnlyAndSpeakerWithoutHeadset() {
        val notOnCall = launch()
        notOnCall.userLeaving()
        assertFalse(notOnCall.get().isInPictureInPictureMode)
        val onCall = launch(openUrl("/call/9"))
        onCall.userLeaving()
        assertTrue(onCall.get().isInPictureInPictureMode)
        val audio = onCall.get().getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        onCall.get().bridge("setCallAudioMode", true)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    }

    @Test
    fun versionIsReported() {
        val activity = launch().get()
        assertEquals("2.0.6-native", activity.bridge("getVersionName"))
        assertEquals(7, activity.bridge("getVersionCode"))
    }

    private fun bottomPaddingWithKeyboard(activity: MainActivity): Int {
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        ViewCompat.dispatchApplyWindowInsets(activity.root, insets)
        return activity.root.paddingBottom
    }

    @Test
    fun keyboardPaddingFollowsTheKeyboardOnlyWhenEnabled() {
        val activity = launch().get()
        assertEquals(48, bottomPaddingWithKeyboard(activity))
        activity.bridge("setKeyboardResize", true)
        assertEquals(300, bottomPaddingWithKeyboard(activity))
    }

    @Test
    fun keyboardPaddingOnAChatDetailUrlButNotOnTheChatList() {
        assertEquals(300, bottomPaddingWithKeyboard(launch(openUrl("/chat/42")).get()))
        assertEquals(48, bottomPaddingWithKeyboard(launch(openUrl("/chat/")).get()))
    }
}
