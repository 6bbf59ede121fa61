/*
 * Tests the licensing service's answers and bookkeeping: denials on an unlicensed server or an
 * access-denied session, and how failures and errors are counted in the statistics module. Result
 * 4 comes with a not-enabled or access-denied message, 2 answers the release of an unknown lock,
 * and 3 an error on a null request.
 */
package com.jp.protection.priv.pro.lserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jp.protection.pub.pro.lserver.LicensingServiceResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class LicensingServiceTest extends ServerTestSupport {

  private LicensingStatisticsModule statistics() {
    return this.server.getLicensingStatisticsModule();
  }

  @Test
  public void unlicensedServerDeniesFloatingAndNamedLocks() {
    this.start();
    List<LicensingServiceContext> handed = new ArrayList<LicensingServiceContext>();
    LicensingServerRules rules = this.server.getLicenseServerRules();
    // Chains the existing post-process rule for 3 with one that records each context it is given;
    // because RuleChain runs every rule, the original still runs and recording does not depend on
    // its outcome.
    rules.setPostProcessRule(3, new dev.util.rule.RuleChain(Arrays.asList(rules.getPostProcessRule(3), new dev.util.rule.Rule() {
      public boolean evaluate(Object obj, Throwable expected) {
        return handed.add((LicensingServiceContext)obj);
      }
    })));
    ServerLicensingService service = this.server.createLicensingService(new HashMap());

    // Model 4 then 5 with five copies; both are denied with result 4 since no server license
    // enables locks.
    for(int model : new int[] {4, 5}) {
      LicensingServiceResult result = service.obtainLicenseLock(request("L1", model, 5), new HashMap());
      assertEquals(4, result.getResult());
      assertEquals(ServerSessionManager$ServerSession.MSG_NOT_ENABLED, result.getMessage());
    }
    // Both denials count as failed requests today, none as succeeded.
    assertEquals(2, this.statistics().getRequestsFailedCount(LicensingStatisticsModule.SCOPE_TODAY));
    assertEquals(0, this.statistics().getRequestsSucceededCount(LicensingStatisticsModule.SCOPE_TODAY));
    assertEquals(2, handed.size());
    // The recorded contexts carry the service's session ID as ticket and the denial result, and no
    // license session is created.
    assertEquals(service.getSessionID(), handed.get(0).getTicket());
    assertEquals(4, handed.get(1).getResult().getResult());
    assertEquals(0, this.server.getLicenseSessionManager().getSessions().size());
  }

  @Test
  public void accessDeniedSessionIsDenied() {
    this.start();
    ServerLicensingService service = this.server.createLicensingService(new HashMap());
    ((ServerSessionManager$ServerSession)service).setAccessDenied(true);
    LicensingServiceResult result = service.getLicense(request("L1", 4, 1), new HashMap());
    assertEquals(4, result.getResult());
    assertEquals(ServerSessionManager$ServerSession.MSG_ACCESS_DENIED, result.getMessage());
  }

  @Test
  public void failuresAndErrorsAreCounted() {
    this.start();
    ServerLicensingService service = this.server.createLicensingService(new HashMap());
    // Releasing an unknown ticket returns 2 and counts as one failure overall.
    assertEquals(2, service.releaseLicenseLock("no-such-lock").getResult());
    assertEquals(1, this.statistics().getRequestsFailedCount(LicensingStatisticsModule.SCOPE_OVERALL));

    // A null request returns 3 and counts as one error today.
    LicensingServiceResult result = service.obtainLicenseLock(null, new HashMap());
    assertEquals(3, result.getResult());
    assertEquals(1, this.statistics().getErrorsCount(LicensingStatisticsModule.SCOPE_TODAY));
  }

  @Test
  public void endingTheServiceEndsItsSession() {
    this.start();
    ServerLicensingService service = this.server.createLicensingService(new HashMap());
    // Releasing the service by its session ID removes its server session too.
    this.server.releaseLicensingService(service.getSessionID());
    assertNull(this.server.getServerSessionManager().getSession(service.getSessionID()));
  }
}
