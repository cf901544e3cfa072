/*
 * Turns motion-sensor readings into the movement of an on-screen dot and shows the filtered values
 * as text, with a navigation drawer, an About dialog and a gain slider around it. Each
 * linear-acceleration event enters at onSensorChanged. If only the raw accelerometer exists,
 * gravity is first removed with a low-pass estimate. updateFromLinearAcceleration then runs shock
 * detection, bias removal, a deadband, a soft clamp and smoothing, and remapToScreenAxes rotates
 * the result into screen axes. updateDotPositionByIntegration integrates it into the dot's
 * velocity and position. Gyroscope events only update gyroMagnitude, which the stationarity test
 * reads, and onResume and onPause reset the timestamps so that no time gap is integrated.
 */
package com.ellemex.androidcli

import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * One instance is the listener for every sensor it registers, so the fields below carry filter and
 * physics state from one event to the next.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    private var linearAccelerationSensor: Sensor? = null
    private var gyroscope: Sensor? = null
    private lateinit var accelText: TextView
    private lateinit var gainLabel: TextView
    private lateinit var gainSlider: SeekBar
    private lateinit var dotField: View
    private lateinit var dotView: View
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Low-pass gravity estimate, used only on the raw-accelerometer path; hasGravityEstimate makes
     * the first sample seed it.
     */
    private var gravityX = 0f
    private var gravityY = 0f
    private var gravityZ = 0f
    private var hasGravityEstimate = false
    private var hasSmoothedLinearValues = false
    private var smoothedLinearX = 0f
    private var smoothedLinearY = 0f
    private var smoothedLinearZ = 0f
    /**
     * Latest angular speed from the gyroscope; it stays 0 when no gyroscope is present, so
     * stationarity then depends on acceleration alone.
     */
    private var gyroMagnitude = 0f
    /**
     * A value of 0 means there is no previous integration step, so the next event only records its
     * time.
     */
    private var lastTimestampNs = 0L
    private var prevFusedX = 0f
    private var prevFusedY = 0f
    private var prevFusedZ = 0f
    private var prevFusedTimestampNs = 0L
    private var hasPrevFused = false
    /**
     * Sensor timestamp up to which shock-recovery mode holds; 0 means no active window.
     */
    private var shockRecoveryUntilNs = 0L

    private val gravityAlpha = 0.08f
    private val linearSmoothingAlpha = 0.20f
    /**
     * At gain 1, 1 m/s² of smoothed acceleration gives 900 px/s² of dot acceleration.
     */
    private val baseAccelToPxPerSec2 = 900f
    /**
     * Slider progress divided by 100, so it ranges from 0.00 to 5.00.
     */
    private var gainMultiplier = 1.0f
    private var accelBiasX = 0f
    private var accelBiasY = 0f
    private var accelBiasZ = 0f
    private var hasAccelBias = false
    /**
     * The bias follows the input faster while the device is still (2.5% per event) than while it
     * moves (0.8%).
     */
    private val accelBiasAlphaMoving = 0.008f
    private val accelBiasAlphaStationary = 0.025f
    /**
     * Thresholds in m/s² for the deadband and the soft-clamp knee applied after bias removal.
     */
    private val accelDeadband = 0.12f
    private val accelSoftClamp = 2.2f
    private val stationaryAccelThreshold = 0.28f
    private val stationaryGyroThreshold = 0.10f
    /**
     * Shock triggers: acceleration magnitude in m/s² and jerk magnitude in m/s³.
     */
    private val shockAccelThreshold = 2.6f
    private val shockJerkThreshold = 12.0f
    /**
     * 300 ms of recovery after each shock-triggering event.
     */
    private val shockRecoveryWindowNs = 300_000_000L
    private val velocityDampingPerSecond = 2.2f
    private val recoveryDampingMultiplier = 2.2f
    private val recenterSpringPerSecond2 = 3.2f
    private val recoveryRecenterMultiplier = 2.0f
    private val recoveryControlScale = 0.75f
    private val edgeReleaseKickPxPerSec = 60f

    /**
     * Dot offset in px from its laid-out center, and its velocity in px/s.
     */
    private var dotPosX = 0f
    private var dotPosY = 0f
    private var dotVelX = 0f
    private var dotVelY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        linearAccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        accelText = findViewById(R.id.accel_text)
        gainLabel = findViewById(R.id.gain_label)
        gainSlider = findViewById(R.id.gain_slider)
        dotField = findViewById(R.id.dot_field)
        dotView = findViewById(R.id.dot_view)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name)
        drawerLayout.addDrawerListener(drawerToggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Only nav_about is handled; any other item returns false and stays unselected.
        navigationView.setNavigationItemSelectedListener { item: MenuItem ->
            if (item.itemId == R.id.nav_about) {
                showAboutDialog()
                drawerLayout.closeDrawer(GravityCompat.START)
                true
            } else {
                false
            }
        }

        // The range 0..500 maps to 0.00x..5.00x, and 100 gives 1.00x. The listener is attached
        // afterwards, so the label is set once explicitly.
        gainSlider.max = 500
        gainSlider.progress = 100
        updateGainLabel()
        gainSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                gainMultiplier = progress / 100f
                updateGainLabel()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    /**
     * Clearing the timestamps makes the first event after a pause reseed jerk and integration
     * instead of spanning the paused time. The linear-acceleration sensor is preferred, and the
     * raw accelerometer is registered only when it is absent, so exactly one source feeds the
     * pipeline. Gravity, bias and smoothing state are kept.
     */
    override fun onResume() {
        super.onResume()
        lastTimestampNs = 0L
        prevFusedTimestampNs = 0L
        hasPrevFused = false
        shockRecoveryUntilNs = 0L
        gyroscope?.also { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        when {
            linearAccelerationSensor != null -> {
                sensorManager.registerListener(
                    this,
                    linearAccelerationSensor,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
            accelerometer != null -> {
                sensorManager.registerListener(
                    this,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_UI
                )
            }
        }
    }

    /**
     * Unregisters every sensor attached to this listener and clears the same timing state as
     * onResume.
     */
    override fun onPause() {
        sensorManager.unregisterListener(this)
        lastTimestampNs = 0L
        prevFusedTimestampNs = 0L
        hasPrevFused = false
        shockRecoveryUntilNs = 0L
        super.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }

        when (event.sensor.type) {
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                val x = event.values.getOrNull(0) ?: 0f
                val y = event.values.getOrNull(1) ?: 0f
                val z = event.values.getOrNull(2) ?: 0f
                updateFromLinearAcceleration(x, y, z, "fused", event.timestamp)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                val rawX = event.values.getOrNull(0) ?: 0f
                val rawY = event.values.getOrNull(1) ?: 0f
                val rawZ = event.values.getOrNull(2) ?: 0f

                // The first raw sample becomes the gravity estimate, so the first fallback linear
                // value is (0, 0, 0).
                if (!hasGravityEstimate) {
                    gravityX = rawX
                    gravityY = rawY
                    gravityZ = rawZ
                    hasGravityEstimate = true
                } else {
                    // Exponential moving average, for example gravity 9.80 and raw 10.80 give 9.80
                    // + 0.08 × 1.00 = 9.88, leaving 0.92 as linear acceleration.
                    gravityX += gravityAlpha * (rawX - gravityX)
                    gravityY += gravityAlpha * (rawY - gravityY)
                    gravityZ += gravityAlpha * (rawZ - gravityZ)
                }

                val linearX = rawX - gravityX
                val linearY = rawY - gravityY
                val linearZ = rawZ - gravityZ
                updateFromLinearAcceleration(linearX, linearY, linearZ, "fallback", event.timestamp)
            }
            // Gyroscope events update only the magnitude and trigger no redraw.
            Sensor.TYPE_GYROSCOPE -> {
                val gx = event.values.getOrNull(0) ?: 0f
                val gy = event.values.getOrNull(1) ?: 0f
                val gz = event.values.getOrNull(2) ?: 0f
                gyroMagnitude = sqrt(gx * gx + gy * gy + gz * gz)
            }
        }
    }

    /**
     * Runs the whole per-event pipeline. The order matters: jerk must use the previous sample
     * before it is overwritten, and the shock state decides whether the bias may move and how the
     * integrator behaves.
     */
    private fun updateFromLinearAcceleration(
        fusedLinearX: Float,
        fusedLinearY: Float,
        fusedLinearZ: Float,
        sourceLabel: String,
        timestampNs: Long
    ) {
        val fusedMagnitude = sqrt(
            fusedLinearX * fusedLinearX +
                fusedLinearY * fusedLinearY +
                fusedLinearZ * fusedLinearZ
        )

        // The gap is clamped to 0..0.1 s, so a 20 ms gap gives 0.02, while a 500 ms stall counts
        // as 0.1 and damps the jerk.
        val dtForJerk = if (prevFusedTimestampNs == 0L) {
            0f
        } else {
            ((timestampNs - prevFusedTimestampNs).coerceAtLeast(0L) / 1_000_000_000f)
                .coerceIn(0f, 0.1f)
        }

        var jerkMagnitude = 0f
        // Example: a change of 0.3 m/s² over 0.02 s gives a jerk of 15 m/s³, above 12, which opens
        // a recovery window.
        if (hasPrevFused && dtForJerk > 0f) {
            val jerkX = (fusedLinearX - prevFusedX) / dtForJerk
            val jerkY = (fusedLinearY - prevFusedY) / dtForJerk
            val jerkZ = (fusedLinearZ - prevFusedZ) / dtForJerk
            jerkMagnitude = sqrt(jerkX * jerkX + jerkY * jerkY + jerkZ * jerkZ)
        }

        // Each new trigger pushes the window end to 300 ms past this event, so repeated shocks
        // extend recovery.
        if (fusedMagnitude > shockAccelThreshold || jerkMagnitude > shockJerkThreshold) {
            shockRecoveryUntilNs = timestampNs + shockRecoveryWindowNs
        }
        val inShockRecovery = timestampNs < shockRecoveryUntilNs

        prevFusedX = fusedLinearX
        prevFusedY = fusedLinearY
        prevFusedZ = fusedLinearZ
        prevFusedTimestampNs = timestampNs
        hasPrevFused = true

        // The raw fused magnitude is tested, not the bias-corrected value.
        val isStationary = fusedMagnitude < stationaryAccelThreshold &&
            gyroMagnitude < stationaryGyroThreshold

        // The first sample becomes the bias, so the first corrected value is zero. During recovery
        // the bias is frozen so that a shock does not drag it.
        if (!hasAccelBias) {
            accelBiasX = fusedLinearX
            accelBiasY = fusedLinearY
            accelBiasZ = fusedLinearZ
            hasAccelBias = true
        } else {
            if (!inShockRecovery) {
                val biasAlpha = if (isStationary) accelBiasAlphaStationary else accelBiasAlphaMoving
                accelBiasX += (fusedLinearX - accelBiasX) * biasAlpha
                accelBiasY += (fusedLinearY - accelBiasY) * biasAlpha
                accelBiasZ += (fusedLinearZ - accelBiasZ) * biasAlpha
            }
        }

        // Example: 0.50 after bias removal becomes 0.38 after the deadband, then 0.38 / (1 + 0.38
        // / 2.2) ≈ 0.32 after the soft clamp.
        val correctedLinearX = softClamp(
            applyDeadband(fusedLinearX - accelBiasX, accelDeadband),
            accelSoftClamp
        )
        val correctedLinearY = softClamp(
            applyDeadband(fusedLinearY - accelBiasY, accelDeadband),
            accelSoftClamp
        )
        val correctedLinearZ = softClamp(
            applyDeadband(fusedLinearZ - accelBiasZ, accelDeadband),
            accelSoftClamp
        )

        // Smoothing is seeded with the first corrected sample, then each event moves it 20% of the
        // way toward the new value.
        if (!hasSmoothedLinearValues) {
            smoothedLinearX = correctedLinearX
            smoothedLinearY = correctedLinearY
            smoothedLinearZ = correctedLinearZ
            hasSmoothedLinearValues = true
        } else {
            smoothedLinearX += linearSmoothingAlpha * (correctedLinearX - smoothedLinearX)
            smoothedLinearY += linearSmoothingAlpha * (correctedLinearY - smoothedLinearY)
            smoothedLinearZ += linearSmoothingAlpha * (correctedLinearZ - smoothedLinearZ)
        }

        val gyroStatus = if (gyroscope != null) "gyro: yes" else "gyro: no"
        val stationarity = if (isStationary) "stable" else "moving"
        val shockStatus = if (inShockRecovery) "recovery" else "normal"
        // Locale.US keeps a decimal point regardless of device locale. Jerk is a magnitude, so its
        // sign is always + or zero.
        accelText.text = String.format(
            Locale.US,
            "Relative accel (m/s²) [%s, %s, %s, %s]\n" +
                "Fused   X:%+7.2f  Y:%+7.2f  Z:%+7.2f\n" +
                "SmoothedX:%+7.2f  Y:%+7.2f  Z:%+7.2f\n" +
                "Jerk:%+7.2f",
            sourceLabel,
            gyroStatus,
            stationarity,
            shockStatus,
            fusedLinearX,
            fusedLinearY,
            fusedLinearZ,
            smoothedLinearX,
            smoothedLinearY,
            smoothedLinearZ,
            jerkMagnitude
        )
        // Only the smoothed X and Y drive the dot; Z is displayed only.
        val (screenAccelX, screenAccelY) = remapToScreenAxes(smoothedLinearX, smoothedLinearY)
        updateDotPositionByIntegration(
            screenAccelX,
            screenAccelY,
            timestampNs,
            isStationary,
            inShockRecovery
        )
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Ends the activity; the view argument is not read.
     */
    fun handleExit(view: View) {
        finish()
    }

    /**
     * The four BuildConfig values fill about_message's placeholders in this order.
     */
    private fun showAboutDialog() {
        val aboutMessage = getString(
            R.string.about_message,
            BuildConfig.BUILD_DATE,
            BuildConfig.GIT_SHA,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
        )

        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(aboutMessage)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Rotates device axes by the display rotation, for example at ROTATION_90 a device vector (1,
     * 0) becomes screen (0, 1).
     */
    private fun remapToScreenAxes(deviceX: Float, deviceY: Float): Pair<Float, Float> {
        val rotation = windowManager.defaultDisplay?.rotation ?: Surface.ROTATION_0

        return when (rotation) {
            Surface.ROTATION_90 -> Pair(-deviceY, deviceX)
            Surface.ROTATION_180 -> Pair(-deviceX, -deviceY)
            Surface.ROTATION_270 -> Pair(deviceY, -deviceX)
            else -> Pair(deviceX, deviceY)
        }
    }

    /**
     * Semi-implicit Euler step: acceleration, spring and damping change the velocity, then the
     * velocity moves the position, which is clamped to a square range around the center.
     */
    private fun updateDotPositionByIntegration(
        screenAccelX: Float,
        screenAccelY: Float,
        timestampNs: Long,
        isStationary: Boolean,
        inShockRecovery: Boolean
    ) {
        // The first event after a reset only stores its time, since no dt exists yet.
        if (lastTimestampNs == 0L) {
            lastTimestampNs = timestampNs
            return
        }

        val dt = ((timestampNs - lastTimestampNs).coerceAtLeast(0L) / 1_000_000_000f)
            .coerceIn(0f, 0.1f)
        lastTimestampNs = timestampNs

        // Half the slack between field and dot, for example a 1000 px field and a 100 px dot give
        // 450. The smaller axis is used for both. Before layout the widths are 0, so the step
        // exits here after the timestamp has already been advanced.
        val maxTx = ((dotField.width - dotView.width) / 2f).coerceAtLeast(0f)
        val maxTy = ((dotField.height - dotView.height) / 2f).coerceAtLeast(0f)
        val maxRange = min(maxTx, maxTy)
        if (maxRange <= 0f) {
            return
        }

        val effectiveAccelGain = baseAccelToPxPerSec2 * gainMultiplier
        val controlScale = if (inShockRecovery) recoveryControlScale else 1f
        // X is negated and Y is not, so the dot moves against the applied acceleration on both
        // screen axes. At gain 1, 0.5 m/s² gives 450 px/s².
        val ax = -screenAccelX * effectiveAccelGain * controlScale
        val ay = screenAccelY * effectiveAccelGain * controlScale

        dotVelX += ax * dt
        dotVelY += ay * dt

        // Spring pull toward the center.
        val recenterMultiplier = if (inShockRecovery) recoveryRecenterMultiplier else 1f
        // Velocity changes by -position × k × dt, for example 100 px off center with k = 3.2 and
        // dt = 0.02 loses 6.4 px/s per step.
        val springK = recenterSpringPerSecond2 * recenterMultiplier
        dotVelX += -dotPosX * springK * dt
        dotVelY += -dotPosY * springK * dt

        // Smooth and stabilize direction changes.
        val dampingRate = velocityDampingPerSecond *
            (if (inShockRecovery) recoveryDampingMultiplier else 1f)
        // Frame-rate-independent decay: rate 2.2 with dt 0.02 keeps about 95.7% of the velocity,
        // and the recovery rate 4.84 keeps about 90.8%.
        val damping = exp(-dampingRate * dt)
        dotVelX *= damping
        dotVelY *= damping

        // While still, velocity is cut by 40% per event, independent of dt, and speeds under 3
        // px/s snap to zero, so the spring alone settles the dot.
        if (isStationary) {
            dotVelX *= 0.60f
            dotVelY *= 0.60f
            if (abs(dotVelX) < 3f) dotVelX = 0f
            if (abs(dotVelY) < 3f) dotVelY = 0f
        }

        dotPosX += dotVelX * dt
        dotPosY += dotVelY * dt

        // At an edge the outward velocity is removed. If acceleration points back inward, the dot
        // gets at least 60 px/s so it leaves the wall instead of sticking.
        if (dotPosX <= -maxRange) {
            dotPosX = -maxRange
            if (dotVelX < 0f) dotVelX = 0f
            if (ax > 0f) dotVelX = max(dotVelX, edgeReleaseKickPxPerSec)
        } else if (dotPosX >= maxRange) {
            dotPosX = maxRange
            if (dotVelX > 0f) dotVelX = 0f
            if (ax < 0f) dotVelX = min(dotVelX, -edgeReleaseKickPxPerSec)
        }
        if (dotPosY <= -maxRange) {
            dotPosY = -maxRange
            if (dotVelY < 0f) dotVelY = 0f
            if (ay > 0f) dotVelY = max(dotVelY, edgeReleaseKickPxPerSec)
        } else if (dotPosY >= maxRange) {
            dotPosY = maxRange
            if (dotVelY > 0f) dotVelY = 0f
            if (ay < 0f) dotVelY = min(dotVelY, -edgeReleaseKickPxPerSec)
        }

        // Offset the dot from its laid-out center by translation.
        dotView.translationX = dotPosX
        dotView.translationY = dotPosY
    }

    /**
     * The threshold is subtracted so the output is continuous at the edge, for example with 0.12,
     * 0.20 gives 0.08 and -0.20 gives -0.08.
     */
    private fun applyDeadband(value: Float, threshold: Float): Float {
        return when {
            abs(value) <= threshold -> 0f
            value > 0f -> value - threshold
            else -> value + threshold
        }
    }

    /**
     * Computes value × limit / (limit + |value|), which keeps the sign and approaches ±limit, for
     * example 2.2 gives 1.1 and 22 gives 2.0. A non-positive limit yields 0.
     */
    private fun softClamp(value: Float, limit: Float): Float {
        if (limit <= 0f) {
            return 0f
        }
        val ratio = abs(value) / limit
        val compressed = abs(value) / (1f + ratio)
        return if (value < 0f) -compressed else compressed
    }

    /**
     * Shows the multiplier with two decimals, for example progress 250 gives "Gain: 2.50x".
     */
    private fun updateGainLabel() {
        gainLabel.text = String.format(Locale.US, "Gain: %.2fx", gainMultiplier)
    }
}
