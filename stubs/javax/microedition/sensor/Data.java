/* Stand-in for the JSR-256 Mobile Sensor API (no registry serves it): the values read from one int channel. */
package javax.microedition.sensor;

public class Data {

    private final ChannelInfo channelInfo;
    private final int[] values;

    public Data(ChannelInfo channelInfo, int[] values) {
        this.channelInfo = channelInfo;
        this.values = values;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public int[] getIntValues() {
        return values;
    }

    public double[] getDoubleValues() {
        throw new IllegalStateException("int channel");
    }

    public Object[] getObjectValues() {
        throw new IllegalStateException("int channel");
    }
}
