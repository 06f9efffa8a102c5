/*
 * Serves a fixed device registry that is built once from infrastructure.properties, beside this
 * class, when the shared instance is first requested. Each entry becomes a
 * PublishedDeviceDescription in the devices list, which addDevice and removeDevice then change
 * while notifying observers through fireEvent. Searches walk the same list in order and report
 * matches as ANSWER_DEVICE events, and the single search also returns its first hit.
 */
package de.milaro.core.config;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.util.infrastructure.Infrastructure;
import de.milaro.core.sexpression.util.infrastructure.InfrastructureEvent;
import de.milaro.core.sexpression.util.infrastructure.InfrastructureException;
import de.milaro.core.sexpression.util.infrastructure.PublishedDeviceDescription;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Implements a simple, not fully featured Infrastructure API.
 * 
 * The available devices are read from the "infrastructure.properties"
 * file.
 */
public class StaticInfrastructure extends
    AbstractObservable<InfrastructureEvent> implements Infrastructure {

  /**
   * Holds the loaded entries in sorted key order, then devices added later in call order;
   * duplicates are not filtered.
   */
  ArrayList<PublishedDeviceDescription> devices = new ArrayList<PublishedDeviceDescription>();

  private static StaticInfrastructure instance = null;

  /**
   * Creates and loads the instance on the first call and returns that same object afterwards, so
   * the properties file is read only once.
   */
  public static StaticInfrastructure getInstance() {
    if (instance == null) {
      instance = new StaticInfrastructure();
    }
    return instance;
  }

  private StaticInfrastructure() {
    loadStaticData();
  };

  private void loadStaticData() {
    Properties prop = new Properties();
    try (InputStream in = getClass().getResourceAsStream(
        "infrastructure.properties")) {
      prop.load(in);
    } catch (Exception e) {
      System.err
          .println("FATAL ERROR while reading infrastructure.properties file:");
      e.printStackTrace();
      // When the load fails, the registry stays empty.
      return;
    }

    String[] devicePropertyNames = prop.stringPropertyNames().toArray(new String[0]);
    Arrays.sort(devicePropertyNames);
    for (String key : devicePropertyNames) {
      // Only .ID keys start an entry, and the prefix before .ID names the group. For example,
      // robot1.ID gives robot1, whose .publishtype, .host, .devicehost and .port keys are then
      // read.
      if (key.endsWith(".ID")) {
        String name = key.substring(0, key.length() - 3);
        String idString = prop.getProperty(name + ".ID");
        SExpression id;
        try {
          id = SExpressionParser.parseUTF8(idString);
        } catch (SExpressionParser.SExpressionParserException e) {
          System.err.println("ERROR reading infrastructure.properties: id of \"" + name
              + "\" cannot be parsed as S-Expression:");
          e.printStackTrace();
          continue;
        }

        PublishedDeviceDescription.PublishType type = null;
        // An absent publish type means SOCKET; any other value not listed below skips the entry
        // with an error.
        String typeName = prop.getProperty(name + ".publishtype", "SOCKET");
        if ("SOCKET".equals(typeName)) {
          type = PublishedDeviceDescription.PublishType.SOCKET;
        } else if ("TUPLESPACE".equals(typeName)) {
          type = PublishedDeviceDescription.PublishType.TUPLESPACE;
        } else if ("HTTP".equals(typeName)) {
          type = PublishedDeviceDescription.PublishType.HTTP;
        } else if ("TELNET".equals(typeName)) {
          type = PublishedDeviceDescription.PublishType.TELNET;
        } else {
          System.err.println("ERROR reading infrastructure.properties: description \"" + name
              + "\" has unknown type \"" + typeName + "\"");
          continue;
        }
        
        String host = prop.getProperty(name + ".host", "localhost");
        // devicehost falls back to host, which itself falls back to localhost.
        String devicehost = prop.getProperty(name + ".devicehost", host); 

        // port has no default: a missing or non-numeric value makes parseInt throw
        // NumberFormatException. Nothing here catches it, so the load ends there.
        int port = Integer.parseInt(prop.getProperty(name + ".port"));

        devices.add(new PublishedDeviceDescription(id, devicehost, type, host, port));
      }
    }
  }

  @Override
  public void addDevice(PublishedDeviceDescription device)
      throws InfrastructureException {

    devices.add(device);
    InfrastructureEvent event = new InfrastructureEvent(
        InfrastructureEvent.InfrastructureEventType.NEW_DEVICE);
    event.device = device;
    fireEvent(event);
  }

  @Override
  public void removeDevice(PublishedDeviceDescription device)
      throws InfrastructureException {

    // ArrayList.remove drops only the first equal element, and the event fires whether or not one
    // was found.
    devices.remove(device);
    InfrastructureEvent event = new InfrastructureEvent(
        InfrastructureEvent.InfrastructureEventType.DEVICE_REMOVED);
    event.device = device;
    fireEvent(event);
  }

  @Override
  public void searchDevice(PublishedDeviceDescription pattern)
      throws InfrastructureException {

    // Fires one ANSWER_DEVICE event for each match, in list order; nothing is returned, so
    // listeners collect the results.
    for (PublishedDeviceDescription device : devices) {
      System.out.println("s");
      if (device.matches(pattern)) {
        System.out.println("m");
        InfrastructureEvent event = new InfrastructureEvent(
            InfrastructureEvent.InfrastructureEventType.ANSWER_DEVICE);
        event.device = device;
        fireEvent(event);
      }
    }
  }

  @Override
  public PublishedDeviceDescription searchSingleDevice(
      PublishedDeviceDescription pattern, int timeout)
      throws InfrastructureException {

    // Returns the first match after firing its event, or null when no entry matches.
    for (PublishedDeviceDescription device : devices) {
      if (device.matches(pattern)) {
        InfrastructureEvent event = new InfrastructureEvent(
            InfrastructureEvent.InfrastructureEventType.ANSWER_DEVICE);
        event.device = device;
        fireEvent(event);
        return device;
      }
    }
    return null;
  }

  @Override
  public void stop() {
  }
}
