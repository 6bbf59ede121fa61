/*
 * Tests starting, authenticating and license-storage totals of the license server, each on a
 * server started through ServerTestSupport, with input files written beforehand where needed.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.security.auth.UserPrincipal;

import javax.security.auth.Subject;

import org.junit.Test;

public class LicensingServerTest extends ServerTestSupport {

  @Test
  public void startsReadyUnlicensedWithEveryModuleAndStopsDown() {
    LicensingServer server = this.start();
    assertEquals(LicensingServer$Status.READY, server.getStatus());
    assertNotNull(server.getLicenseStorageModule());
    assertNotNull(server.getLauncherStorageModule());
    assertNotNull(server.getLicenseUserModule());
    assertNotNull(server.getLicensingServerAuthenticator());
    assertNotNull(server.getManagementSupport());
    assertFalse(server.isVerboseLogging());
    // The statistics module starts with this file name.
    assertEquals("license-statistics.csv", server.getLicensingStatisticsModule().getLicenseStatisticsFileName());

    // With no server license the server reports itself unlicensed and in developer edition, with
    // floating, named, get and remote management all disabled, yet still supplies license info.
    assertFalse(server.isLicensed());
    assertTrue(server.isDeveloperEdition());
    assertFalse(server.isLockFloatingEnabled() || server.isLockNamedEnabled() || server.isGetEnabled() || server.isRemoteManagementEnabled());
    assertNotNull(server.getLicenseInfo());

    // release takes the status from READY to DOWN.
    server.release();
    assertEquals(LicensingServer$Status.DOWN, server.getStatus());
  }

  @Test
  public void authenticatesAgainstTheUsersFile() throws Exception {
    // users.properties maps user name to password; a good login yields a Subject holding a
    // UserPrincipal for the name and a wrong password throws SecurityException.
    write("users.properties", "alice=secret");
    LicensingServer server = this.start();
    Subject subject = server.authenticate("alice", "secret");
    assertTrue(subject.getPrincipals().contains(new UserPrincipal("alice")));
    try {
      server.authenticate("alice", "wrong");
      fail();
    } catch (SecurityException expected) {
    }
  }

  @Test
  public void storageTotalsAddSupplementalLicenses() throws Exception {
    // L2 is supplemental to L1, so L1's totals add both rows: copies 2+3=5, usage 10+5=15, memory
    // 100+50=150, CPU 4+2=6; L2 alone gives its own 3 copies and an unknown number gives 0.
    write("licenses.csv", LICENSES_HEADER, "L1,,editor,pro,2,1,2,10,100,4,0", "L2,L1,editor,pro,2,1,3,5,50,2,0");
    LicenseStorageModule storage = this.start().getLicenseStorageModule();
    assertEquals(5, storage.getTotalNumberOfCopies("L1"));
    assertEquals(15, storage.getTotalUsageLimit("L1"));
    assertEquals(150L, storage.getTotalMemoryLimit("L1"));
    assertEquals(6, storage.getTotalCPULimit("L1"));
    assertEquals(3, storage.getTotalNumberOfCopies("L2"));
    assertEquals(0, storage.getTotalNumberOfCopies("unknown"));
  }
}
