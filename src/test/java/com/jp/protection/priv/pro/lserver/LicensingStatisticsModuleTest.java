/*
 * Exercises the server's licensing statistics module end to end. Each test starts a real server in
 * the working directory, sometimes after seeding CSV files first. It then drives the server
 * through lock obtain and release, a storage reload, a post-process rule, the request counters or
 * the platform MBean server, and checks the figures the module reports. A listener from listen()
 * records which license numbers changed, so tests can check both the values and the order of
 * notifications.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics.LicenseStatisticsType;
import com.jp.protection.priv.pro.lserver.mx.ManagementSupport;
import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import dev.util.CalendarUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class LicensingStatisticsModuleTest extends ServerTestSupport {

  private LicensingStatisticsModule statistics() {
    return this.server.getLicensingStatisticsModule();
  }

  /**
   * Appends each changed license number to the returned list. Call it after start(), because the
   * module comes from the server created there, and after any setup whose notifications should not
   * be counted.
   */
  private List<String> listen() {
    List<String> changed = new ArrayList<String>();
    this.statistics().addLicensingStatisticsListener((module, licenseNumber) -> changed.add(licenseNumber));
    return changed;
  }

  /**
   * Goes straight to the session manager with an empty parameter map; the cast only works if the
   * service from createLicensingService is a server session.
   */
  private LicensingServiceResult obtain(ServerLicensingService service, LicenseDataImpl request) {
    return this.server.getLicenseSessionManager().obtainSession((ServerSessionManager$ServerSession)service, request, new HashMap());
  }

  @Test
  public void utilizationFollowsALockGivenAndReleased() {
    this.start();
    List<String> changed = this.listen();
    ServerLicensingService service = this.server.createLicensingService(new HashMap());
    // One lock on T1 raises current utilization from 0 to 1 and fires one notification for T1.
    String ticket = this.obtain(service, request("T1", 4, 3)).getTicket();
    assertEquals(1, this.statistics().getLicenseUtilizationStatistics("T1").getCurrent());
    assertEquals(List.of("T1"), changed);

    // Releasing by ticket drops current back to 0 and fires a second notification for the same
    // license.
    service.releaseLicenseLock(ticket);
    assertEquals(0, this.statistics().getLicenseUtilizationStatistics("T1").getCurrent());
    assertEquals(List.of("T1", "T1"), changed);
  }

  @Test
  public void storageLoadUpdatesTheMainLicenseRange() throws Exception {
    // M1 is a main license with 2 copies, so its range end starts at 2.
    write("licenses.csv", LICENSES_HEADER, "M1,,editor,pro,1,0,2,0,0,0,0");
    this.start();
    assertEquals(2, this.statistics().getLicenseUtilizationStatistics("M1").getRangeEnd());
    List<String> changed = this.listen();
    // The reload adds M2 with 3 copies under main license M1, so the range end becomes 2 + 3 = 5,
    // and only M2 is reported as changed.
    write("licenses.csv", LICENSES_HEADER, "M1,,editor,pro,1,0,2,0,0,0,0", "M2,M1,editor,pro,1,0,3,0,0,0,0");
    this.server.getLicenseStorageModule().load();
    assertEquals(5, this.statistics().getLicenseUtilizationStatistics("M1").getRangeEnd());
    assertEquals(List.of("M2"), changed);
  }

  @Test
  public void copiesOverflowIsRecordedSavedAndReadBack() throws Exception {
    write("licenses.csv", LICENSES_HEADER, "O1,,editor,pro,1,0,1,0,0,0,0");
    this.start();
    ServerLicensingService service = this.server.createLicensingService(new HashMap());
    LicenseDataImpl request = request("O1", 4, 1);
    // This first obtain takes the only copy of O1, so the second obtain, recorded in the context,
    // asks beyond it.
    this.obtain(service, request);
    LicensingServiceContext context = new LicensingServiceContext(service.getSessionID(), "obtainLicenseLock", request, new HashMap());
    context.setResult(this.obtain(service, request));
    // Post-process rule 3 runs on that context; afterwards the test expects overflow 2 and max 1
    // for O1.
    this.server.getLicenseServerRules().getPostProcessRule(3).execute(context);
    LicenseStatistics utilization = this.statistics().getLicenseUtilizationStatistics("O1");
    assertEquals(2, utilization.getOverflow());
    assertEquals(1, utilization.getMax());

    // Releasing and restarting rereads the saved statistics, and the restored overflow is looked
    // up with an empty license number rather than O1.
    this.server.release();
    this.start();
    assertEquals(2, this.statistics().getLicenseUtilizationStatistics("").getOverflow());
  }

  @Test
  public void aStatisticsLineThatFailsToParseIsSkipped() throws Exception {
    // Both rows match except for the date and the second row's non-numeric abc where the first has
    // 1000; that row fails to parse, so the start time comes only from the first row.
    write("statistics.csv", "t1,,L1,Acme,,app,1,host,127.0.0.1,aa,2020-01-02,1000,", "t2,,L1,Acme,,app,1,host,127.0.0.1,aa,2020-01-03,abc,");
    this.start();
    assertEquals(CalendarUtil.parseDate("2020-01-02"), this.statistics().getStartTime());
  }

  @Test
  public void serverCountersShowTodayAndOverall() {
    this.start();
    // On a freshly started server, the today and overall scopes both see exactly these two
    // successes, one failure and one error.
    this.server.incRequestsSucceededCount();
    this.server.incRequestsSucceededCount();
    this.server.incRequestsFailedCount();
    this.server.incErrorsCount();
    assertEquals(2, this.statistics().getRequestsSucceededCount(LicensingStatisticsModule.SCOPE_TODAY));
    assertEquals(2, this.statistics().getRequestsSucceededCount(LicensingStatisticsModule.SCOPE_OVERALL));
    assertEquals(1, this.statistics().getRequestsFailedCount(LicensingStatisticsModule.SCOPE_OVERALL));
    assertEquals(1, this.statistics().getErrorsCount(LicensingStatisticsModule.SCOPE_TODAY));
  }

  @Test
  public void statisticsMBeanLivesWhileTheServerIsReady() throws Exception {
    this.start();
    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName(ManagementSupport.STATISTICS_NAME);
    ServerLicensingService service = this.server.createLicensingService(new HashMap());
    // One call goes through the public lock API and one through the session manager; together they
    // must leave one failed request and one active session.
    service.obtainLicenseLock(request("B1", 4, 1), new HashMap());
    this.obtain(service, request("B1", 4, 1));

    // MBean operations take parameter type names, so the primitive int parameter is given as
    // "int".
    assertEquals(1, mbeanServer.invoke(name, "getRequestsFailedCount", new Object[] {LicensingStatisticsModule.SCOPE_TODAY}, new String[] {"int"}));
    assertEquals(1, mbeanServer.getAttribute(name, "ActiveLicenseSessionCount"));
    LicenseStatistics utilization = (LicenseStatistics)mbeanServer.invoke(name, "getLicenseStatistics",
      new Object[] {LicenseStatisticsType.utilization, "B1"}, new String[] {LicenseStatisticsType.class.getName(), String.class.getName()});
    assertEquals(1, utilization.getCurrent());

    // Releasing the server must unregister the statistics MBean.
    this.server.release();
    assertFalse(mbeanServer.isRegistered(name));
  }
}
