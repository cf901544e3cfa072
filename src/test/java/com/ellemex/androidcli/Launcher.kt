/*
 * Replays a text file of sensor readings through MainActivity under Robolectric and prints the
 * on-screen readout and the dot's offset after each reading, then renders the window to a PNG. The
 * whole file is parsed before anything launches, so the set of sensor types is known up front. The
 * shadow sensors are added after the activity is built but before its lifecycle runs, so they
 * already exist when the activity looks them up. Each event goes straight to the registered
 * listeners, and the views are read right after it.
 */
package com.ellemex.androidcli

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The start. Robolectric is the app's host here and its SensorManager shadow stands in for the
 * device: this registers the sensors that the readings file names, launches MainActivity, delivers
 * each reading, prints the readout and the dot's offset after it, and saves a screenshot.
 * Run: mvn test -Dtest=Launcher -Dreadings=examples/readings.txt
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * Maps a line's first word to a sensor type. An unknown word makes getValue throw
     * NoSuchElementException, which fails the run.
     */
    private val sensorTypes = mapOf(
        "linear" to Sensor.TYPE_LINEAR_ACCELERATION,
        "accel" to Sensor.TYPE_ACCELEROMETER,
        "gyro" to Sensor.TYPE_GYROSCOPE
    )

    @Test
    fun run() {
        // Each line: sensor time_ms x y z
        val readings = File(System.getProperty("readings", "examples/readings.txt")).readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+")) }
        // buildActivity only constructs the activity without running its lifecycle, which leaves
        // room to add sensors before setup().
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val sensorManager = shadowOf(
            controller.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        )
        // Adds one shadow sensor for each distinct type named in the file. For example, a file
        // with linear and gyro lines adds two sensors, and the accelerometer stays absent from the
        // device.
        val sensors = readings.map { sensorTypes.getValue(it[0]) }.distinct()
            .associateWith { type -> ShadowSensor.newInstance(type).also(sensorManager::addSensor) }
        // setup() runs the lifecycle through to a visible, laid-out window, so the dot field has a
        // real size before any reading arrives.
        val activity = controller.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val accelText = activity.findViewById<TextView>(R.id.accel_text)
        val dotView = activity.findViewById<View>(R.id.dot_view)

        for (reading in readings) {
            val sensor = sensors.getValue(sensorTypes.getValue(reading[0]))
            // The time in milliseconds times 1_000_000 gives the nanoseconds a SensorEvent
            // timestamp uses, so 1100 becomes 1_100_000_000. Every field after the time becomes a
            // value, and a line with fewer than three gives a shorter array.
            val event = SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setTimestamp(reading[1].toLong() * 1_000_000L)
                .setValues(reading.drop(2).map(String::toFloat).toFloatArray())
                .build()
            sensorManager.sendSensorEventToListeners(event, sensor)
            println(accelText.text)
            // %+ always prints the sign, and Locale.US keeps the decimal point a dot. The trailing
            // \n plus println's own newline leaves a blank line between readings.
            println(String.format(Locale.US, "Dot: x=%+.1f y=%+.1f\n", dotView.translationX, dotView.translationY))
        }

        // Runs any pending main-looper work so the screenshot shows the final state.
        shadowOf(Looper.getMainLooper()).idle()
        val decorView = activity.window.decorView
        // Uses the decor view's laid-out size. createBitmap throws if either side is zero, so this
        // depends on setup() having laid the window out.
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        decorView.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for outputStream to open.
        val screenshot = File("target/screenshot.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.path}")
    }
}
