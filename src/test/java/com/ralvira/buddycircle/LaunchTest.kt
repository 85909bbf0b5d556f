package com.ralvira.buddycircle

import android.Manifest
import android.app.NotificationManager
import android.view.View

import com.ralvira.buddycircle.service.BuddyBackgroundService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsTheAppUnderTheSplashAndAsksForPermissions() {
        val activity = launch().get()
        assertEquals("https://app.webhost.example", activity.web.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.splashOverlay.visibility)
        assertEquals(View.GONE, activity.offlineOverlay.visibility)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf("buddy_calls", "buddy_alerts", "buddy_service")))
        assertNull(shadowOf(activity.application).peekNextStartedService())
        // The checked-in ids name the resources they should in the built table.
        val res = activity.resources
        assertEquals("buddy_logo", res.getResourceEntryName(R.drawable.buddy_logo))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("ic_launcher_round", res.getResourceEntryName(R.mipmap.ic_launcher_round))
        assertEquals("Buddy Circle", res.getString(R.string.app_name))
        assertEquals("Theme.BuddyCircle", res.getResourceEntryName(R.style.Theme_BuddyCircle))
        assertEquals("file_paths", res.getResourceEntryName(R.xml.file_paths))
    }

    @Test
    fun launchStartsASavedUsersServiceAgain() {
        val app = RuntimeEnvironment.getApplication()
        BuddyBackgroundService.saveUserAndStart(app, "u42")
        shadowOf(app).clearStartedServices()
        launch()
        assertEquals(BuddyBackgroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
