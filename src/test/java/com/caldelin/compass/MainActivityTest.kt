/*
 * Exercises each platform channel of MainActivity the way Dart would, through the helpers in
 * Start.kt, and reads each answer off the returned Reply. Tests that need sensors, a camera or pin
 * support call equipDevice before launch. The others run on the bare Robolectric device, which has
 * none of these but does start with a GPS provider.
 */
package com.caldelin.compass

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.location.LocationManager
import android.util.SizeF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Method names on the DECLINATION channel; both flag tests ask them in this order and compare
     * against a list of three answers.
     */
    private val flags = listOf("hasBarometer", "hasGpsProvider", "hasCompassSensor")

    /**
     * The activity's location manager, whose Robolectric shadow the tests change between calls.
     */
    private fun MainActivity.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun declinationIsEastPositiveDegrees() {
        // Seattle, 1 January 2025: about 15° east.
        val position = mapOf("lat" to 47.6, "lon" to -122.3, "alt" to 50.0, "time" to 1_735_689_600_000L)
        // A positive result shows that east counts as positive; it must lie within 0.2 degrees of
        // 15.1.
        assertEquals(15.1, launch().call(DECLINATION, "getDeclination", position).value as Double, 0.2)
    }

    @Test
    fun declinationWithALatitudeThatIsNoNumberIsAnError() {
        // A String latitude must come back as an error reply with this code, not as a value.
        val reply = launch().call(DECLINATION, "getDeclination", mapOf("lat" to "north", "lon" to 0.0))
        assertEquals("DECLINATION_ERROR", reply.errorCode)
    }

    @Test
    fun flagsAreTrueOnADeviceWithTheParts() {
        // equipDevice adds the barometer and magnetometer; the GPS provider is already on the
        // default device, as the next test has to remove it.
        equipDevice()
        val activity = launch()
        assertEquals(listOf(true, true, true), flags.map { activity.call(DECLINATION, it).value })
    }

    @Test
    fun flagsAreFalseOnADeviceWithoutTheParts() {
        val activity = launch()
        // Removing the default GPS provider is what makes hasGpsProvider answer false.
        shadowOf(activity.locationManager()).removeProvider(LocationManager.GPS_PROVIDER)
        assertEquals(listOf(false, false, false), flags.map { activity.call(DECLINATION, it).value })
    }

    @Test
    fun locationEnabledFollowsTheSwitch() {
        val activity = launch()
        // isLocationEnabled is read at each call, so flipping the switch on one activity changes
        // the next answer.
        shadowOf(activity.locationManager()).setLocationEnabled(true)
        assertEquals(true, activity.call(DECLINATION, "isLocationEnabled").value)
        shadowOf(activity.locationManager()).setLocationEnabled(false)
        assertEquals(false, activity.call(DECLINATION, "isLocationEnabled").value)
    }

    @Test
    fun widgetIsPinnedWhenTheLauncherSupportsIt() {
        equipDevice()
        val activity = launch()
        assertEquals(true, activity.call(WIDGETS, "isPinSupported").value)
        // The provider is named by its simple class name; the check below looks it up under the
        // full component name.
        assertEquals(true, activity.call(WIDGETS, "pinWidget", mapOf("provider" to "CompassWidgetProvider")).value)
        val provider = ComponentName(activity, "com.caldelin.compass.CompassWidgetProvider")
        // Exactly one widget id must exist for the provider after a pin that answered true.
        assertEquals(1, AppWidgetManager.getInstance(activity).getAppWidgetIds(provider).size)
    }

    @Test
    fun widgetCallsAnswerFalseWithoutSupportOrProvider() {
        val activity = launch()
        // Without setRequestPinAppWidgetSupported, both the support check and the pin answer
        // false.
        assertEquals(false, activity.call(WIDGETS, "isPinSupported").value)
        assertEquals(false, activity.call(WIDGETS, "pinWidget", mapOf("provider" to "CompassWidgetProvider")).value)
        equipDevice()
        // Even with pin support, an empty provider name answers false.
        assertEquals(false, activity.call(WIDGETS, "pinWidget", mapOf("provider" to "")).value)
    }

    @Test
    fun fieldOfViewComesFromTheBackCamera() {
        equipDevice()
        // 2 * atan(6.4 / (2 * 4)) = 77.32°.
        assertEquals(77.32, launch().call(CAMERA_FOV, "longAxisFovDeg").value as Double, 0.01)
    }

    @Test
    fun fieldOfViewIsNullWithoutABackCameraIn30To160() {
        // This front camera would give 77.32 degrees, but only back cameras count.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 4f, SizeF(6.4f, 4.8f))
        // 2 * atan(6.4 / (2 * 40)) = 9.1°.
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 40f, SizeF(6.4f, 4.8f))
        // The back camera's 9.1 degrees falls below 30, so no field of view is reported.
        assertNull(launch().call(CAMERA_FOV, "longAxisFovDeg").value)
    }

    @Test
    fun motionStreamSendsOrientationUntilStopped() {
        equipDevice()
        val activity = launch()
        val events = mutableListOf<Any?>()
        // Listening first sets the handler's sink; readings sent before this would be dropped.
        activity.dart.listen(MOTION_AR_EVENTS, null) { events.add(it) }
        assertEquals(true, activity.call(MOTION_AR, "isAvailable").value)
        assertEquals(true, activity.call(MOTION_AR, "start", mapOf("samplingPeriodUs" to 20_000)).value)
        // A second start without arguments still answers true and keeps a single listener, so one
        // reading yields exactly one event.
        assertEquals(true, activity.call(MOTION_AR, "start").value)
        sendRotation(42L)
        val event = events.single() as Map<*, *>
        // The reading in sendRotation points the back camera west with the phone upright, giving
        // azimuth 270 and zero pitch and roll.
        assertEquals(270.0, event["azimuth"] as Double, 1e-3)
        assertEquals(0.0, event["pitch"] as Double, 1e-3)
        assertEquals(0.0, event["roll"] as Double, 1e-3)
        assertEquals(42L, event["timestamp"])
        activity.call(MOTION_AR, "stop")
        // After stop the listener is unregistered, so this reading adds no event.
        sendRotation(43L)
        assertEquals(1, events.size)
    }

    @Test
    fun motionStreamIsUnavailableWithoutTheSensor() {
        val activity = launch()
        // The bare device has no rotation-vector sensor, so both calls answer false.
        assertEquals(false, activity.call(MOTION_AR, "isAvailable").value)
        assertEquals(false, activity.call(MOTION_AR, "start").value)
    }

    @Test
    fun everyChannelAnswersAnUnknownMethodWithNotImplemented() {
        val activity = launch()
        for (channel in listOf(DECLINATION, INSTALL_REFERRER, MOTION_AR, WIDGETS, CAMERA_FOV)) {
            // The channel name is the failure message, so a failure says which channel answered
            // otherwise.
            assertTrue(channel, activity.call(channel, "unknown").notImplemented)
        }
    }
}
