/* Stand-in for the JSR-256 Mobile Sensor API (no registry serves it): the type of a channel's values. */
package javax.microedition.sensor;

public class ChannelInfo {

    public static final int TYPE_DOUBLE = 1;
    public static final int TYPE_INT = 2;
    public static final int TYPE_OBJECT = 4;

    private final int dataType;

    public ChannelInfo(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }
}
