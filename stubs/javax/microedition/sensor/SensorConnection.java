/* Stand-in for the JSR-256 Mobile Sensor API (no registry serves it): an open sensor, read at once or through a listener. */
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

    Data[] getData(int bufferSize) throws IOException;

    Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
            boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException;

    void setDataListener(DataListener listener, int bufferSize);
}
