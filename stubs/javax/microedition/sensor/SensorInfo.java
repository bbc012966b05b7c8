/* Stand-in for the JSR-256 Mobile Sensor API (no registry serves it): what a sensor measures and where it is opened. */
package javax.microedition.sensor;

public class SensorInfo {

    private final String quantity;
    private final String url;

    SensorInfo(String quantity, String url) {
        this.quantity = quantity;
        this.url = url;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUrl() {
        return url;
    }
}
