/*
 * Reads the rotation-vector sensor and pushes azimuth, pitch and roll in degrees, plus the event
 * timestamp, to a Flutter event sink. start registers this handler as the sensor listener once and
 * answers whether it is running; stop and onCancel unregister it. onCancel also clears the sink.
 * onSensorChanged sends only while a sink is set, so Dart must call onListen before readings can
 * reach it.
 */
package motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Streams the orientation of a phone held upright, back camera forward, from its rotation vector. */
class MotionArHandler(context: Context) : EventChannel.StreamHandler, SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on a device without a rotation-vector sensor; isAvailable and start then both answer
     * false, and nothing is registered.
     */
    private val rotationSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private var events: EventChannel.EventSink? = null
    private var running = false

    fun isAvailable(): Boolean = rotationSensor != null

    fun start(arguments: Any?, result: MethodChannel.Result) {
        val sensor = rotationSensor ?: return result.success(false)
        // A second start while running keeps the one listener.
        if (!running) {
            // Only an Int under samplingPeriodUs in a map is used. No arguments, another value
            // type or a missing key falls back to SENSOR_DELAY_GAME.
            val period = (arguments as? Map<*, *>)?.get("samplingPeriodUs") as? Int
                ?: SensorManager.SENSOR_DELAY_GAME
            // running takes registerListener's own answer, so a failed registration reaches Dart
            // as false and a later start tries again.
            running = sensorManager.registerListener(this, sensor, period)
        }
        result.success(running)
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        running = false
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
        stop()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        val remapped = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        // Mapping the device Y axis onto Z measures angles around the direction the back camera
        // faces while the phone stands upright, instead of lying flat.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        SensorManager.getOrientation(remapped, orientation)
        // Readings that arrive while no sink is set are dropped. getOrientation gives azimuth from
        // -180 to 180 degrees; adding 360 and taking the remainder maps it to 0 to 360, so -90
        // becomes 270.
        events?.success(
            mapOf(
                "azimuth" to (Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0,
                "pitch" to Math.toDegrees(orientation[1].toDouble()),
                "roll" to Math.toDegrees(orientation[2].toDouble()),
                "timestamp" to event.timestamp,
            ),
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
