/*
 * Sends three accelerometer readings to ShakeDetector and checks that the listener fires only
 * once, for the strong jolt.
 */
package com.tallevel.noticiasplay.interfaces

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {

    @Test
    fun aHardJoltIsAShakeButAWeakOneOrOneRightAfterIsNot() {
        val counts = mutableListOf<Int>()
        val detector = ShakeDetector()
        detector.setOnShakeListener { counts.add(it) }
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // z stays at 9.8, so the force relative to gravity is sqrt(x² + 9.8²) / 9.8: x = 5 gives
        // about 1.12 and x = 30 about 3.2.
        fun jolt(x: Float) = detector.onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, 0f, 9.8f)).build())
        jolt(5f)     // about 1.1 g: not a shake
        jolt(30f)    // about 3.2 g: a shake
        jolt(30f)    // within 500 ms of the last one: ignored
        // The listener receives a count, and the single entry of 1 is the first shake.
        assertEquals(listOf(1), counts)
    }
}
