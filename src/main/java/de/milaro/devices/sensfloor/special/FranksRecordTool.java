package de.milaro.devices.sensfloor.special;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.devices.sensfloor.SensFloorEvent;
import de.milaro.devices.sensfloor.SensFloorException;
import de.milaro.devices.sensfloor.message.SensFloorMessage;
import de.milaro.devices.sensfloor.message.SensorChangeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Special tool for SensFloor event recording.
 */
public class FranksRecordTool implements Observer<SensFloorEvent> {

    private static final String newLine;
    static {
        // When the line.separator property is unset, a one-byte separator is used instead.
        newLine = System.getProperty("line.separator") != null ? System.getProperty("line.separator") : new String(new byte[]{13});
    }

    private final HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
    /**
     * Each entry is indexed by the module's position in the constructor's ID list. It is set when
     * any sensor reaches the threshold and cleared after each status line.
     */
    private final boolean active[];
    /**
     * Each module gets a row of 8 sensor readings, and each row keeps the last values received.
     */
    private final int values[][];
    /**
     * -1 means no event has been seen yet. Only offline mode uses this; there, time advances from
     * event timestamps.
     */
    private long lastTime = -1;
    private final boolean rawValues;
    private final boolean eventBased;
    private final boolean online;
    private final int threshold;
    private final int delay;
    private boolean ignoreUnknownIDs = false;

    private Observable<SensFloorEvent> sf;

    private OutputStream out;

    /**
     * Write status message regulary every delay milliseconds.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            synchronized (FranksRecordTool.this) {
                writeStatusMessage();
                // Flags are cleared after each line, so each line shows only the modules active since
                // the previous report.
                for (int i = 0; i < active.length; i++) active[i] = false;
            }
        }
    };

    /**
     * Constructor.
     * @param threshold         Minimal value for at least one sensor to define a sensor area (SensFloor module) as active.
     * @param delay             Delay between status messages for online modes in milliseconds.
     * @param indexes           List of all existing SensFloor IDs, expanded as indexes at the output list.
     * @param online            If true, report messages regularily per delay time.
     * @param eventBased        If true, it logs the SensFloor state vector for every SensFloor status change event.
     * @param rawValues         If true, it logs the SensFloor value vector instead of sensor states.
     */
    public FranksRecordTool(int threshold, int delay, List<String> indexes, boolean online, boolean eventBased, boolean rawValues) {
        this(threshold, delay, indexes, online, eventBased, rawValues, System.out);
    }
    /**
     * Constructor.
     * @param threshold         Minimal value for at least one sensor to define a sensor area (SensFloor module) as active.
     * @param delay             Delay between status messages for online modes in milliseconds.
     * @param indexes           List of all existing SensFloor IDs, expanded as indexes at the output list.
     * @param online            If true, report messages regularily per delay time.
     * @param eventBased        If true, it logs the SensFloor state vector for every SensFloor status change event.
     * @param rawValues         If true, it logs the SensFloor value vector instead of sensor states.
     * @param outstream         Output stream for status messages (default System.out).
     */
    public FranksRecordTool(int threshold, int delay, List<String> indexes, boolean online, boolean eventBased, boolean rawValues, OutputStream outstream) {
        for (int i = 0; i < indexes.size(); i++) { // create index map
            indexMap.put(indexes.get(i), i);
        }
        this.active = new boolean[indexes.size()];
        this.values = new int[indexes.size()][8];

        this.online = online;
        this.eventBased = eventBased;
        this.rawValues = rawValues;

        this.threshold = threshold;
        this.delay = delay;

        this.out = outstream;

        // Event-based output depends on the online path, so the two are checked together here.
        if (!this.online && this.eventBased)
            throw new IllegalArgumentException("offline and eventBased mode cannot be used together.");
    }

    /**
     * Add SensFloor as source. Adds the FranksRecordTool as observer to the given SensFloor.
     */
    public void addSensFloor(Observable<SensFloorEvent> sf) {
        System.out.println("Connected to SensFloor");
        this.sf = sf;
        sf.addObserver(this);

        // A TimerTask can only be scheduled once, so in this mode the method must be called only
        // once. The daemon timer does not keep the JVM alive.
        if (online && !eventBased) {
            new Timer(true).schedule(timerTask, delay, delay);
        }
    }

    /**
     * Set whether unknown SensFloor module IDs shall be ignored.
     */
    public void setIgnoreUnknownIDs(boolean ignoreUnknownIDs) {
        this.ignoreUnknownIDs = ignoreUnknownIDs;
    }

    @Override
    public void notify(Observable<? extends SensFloorEvent> sender, SensFloorEvent event, Filter filter) {
        if (event.getEventType() != SensFloorEvent.Type.MESSAGE_RECEIVED)
            return;

        SensFloorMessage msg;
        try {
            msg = event.getMessage();
        } catch (SensFloorException e) {
            e.printStackTrace();
            return;
        }

        if (msg.getType() != SensFloorMessage.Type.SENSOR_CHANGE)
            return;

        SensorChangeMessage m = (SensorChangeMessage) msg;
        String id = m.getModuleId() + "";

        if (!indexMap.containsKey(id)) {
            if (!ignoreUnknownIDs)
                System.err.println("got message from unknown SensFloor ID " + id);
            return;
        }
        int i = indexMap.get(id);

        boolean isActive = false;
        synchronized (this) {
            // A message with more than 8 sensor values would run past the module's row.
            for (int sensor_i = 0; sensor_i < m.getSensorValues().length; sensor_i++) {
                int level = m.getSensorValues()[sensor_i];
                values[i][sensor_i] = level;
                if (level >= threshold) {
                    isActive = true;
                }
            }
            // OR keeps a module active until the next reset, even if a later message is below the
            // threshold.
            active[i] |= isActive;


            if (eventBased) {
                writeStatusMessage();
                for (int j = 0; j < active.length; j++) active[j] = false;
                return;
            }
        }
        if (online) return;

        // offline
        long t = event.getEventMillis();
        // The first event only sets the time base, so no line is written for it.
        if (lastTime < 0) {
            lastTime = t;
            return;
        }
        // Offline mode replays one status line per elapsed delay. For example, with delay 100,
        // lastTime 1000 and t 1250, two lines are written and lastTime becomes 1200. Delay must be
        // positive or this loop never ends.
        while (t - lastTime >= delay) {
            timerTask.run();
            lastTime += delay;
        }
    }

    /**
     * Write status message (SensFloor state or value vector) to output stream.
     */
    private void writeStatusMessage() {
        StringBuilder s = new StringBuilder();

        if (rawValues)
            s.append("VALUES ");
        else
            s.append("STATES ");

        // The timestamp is the time of writing, not the event time, and that also holds for
        // offline replay.
        s.append(System.currentTimeMillis()).append(' ');

        if (rawValues) {
            // Rows are flattened in index order, giving 8 numbers per module.
            for (int[] sensor : values) for (int value : sensor) s.append(value).append(' ');
        } else {
            for (boolean b : active) s.append(b ? '1' : '0').append(' ');
        }

        s.append(newLine);

        try {
            // getBytes uses the platform default charset.
            out.write(s.toString().getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
