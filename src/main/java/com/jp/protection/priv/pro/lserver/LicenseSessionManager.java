/*
 * Decides whether a license session may be granted, and grants it, for user licensing model 4
 * (shared) and model 5 (exclusive). obtainSession and canObtainSession dispatch on the model. The
 * check methods compare copy, memory, CPU and usage limits with totals summed over existing
 * sessions that the licensing server's license-equals rule matches. A limit stored on the server
 * overrides the request's value when it is positive. The obtain methods then reuse a session
 * matched by product, license number and customer attributes, or create one, raise its use count
 * and fire update events. Usage counts persist in the server's secret storage, and revocation
 * marks sessions and either removes them or notifies listeners.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult$ErrorCode;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;
import com.jp.protection.utils.LicenseUtils;

import dev.util.CalendarUtil;
import dev.util.StringUtils;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class LicenseSessionManager extends SessionManager {
	/**
	 * The UPDATE_TYPE values are bit flags OR-ed into the mask given to fireSessionUpdated. For
	 * example, a change to both license data and attributes in updateSession yields 1|2|4 = 7.
	 */
	public static final int UPDATE_TYPE_SESSION_DATA = 1;
	public static final int UPDATE_TYPE_LICENSE_DATA = 2;
	public static final int UPDATE_TYPE_ATTRIBUTES = 4;

	public static final String ATTR_DATE = decryptString(decryptChars(""));
	/**
	 * The CEO_* bits choose which customer attributes matchesAttributes compares.
	 */
	public static final int CEO_AVAILABLE_PROCESSORS = 0x1;
	public static final int CEO_IP_ADDRESS = 0x2;
	public static final int CEO_HOST_NAME = 0x4;
	public static final int CEO_MAC_ADDRESS = 0x8;
	public static final int CEO_INSTALL_ID = 0x10;
	public static final int CEO_USER_NAME = 0x20;
	/**
	 * The default is 0x4|0x8|0x20 = 0x2C, which compares host name, MAC addresses and user name.
	 */
	protected int customerEqualsOptions = CEO_HOST_NAME | CEO_MAC_ADDRESS | CEO_USER_NAME;

	public static final String MSG_NUMBER_COPIES_LIMIT;
	public static final String MSG_NOT_ALLOWED;
	public static final String MSG_NOT_ALLOWED_SEVERAL_COPIES;

	protected static final MessageFormat revokeMessage;

	/**
	 * A single rule context is re-initialised for each session and run through the license-equals
	 * rule. Only true results are counted, and a rule error aborts the whole count with an
	 * IllegalStateException instead of being skipped.
	 */
	protected int countEqualSessions(ServerSessionManager$ServerSession serverSession,
			LicenseData licenseData, Map attributes) {
		int count = 0;
		LicenseSessionRuleContext sessionContext = new LicenseSessionRuleContext();
		for (final Iterator it = sessions.iterator(); it.hasNext();) {
			final LicenseSessionManager$LicenseSession lc = (LicenseSessionManager$LicenseSession) it.next();
			sessionContext.init(serverSession, lc, licenseData, attributes);
			dev.util.rule.RuleResult ruleResult = getLicenseEqualsRule().execute(sessionContext);
			if (ruleResult.isTrue()) {
				++count;
			} else if (ruleResult.isError())
				throw new IllegalStateException(strings[10]);
		}

		return count;
	}

	/**
	 * Works like countEqualSessions, except that a matching session counts only while its use
	 * count is above zero.
	 */
	public int getLicenseUseCount(ServerSessionManager$ServerSession serverSession, LicenseData licenseData,
			Map attributes) {
		int count = 0;
		LicenseSessionRuleContext sessionContext = new LicenseSessionRuleContext();
		for (final Iterator it = sessions.iterator(); it.hasNext();) {
			final LicenseSessionManager$LicenseSession lc = (LicenseSessionManager$LicenseSession) it.next();
			sessionContext.init(serverSession, lc, licenseData, attributes);
			dev.util.rule.RuleResult ruleResult = getLicenseEqualsRule().execute(sessionContext);
			if (ruleResult.isTrue() && lc.getUseCount() > 0) {
				++count;
			} else if (ruleResult.isError())
				throw new IllegalStateException(strings[11]);
		}
		return count;
	}

	public int getCustomerEqualsOptions() {
		return customerEqualsOptions;
	}

	public void setCustomerEqualsOptions(int customerEqualsOptions) {
		this.customerEqualsOptions = customerEqualsOptions;
	}

	/**
	 * Each value must be null or a String, so the later casts to String cannot throw. A non-String
	 * value, such as an Integer, makes the comparison false instead.
	 */
	static boolean areStrings(Object value1, Object value2) {
		return (value1 == null || value1 instanceof String) && (value2 == null || value2 instanceof String);
	}

	/**
	 * A key that is missing on either side reads as null before the comparison.
	 */
	protected boolean equalsAttribute(Map attributes1, Map attributes2, String attrName) {
		return areStrings(attributes1.get(attrName), attributes2.get(attrName)) && StringUtils.equals((String) attributes1.get(attrName), (String) attributes2.get(attrName));
	}

	protected boolean equalsAttributeIgnoreCase(Map attributes1, Map attributes2, String attrName) {
		return areStrings(attributes1.get(attrName), attributes2.get(attrName)) && StringUtils.equalsIgnoreCase((String) attributes1.get(attrName), (String) attributes2.get(attrName));
	}

	/**
	 * The method works on a local copy of the options. match stays null until some criterion sets
	 * it, and it is unboxed on return, so at least one criterion must run. If MAC matching is
	 * enabled and the new attributes carry nothing under strings[6], host name and user name
	 * matching are switched on instead. Otherwise the MAC lists under strings[4] are parsed into
	 * longs, sorted, and each new value is binary-searched in the old list. For example, old [5,
	 * 9] and new [9] finds index 1, which gives TRUE and stops the loop. An empty new list leaves
	 * match FALSE.
	 */
	protected boolean matchesAttributes(LicenseSessionManager$LicenseSession lc, Map newAttributes) {
		Map attributes = lc.getAttributes();
		Boolean match = null;
		int options = customerEqualsOptions;

		if (dev.Flags.isSet(options, CEO_MAC_ADDRESS)) {
			if (newAttributes.get(strings[6]) == null) {
				options = dev.Flags.set(options, CEO_HOST_NAME | CEO_USER_NAME);
			} else {
				if (match == null)
					match = Boolean.FALSE;
				String oldMACs = (String) attributes.get(strings[4]);
				long[] oldMACsLong = (oldMACs != null) ? LicenseUtils.toLongs(oldMACs) : EMPTY_LONGS;
				Arrays.sort(oldMACsLong);
				String newMACs = (String) newAttributes.get(strings[4]);
				long[] newMACsLong = (newMACs != null) ? LicenseUtils.toLongs(newMACs) : EMPTY_LONGS;
				Arrays.sort(newMACsLong);
				for (int i = 0; !match && i < newMACsLong.length; i++) {
					match = Arrays.binarySearch(oldMACsLong, newMACsLong[i]) > -1 ? Boolean.TRUE : Boolean.FALSE;
				}
			}

		}

		// Every later criterion ANDs into match, starting from TRUE if it is the first one to run.
		// The non-short-circuit & still evaluates each comparison after match has become false.
		if (dev.Flags.isSet(options, CEO_AVAILABLE_PROCESSORS)) {
			if (match == null)
				match = Boolean.TRUE;
			match = match.booleanValue() & equalsAttribute(attributes, newAttributes, strings[5]) ? Boolean.TRUE
					: Boolean.FALSE;
		}

		if (dev.Flags.isSet(options, CEO_IP_ADDRESS)) {
			if (match == null)
				match = Boolean.TRUE;
			match = match.booleanValue() & equalsAttribute(attributes, newAttributes, strings[2]) ? Boolean.TRUE
					: Boolean.FALSE;
		}

		// Host names are compared ignoring case, while every other attribute must match exactly.
		if (dev.Flags.isSet(options, CEO_HOST_NAME)) {
			if (match == null)
				match = Boolean.TRUE;
			match = match.booleanValue() & equalsAttributeIgnoreCase(attributes, newAttributes, strings[1])
					? Boolean.TRUE
					: Boolean.FALSE;
		}

		if (dev.Flags.isSet(options, CEO_USER_NAME)) {
			if (match == null)
				match = Boolean.TRUE;
			match = match.booleanValue() & equalsAttribute(attributes, newAttributes, strings[3]) ? Boolean.TRUE
					: Boolean.FALSE;
		}

		if (dev.Flags.isSet(options, CEO_INSTALL_ID)) {
			if (match == null)
				match = Boolean.TRUE;
			match = match.booleanValue() & equalsAttribute(attributes, newAttributes, strings[7]) ? Boolean.TRUE
					: Boolean.FALSE;
		}
		return match;
	}

	/**
	 * Compares product and license number through StringUtils.equals, in place of the
	 * String.equals calls that LicenseSession.check makes.
	 */
	protected boolean matchesLicense(LicenseSessionManager$LicenseSession lc, LicenseData newLicenseData) {
		return StringUtils.equals(lc.getLicenseData().getProduct(), newLicenseData.getProduct())
				&& StringUtils.equals(lc.getLicenseData().getLicenseNumber(), newLicenseData.getLicenseNumber());
	}

	/**
	 * Returns the first session in list order whose license and customer attributes both match, or
	 * null when none does.
	 */
	protected LicenseSessionManager$LicenseSession findSession(ServerSessionManager$ServerSession serverSession,
			LicenseData newLicenseData, Map newAttributes) {
		LicenseSessionManager$LicenseSession ls = null;
		for (final Iterator it = sessions.iterator(); ls == null && it.hasNext();) {
			final LicenseSessionManager$LicenseSession lc = (LicenseSessionManager$LicenseSession) it.next();
			if (matchesLicense(lc, newLicenseData) && matchesAttributes(lc, newAttributes)) {
				ls = lc;
			}
		}
		return ls;
	}

	/**
	 * Both rules are fetched through the licensing server on every call, not kept in this manager.
	 */
	public dev.util.rule.Rule getLicenseEqualsRule() {
		return licensingServer.getLicenseServerRules().getLicenseEqualsRule();
	}

	public dev.util.rule.Rule getCustomerEqualsRule() {
		return licensingServer.getLicenseServerRules().getCustomerEqualsRule();
	}

	public LicenseSessionManager(LicensingServer licensingServer) {
		super(licensingServer);
	}

	/**
	 * Synchronized, so the limit check and the session creation or reuse act as one step for
	 * concurrent requests. Models other than 4 and 5 throw an UnsupportedOperationException whose
	 * message ends with the model number.
	 */
	public synchronized LicensingServiceResult obtainSession(ServerSessionManager$ServerSession serverSession,
			LicenseData$Request request, Map attributes) {

		switch (request.getUserLicensingModel()) {
		case 4:
			return obtainSharedSession(serverSession, request, attributes);
		case 5:
			return obtainExclusiveSession(serverSession, request, attributes);
		default:
			throw new UnsupportedOperationException(strings[0] + request.getUserLicensingModel());
		}
	}

	/**
	 * Runs only the limit checks of the matching model. No session is created, and no use or usage
	 * count changes.
	 */
	public synchronized LicensingServiceResult canObtainSession(ServerSessionManager$ServerSession serverSession,
			LicenseData$Request request, Map attributes) {
		switch (request.getUserLicensingModel()) {
		case 4:
			return checkSharedLimits(serverSession, request, attributes);
		case 5:
			return checkExclusiveLimits(serverSession, request, attributes);
		default:
			throw new UnsupportedOperationException(strings[0] + request.getUserLicensingModel());
		}
	}

	// License option 16: never reuse an existing session, always create a new one
	protected boolean isNewSessionRequired(LicenseData$Request request) {
		return dev.Flags.isSet(request.getLicenseOptions(), 16);
	}

	/**
	 * Result code 1 means granted and 2 means refused, throughout this class. An existing matching
	 * session is reused unless option 16 is set. A newly created session is not persistent and
	 * reaches a use count of 1, so it fires no update here. A reused session's count goes above 1,
	 * and listeners are told.
	 */
	protected LicensingServiceResult obtainSharedSession(ServerSessionManager$ServerSession serverSession,
			LicenseData$Request request, Map attributes) {
		LicensingServiceResult result = checkSharedLimits(serverSession, request, attributes);
		if (result.getResult() == 1) {
			LicenseSessionManager$LicenseSession session = null;
			if (!isNewSessionRequired(request))
				session = findSession(serverSession, request, attributes);
			if (session == null)
				session = createSession(attributes, new LicenseDataImpl(request), false);
			session.incUseCount();
			if (session.getUseCount() > 1)
				fireSessionUpdated(session, LicenseSessionManager.UPDATE_TYPE_SESSION_DATA);
			result = new LicensingServiceResultImpl(1, null, session.getSessionID());
			// Only a positive request usage limit makes the stored usage count go up by one. The
			// result then reports the new count under strings[9] and the server's total limit
			// under strings[8].
			if (request.getUsageLimit() > 0) {
				int usageCount = incUsageCount(request, 1);
				result.getProperties().put(strings[9], Integer.valueOf(usageCount));
				result.getProperties().put(strings[8],
						Integer.valueOf(licensingServer.getLicenseStorageModule()
								.getTotalUsageLimit(request.getLicenseNumber())));
			}
		}

		return result;
	}

	/**
	 * The session ID comes from newSession. The session is added to the shared sessions list,
	 * which every count and search in this class iterates.
	 */
	public LicenseSessionManager$LicenseSession createSession(Map sessionAttributes, LicenseData licenseData,
			boolean persistent) {
		LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) newSession(sessionAttributes);
		session.setLicenseData(licenseData);
		session.setPersistent(persistent);
		sessions.add(session);
		return session;
	}

	/**
	 * Uses the given ID in place of a generated one and passes no creation date. The persistent
	 * flag stays at its default of false.
	 */
	public LicenseSessionManager$LicenseSession createSession(String oid, Map sessionAttributes,
			LicenseData licenseData) {
		LicenseSessionManager$LicenseSession session = new LicenseSessionManager$LicenseSession(this, oid,
				sessionAttributes, null);
		session.setLicenseData(licenseData);
		sessions.add(session);
		return session;
	}

	/**
	 * The copy, memory and CPU limits are checked only when a new session would be needed, so
	 * reusing a matching session skips them. The usage limit is checked in every case. Later
	 * checks run only while the result is still 1, so the first failure decides the error code.
	 */
	protected LicensingServiceResult checkSharedLimits(ServerSessionManager$ServerSession serverSession,
			LicenseData$Request licenseData, Map attributes) {
		LicensingServiceResult result = new LicensingServiceResultImpl(1);
		int numberCopies = effectiveNumberOfCopies(licenseData, attributes);
		LicenseSessionManager$LicenseSession session = findSession(serverSession, licenseData, attributes);
		boolean createSession = isNewSessionRequired(licenseData) || session == null;
		if (createSession) {
			// The count reaching the limit blocks a new session. With 3 copies, 3 equal sessions
			// give NUMBER_OF_COPIES_EXCEEDED.
			if (countEqualSessions(serverSession, licenseData, attributes) >= numberCopies)
				result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT,
						LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED);
			if (result.getResult() == 1) {
				long maxMemory = effectiveMemoryLimit(licenseData);
				if (maxMemory > 0) {
					long sumMemory = sumMemoryAttributes(serverSession, licenseData, attributes);
					long newMemory = 0;
					// The requested memory under strings[14] counts as 0 when it is missing or not
					// numeric, because Long.parseLong rejects null and bad text.
					try {
						String strMem = (String) attributes.get(strings[14]);
						newMemory = Long.parseLong(strMem);
					} catch (Exception e) {
					}
					// For example, a limit of 1024 with 800 in use and 300 requested gives 1100,
					// which is refused. A total exactly equal to the limit passes.
					if (maxMemory < (sumMemory + newMemory))
						result = new LicensingServiceResultImpl(2, strings[15],
								LicensingServiceResult$ErrorCode.MEMORY_LIMIT_EXCEEDED);
				}
			}

			if (result.getResult() == 1) {
				long maxCPU = effectiveCpuLimit(licenseData);
				if (maxCPU > 0) {
					long sumCpu = sumCpuAttributes(serverSession, licenseData, attributes);
					int newCpu = 0;
					// The requested CPU value under strings[5] is parsed the same way and counts
					// as 0 on failure.
					try {
						String strCPU = (String) attributes.get(strings[5]);
						newCpu = Integer.parseInt(strCPU);
					} catch (Exception e) {
					}
					if (maxCPU < (sumCpu + newCpu))
						result = new LicensingServiceResultImpl(2, strings[13],
								LicensingServiceResult$ErrorCode.CPU_LIMIT_EXCEEDED);
				}
			}

		}
		if (result.getResult() == 1 && !withinUsageLimit(licenseData))
			result = new LicensingServiceResultImpl(2, strings[12],
					LicensingServiceResult$ErrorCode.USAGE_LIMIT_EXCEEDED);

		return result;
	}

	/**
	 * A request usage limit of 0 or less means no limit, even if the server stores one. Otherwise,
	 * with an effective limit of 10, a stored count of 9 passes and 10 is refused.
	 */
	protected boolean withinUsageLimit(LicenseData$Request licenseData) {
		return (licenseData.getUsageLimit() <= 0) || getUsageCount(licenseData) < effectiveUsageLimit(licenseData);
	}

	/**
	 * This method and the two that follow prefer the server's stored total whenever it is
	 * positive. For example, request 5 with server 0 gives 5, and with server 8 gives 8.
	 */
	protected int effectiveUsageLimit(LicenseData$Request request) {
		int requestUsageCount = request.getUsageLimit();
		final int serverUsageLimit = getLicensingServer().getLicenseStorageModule()
				.getTotalUsageLimit(request.getLicenseNumber());
		if (serverUsageLimit > 0)
			requestUsageCount = serverUsageLimit;
		return requestUsageCount;
	}

	protected long effectiveMemoryLimit(LicenseData$Request request) {
		long requestMemory = request.getMemoryLimit();
		final long serverMemory = getLicensingServer().getLicenseStorageModule()
				.getTotalMemoryLimit(request.getLicenseNumber());
		if (serverMemory > 0)
			requestMemory = serverMemory;
		return requestMemory;
	}

	protected int effectiveCpuLimit(LicenseData$Request request) {
		int requestCPU = request.getCPULimit();
		final int serverCPU = getLicensingServer().getLicenseStorageModule()
				.getTotalCPULimit(request.getLicenseNumber());
		if (serverCPU > 0)
			requestCPU = serverCPU;
		return requestCPU;
	}

	@Override
	protected SessionManager$Session newSession(final Map attr) {
		return new LicenseSessionManager$LicenseSession(this, newSessionID(), attr, null);
	}

	/**
	 * This hook returns true here, so the MSG_NOT_ALLOWED branches take effect only in a subclass
	 * that overrides it.
	 */
	protected boolean allowsNewSession() {
		return true;
	}

	/**
	 * The decisions of checkExclusiveLimits are repeated here, this time acting on them. A new
	 * session is created persistent, and its license data records the effective number of copies.
	 * Unlike the shared model, each successful grant calls updateSession, and the result carries
	 * no usage properties.
	 */
	protected LicensingServiceResult obtainExclusiveSession(ServerSessionManager$ServerSession serverSession,
			LicenseData$Request request, Map attributes) {
		LicensingServiceResult result = checkExclusiveLimits(serverSession, request, attributes);
		if (result.getResult() == 1) {
			int numberCopies = effectiveNumberOfCopies(request, attributes);
			LicenseSessionManager$LicenseSession session = findSession(serverSession, request, attributes);
			if (session == null) {
				if (allowsNewSession()) {
					if (countEqualSessions(serverSession, request, attributes) < numberCopies) {
						LicenseDataImpl licenseData = new LicenseDataImpl(request);
						licenseData.setNumberCopies(numberCopies);
						session = createSession(attributes, licenseData, true);
					} else {
						result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
					}
				} else {
					result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED);
				}
			}
			if (session != null) {
				// An existing session is refused only when the equal count is strictly greater
				// than the limit, whereas creation needs fewer. With 2 copies, a count of 2 passes
				// here but would block a new session.
				if (countEqualSessions(serverSession, request, attributes) > numberCopies)
					result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
				else if (session.getUseCount() > 0 && dev.Flags.isSet(request.getLicenseOptions(), 64))
					result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED_SEVERAL_COPIES);
				else {
					session.incUseCount();

					updateSession(session, request, attributes);

					result = new LicensingServiceResultImpl(1, null, session.getSessionID());
					// Increase usage count
					if (request.getUsageLimit() > 0)
						incUsageCount(request, 1);
				}
			}
		}
		return result;
	}

	/**
	 * The license data is replaced when it does not equal the request, and the effective number of
	 * copies is recomputed. Attributes count as different if the two maps differ in size, or if
	 * any stored value differs from the new one under the same key. SESSION_DATA is always set, so
	 * every call fires exactly one event. For example, changed license data alone gives mask 1|2 =
	 * 3.
	 */
	protected void updateSession(LicenseSessionManager$LicenseSession session, LicenseData$Request request,
			Map sessionData) {
		int updateMask = 0;
		if (!session.getLicenseData().equals(request)) {
			int numberCopies = effectiveNumberOfCopies(request, sessionData);
			LicenseDataImpl licenseData = new LicenseDataImpl(request);
			licenseData.setNumberCopies(numberCopies);
			session.setLicenseData(licenseData);
			updateMask = updateMask | LicenseSessionManager.UPDATE_TYPE_LICENSE_DATA;
		}
		boolean differentAttributes = session.getAttributes().size() != sessionData.size();
		if (!differentAttributes) {
			Iterator keysIterator = session.getAttributes().keySet().iterator();
			while (!differentAttributes && keysIterator.hasNext()) {
				Object key = keysIterator.next();
				differentAttributes = !session.getAttributes().get(key).equals(sessionData.get(key));
			}
			if (differentAttributes) {
				session.getAttributes().clear();
				session.getAttributes().putAll(sessionData);
			}
		}
		if (differentAttributes)
			updateMask = updateMask | LicenseSessionManager.UPDATE_TYPE_ATTRIBUTES;

		updateMask = updateMask | LicenseSessionManager.UPDATE_TYPE_SESSION_DATA;
		fireSessionUpdated(session, updateMask);

	}

	/**
	 * Makes the same decisions as obtainExclusiveSession without changing any state. A usage-limit
	 * failure here carries message strings[12] but no error code.
	 */
	protected LicensingServiceResult checkExclusiveLimits(ServerSessionManager$ServerSession serverSession,
			LicenseData$Request request, Map attributes) {
		LicensingServiceResult result;
		int numberCopies = effectiveNumberOfCopies(request, attributes);

		LicenseSessionManager$LicenseSession session = findSession(serverSession, request, attributes);

		if (session == null) {
			if (allowsNewSession()) {
				if (countEqualSessions(serverSession, request, attributes) < numberCopies)
					result = new LicensingServiceResultImpl(1);
				else
					result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
			} else {
				result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED);
			}
		} else {
			if (countEqualSessions(serverSession, request, attributes) > numberCopies)
				result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
			else if (session.getUseCount() > 0
					&& dev.Flags.isSet(request.getLicenseOptions(), 64))
				result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED_SEVERAL_COPIES);
			else
				result = new LicensingServiceResultImpl(1);
		}
		if (result.getResult() == 1 && !withinUsageLimit(request))
			result = new LicensingServiceResultImpl(2, strings[12]);

		return result;

	}

	/**
	 * The server's stored total of copies overrides the request whenever it is positive.
	 */
	protected int effectiveNumberOfCopies(LicenseData$Request request, Map attributes) {
		int requestCopies = request.getNumberCopies();
		final int serverCopies = getLicensingServer().getLicenseStorageModule()
				.getTotalNumberOfCopies(request.getLicenseNumber());
		if (serverCopies > 0)
			requestCopies = serverCopies;
		return requestCopies;
	}

	/**
	 * Only model 5 sessions can report a block, and any other model returns null. The lock period
	 * runs from creation and the checkout period from the checkout date, and each counts only
	 * while its day difference is still below its length. For example, with a lock period of 30
	 * and creation 10 days ago, the block lasts until creation + 30 days. The message formats the
	 * session ID with the later end date. An unknown ID throws an exception.
	 */
	public String checkRevokeSession(String sessionId) {
		String message = null;
		LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) getSession(sessionId);
		if (session != null) {
			if (session.getLicenseData().getUserLicensingModel() == 5) {
				Date lockPeriod = null;
				Date checkoutPeriod = null;
				if (Math.abs(CalendarUtil.getDaysDifferenceInt(new Date(),
						session.getCreationDate())) < session.getLicenseData().getLockPeriod())
					lockPeriod = CalendarUtil.incDay(session.getCreationDate(), session.getLicenseData().getLockPeriod());
				if (session.getCheckoutDate() != null && Math.abs(CalendarUtil
						.getDaysDifferenceInt(new Date(), session.getCheckoutDate())) < session.getLicenseData().getCheckoutPeriod())
					checkoutPeriod = CalendarUtil.incDay(session.getCheckoutDate(),
							session.getLicenseData().getCheckoutPeriod());
				Date revokeAllowedDate = CalendarUtil.max(lockPeriod, checkoutPeriod);
				if (revokeAllowedDate != null)
					message = revokeMessage.format(new Object[] { sessionId, revokeAllowedDate });
			}
		} else
			throwUnknownSession(sessionId);

		return message;
	}

	/**
	 * Because the revoke flag has just been set to true, the persistence part of the condition
	 * always holds, so removal depends only on the use count reaching 0. A session still in use
	 * stays, and listeners are told about the revocation.
	 */
	public synchronized void revokeLicenseSession(String sessionId, String message, boolean ignoreUnknown) {

		LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) getSession(sessionId);
		if (session != null) {
			session.setLicenseRevoke(true);
			session.setLicenseRevokeReason(message);
			if (session.getUseCount() <= 0
					&& (!session.isPersistent() || session.isPersistent() && session.isLicenseRevoke())) {
				removeSession(sessionId);
			} else {

				fireSessionUpdated(session, LicenseSessionManager.UPDATE_TYPE_SESSION_DATA);
			}
		} else if (!ignoreUnknown)
			throwUnknownSession(sessionId);
	}

	/**
	 * Stops at the first session with the given license number whose user name, host name and IP
	 * address match wherever sessionAttributes supplies them. A key left out matches any value,
	 * and host names are compared exactly here. Any exception from revoking is swallowed, and the
	 * method returns false.
	 */
	public boolean revokeLicenseSession(String licenseNumber, Map<String, String> sessionAttributes,
			String revokeReason) {
		boolean result = false;

		LicenseSessionManager$LicenseSession session = null;
		List<LicenseSessionManager$LicenseSession> sessions = (List<LicenseSessionManager$LicenseSession>) getSessions();
		for (final LicenseSessionManager$LicenseSession lc : sessions) {
			if (lc.getLicenseData().getLicenseNumber().equals(licenseNumber)) {
				boolean userNameMatches = (!sessionAttributes.containsKey(strings[3])
						|| sessionAttributes.get(strings[3]).equals(lc.getAttributes().get(strings[3])));
				boolean hostNameMatches = (!sessionAttributes.containsKey(strings[1])
						|| sessionAttributes.get(strings[1]).equals(lc.getAttributes().get(strings[1])));
				boolean ipAddressMatches = (!sessionAttributes.containsKey(strings[2])
						|| sessionAttributes.get(strings[2]).equals(lc.getAttributes().get(strings[2])));
				if (userNameMatches && hostNameMatches && ipAddressMatches) {
					session = lc;
					break;
				}
			}
		}
		if (session != null) {
			try {
				revokeLicenseSession(session.getSessionID(), revokeReason, false);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * This never returns normally, so callers that invoke it end with an IllegalArgumentException
	 * naming the session ID.
	 */
	protected void throwUnknownSession(String sessionId) {
		throw new IllegalArgumentException(strings[19] + sessionId);
	}

	public synchronized int getActiveSessionCount() {
		int count = 0;
		for (final Iterator it = sessions.iterator(); it.hasNext();) {
			final LicenseSessionManager$LicenseSession lc = (LicenseSessionManager$LicenseSession) it.next();
			if (lc.getUseCount() > 0)
				++count;
		}
		return count;
	}

	/**
	 * Sums the memory attribute over sessions that the rule matches. A value that will not parse
	 * has its stack trace printed and is left out. A rule error throws.
	 */
	protected long sumMemoryAttributes(ServerSessionManager$ServerSession serverSession, LicenseData licenseData,
			Map attributes) {
		long result = 0;
		LicenseSessionRuleContext sessionContext = new LicenseSessionRuleContext();
		for (final Iterator it = sessions.iterator(); it.hasNext();) {
			final LicenseSessionManager$LicenseSession lc = (LicenseSessionManager$LicenseSession) it.next();
			sessionContext.init(serverSession, lc, licenseData, attributes);
			dev.util.rule.RuleResult ruleResult = getLicenseEqualsRule().execute(sessionContext);
			if (ruleResult.isTrue()) {
				if (lc.getAttributes().containsKey(strings[14]))
					try {
						String strMem = (String) lc.getAttributes().get(strings[14]);
						result += Long.parseLong(strMem);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			} else if (ruleResult.isError())
				throw new IllegalStateException(strings[18]);
		}
		return result;
	}

	/**
	 * Sums the CPU attribute over sessions that the rule matches, in the same way as the memory
	 * total.
	 */
	protected int sumCpuAttributes(ServerSessionManager$ServerSession serverSession, LicenseData licenseData,
			Map attributes) {
		int result = 0;
		LicenseSessionRuleContext sessionContext = new LicenseSessionRuleContext();
		for (final Iterator it = sessions.iterator(); it.hasNext();) {
			final LicenseSessionManager$LicenseSession lc = (LicenseSessionManager$LicenseSession) it.next();
			sessionContext.init(serverSession, lc, licenseData, attributes);
			dev.util.rule.RuleResult ruleResult = getLicenseEqualsRule().execute(sessionContext);
			if (ruleResult.isTrue()) {
				if (lc.getAttributes().containsKey(strings[5]))
					try {
						String strCPU = (String) lc.getAttributes().get(strings[5]);
						result += Integer.parseInt(strCPU);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			} else if (ruleResult.isError())
				throw new IllegalStateException(strings[16]);
		}
		return result;
	}

	/**
	 * Builds one key per license number, so all sessions of a license share a single stored usage
	 * counter.
	 */
	protected static String usageKey(String licenseNumber) {
		return strings[17] + licenseNumber;
	}

	public int getUsageCount(LicenseData request) {
		return getUsageCount(request.getLicenseNumber());
	}

	/**
	 * A stored value that is missing or cannot be parsed prints a stack trace and reads as 0.
	 */
	public int getUsageCount(String licenseNumber) {
		int usageCount = 0;

		try {
			usageCount = Integer.parseInt(licensingServer.loadSecretStorageProperty(usageKey(licenseNumber), ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usageCount;
	}

	/**
	 * The counter is read, raised and written back without a lock of its own. In this class it is
	 * called only from within the synchronized obtainSession. For example, stored 4 with 1 unit
	 * saves and returns 5.
	 */
	public int incUsageCount(LicenseData request, int logicalUnits) {
		int newCount = getUsageCount(request);
		newCount += logicalUnits;
		licensingServer.saveSecretStorageProperty(usageKey(request.getLicenseNumber()), String.valueOf(newCount));

		return newCount;
	}

	private static final String[] strings;

	// First stage of the string constant decoding: single-char strings get their char flipped
	private static char[] decryptChars(String encryptChars) {
		char[] chars = encryptChars.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (chars[0] ^ 3);
		return chars;
	}

	// Second stage: every char is XOR-ed with a rotating five-value key
	private static String decryptString(char[] encryptChars) {
		for (int i = 0; i < encryptChars.length; i++) {
			int k;
			switch (i % 5) {
			case 0: {
				k = 0x57;
				break;
			}
			case 1: {
				k = 0x3d;
				break;
			}
			case 2: {
				k = 0x58;
				break;
			}
			case 3: {
				k = 0x73;
				break;
			}
			default:
				k = 0x03;
			}
			encryptChars[i] = (char) (encryptChars[i] ^ k);
		}
		return new String(encryptChars).intern();
	}

	/**
	 * The bundle is loaded once, during class initialisation. A missing bundle or key there fails
	 * the loading of the whole class.
	 */
	static ResourceBundle bundle;
	private static final long[] EMPTY_LONGS;
	static {
		// The table has 0x15 = 21 entries, indexes 0 to 20. It is filled before revokeMessage is
		// built, because that pattern is read from strings[20].
		String[] ss = new String[0x15];
		ss[0] = decryptString(decryptChars(""));
		ss[1] = decryptString(decryptChars(""));
		ss[2] = decryptString(decryptChars(""));
		ss[3] = decryptString(decryptChars(""));
		ss[4] = decryptString(decryptChars(""));
		ss[5] = decryptString(decryptChars(""));
		ss[6] = decryptString(decryptChars(""));
		ss[7] = decryptString(decryptChars(""));
		ss[8] = decryptString(decryptChars(""));
		ss[9] = decryptString(decryptChars(""));
		ss[10] = decryptString(decryptChars(""));
		ss[11] = decryptString(decryptChars(""));
		ss[12] = decryptString(decryptChars(""));
		ss[13] = decryptString(decryptChars(""));
		ss[14] = decryptString(decryptChars(""));
		ss[15] = decryptString(decryptChars(""));
		ss[16] = decryptString(decryptChars(""));
		ss[17] = decryptString(decryptChars(""));
		ss[18] = decryptString(decryptChars(""));
		ss[19] = decryptString(decryptChars(""));
		ss[20] = decryptString(decryptChars(""));
		strings = ss;

		bundle = ResourceBundle.getBundle(decryptString(decryptChars("")));
		EMPTY_LONGS = new long[0];
		MSG_NUMBER_COPIES_LIMIT = bundle
				.getString(decryptString(decryptChars("")));
		MSG_NOT_ALLOWED = bundle.getString(decryptString(decryptChars("")));
		MSG_NOT_ALLOWED_SEVERAL_COPIES = bundle
				.getString(decryptString(decryptChars("")));
		// The pattern receives the session ID as argument 0 and the revoke-allowed date as
		// argument 1, from checkRevokeSession.
		revokeMessage = new MessageFormat(strings[20]);
	}
}
