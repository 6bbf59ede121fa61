/*
 * Base class for server tests. Before each test it deletes the server's data files from the
 * working directory. start() builds a normal-mode server and asserts that init succeeds, and after
 * each test a server still READY is released so the next test starts clean.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertTrue;

import com.jp.protection.pub.pro.lserver.LicenseDataImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;

public abstract class ServerTestSupport {
  /**
   * Every file the server keeps in the working directory; a file missing here would carry state
   * from one test to the next.
   */
  static final String[] FILES = {"licenses.csv", "launchers.properties", "users.properties", "statistics.csv",
    "license-statistics.csv", "request-statistics.csv", LicensingServer$ProtectionSupport.SECRET_STORAGE_FILE};
  /**
   * Column order that seed rows written with write() must follow.
   */
  static final String LICENSES_HEADER = "licenseNumber,mainLicenseNumber,product,edition,major,minor,copies,usageLimit,memoryLimit,cpuLimit,options";

  protected LicensingServer server;

  @Before
  public void cleanWorkingDirectory() {
    for(String file : FILES) {
      // delete just returns false for a file that does not exist, so absent files are ignored.
      new File(file).delete();
    }
  }

  @After
  public void releaseServer() {
    // Skips tests that never started a server and servers already released by the test itself.
    if(this.server != null && this.server.getStatus() == LicensingServer$Status.READY) {
      this.server.release();
    }
  }

  protected LicensingServer start() {
    this.server = LicensingServerMain.createServer(LicensingServer$Mode.Normal);
    assertTrue(this.server.init());
    return this.server;
  }

  protected static void write(String fileName, String... lines) throws IOException {
    // Replaces any existing file, writing each line in UTF-8 followed by the platform line
    // separator.
    Files.write(Paths.get(fileName), Arrays.asList(lines));
  }

  /**
   * Every request uses product editor and company Acme; only the license number, model and copies
   * vary.
   */
  protected static LicenseDataImpl request(String licenseNumber, int model, int copies) {
    LicenseDataImpl request = new LicenseDataImpl();
    request.setProduct("editor");
    request.setLicenseNumber(licenseNumber);
    request.setCompanyName("Acme");
    request.setUserLicensingModel(model);
    request.setNumberCopies(copies);
    return request;
  }
}
