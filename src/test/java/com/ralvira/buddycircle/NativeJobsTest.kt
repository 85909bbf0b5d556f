package com.ralvira.buddycircle

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings

import com.ralvira.buddycircle.service.BuddyBackgroundService

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NativeJobsTest {
    private val notifications get() = launchedActivity.getSystemService(NotificationManager::class.java)!!
    private lateinit var launchedActivity: MainActivity

    private fun start(intent: Intent? = null) = launch(intent).also { launchedActivity = it.get() }

    private fun postCallNotification() = notifications.notify(BuddyBackgroundService.CALL_NOTIFICATION_ID,
        Notification.Builder(launchedActivity, BuddyBackgroundService.CHANNEL_CALLS).setSmallIcon(R.mipmap.ic_launcher).build())

    /** Every media player made from now on can play; returns the last one made. */
    private fun watchPlayers(): () -> MediaPlayer? {
        var last: MediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { player, _ -> last = player }
        return { last }
    }

    @Test
    fun signInStartsTheForegroundServiceAndSignOutStopsIt() {
        val activity = start().get()
        activity.bridge("setUser", "u42")
        assertEquals("u42", BuddyBackgroundService.getSavedUserId(activity))
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(BuddyBackgroundService::class.java.name, started?.component?.className)
        val service = shadowOf(Robolectric.buildService(BuddyBackgroundService::class.java, started).create().startCommand(0, 1).get())
        assertEquals(BuddyBackgroundService.CHANNEL_SERVICE, service.lastForegroundNotification.channelId)
        assertFalse(service.isStoppedBySelf)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        activity.bridge("clearUser")
        assertNull(BuddyBackgroundService.getSavedUserId(activity))
        assertEquals(BuddyBackgroundService::class.java.name, shadowOf(activity.application).nextStoppedService.component?.className)
    }

    @Test
    fun blankUidIsIgnoredBatteryPromptComesOnceAndAServiceWithoutUserStops() {
        val activity = start().get()
        shadowOf(activity).clearNextStartedActivities()
        activity.bridge("setUser", " ")
        assertNull(BuddyBackgroundService.getSavedUserId(activity))
        assertNull(shadowOf(activity.application).peekNextStartedService())
        activity.bridge("setUser", "u1")
        activity.bridge("setUser", "u2")
        val prompts = generateSequence { shadowOf(activity).nextStartedActivity }
            .count { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals(1, prompts)
        activity.bridge("clearUser")
        val stale = Robolectric.buildService(BuddyBackgroundService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(stale.get()).isStoppedBySelf)
    }

    @Test
    fun ringtonePlaysLoopingAndStopsWithTheCallNotification() {
        val activity = start().get()
        val player = watchPlayers()
        postCallNotification()
        activity.bridge("startRingtone")
        assertEquals(ShadowMediaPlayer.State.STARTED, player()?.let { shadowOf(it).state })
        assertTrue(player()!!.isLooping)
        activity.bridge("stopRingtone")
        assertEquals(ShadowMediaPlayer.State.END, player()?.let { shadowOf(it).state })
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun localNotificationOpensTheAppAtItsUrl() {
        val controller = start()
        controller.get().bridge("showLocalNotification", "Mia", "Sent a photo", "/chat/7")
        val posted = notifications.activeNotifications.single().notification
        assertEquals("Mia", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(BuddyBackgroundService.CHANNEL_ALERTS, posted.channelId)
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("https://app.webhost.example/chat/7", controller.get().web.lastLoadedUrl)
    }

    @Test
    fun localNotificationBlanksGetDefaultsAndSeveralStand() {
        val activity = start().get()
        activity.bridge("showLocalNotification", "Mia", "Hi", "/chat/7")
        activity.bridge("showLocalNotification", " ", null, "")
        val posted = notifications.activeNotifications
        assertEquals(2, posted.size)
        val defaults = posted.map { it.notification }.single { it.extras.getString(Notification.EXTRA_TITLE) != "Mia" }
        assertEquals("BUDDY CIRCLE", defaults.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You have a new notification!", defaults.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("/alerts", shadowOf(defaults.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_OPEN_URL))
    }

    @Test
    fun permissionsStatusAndSettingsScreens() {
        val activity = start().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val status = JSONObject(activity.bridge("getPermissionsStatus") as String)
        assertTrue(status.getBoolean("camera"))
        assertFalse(status.getBoolean("microphone"))
        assertFalse(status.getBoolean("batteryOptimizationIgnored"))
        shadowOf(activity).clearNextStartedActivities()
        activity.bridge("requestBatteryOptimizationExemption")
        activity.bridge("openFullScreenIntentSettings")
        activity.bridge("openAppSettings")
        activity.bridge("openExternalUrl", " ")
        activity.bridge("openExternalUrl", "https://help.example/faq")
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action to it.dataString }.toList()
        val pkg = "package:${activity.packageName}"
        assertEquals(listOf(Intent.ACTION_VIEW to "https://help.example/faq", Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkg,
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT to pkg, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to pkg), opened)
    }

    @Test
    fun requestAllPermissionsAsksForWhatIsMissingThenOpensSettings() {
        val activity = start().get()
        activity.answerPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        activity.bridge("requestAllPermissions")
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(activity).clearNextStartedActivities()
        activity.bridge("requestAllPermissions")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(JSONObject(activity.bridge("getPermissionsStatus") as String).getBoolean("notifications"))
    }

    private fun fix(provider: String, accuracy: Float) = Location(provider).apply { latitude = 1.0; longitude = 2.0; this.accuracy = accuracy }

    @Test
    fun lastLocationIsTheMostAccurateCachedFix() {
        val activity = start().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30f))
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 12f).apply { latitude = 52.5 })
        val json = JSONObject(activity.bridge("getLastKnownLocation") as String)
        assertEquals(52.5, json.getDouble("lat"), 0.0)
        assertEquals(12.0, json.getDouble("accuracy"), 0.0)
    }

    @Test
    fun lastLocationIsEmptyWithoutPermissionOrFix() {
        val activity = start().get()
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5f))
        assertEquals("", activity.bridge("getLastKnownLocation"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        assertEquals("", activity.bridge("getLastKnownLocation"))
    }

    @Test
    fun openedFromTheCallNotificationStopsTheRingtoneAtStartAndThroughNewIntent() {
        val fromCall = Intent().putExtra(MainActivity.EXTRA_FROM_CALL_NOTIF, true)
        val controller = start()
        val player = watchPlayers()
        for (open in listOf({ start(fromCall) }, { controller.newIntent(fromCall) })) {
            postCallNotification()
            controller.get().bridge("startRingtone")
            open()
            assertEquals(ShadowMediaPlayer.State.END, player()?.let { shadowOf(it).state })
            assertTrue(notifications.activeNotifications.isEmpty())
        }
    }

    @Test
    fun serviceIsToldTheForegroundStateAndDestroyResetsCallAudio() {
        val controller = start()
        assertTrue(BuddyBackgroundService.isInForeground)
        controller.pause()
        assertFalse(BuddyBackgroundService.isInForeground)
        controller.resume()
        controller.get().bridge("setCallAudioMode", true)
        controller.pause().stop().destroy()
        assertFalse(BuddyBackgroundService.isInForeground)
        assertEquals(AudioManager.MODE_NORMAL, controller.get().getSystemService(AudioManager::class.java)!!.mode)
    }
}
