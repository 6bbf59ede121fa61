/*
 * A client's session with the server, answering lock and license requests. Every request goes
 * through process, which runs the pre-process rule, the operation, then the post-process rule, and
 * turns a RuntimeException into a result with code 3. Results with code 1 or 5 count as succeeded
 * requests and all others as failed. Tickets of locks obtained here are kept in licenseLocks so
 * they can be released when the session ends.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.ls.LicenseStorage.LicenseEntry;
import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ServerSessionManager$ServerSession extends SessionManager$Session implements ServerLicensingService {
  public static final String REQUEST_OBTAIN_LICENSE_LOCK = "obtainLicenseLock";
  public static final String REQUEST_RELEASE_LICENSE_LOCK = "releaseLicenseLock";
  public static final String REQUEST_GET_LICENSE = "getLicense";
  public static final String REQUEST_RELEASE_LICENSING_SERVICE = "releaseLicensingService";
  public static final String MSG_ACCESS_DENIED = "Access denied";
  public static final String MSG_NOT_ENABLED = "Not enabled by the licensing server's licence";
  public static final String MSG_UNKNOWN_LOCK = "Unknown license lock: ";
  public static final String MSG_UNKNOWN_LICENSE = "Unknown license number: ";

  /**
   * When set, every obtain and get request receives the "Access denied" denial.
   */
  protected boolean accessDenied = false;
  protected List<String> licenseLocks = new ArrayList<String>();

  public ServerSessionManager$ServerSession(SessionManager sessionManager, String oid, Map attributes, Date creationDate) {
    super(sessionManager, oid, attributes, creationDate);
  }

  public void setAccessDenied(boolean accessDenied) {
    this.accessDenied = accessDenied;
  }

  protected LicensingServer getLicensingServer() {
    return this.sessionManager.getLicensingServer();
  }

  protected LicensingServiceResult denial() {
    // Returns code 4. When both apply, the access-denied message takes precedence over the licence
    // message.
    return new LicensingServiceResultImpl(4, this.accessDenied ? MSG_ACCESS_DENIED : MSG_NOT_ENABLED);
  }

  protected LicensingServiceResult process(int rule, LicensingServiceContext context, Supplier<LicensingServiceResult> operation) {
    LicensingServer server = this.getLicensingServer();
    LicensingServerRules rules = server.getLicenseServerRules();
    // Runs before the operation, and its outcome is not consulted here.
    rules.getPreProcessRule(rule).execute(context);
    try {
      context.setResult(operation.get());
      if(context.getResult().getResult() == 1 || context.getResult().getResult() == 5) {
        server.incRequestsSucceededCount();
      } else {
        server.incRequestsFailedCount();
      }
    } catch (RuntimeException e) {
      context.setExceptionMessage(e.getMessage());
      rules.getErrorRule(rule).execute(context);
      server.incErrorsCount();
      context.setResult(new LicensingServiceResultImpl(3, e.getMessage()));
    }
    rules.getPostProcessRule(rule).execute(context);
    return context.getResult();
  }

  public LicensingServiceResult obtainLicenseLock(LicenseData$Request request, Map attributes) {
    LicensingServer server = this.getLicensingServer();
    return this.process(3, new LicensingServiceContext(this.getSessionID(), REQUEST_OBTAIN_LICENSE_LOCK, request, attributes), () -> {
      // The check sits inside the operation, so denials still pass through the rules and are
      // counted as failed requests.
      if(this.accessDenied || !server.isEnabled(request)) {
        return this.denial();
      }
      LicensingServiceResult result = server.getLicenseSessionManager().obtainSession(this, request, attributes);
      if(result.getResult() == 1) {
        this.licenseLocks.add(result.getTicket());
        // Only a granted lock (code 1) is tracked, and after each grant the recorded maximum is
        // refreshed with the current active count.
        server.updateMaxLicenseSessionCount(server.getActiveLicenseSessionCount());
      }
      return result;
    });
  }

  public LicensingServiceResult releaseLicenseLock(String ticket) {
    return this.releaseLicenseLock(5, REQUEST_RELEASE_LICENSE_LOCK, ticket);
  }

  protected LicensingServiceResult releaseLicenseLock(int rule, String requestName, String ticket) {
    LicenseSessionManager licenseSessionManager = this.getLicensingServer().getLicenseSessionManager();
    LicenseSessionManager$LicenseSession lock = (LicenseSessionManager$LicenseSession)licenseSessionManager.getSession(ticket);
    // The result is decided before processing: an unknown ticket gives code 2, a revoked lock
    // gives code 5 with the revoke reason, otherwise code 1. The operation returns this preset
    // result.
    LicensingServiceContext context = new LicensingServiceContext(this.getSessionID(), requestName, lock == null ? null : lock.getLicenseData(), new HashMap());
    context.setResult(lock == null ? new LicensingServiceResultImpl(2, MSG_UNKNOWN_LOCK + ticket)
      : new LicensingServiceResultImpl(lock.isLicenseRevoke() ? 5 : 1, lock.getLicenseRevokeReason(), ticket));
    return this.process(rule, context, () -> {
      // The ticket is dropped from this session's list even when it is unknown.
      this.licenseLocks.remove(ticket);
      // The lock session ends only when its use count falls to zero or below and it is
      // non-persistent or revoked. A count of 2 drops to 1 and the lock stays; a persistent,
      // unrevoked lock stays even at 0.
      if(lock != null && lock.decUseCount() <= 0 && (!lock.isPersistent() || lock.isLicenseRevoke())) {
        licenseSessionManager.removeSession(ticket);
      }
      return context.getResult();
    });
  }

  public LicensingServiceResult getLicense(LicenseData$Request request, Map attributes) {
    LicensingServer server = this.getLicensingServer();
    return this.process(2, new LicensingServiceContext(this.getSessionID(), REQUEST_GET_LICENSE, request, attributes), () -> {
      if(this.accessDenied || !server.isGetEnabled() || !server.isEnabled(request)) {
        return this.denial();
      }
      LicenseEntry entry = server.getLicenseStorageModule().getLicenseEntry(request.getLicenseNumber());
      // An unknown number gives code 2, with the number in the message.
      if(entry == null) {
        return new LicensingServiceResultImpl(2, MSG_UNKNOWN_LICENSE + request.getLicenseNumber());
      }
      LicensingServiceResult result = new LicensingServiceResultImpl(1);
      result.getProperties().put(LicensingServerConstants.KEY_LICENSE, server.getLicenseStorageModule().getLicense(entry));
      return result;
    });
  }

  protected void releaseLicenseLocks() {
    // Iterates a copy because each release removes its ticket from licenseLocks, which would break
    // iteration over the live list.
    for(String ticket : new ArrayList<String>(this.licenseLocks)) {
      this.releaseLicenseLock(1, REQUEST_RELEASE_LICENSING_SERVICE, ticket);
    }
  }
}
