/*
 * Stand-in for the JSR-256 Mobile Sensor API (no registry serves it): the phone has one sensor,
 * an accelerometer opened at "sensor:acceleration" (org.microemu.cldc.sensor.Connection).
 */
package javax.microedition.sensor;

public class SensorManager {

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        return new SensorInfo[] { new SensorInfo("acceleration", "sensor:acceleration") };
    }
}
