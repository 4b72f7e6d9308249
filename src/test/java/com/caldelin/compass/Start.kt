/*
 * Shared helpers for the Robolectric tests. They name the channels, launch MainActivity, call it
 * as Dart would, and prepare the shadow device with sensors, cameras and pin support. All of them
 * work on the current test's application. MotionArHandler looks up its sensor once, when it is
 * built, so the rotation sensor has to be added before that happens. The Start test plays one Dart
 * session and prints each Reply's toString.
 */
package com.caldelin.compass

import android.appwidget.AppWidgetManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.SizeF
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Each name is the key under which the messenger finds a handler; a name nothing registered makes
 * invokeMethod fail on a null handler.
 */
const val DECLINATION = "altitude_tracker/declination"
const val MOTION_AR = "com.caldelin.compass/motion_ar"
const val MOTION_AR_EVENTS = "com.caldelin.compass/motion_ar/events"
const val INSTALL_REFERRER = "com.caldelin.compass/install_referrer"
const val WIDGETS = "com.caldelin.compass/widgets"
const val CAMERA_FOV = "com.caldelin.compass/camera_fov"

/** Launches MainActivity as Android does; its engine's messenger is the Dart side's way in. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Each read goes through this activity's own engine, so calls reach only the handlers this
 * activity registered.
 */
val MainActivity.dart: BinaryMessenger get() = flutterEngine.dartExecutor.binaryMessenger

/**
 * Returns the Reply itself, so callers read value, errorCode or notImplemented.
 */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null) =
    dart.invokeMethod(channel, method, arguments)

/**
 * Looked up from the current application on each use, so it always matches the device of the
 * running test.
 */
val sensorManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

/**
 * Registers a camera that lists a single focal length, its facing and the physical sensor size,
 * the values the field-of-view tests rely on.
 */
fun addCamera(id: String, facing: Int, focalLength: Float, sensorSize: SizeF) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    with(shadowOf(characteristics)) {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalLength))
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, sensorSize)
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!).addCamera(id, characteristics)
}

/** A barometer, a magnetometer, a rotation-vector sensor, one back camera and widget pinning. */
fun equipDevice() {
    // Each added sensor is what getDefaultSensor later returns for its type.
    for (type in listOf(Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR)) {
        shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(type).build())
    }
    // A 6.4 mm x 4.8 mm sensor behind a 4 mm lens.
    addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 4f, SizeF(6.4f, 4.8f))
    // Without this flag, isPinSupported and pinWidget answer false.
    shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setRequestPinAppWidgetSupported(true)
}

/** Feeds one rotation-vector reading to the device: held upright, back camera facing west. */
fun sendRotation(timestamp: Long) {
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    // The four values are the quaternion x, y, z and scalar parts, each 0.5: a 120-degree turn
    // about the (1, 1, 1) axis. After the handler's remap this gives azimuth 270, pitch 0 and roll
    // 0.
    val event = SensorEventBuilder.newBuilder(sensor, floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f)).setTimestamp(timestamp).build()
    // Goes to every registered listener; after stop there are none, so nothing is sent.
    shadowOf(sensorManager).sendSensorEventToListeners(event)
}

/** The start: plays the Dart side against MainActivity on an equipped device and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        equipDevice()
        val activity = launch()
        fun show(channel: String, method: String, arguments: Any? = null) =
            println("$method $arguments -> ${activity.call(channel, method, arguments)}")

        // The same position the declination test checks, expected near 15.1.
        show(DECLINATION, "getDeclination", mapOf("lat" to 47.6, "lon" to -122.3, "alt" to 50.0, "time" to 1_735_689_600_000L))
        show(DECLINATION, "hasBarometer")
        show(DECLINATION, "hasGpsProvider")
        show(DECLINATION, "hasCompassSensor")
        show(DECLINATION, "isLocationEnabled")
        // No store response is recorded here, so this prints the REFERRER_SERVICE_UNAVAILABLE
        // error.
        show(INSTALL_REFERRER, "getInstallReferrer")
        // Listening before start makes the single reading below print as a motion event.
        activity.dart.listen(MOTION_AR_EVENTS, null) { println("motion event -> $it") }
        show(MOTION_AR, "isAvailable")
        show(MOTION_AR, "start", mapOf("samplingPeriodUs" to 20_000))
        sendRotation(123_456_789L)
        show(MOTION_AR, "stop")
        show(WIDGETS, "isPinSupported")
        show(WIDGETS, "pinWidget", mapOf("provider" to "CompassWidgetProvider"))
        show(CAMERA_FOV, "longAxisFovDeg")
    }
}
