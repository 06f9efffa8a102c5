/*
 * Holds a map from module id to SensFloorSensor and copies the states and values of each
 * sensor-change message into the matching sensor; other message types and unknown ids leave the
 * map unchanged.
 */
package de.milaro.devices.sensfloor.util;

import de.milaro.devices.sensfloor.message.SensFloorMessage;
import de.milaro.devices.sensfloor.message.SensorChangeMessage;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * "Util" instance that maps locations coming with SensFloor events onto some environment.
 */
public class SensFloorUtil {

    private static final Logger LOGGER = LogManager.getLogger(SensFloorUtil.class);

    private final Map<Integer, SensFloorSensor> sensorMap;

    /**
     * Constructor.
     * @param sensorMap     The SensFloor sensor map.
     */
    public SensFloorUtil(Map<Integer, SensFloorSensor> sensorMap) {
        // A null map is refused here, so updateSensorMap and getSensorMap can use it without
        // checks.
        if (sensorMap == null)
            throw new NullPointerException();
        this.sensorMap = sensorMap;
    }

    /**
     * Returns the sensor map (sensorID => SensFloorSensor).
     */
    public Map<Integer, SensFloorSensor> getSensorMap() {
        // The same map instance that was passed in, so updates made by updateSensorMap are visible
        // to every holder of it.
        return sensorMap;
    }

    public void updateSensorMap(SensFloorMessage event) {
        if (!(event instanceof SensorChangeMessage))
            return;
        SensorChangeMessage msg = (SensorChangeMessage) event;

        Integer id = new Integer(msg.getModuleId());
        SensFloorSensor sensor = sensorMap.get(id);

        if (sensor == null) {
            LOGGER.warn("Can't find sensor id " + event.getModuleId());
            return;
        }

        // The sensor keeps whatever arrays these getters return, replacing its previous ones.
        sensor.setActiveSensorPolygones(msg.getSensorStates());
        sensor.setSensorValues(msg.getSensorValues());
    }

}
