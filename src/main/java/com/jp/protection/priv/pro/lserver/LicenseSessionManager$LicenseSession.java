/*
 * Keeps the server-side state of one license session: the license data it was granted for, a
 * persistence flag, a revocation flag and reason, a use counter and an optional checkout date.
 * LicenseSessionManager creates these objects, raises the use counter each time it hands a session
 * out, and treats a session as active while the counter is above zero. The constructor also writes
 * the current time into the session's attributes under strings[0].
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.util.StringUtils;

import java.util.Date;
import java.util.Map;

public class LicenseSessionManager$LicenseSession extends SessionManager$Session {
	protected boolean persistent = false;
	protected LicenseData licenseData;
	protected boolean licenseRevoke = false;
	protected String licenseRevokeReason;
	protected int useCount = 0;
	protected Date checkoutDate;
	public Date getCheckoutDate() {
		return checkoutDate;
	}
	public void setCheckoutDate(Date checkoutDate) {
		this.checkoutDate = checkoutDate;
	}
	public int getUseCount() {
		return useCount;
	}
	/**
	 * Both counter methods synchronize on the session, so concurrent hand-outs and releases are
	 * not lost. Each returns the counter after the change, and nothing stops it from going below
	 * zero.
	 */
	public synchronized int decUseCount() {
		return --useCount;
	}
	public synchronized int incUseCount() {
		return ++useCount;
	}
	public boolean isPersistent() {
		return persistent;
	}
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
	public LicenseData getLicenseData() {
		return licenseData;
	}
	public void setLicenseData(LicenseData licenseData) {
		this.licenseData = licenseData;
	}
	/**
	 * Both the product and the license number of this session's license data must equal those of
	 * the argument, compared with String.equals on this session's values. When attrs is given, the
	 * attribute under strings[1] must also be null or a String on both sides, and the two must be
	 * equal.
	 */
	public boolean check(LicenseData licenseData, Map attrs) {
		boolean result = this.licenseData.getProduct().equals(licenseData.getProduct()) && this.licenseData.getLicenseNumber().equals(licenseData.getLicenseNumber());
		if(attrs != null)
			result = result && LicenseSessionManager.areStrings(attributes.get(strings[1]), attrs.get(strings[1])) && StringUtils.equals((String)attributes.get(strings[1]),
					(String)attrs.get(strings[1]));
		return result;
	}
	public boolean isLicenseRevoke() {
		return licenseRevoke;
	}
	public void setLicenseRevoke(boolean licenseRevoke) {
		this.licenseRevoke = licenseRevoke;
	}
	public String getLicenseRevokeReason() {
		return licenseRevokeReason;
	}
	public void setLicenseRevokeReason(String licenseRevokeReason) {
		this.licenseRevokeReason = licenseRevokeReason;
	}
	/**
	 * The caller's creation date goes to the superclass. After that, the current time is written
	 * under strings[0] and replaces any value the given attributes had for that key.
	 */
	public LicenseSessionManager$LicenseSession(final SessionManager sessionManager, final String oid,
			final Map attr, final Date creationDate) {
		super(sessionManager, oid, attr, creationDate);
		getAttributes().put(strings[0], new Date());
	}
	/**
	 * Two-entry table filled once in the static block: the constructor uses strings[0] and check
	 * uses strings[1].
	 */
	private static final String[] strings;
	static {
		String[] ss = new String[2];
		// String constants are decoded by XOR-ing each char with a rotating five-value key
		char[] chars = ("").toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k;
			switch (i % 5) {
			case 0: {
				k = 0x7e;
				break;
			}
			case 1: {
				k = 0x21;
				break;
			}
			case 2: {
				k = 0x13;
				break;
			}
			case 3: {
				k = 0x52;
				break;
			}
			default:
				k = 0x2f;
			}
			chars[i] = (char) (chars[i] ^ k);
		}
		ss[0] = new String(chars).intern();
		
		chars = ("").toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k;
			switch (i % 5) {
			case 0: {
				k = 0x7e;
				break;
			}
			case 1: {
				k = 0x21;
				break;
			}
			case 2: {
				k = 0x13;
				break;
			}
			case 3: {
				k = 0x52;
				break;
			}
			default:
				k = 0x2f;
			}
			chars[i] = (char) (chars[i] ^ k);
		}
		ss[1] = new String(chars).intern();

		strings = ss;
	}
}
