/*
 * Wraps the system SensorManager. The first call to any method caches it in a static field, and
 * later calls reuse it.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorsUtil
{
    private static SensorManager mSensorManager;

    public static Sensor isAcceloremeterAvaliable(Context context)
    {
        if(mSensorManager == null) {
            // Only the context of the first call is used to get the manager.
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        // Returns null when the device has no accelerometer.
        return mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    public static void registerSensor(Context context,Sensor sensor,SensorEventListener listener,int  timer)
    {
        if(mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        // timer is passed as the sampling period, either in microseconds or as one of the
        // SensorManager delay constants.
        mSensorManager.registerListener(listener,
                sensor,
                timer);
    }
    public static void unregisterSensor(Context context,SensorEventListener listener)
    {
        if(mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        mSensorManager.unregisterListener(listener);
    }
}
