/*
 * Connects the Flutter side to Android platform services through several named channels, all
 * registered each time the engine is configured. Each MethodChannel handler switches on the method
 * name, calls an Android API, and answers through its result; unknown names get notImplemented.
 * The motion channels share one MotionArHandler, so the event stream and the start/stop calls act
 * on the same state. Install referrer lookups open a one-shot connection whose reply is guarded so
 * that only the first callback answers. The camera channel derives a field of view from
 * back-camera characteristics.
 */
package com.caldelin.compass

import motion.MotionArHandler
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.atan

class MainActivity : FlutterFragmentActivity() {
    /**
     * These strings must match the Dart side exactly; the declination channel uses a different
     * prefix from the others.
     */
    private val declinationChannel = "altitude_tracker/declination"
    private val motionArChannel = "com.caldelin.compass/motion_ar"
    private val motionArEventsChannel = "com.caldelin.compass/motion_ar/events"
    private val installReferrerChannel = "com.caldelin.compass/install_referrer"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, declinationChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getDeclination" -> {
                        try {
                            // A missing argument defaults to 0.0, i.e. latitude 0, longitude 0 at
                            // sea level. Dart doubles arrive as Double and are narrowed to Float
                            // because GeomagneticField takes floats.
                            val lat = (call.argument<Double>("lat") ?: 0.0).toFloat()
                            val lng = (call.argument<Double>("lon") ?: 0.0).toFloat()
                            val alt = (call.argument<Double>("alt") ?: 0.0).toFloat()
                            // Time is epoch milliseconds; when absent, the current time is used.
                            val time = call.argument<Long>("time") ?: System.currentTimeMillis()
                            val geomag = GeomagneticField(lat, lng, alt, time)
                            // GeomagneticField reports declination in degrees, positive east; it
                            // is widened to Double for the channel codec.
                            result.success(geomag.declination.toDouble())
                        } catch (e: Exception) {
                            result.error("DECLINATION_ERROR", e.message, null)
                        }
                    }
                    // 設備存在旗標：查詢失敗時預設回傳 true。
                    "hasBarometer" -> {
                        // For these presence checks a failed query still answers success(true), so
                        // Dart never receives an error from them.
                        try {
                            val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                            result.success(sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)
                        } catch (_: Exception) {
                            result.success(true)
                        }
                    }
                    "hasGpsProvider" -> {
                        try {
                            val lm =
                                getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                            result.success(
                                lm.allProviders.contains(android.location.LocationManager.GPS_PROVIDER)
                            )
                        } catch (_: Exception) {
                            result.success(true)
                        }
                    }
                    "hasCompassSensor" -> {
                        try {
                            val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                            result.success(
                                sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
                            )
                        } catch (_: Exception) {
                            result.success(true)
                        }
                    }
                    // Whether phone location is enabled (GPS or network provider before API 28).
                    "isLocationEnabled" -> {
                        try {
                            val lm =
                                getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                            // From API 28 one system-wide switch is read; older versions count
                            // location as on if either the GPS or the network provider is enabled.
                            val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                lm.isLocationEnabled
                            } else {
                                lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
                                    lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                            }
                            result.success(enabled)
                        } catch (e: Exception) {
                            // Unlike the presence checks, a failure here reaches Dart as an error.
                            result.error("LOCATION_STATUS_ERROR", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(messenger, installReferrerChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "getInstallReferrer") {
                    fetchInstallReferrer(result)
                } else {
                    result.notImplemented()
                }
            }

        // One handler per engine configuration, shared by the event channel and the method channel
        // below, so start and stop affect the stream Dart is listening to.
        val motionHandler = MotionArHandler(applicationContext)
        EventChannel(messenger, motionArEventsChannel).setStreamHandler(motionHandler)
        MethodChannel(messenger, motionArChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isAvailable" -> result.success(motionHandler.isAvailable())
                    "start" -> motionHandler.start(call.arguments, result)
                    "stop" -> {
                        motionHandler.stop()
                        // Replies only after stop has returned.
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(messenger, "com.caldelin.compass/widgets")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isPinSupported" -> {
                        // Pin requests exist from API 26; the && short-circuit keeps the property
                        // from being read on older versions.
                        result.success(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                AppWidgetManager.getInstance(this).isRequestPinAppWidgetSupported
                        )
                    }
                    "pinWidget" -> {
                        // The provider is a class-name suffix appended to the package, e.g. "X"
                        // becomes "com.caldelin.compass.X".
                        val provider = call.argument<String>("provider")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !provider.isNullOrEmpty()) {
                            val manager = AppWidgetManager.getInstance(this)
                            if (!manager.isRequestPinAppWidgetSupported) {
                                result.success(false)
                            } else {
                                // requestPinAppWidget returns whether the request was handed to
                                // the launcher, not whether the user accepted it.
                                result.success(
                                    manager.requestPinAppWidget(
                                        ComponentName(this, "com.caldelin.compass.$provider"),
                                        null,
                                        null,
                                    )
                                )
                            }
                        } else {
                            // A pre-API-26 device or a missing or empty provider gives false
                            // rather than an error.
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // Camera long-axis FOV。
        // Camera2 的 SENSOR_INFO_PHYSICAL_SIZE 給感測器實體尺寸（mm）；
        // LENS_INFO_AVAILABLE_FOCAL_LENGTHS 給焦距（mm）。
        //   FOV_long = 2 * atan( long_edge / (2 * f) )
        // 取後鏡頭 landscape 的長邊（max(w,h)），輸出度數。沒拿到資料時回 null。
        MethodChannel(messenger, "com.caldelin.compass/camera_fov")
            .setMethodCallHandler { call, result ->
                if (call.method == "longAxisFovDeg") {
                    // A null from computeLongAxisFovDeg reaches Dart as null.
                    result.success(computeLongAxisFovDeg())
                } else {
                    result.notImplemented()
                }
            }
    }

    /**
     * Walks camera ids in the order CameraManager lists them and returns the first back camera
     * that has the needed data and a plausible angle; any exception yields null.
     */
    private fun computeLongAxisFovDeg(): Double? {
        return try {
            val mgr = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in mgr.cameraIdList) {
                val cc = mgr.getCameraCharacteristics(id)
                // A camera missing facing, focal-length or sensor-size data is skipped rather than
                // treated as a failure.
                val facing = cc.get(CameraCharacteristics.LENS_FACING) ?: continue
                if (facing != CameraCharacteristics.LENS_FACING_BACK) continue
                val focalLengths =
                    cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: continue
                val physSize =
                    cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: continue
                // Only the first listed focal length is used, even when a lens lists several.
                val f = focalLengths.firstOrNull() ?: continue
                // A zero focal length would divide by zero, and a negative one would give a
                // negative angle.
                if (f <= 0f) continue
                val longEdge = maxOf(physSize.width, physSize.height).toDouble()
                // Example: long edge 6.4 mm, f 4.0 mm gives atan(6.4 / 8.0) = atan(0.8) ≈ 38.66°,
                // doubled to ≈ 77.3°, which lies inside the accepted range.
                val longFov = atan(longEdge / (f * 2.0)) * 2.0 * 180.0 / Math.PI
                // 只接受 30°–160° 之間的值。
                if (longFov in 30.0..160.0) return longFov
            }
            // Reached when no back camera passes every check.
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchInstallReferrer(result: MethodChannel.Result) {
        // Each call builds its own client, so every request opens and closes its own connection.
        val client = InstallReferrerClient.newBuilder(applicationContext).build()
        // A MethodChannel.Result must be answered once, yet the listener can report setup finished
        // and then disconnected; this flag lets only the first reply through.
        val replied = AtomicBoolean(false)

        fun replySuccess(payload: Map<String, Any?>) {
            // compareAndSet makes the check and the set one atomic step, so two callbacks on
            // different threads cannot both pass.
            if (!replied.compareAndSet(false, true)) return
            // runCatching keeps a failure to close the connection from blocking the reply that
            // follows.
            runCatching { client.endConnection() }
            result.success(payload)
        }

        fun replyError(code: String, message: String?) {
            if (!replied.compareAndSet(false, true)) return
            runCatching { client.endConnection() }
            result.error(code, message, null)
        }

        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            // Reading the details can throw; the catch below turns that into
                            // REFERRER_READ_FAILED instead of leaving the call unanswered.
                            val details = client.installReferrer
                            replySuccess(
                                mapOf(
                                    "status" to "ok",
                                    "referrer" to details.installReferrer,
                                    "referrerClickTimestampSeconds" to details.referrerClickTimestampSeconds,
                                    "installBeginTimestampSeconds" to details.installBeginTimestampSeconds,
                                    "installVersion" to details.installVersion,
                                    "instantExperienceLaunched" to details.googlePlayInstantParam,
                                ),
                            )
                        } catch (e: Exception) {
                            replyError("REFERRER_READ_FAILED", e.message)
                        }
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        replyError("REFERRER_SERVICE_UNAVAILABLE", "Google Play Install Referrer service unavailable")
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        // Unsupported is sent as a success with its own status, so Dart can tell
                        // it apart from real failures.
                        replySuccess(mapOf("status" to "unsupported"))
                    }
                    else -> {
                        replyError("REFERRER_UNKNOWN_RESPONSE", "Unexpected Install Referrer response: $responseCode")
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // If a reply was already sent, this is ignored by the flag; otherwise it ends the
                // pending call with an error.
                replyError("REFERRER_SERVICE_DISCONNECTED", "Google Play Install Referrer service disconnected")
            }
        })
    }
}
