/* Stand-in for the JSR-256 Mobile Sensor API (no registry serves it): receives a sensor's values as they come. */
package javax.microedition.sensor;

public interface DataListener {

    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
