/*
 * Drives MainActivity under Robolectric through shadow sensors and checks its text readout, status
 * line, gain slider, dot offset, drawer, about dialog and sensor registration. Each test must call
 * launch first, because launch fills the lateinit fields that send, view and the readers use. send
 * turns millisecond times into nanosecond event timestamps and delivers each event straight to the
 * listeners, so the views can be checked on the next line. push relaunches on every call, so two
 * pushes in one test each start from a fresh activity.
 */
package com.ellemex.androidcli

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are set only by launch, and each launch replaces them. Reading one before launch
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var sensorManager: SensorManager
    private lateinit var shadowSensors: ShadowSensorManager
    private lateinit var activity: MainActivity

    /**
     * Sensors are added before the lifecycle runs so the activity finds them when it starts. With
     * layout false the lifecycle stops at resume without making the window visible, so views keep
     * zero size.
     */
    private fun launch(vararg sensorTypes: Int, layout: Boolean = true) {
        controller = Robolectric.buildActivity(MainActivity::class.java)
        sensorManager = controller.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowSensors = shadowOf(sensorManager)
        sensorTypes.forEach { shadowSensors.addSensor(ShadowSensor.newInstance(it)) }
        activity = if (layout) controller.setup().get() else controller.create().start().resume().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send(type: Int, timeMs: Long, vararg values: Float) {
        val sensor = sensorManager.getDefaultSensor(type)
        val event = SensorEventBuilder.newBuilder()
            .setSensor(sensor)
            .setTimestamp(timeMs * 1_000_000L)
            .setValues(values)
            .build()
        shadowSensors.sendSensorEventToListeners(event, sensor)
    }

    private fun linear(timeMs: Long, vararg values: Float) =
        send(Sensor.TYPE_LINEAR_ACCELERATION, timeMs, *values)

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun readout() = view<TextView>(R.id.accel_text).text.toString()
    /**
     * Takes the text between the first brackets of the header, such as "fused, gyro: no, moving,
     * normal".
     */
    private fun status() = readout().substringAfter("[").substringBefore("]")
    private fun dot() = view<View>(R.id.dot_view)
    /**
     * The farthest the dot may travel from centre on either axis. For example, a 400×300 field
     * with a 40×40 dot gives min(360, 260) / 2 = 130.
     */
    private fun range() = minOf(
        view<View>(R.id.dot_field).width - dot().width,
        view<View>(R.id.dot_field).height - dot().height
    ) / 2f

    /** Runs the drawer's animation and draws the frame that a device would, which settles it. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The bitmap size is irrelevant; only the draw pass matters.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pushes along device X and Y for a second and returns the dot's offset. */
    private fun push(gainProgress: Int, x: Float, y: Float): Pair<Float, Float> {
        // Launching inside push means its readings never mix with state from an earlier push.
        launch(Sensor.TYPE_LINEAR_ACCELERATION)
        view<SeekBar>(R.id.gain_slider).progress = gainProgress
        // A still first sample seeds the state so the ten pushes that follow, 100 ms apart, add up
        // to one second of motion.
        linear(1000, 0f, 0f, 0f)
        for (step in 1..10) linear(1000L + step * 100, x, y, 0f)
        controller.pause()
        return Pair(dot().translationX, dot().translationY)
    }

    @Test
    fun launchShowsTheScreenWithGainAtOne() {
        launch()
        assertEquals(activity.getString(R.string.accel_placeholder), readout())
        assertEquals("Gain: 1.00x", view<TextView>(R.id.gain_label).text.toString())
        // Progress 100 reads as 1.00x and 250 as 2.50x, so the maximum of 500 reads as 5.00x.
        assertEquals(500, view<SeekBar>(R.id.gain_slider).max)
        assertEquals(100, view<SeekBar>(R.id.gain_slider).progress)
        assertTrue(view<View>(R.id.dot_field).height > dot().height)
    }

    @Test
    fun gainSliderSetsLabelAndScalesTheDotsTravel() {
        launch()
        view<SeekBar>(R.id.gain_slider).progress = 250
        assertEquals("Gain: 2.50x", view<TextView>(R.id.gain_label).text.toString())

        val low = push(50, 0.6f, 0f).first
        val high = push(150, 0.6f, 0f).first
        // A positive X push gives a negative offset, and gain 1.50x must move the dot further than
        // 0.50x.
        assertTrue("$low vs $high", high < low && low < 0f)
    }

    @Test
    fun linearReadingsShowFusedSmoothedAndJerk() {
        launch(Sensor.TYPE_LINEAR_ACCELERATION)
        // The first sample seeds bias and smoothing: nothing is left to smooth.
        linear(1000, 0.2f, 0.2f, 0.2f)
        assertTrue(readout(), readout().contains("SmoothedX:  +0.00  Y:  +0.00  Z:  +0.00"))
        // X and Y pass the deadband and soft clamp; Z's change stays inside the deadband.
        linear(1100, 0.9f, -0.5f, 0.3f)
        // Jerk is the change in the fused vector over the elapsed time. Here (0.7, -0.7, 0.1) over
        // 0.1 s has magnitude √0.99 / 0.1 ≈ 9.95.
        assertEquals(
            "Relative accel (m/s²) [fused, gyro: no, moving, normal]\n" +
                "Fused   X:  +0.90  Y:  -0.50  Z:  +0.30\n" +
                "SmoothedX:  +0.09  Y:  -0.09  Z:  +0.00\n" +
                "Jerk:  +9.95",
            readout()
        )
    }

    @Test
    fun accelerometerAloneFallsBackToGravityFilter() {
        launch(Sensor.TYPE_ACCELEROMETER)
        // Gravity lying all along Y still shows zero fused acceleration on the first sample.
        send(Sensor.TYPE_ACCELEROMETER, 1000, 0f, 9.8f, 0f)
        assertTrue(readout(), readout().startsWith("Relative accel (m/s²) [fallback, gyro: no"))
        assertTrue(readout(), readout().contains("Fused   X:  +0.00  Y:  +0.00"))
        send(Sensor.TYPE_ACCELEROMETER, 1100, 1f, 9.8f, 0f)
        // After a 1.0 step on X, the fused readout keeps 0.92 of it.
        assertTrue(readout(), readout().contains("Fused   X:  +0.92  Y:  +0.00"))
    }

    @Test
    fun statusTellsGyroStillnessAndShockRecovery() {
        launch(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE)
        // A turn of 0.05 rad/s reads as stable and one of 0.5 rad/s reads as moving.
        send(Sensor.TYPE_GYROSCOPE, 1000, 0f, 0f, 0.05f)
        linear(1000, 0.1f, 0f, 0f)
        assertEquals("fused, gyro: yes, stable, normal", status())
        send(Sensor.TYPE_GYROSCOPE, 1050, 0f, 0f, 0.5f)
        linear(1100, 0.1f, 0f, 0f)
        assertEquals("fused, gyro: yes, moving, normal", status())
        // A jerk of 13 alone starts recovery; it lasts until 300 ms after the impact.
        linear(1200, 1.4f, 0f, 0f)
        assertEquals("recovery", status().substringAfterLast(", "))
        // 1499 is 299 ms after the impact at 1200 and the value is unchanged, so the jerk is zero;
        // 1500 reaches the 300 ms mark.
        linear(1499, 1.4f, 0f, 0f)
        assertEquals("recovery", status().substringAfterLast(", "))
        linear(1500, 1.4f, 0f, 0f)
        assertEquals("normal", status().substringAfterLast(", "))
        // Over 2.6 m/s² with a small jerk starts it too.
        linear(1600, 2.0f, 0f, 0f)
        // 2.0 to 2.7 in 0.1 s is a jerk of only 7, but the magnitude of 2.7 is over 2.6.
        linear(1700, 2.7f, 0f, 0f)
        assertEquals("recovery", status().substringAfterLast(", "))
    }

    @Test
    fun dotMovesAgainstTheAccelerationAndStopsAtTheWalls() {
        // At 5.00x gain, 1.5 m/s² for a second saturates both axes. Device Y points up the screen
        // while view Y grows downward, so moving against +Y gives a positive translationY.
        val (x, y) = push(500, 1.5f, 1.5f)
        assertEquals(-range(), x, 0f)
        assertEquals(range(), y, 0f)
    }

    @Test
    fun drawerOpensFromHomeAndAboutShowsBuildConfig() {
        launch()
        val drawer = view<DrawerLayout>(R.id.drawer_layout)
        // android.R.id.home is the action bar's home button.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        // Acts as a tap on the About item; the drawer is expected to close, as checked below.
        view<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_about, 0)
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        for (value in listOf(BuildConfig.BUILD_DATE, BuildConfig.GIT_SHA, BuildConfig.VERSION_NAME)) {
            assertTrue(message, message.contains(value))
        }
        // VERSION_CODE is an Int, so it is matched as text.
        assertTrue(message, message.contains(BuildConfig.VERSION_CODE.toString()))
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun exitButtonFinishesTheActivity() {
        launch()
        view<View>(R.id.exit_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseUnregistersAndResumePrefersLinearAcceleration() {
        // With all three sensors present, resume must register the gyroscope and linear
        // acceleration but not the accelerometer.
        launch(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE)
        controller.pause()
        assertFalse(shadowSensors.hasListener(activity))
        controller.resume()
        fun registered(type: Int) = shadowSensors.hasListener(activity, sensorManager.getDefaultSensor(type))
        assertTrue(registered(Sensor.TYPE_GYROSCOPE))
        assertTrue(registered(Sensor.TYPE_LINEAR_ACCELERATION))
        assertFalse(registered(Sensor.TYPE_ACCELEROMETER))
    }

    @Test
    fun lateAndOutOfOrderSamplesAreClampedToATenthOfASecond() {
        launch(Sensor.TYPE_LINEAR_ACCELERATION)
        linear(1000, 0f, 0f, 0f)
        linear(6000, 0.5f, 0f, 0f)
        // 0.5 over a five-second gap is clamped to 0.1 s, which gives 0.5 / 0.1 = 5.00.
        assertTrue(readout(), readout().endsWith("Jerk:  +5.00"))
        linear(5000, 1.0f, 0f, 0f)
        // A sample timestamped earlier than the previous one shows zero jerk despite a 0.5 change.
        assertTrue(readout(), readout().endsWith("Jerk:  +0.00"))
    }

    @Test
    fun landscapeRotationsMapDeviceAxesOntoTheScreen() {
        // Turned counter-clockwise (90), device X points up the screen, so the dot is pushed down;
        // turned clockwise (270), device X points down the screen, so the dot is pushed up.
        for ((rotation, pushedDown) in listOf(Surface.ROTATION_90 to true, Surface.ROTATION_270 to false)) {
            launch(Sensor.TYPE_LINEAR_ACCELERATION)
            shadowOf(activity.windowManager.defaultDisplay).setRotation(rotation)
            linear(1000, 0f, 0f, 0f)
            for (step in 1..5) linear(1000L + step * 100, 1f, 0f, 0f)
            // In landscape, device X maps onto screen Y, so the horizontal offset stays zero.
            assertEquals(0f, dot().translationX, 0f)
            assertEquals(pushedDown, dot().translationY > 0f)
        }
    }

    @Test
    fun nullShortAndEarlyEventsAreHandled() {
        // Without layout the dot field has zero size, which the last check relies on.
        launch(Sensor.TYPE_LINEAR_ACCELERATION, layout = false)
        activity.onSensorChanged(null)
        assertEquals(activity.getString(R.string.accel_placeholder), readout())
        // A short values array reads the missing axes as zero.
        linear(1000, 0.5f)
        assertTrue(readout(), readout().contains("Fused   X:  +0.50  Y:  +0.00  Z:  +0.00"))
        // Before layout the field has no size, so the dot stays centred.
        linear(1100, 2f)
        assertEquals(0f, dot().translationX, 0f)
    }
}
