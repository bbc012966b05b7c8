/*
 * Reads device acceleration through the mobile sensor API and keeps the latest readings in plain
 * int fields for the rest of the program to poll. The constructor first runs initSensor, which
 * picks an acceleration sensor, opens it and takes one buffered read. Only if that read finds an
 * int channel does it register itself as a data listener and start its thread. From then on,
 * samples arrive through dataReceived, which throttles callbacks and shifts each new value into
 * the current and previous fields. The thread itself does no reading.
 */
import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class AccelerometerReader implements Runnable, DataListener {

    /**
     * The run loop keeps sleeping while this is true; the constructor sets it before anything
     * starts.
     */
    boolean running;

    Main midlet;

    Thread thread;

    /**
     * Becomes true only when initSensor meets a TYPE_INT channel, and it gates listener
     * registration, the thread start and readSample.
     */
    boolean sensorsAvailable;
    SensorConnection sensorConnection;

    /**
     * Each "previous" field holds the value that was replaced by the latest one, so a caller can
     * take the difference between two successive readings.
     */
    int sampleA = 0;
    int previousSampleA = 0;
    int sampleB = 0;
    int previousSampleB = 0;
    int sampleC = 0;

    /**
     * Time in milliseconds of the last callback accepted by dataReceived. It starts at 0, so the
     * first callback always passes the throttle.
     */
    long lastSampleTime;

    public AccelerometerReader(Main midlet) {
        thread = new Thread(this);
        this.midlet = midlet;
        running = true;
        initSensor();

        if (sensorsAvailable) {
            // A buffer size of 1 makes each callback carry one value per channel, which is why
            // dataReceived reads index 0 of each channel's values.
            sensorConnection.setDataListener(this, 1);
            thread.start();
        }
    }

    private final void readSample() {
        if (!sensorsAvailable) return;

        try {
            // This asks for two values per channel but uses only the first value of channel 1. A
            // failed read leaves both A fields as they were.
            Data [] data = sensorConnection.getData(2);
            previousSampleA = sampleA;
            sampleA = data[1].getIntValues()[0];
        } catch (Exception ex){}
    }

    private final void initSensor() {
        sensorsAvailable = false;

        // 1. List and filter acceleration sensors
        SensorInfo [] sensors = SensorManager.findSensors(null, null);
        // index keeps the first matching sensor and secondIndex the last one after it. With
        // acceleration sensors at positions 0, 2 and 5, index ends as 5.
        int index = -1;
        int secondIndex = -1;
        for (int i=0; i < sensors.length; i++){
            if (sensors[i].getQuantity().equals("acceleration")){
                if (index < 0)
                    index = i;
                else
                    secondIndex = i;
            }
        }
        // Prefer the second acceleration sensor if there is one, otherwise use the first
        if (secondIndex >= 0)
            index = secondIndex;

        // 2. Try to use one of them
        if (index >= 0) {
            sensorConnection = null;
            String url = sensors[index].getUrl();

            // A denied permission or a failed open waits one second and returns, leaving
            // sensorsAvailable false, so the constructor neither registers the listener nor starts
            // the thread.
            try{
                sensorConnection = (SensorConnection)Connector.open(url);
            } catch (java.lang.SecurityException ex){
                try {
                    Thread.sleep(1000);
                } catch (Exception ex2) {}
                return;
            } catch (Exception ex2){
                try {
                    Thread.sleep(1000);
                } catch (Exception ex3) {}
                return;
            }

            // 3. Read values
            Data [] data;
            try{
                // The arguments request a buffer of 10 values per channel with no buffering
                // period, and include timestamps, uncertainty and validity.
                data = sensorConnection.getData(10, 0, true, true, true);
            } catch (Exception ex) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex3) {}
                return;
            }

            // 4. Read the values by the channel's data type
            for (int k=0; k < data.length; k++) {
                // Each channel overwrites sampleA with its second buffered value, so the last int
                // or double channel wins. Double channels update the sample but don't mark sensors
                // as available, and object values are read and then dropped.
                int type = data[k].getChannelInfo().getDataType();
                switch (type) {
                    case ChannelInfo.TYPE_DOUBLE:
                        double [] d = data[k].getDoubleValues();
                                            
                        previousSampleA = sampleA;
                        sampleA = (int) d[1];
                        break;

                    case ChannelInfo.TYPE_INT:
                        sensorsAvailable = true;

                        int [] values = data[k].getIntValues();
                        
                        previousSampleA = sampleA;
                        sampleA = values[1];
                        break;

                    case ChannelInfo.TYPE_OBJECT:
                        Object [] o = data[k].getObjectValues();
                        break;
                }
            }
        }
    }

    public void dataReceived(SensorConnection sc, Data[] data, boolean isDataLost) {
        // Callbacks within 100 ms of the last accepted one are ignored. For example, with the last
        // accepted at 1000, a callback at 1050 is dropped and one at 1100 is kept.
        if (System.currentTimeMillis() - lastSampleTime < 100) return;
        lastSampleTime = System.currentTimeMillis();

        previousSampleA = sampleA;
        // Channel 1 feeds A and channel 0 feeds B. The callback's data must hold at least two
        // channels, or the index throws out of this method.
        sampleA = data[1].getIntValues()[0];

        previousSampleB = sampleB;
        sampleB = data[0].getIntValues()[0];
    }

    /**
     * Only keeps the thread alive, waking every five seconds to check running.
     */
    public final void run() {
        while(running) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
            }
        }
    }

}
