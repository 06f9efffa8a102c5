/*
 * Answers device lookups from properties files bundled beside this class. The per-device values
 * come from devices.properties, which is read once at construction into deviceProperties, while
 * the component class lists reload their own files on every call. Each per-device getter builds
 * its key from the id's string form plus a suffix such as .name, .class or .position.x, so an id
 * must print exactly as its file key is written. Load failures go to stderr and are not thrown.
 */
package de.milaro.core.config;

import de.milaro.core.base.Position;
import de.milaro.core.base.Toolbox;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.util.DeviceInformationProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class StaticDeviceInformationProvider implements
    DeviceInformationProvider {

  private Properties deviceProperties = new Properties();

  public StaticDeviceInformationProvider() {
    try {
      // A missing resource gives a null stream, so Properties.load throws; the outer catch reports
      // it and leaves deviceProperties empty.
      try (InputStream in = getClass().getResourceAsStream("devices.properties")) {
        deviceProperties.load(in);
      }
    } catch (Exception e) {
      System.err.println("FATAL ERROR while reading devices.properties file:");
      e.printStackTrace();
    }
  }

  @Override
  public String getDisplayName(SExpression id) {

    return deviceProperties.getProperty(id + ".name");
  }

  @Override
  public SExpression getLocalInstanceSExpression(SExpression id) {
    try {
      // A value that fails to parse is logged and turned into null, so callers must expect null.
      return SExpressionParser.parseUTF8(deviceProperties.getProperty(id + ".localinstance"));
    } catch (SExpressionParser.SExpressionParserException e) {
      System.err.println("ERROR reading devices.properties file: parsing localinstance failed for " + id);
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public Position getPosition(SExpression id) {

    // Each absent coordinate defaults to 0, so a device with only a .position.x of 2.5 lands at
    // (2.5, 0, 0); a non-numeric value throws NumberFormatException to the caller.
    double x = Double.parseDouble(deviceProperties.getProperty(id + ".position.x", "0"));
    double y = Double.parseDouble(deviceProperties.getProperty(id + ".position.y", "0"));
    double z = Double.parseDouble(deviceProperties.getProperty(id + ".position.z", "0"));

    return new Position(x, y, z);
  }

  @Override
  public String getDeviceClassName(SExpression id) {

    return deviceProperties.getProperty(id + ".class");
  }

  @Override
  public String[] getControlComponentClassNames() {

    ArrayList<String> ret = new ArrayList<String>();

    Properties controlComponentProperties = new Properties();
    try {
      try (InputStream in = getClass().getResourceAsStream("controlcomponents.properties")) {
        controlComponentProperties.load(in);
      }
    } catch (Exception e) {
      System.err.println("FATAL ERROR: cannot load controlcomponents.properties file:");
      e.printStackTrace();
      return null;
    }

    // Keys are sorted as strings, so the result follows key order rather than file order; key 10
    // sorts before key 2.
    String[] controlPropertyNames = controlComponentProperties.stringPropertyNames().toArray(new String[0]);
    Arrays.sort(controlPropertyNames);
    for (String key : controlPropertyNames) {
      ret.add(controlComponentProperties.getProperty(key));
    }

    return ret.toArray(new String[ret.size()]);
  }

  @Override
  public String[] getRepresentationComponentClassNames() {

    ArrayList<String> ret = new ArrayList<String>();

    Properties representationComponentProperties = new Properties();
    try {
      try (InputStream in = getClass().getResourceAsStream("representationcomponents.properties")) {
        representationComponentProperties.load(in);
      }
    } catch (Exception e) {
      System.err.println("FATAL ERROR: cannot load representationcomponents.properties file:");
      e.printStackTrace();
      return null;
    }

    // Uses the same lexical key ordering as the control component list.
    String[] representationPropertyNames = representationComponentProperties.stringPropertyNames().toArray(new String[0]);
    Arrays.sort(representationPropertyNames);
    for (String key : representationPropertyNames) {
      ret.add(representationComponentProperties.getProperty(key));
    }

    return ret.toArray(new String[ret.size()]);
  }

  @Override
  public Class<?>[] getInterfaces(String deviceClassName) {

    Class<?> deviceClass;
    try {
      // An unknown class name yields null rather than an empty array.
      deviceClass = Class.forName(deviceClassName);
    } catch (ClassNotFoundException e) {
      return null;
    }

    return Toolbox.getAllInterfaces(deviceClass, null).toArray(new Class[0]);
  }
}
