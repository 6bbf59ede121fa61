/*
 * Tests the license server's session manager through its licensing service: how obtaining sessions
 * is capped by copy counts and usage limits, how locks are released or revoked, and what is
 * counted. Each test starts a fresh server through ServerTestSupport and obtains sessions as one
 * service from host "host1". Result 1 means granted, 2 refused, and 5 the release of a revoked
 * lock; request takes a license number, model and copy count, with model 4 used for floating and 5
 * for named locks.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult$ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LicenseSessionManagerTest extends ServerTestSupport {
  private ServerLicensingService service;
  private LicenseSessionManager sessions;

  /**
   * Also creates one licensing service with empty attributes and fetches the session manager;
   * calling it again after release simulates a restart and replaces both fields.
   */
  protected LicensingServer start() {
    super.start();
    this.service = this.server.createLicensingService(new HashMap());
    this.sessions = this.server.getLicenseSessionManager();
    return this.server;
  }

  /**
   * The service object doubles as the server session, hence the cast.
   */
  private LicensingServiceResult obtain(LicenseDataImpl request) {
    Map attributes = new HashMap();
    attributes.put("hostName", "host1");
    return this.sessions.obtainSession((ServerSessionManager$ServerSession)this.service, request, attributes);
  }

  private static void assertRefused(LicensingServiceResult$ErrorCode errorCode, LicensingServiceResult result) {
    assertEquals(2, result.getResult());
    assertEquals(errorCode, result.getErrorCode());
  }

  @Test
  public void floatingLocksAreHeldToTheirCopies() {
    this.start();
    // License F1, model 4, two copies: two sessions fit and the third is refused.
    LicenseDataImpl request = request("F1", 4, 2);
    LicensingServiceResult first = this.obtain(request);
    assertEquals(1, first.getResult());
    assertEquals(1, this.obtain(request).getResult());
    assertRefused(LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED, this.obtain(request));

    // Releasing removes the floating session entirely, which frees a copy for the next obtain.
    assertEquals(1, this.service.releaseLicenseLock(first.getTicket()).getResult());
    assertNull(this.sessions.getSession(first.getTicket()));
    assertEquals(1, this.obtain(request).getResult());
  }

  @Test
  public void storageTotalCopiesOverrideTheRequest() throws Exception {
    // S1 has 1 copy and its supplemental S2 adds 2, so storage allows 3 sessions although the
    // request asks for only 1.
    write("licenses.csv", LICENSES_HEADER, "S1,,editor,pro,1,0,1,0,0,0,0", "S2,S1,editor,pro,1,0,2,0,0,0,0");
    this.start();
    LicenseDataImpl request = request("S1", 4, 1);
    for(int i = 0; i < 3; ++i) {
      assertEquals(1, this.obtain(request).getResult());
    }
    assertRefused(LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED, this.obtain(request));
  }

  @Test
  public void namedLockIsPersistentAndHeldToItsCopies() {
    this.start();
    LicenseDataImpl request = request("N1", 5, 1);
    LicensingServiceResult result = this.obtain(request);
    assertEquals(1, result.getResult());
    // With its one copy held, a second named obtain returns 2.
    assertEquals(2, this.obtain(request).getResult());

    assertEquals(1, this.service.releaseLicenseLock(result.getTicket()).getResult());
    // The released named session stays, persistent with a use count of 0, and still holds its
    // copy, so the next obtain is refused.
    LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession)this.sessions.getSession(result.getTicket());
    assertTrue(session.isPersistent());
    assertEquals(0, session.getUseCount());
    assertEquals(2, this.obtain(request).getResult());
  }

  @Test
  public void usageIsCountedAcrossRestartsAndLimited() {
    this.start();
    // Usage limit 2 with ten copies, so the usage limit, not the copy count, stops the third
    // obtain.
    LicenseDataImpl request = request("U1", 4, 10);
    request.setUsageLimit(2);
    assertEquals(1, this.obtain(request).getResult());
    assertEquals(1, this.obtain(request).getResult());
    assertEquals(2, this.sessions.getUsageCount("U1"));

    // Releasing and starting again shows the usage count survives a restart and still refuses.
    this.server.release();
    this.start();
    assertEquals(2, this.sessions.getUsageCount("U1"));
    assertRefused(LicensingServiceResult$ErrorCode.USAGE_LIMIT_EXCEEDED, this.obtain(request));
  }

  @Test
  public void canObtainSessionAnswersWithoutChangingAnything() {
    this.start();
    LicenseDataImpl request = request("C1", 4, 1);
    ServerSessionManager$ServerSession serverSession = (ServerSessionManager$ServerSession)this.service;
    // canObtainSession answers 1 but creates no session.
    assertEquals(1, this.sessions.canObtainSession(serverSession, request, new HashMap()).getResult());
    assertEquals(0, this.sessions.getSessions().size());
    assertEquals(1, this.obtain(request).getResult());
    // Once the single copy is taken, canObtainSession reports the same refusal obtain then gives,
    // and the session count stays at 1.
    assertRefused(LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED, this.sessions.canObtainSession(serverSession, request, new HashMap()));
    assertRefused(LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED, this.obtain(request));
    assertEquals(1, this.sessions.getSessions().size());
  }

  @Test
  public void revokedLocksAreReleasedAsRevoked() {
    this.start();
    String floating = this.obtain(request("R1", 4, 5)).getTicket();
    // Revoking a floating session by ticket only marks it; the holder's release then returns 5
    // with the revoke reason as message and removes the session.
    this.sessions.revokeLicenseSession(floating, "moved", false);
    LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession)this.sessions.getSession(floating);
    assertTrue(session.isLicenseRevoke());
    LicensingServiceResult released = this.service.releaseLicenseLock(floating);
    assertEquals(5, released.getResult());
    assertEquals("moved", released.getMessage());
    assertNull(this.sessions.getSession(floating));

    String named = this.obtain(request("R2", 5, 1)).getTicket();
    // Named sessions are revoked by license number with an attribute map, returning true when
    // found and storing the reason on the session.
    assertTrue(this.sessions.revokeLicenseSession("R2", new HashMap<String, String>(), "expired"));
    assertEquals("expired", ((LicenseSessionManager$LicenseSession)this.sessions.getSession(named)).getLicenseRevokeReason());
    this.service.releaseLicenseLock(named);
    assertNull(this.sessions.getSession(named));
  }

  @Test
  public void revokeChecksAndRejectsUnknownSessionsAndModels() {
    this.start();
    LicenseDataImpl locked = request("P1", 5, 1);
    // With lock period 2 a named session gets a non-null checkRevokeSession answer; without a lock
    // period the answer is null.
    locked.setLockPeriod(2);
    assertNotNull(this.sessions.checkRevokeSession(this.obtain(locked).getTicket()));
    assertNull(this.sessions.checkRevokeSession(this.obtain(request("P2", 5, 1)).getTicket()));
    // An unknown ticket throws IllegalArgumentException, and model 3 makes obtain throw
    // UnsupportedOperationException.
    try {
      this.sessions.checkRevokeSession("no-such-session");
      throw new AssertionError();
    } catch (IllegalArgumentException expected) {
    }
    try {
      this.obtain(request("P3", 3, 1));
      throw new AssertionError();
    } catch (UnsupportedOperationException expected) {
    }
  }

  @Test
  public void activeSessionAndUseCountsFollowLocks() {
    this.start();
    LicenseDataImpl request = request("A1", 5, 2);
    ServerSessionManager$ServerSession serverSession = (ServerSessionManager$ServerSession)this.service;
    // Each obtain gets its own ticket; active sessions and the license's use count both drop by
    // one when one lock is released.
    String first = this.obtain(request).getTicket();
    String second = this.obtain(request).getTicket();
    assertNotEquals(first, second);
    assertEquals(2, this.sessions.getActiveSessionCount());
    assertEquals(2, this.sessions.getLicenseUseCount(serverSession, request, new HashMap()));
    this.service.releaseLicenseLock(first);
    assertEquals(1, this.sessions.getActiveSessionCount());
    assertEquals(1, this.sessions.getLicenseUseCount(serverSession, request, new HashMap()));
  }
}
