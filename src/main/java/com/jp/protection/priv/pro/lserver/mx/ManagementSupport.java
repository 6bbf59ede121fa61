/*
 * Publishes the server's statistics as a JMX MBean under a fixed name on the platform MBean server
 * when the server is ready, and removes it on release.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.BasicLicensingServerModule;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagementSupport extends BasicLicensingServerModule {
  public static final String STATISTICS_NAME = "com.jp.protection.lserver:type=Statistics";

  public void ready() {
    try {
      MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
      mbeanServer.registerMBean(new Statistics(this.licensingServer.getLicensingStatisticsModule()), new ObjectName(STATISTICS_NAME));
    } catch (Exception e) {
      // Failures, such as the name already being registered, are logged and do not stop startup.
      this.error(e);
    }
  }

  public void release() {
    try {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(STATISTICS_NAME));
    } catch (Exception e) {
      // Unregistering a name that is not registered fails, and the failure is only logged.
      this.error(e);
    }
  }
}
