/*
 * A sensor listener that turns accelerometer readings into a running shake count, passed to the
 * listener given through setOnShakeListener. It keeps the last shake time and the count between
 * events, and skips every reading while no listener is set.
 */
package com.tallevel.noticiasplay.interfaces

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Counts shakes from the accelerometer: a shake is an acceleration over 2.7 g; shakes closer than
 * 500 ms are ignored and the count restarts after 3 s without shaking.
 */
class ShakeDetector : SensorEventListener {
    private var mListener: OnShakeListener? = null
    private var mShakeTimestamp: Long = 0
    private var mShakeCount = 0

    fun interface OnShakeListener {
        fun onShake(count: Int)
    }

    fun setOnShakeListener(listener: OnShakeListener?) {
        mListener = listener
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        val listener = mListener ?: return
        // Dividing by standard gravity gives g units, so a device lying still measures about 1.
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH
        if (sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD_GRAVITY) {
            val now = System.currentTimeMillis()
            // For example, with the last shake at 1000 ms, a reading at 1400 ms is ignored because
            // 1500 > 1400.
            if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) return
            // For example, with the last shake at 1000 ms, a shake at 4500 ms finds 4000 < 4500,
            // so the count restarts and this shake reports 1.
            if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) mShakeCount = 0
            mShakeTimestamp = now
            mShakeCount++
            listener.onShake(mShakeCount)
        }
    }

    companion object {
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        private const val SHAKE_SLOP_TIME_MS = 500
        private const val SHAKE_COUNT_RESET_TIME_MS = 3000
    }
}
