/*
 * Stand-in for a phone's accelerometer (a device), opened by MicroEmulator's Connector for a "sensor:" URL,
 * as the emulator does for each protocol. Three int channels, x, y and z, read at each delivery from the
 * system property "accelerometer" ("x,y,z", default "0,0,0"), so that a run or a test can tilt the phone.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection, Runnable {

    private static final ChannelInfo INT_CHANNEL = new ChannelInfo(ChannelInfo.TYPE_INT);

    private volatile DataListener listener;
    private int listenerBufferSize;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    public Data[] getData(int bufferSize) {
        String[] axes = System.getProperty("accelerometer", "0,0,0").split(",");
        Data[] data = new Data[axes.length];
        for (int i = 0; i < axes.length; i++) {
            int[] values = new int[bufferSize];
            java.util.Arrays.fill(values, Integer.parseInt(axes[i].trim()));
            data[i] = new Data(INT_CHANNEL, values);
        }
        return data;
    }

    public Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
            boolean isUncertaintyIncluded, boolean isValidityIncluded) {
        return getData(bufferSize);
    }

    public void setDataListener(DataListener listener, int bufferSize) {
        boolean idle = this.listener == null;
        this.listenerBufferSize = bufferSize;
        this.listener = listener;
        if (idle && listener != null) {
            Thread thread = new Thread(this, "accelerometer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        for (DataListener current; (current = listener) != null;) {
            current.dataReceived(this, getData(listenerBufferSize), false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        listener = null;
    }
}
