/*
 * Base class for server modules. init stores the server, then copies each entry of the parameter
 * map onto the matching JavaBean setter of the concrete subclass, so a key such as "fileName"
 * reaches setFileName. Subclasses call super.init first so their fields are set before they use
 * them. The lifecycle hooks do nothing by default, and the logging helpers reach the server's
 * logger, so they work only after init.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.utils.ProtectionLogger;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;

public class BasicLicensingServerModule implements LicensingServerModule {
  protected LicensingServer licensingServer;

  /**
   * The class needs a no-argument constructor that reflection can reach; any lookup or
   * construction failure propagates as the thrown exception.
   */
  public static LicensingServerModule createNewInstance(String className) throws Exception {
    return (LicensingServerModule)Class.forName(className).getDeclaredConstructor().newInstance();
  }

  public boolean init(LicensingServer licensingServer, Map params) {
    this.licensingServer = licensingServer;
    try {
      for(PropertyDescriptor property : Introspector.getBeanInfo(this.getClass()).getPropertyDescriptors()) {
        // Keys with no matching property are ignored, and so are properties without a setter, such
        // as "class".
        if(params.containsKey(property.getName()) && property.getWriteMethod() != null) {
          property.getWriteMethod().invoke(this, params.get(property.getName()));
        }
      }
    } catch (Exception e) {
      // A setter that rejects its value, for example a String given for a boolean property,
      // surfaces here as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
    return true;
  }

  protected static Properties loadProperties(String fileName) {
    Properties properties = new Properties();
    // A missing file yields an empty Properties, so callers get null for every key rather than an
    // error.
    if(new File(fileName).exists()) {
      try (Reader reader = new FileReader(fileName)) {
        properties.load(reader);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return properties;
  }

  public void ready() {
  }

  public void preRelease() {
  }

  public void release() {
  }

  public LicensingServer getLicensingServer() {
    return this.licensingServer;
  }

  public ProtectionLogger getLogger() {
    return this.licensingServer.getLogger();
  }

  public void debug(String message) {
    this.getLogger().debug(message);
  }

  public void error(Exception e) {
    this.getLogger().error(e);
  }
}
