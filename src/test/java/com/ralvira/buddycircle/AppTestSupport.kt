package com.ralvira.buddycircle

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does, and reaches the views and bridge it set up. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val MainActivity.root: FrameLayout
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
val MainActivity.webView: WebView get() = root.getChildAt(0) as WebView
val MainActivity.offlineOverlay: LinearLayout get() = root.getChildAt(1) as LinearLayout
val MainActivity.splashOverlay: LinearLayout get() = root.getChildAt(2) as LinearLayout
val MainActivity.web: ShadowWebView get() = shadowOf(webView)

/** The `BuddyNative` object, called by reflection as the page's JavaScript would. */
fun MainActivity.bridge(method: String, vararg args: Any?): Any? {
    val target = web.getJavascriptInterface("BuddyNative")
    return target.javaClass.methods.first { it.name == method }.invoke(target, *args)
}

/** The user answers the last runtime-permission dialog, granting [granted]. */
fun MainActivity.answerPermissions(vararg granted: String) {
    shadowOf(application).grantPermissions(*granted)
    val asked = shadowOf(this).lastRequestedPermission.requestedPermissions
    val results = IntArray(asked.size) { if (asked[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(this).receiveResult(packageManager.buildRequestPermissionsIntent(asked), Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A page's request for camera/microphone, recording the answer. */
class WebPermissionRequest(private vararg val wanted: String, private val origin: String = "https://app.webhost.example") : PermissionRequest() {
    var granted: List<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse(origin)
    override fun getResources() = arrayOf(*wanted)
    override fun grant(resources: Array<out String>) { granted = resources.toList() }
    override fun deny() { denied = true }
}
