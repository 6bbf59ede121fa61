/*
 * Collects and reports licensing-server statistics from three sources: a CSV log of individual
 * requests, a per-day table of request counters, and per-license utilization, usage, CPU and
 * memory figures. The server's rule chains call recordResult after selected requests, and the
 * session manager and license storage call the listener methods, which keep the live per-license
 * figures current and notify LicensingStatisticsListener instances. init must run first. It loads
 * the saved tables, or rebuilds the day counters from the request log when none was saved. Setting
 * a "need save" flag arms a one-minute timer that writes the matching table back to its file.
 * downloadStatistics turns any of these into CSV bytes for a chosen day scope.
 */
package com.jp.protection.priv.pro.lserver;

import au.com.bytecode.opencsv.CSVReader;

import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatistics.LicenseStatisticsType;
import com.jp.protection.priv.pro.lserver.mx.LicenseStatisticsImpl;
import com.jp.protection.priv.pro.lserver.mx.Statistics.DownloadableStatisticsDescriptorImpl;
import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean;
import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean.DownloadableStatisticsDescriptor;
import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean.LicenseUpgradeInfo;
import com.jp.protection.priv.pro.lserver.mx.StatisticsMBean.LicenseUpgradeNeed;
import com.jp.protection.pub.License;
import com.jp.protection.pub.launch.ProtectionLauncherConfig;
import com.jp.protection.pub.pro.ls.LicenseStorage;
import com.jp.protection.pub.pro.ls.LicenseStorage.LicenseEntry;
import com.jp.protection.pub.pro.ls.LicenseStorageListener;
import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.utils.ProtectionLogger;
import com.sun.management.OperatingSystemMXBean;

import dev.util.CalendarUtil;
import dev.util.StringUtils;
import dev.util.VersionSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Two independent stores live here, each behind its own lock. requestLock guards
 * requestStatisticsByDay and its save timer. statisticsLock guards the four per-license maps and
 * their save timer. The listener list is guarded by this object's monitor instead.
 */
public class LicensingStatisticsModule extends BasicLicensingServerModule implements SessionManagerListener, LicenseStorageListener {

	/**
	 * Built through decodeChars(xorChars(...)) during class initialization, like every entry of
	 * the string table below.
	 */
	public final static String ID = decodeChars(xorChars(""));

	/**
	 * Begins as the construction time. readStatisticsEntries and loadRequestStatistics move it
	 * earlier whenever they meet an older date, so it ends up as the oldest moment any loaded
	 * statistic refers to.
	 */
	protected Date startTime = new Date();

	/**
	 * Path of the detailed request CSV that readStatisticsEntries parses on every report. If it is
	 * null, new File throws NullPointerException; the outer catch there logs it and returns null.
	 */
	protected String fileName;

	public String getLicenseStatisticsFileName() {
		return licenseStatisticsFileName;
	}

	public void setLicenseStatisticsFileName(String licenseStatisticsFileName) {
		this.licenseStatisticsFileName = licenseStatisticsFileName;
	}

	/**
	 * Read by loadLicenseStatistics and overwritten in full by saveLicenseStatistics, using the
	 * column layout of buildLicenseStatisticsText without the current-value columns.
	 */
	protected String licenseStatisticsFileName;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public boolean init(LicensingServer licensingServer, Map params) {
		// Nothing below runs unless the base module initialized, so a failed base init leaves no
		// rules, timers or listeners behind.
		boolean result = super.init(licensingServer, params);
		if (result) {
			// Rules are installed before any statistics are loaded, so requests served from now on
			// are recorded even while the files are still being read.
			registerRules(licensingServer);
			loadRequestStatistics();
			// The day counters are rebuilt from the request log only when no saved table was
			// readable. Otherwise processEntry would add the log on top of counts that already
			// include it.
			if (!requestStatisticsLoaded) {
				List<StatisticsEntry> entries = readStatisticsEntries();
				processEntries(entries);
				recalculateMaxSessionCounts();
			}
			// The per-license statistics are loaded after the day counters. They depend only on
			// license storage and the sessions that are present.
			loadLicenseStatistics();
			// Both listeners are registered only after all loading, so the first session or
			// storage event finds the per-license maps already filled.
			this.licensingServer.getLicenseSessionManager().addSessionManagerListener(this);
			this.licensingServer.getLicenseStorageModule().getLicenseStorage().addLicenseStorageListener(this);
		}
		return result;
	}

	private void registerRules(LicensingServer licensingServer) {
		// Each registration reads the rule already in a slot and puts back a RuleChain holding
		// that old rule followed by the new one, so the existing behaviour is kept and this
		// module's rule is added after it.
		licensingServer.getLicenseServerRules().setPostProcessRule(2,
			new dev.util.rule.RuleChain(Arrays.asList(
				new dev.util.rule.Rule[] { licensingServer.getLicenseServerRules().getPostProcessRule(2), new GetLicenseRule() })));
		licensingServer.getLicenseServerRules().setPreProcessRule(5,
			new dev.util.rule.RuleChain(Arrays.asList(
				new dev.util.rule.Rule[] { licensingServer.getLicenseServerRules().getPreProcessRule(5),
					new LicenseLockReleasedRule() })));
		licensingServer.getLicenseServerRules().setPreProcessRule(1,
			new dev.util.rule.RuleChain(Arrays.asList(
				new dev.util.rule.Rule[] { licensingServer.getLicenseServerRules().getPreProcessRule(1),
					new ServiceReleasedRule() })));
		licensingServer.getLicenseServerRules().setPostProcessRule(3,
			new dev.util.rule.RuleChain(Arrays.asList(
				new dev.util.rule.Rule[] { licensingServer.getLicenseServerRules().getPostProcessRule(3),
					new LicenselockObtainedRule() })));
		// The first argument of each descriptor is the type id that downloadStatistics compares
		// against, so a new download kind needs both a descriptor here and a branch there.
		downloadableDescriptors = new DownloadableStatisticsDescriptor[] {
			new DownloadableStatisticsDescriptorImpl(strings[7], strings[46], strings[29], strings[47]),
			new DownloadableStatisticsDescriptorImpl(strings[4], strings[28], strings[50], strings[43]),
			new DownloadableStatisticsDescriptorImpl(strings[2], strings[34], strings[27], strings[31]),
			new DownloadableStatisticsDescriptorImpl(strings[9], strings[39], strings[33], strings[45]),
			new DownloadableStatisticsDescriptorImpl(strings[8], strings[41], strings[37], strings[48]),
			new DownloadableStatisticsDescriptorImpl(strings[5], strings[49], strings[38], strings[40]),
			new DownloadableStatisticsDescriptorImpl(strings[6], strings[44], strings[42], strings[30]),
			new DownloadableStatisticsDescriptorImpl(strings[3], strings[36], strings[32], strings[35]) };
	}

	@Override
	public void preRelease() {
		// Passes force=false, so the license table is written only if something changed since the
		// last save. Any pending timer is cancelled by the flag reset inside
		// saveLicenseStatistics.
		saveLicenseStatistics(false);
		super.preRelease();
	}

	@Override
	public void release() {
		// Detaches from both sources before the base release, so no session or storage event can
		// reach the module while it is being torn down.
		this.licensingServer.getLicenseSessionManager().removeSessionManagerListener(this);
		this.licensingServer.getLicenseStorageModule().getLicenseStorage().removeLicenseStorageListener(this);
		super.release();
	}

	@Override
	public ProtectionLogger getLogger() {
		return (getLicensingServer().getLogger(strings[55]));
	}

	public void log(String s) {
		// Every recorded request passes through here as one detailed CSV line (see recordResult),
		// under a logger name taken from the string table.
		licensingServer.getLogger(strings[5]).info(s);
	}

	public static LicensingStatisticsModule getLicensingStatisticsModule(LicensingServer licensingServer) {
		// Looks the module up on the server by its class. The result depends on whether the server
		// has a module of this class registered.
		return (licensingServer.getModule(LicensingStatisticsModule.class));
	}

	public Date getStartTime() {
		return startTime;
	}

	protected List<StatisticsEntry> readStatisticsEntries() {
		Date before = new java.util.Date();
		// The list is synchronized, but callers mostly copy or iterate it on their own thread.
		// Each call rereads the whole file, so every report sees entries appended since the
		// previous one.
		List<StatisticsEntry> result = Collections.synchronizedList(new ArrayList<StatisticsEntry>());
		try {
			File f = new File(fileName);
			// A missing or unreadable file is not an error: the result is then an empty list. Only
			// an exception leads to null.
			if (f.canRead()) {
				try {
					CSVReader reader = new CSVReader(new BufferedReader(new FileReader(fileName)));
					try {
						String[] str = null;

						while ((str = reader.readNext()) != null) {
							StatisticsEntry entry = new StatisticsEntry();
							try {
								// fromValues returns false for rows with fewer than 11 columns,
								// and those rows are skipped silently.
								if (entry.fromValues(str)) {
									result.add(entry);
									// Pulls startTime back to the oldest logged request, so
									// reports on the module's start cover the whole log.
									if (startTime.after(entry.date))
										startTime = entry.date;
								}
							} catch (RuntimeException e) {
								licensingServer.getLogger().error(e);
							}
						}
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					// Any failure while opening or reading replaces the partial list with null, so
					// a caller never gets a half-read log.
					result = null;
					licensingServer.getLogger().error(e);
				}
			}
		} catch (Exception e) {
			result = null;
			licensingServer.getLogger().error(e);
		}
		Date after = new java.util.Date();
		// Elapsed time in seconds, e.g. 1530 ms becomes 1.53, sent to debug output only.
		debug(MessageFormat.format(strings[76], (after.getTime() - before.getTime()) / 1000.0));

		return (result);
	}

	protected void processEntries(List<StatisticsEntry> entries) {
		// Replays each logged entry into the per-day request counters, in file order.
		for (StatisticsEntry entry : entries) {
			processEntry(entry);
		}
	}

	protected void processEntry(StatisticsEntry entry) {
		// Once a saved day table has been loaded, replaying the log would count the same requests
		// twice, so the call does nothing.
		if (requestStatisticsLoaded)
			return;
		// Only the two request names tested here feed the counters. Result 1 adds to succeeded, 2
		// to failed and 3 to errors; any other result code is ignored.
		if (entry.requestName.equals(strings[54]) || entry.requestName.equals(strings[82])) {
			switch (entry.result) {
			case 1:
				incRequestsSucceededCount(entry.date);
				break;
			case 2:
				incRequestsFailedCount(entry.date);
				break;
			case 3:
				incErrorsCount(entry.date);
				break;
			}
		}
	}

	protected void recalculateMaxSessionCounts() {
		Set<Calendar> days = new HashSet<Calendar>();
		// Reads the log afresh rather than reusing the entries processEntries just saw.
		List<StatisticsEntry> entries = readStatisticsEntries();
		for (StatisticsEntry entry : entries) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(entry.date);
			// A GregorianCalendar built from year, month and day alone is midnight of that day.
			// Equal days therefore compare equal, and the set keeps one key per calendar day.
			days.add(new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
		}
		for (Calendar day : days) {
			List<StatisticsEntry> entriesForDay = new ArrayList<StatisticsEntry>();
			for (StatisticsEntry entry : entries) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(entry.date);
				// Entries are matched to a day by the year, month and day of their end date only,
				// so a session that started the day before is counted on the day it ended.
				if (day.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && day.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
					&& day.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH))
					entriesForDay.add(entry);
			}
			// fromUsageEntries=false means entries without a ticket are merged by host, IP and
			// MAC. The maximum concurrency that results becomes that day's session peak.
			int[] usageStats = computeUsageStatistics(entriesForDay, false);
			// updateMaxLicenseSessionCount only raises a day's stored value, so recalculating
			// never lowers a peak already recorded.
			updateMaxLicenseSessionCount(usageStats[0], day);
		}
	}

	protected void recalculateMaxSessionCountsFromEntries(List<StatisticsEntry> allEntries) {
		for (int i = 0; i < allEntries.size(); i++) {
			StatisticsEntry entry = allEntries.get(i);
			// Only usage entries (result 1 or 5 with this request name) take part, and each is
			// compared with every other, so the cost grows with the square of the list size.
			if ((entry.result == 1 || entry.result == 5)
				&& entry.requestName.equals(strings[75])) {
				// Starts at 1 for the entry itself. Each other usage entry whose interval overlaps
				// it adds one. For example, three mutually overlapping sessions give each of them
				// a count of 3.
				int cnt = 1;
				for (StatisticsEntry other : allEntries) {
					if (other != entry) {
						if ((other.result == 1 || other.result == 5)
							&& other.requestName.equals(strings[75]) && overlaps(entry, other))
							++cnt;
					}
				}
				Calendar cal = Calendar.getInstance();
				cal.setTime(entry.date);
				// The count is stored against the day of the entry's end date, and only raises
				// that day's maximum.
				updateMaxLicenseSessionCount(cnt, cal);
			}
		}
	}

	private String formatDay(Date date) {
		// Uses the default locale's short date format, so the grouping keys below depend on the
		// server's locale and time zone but always give one key per calendar day.
		return (DateFormat.getDateInstance(DateFormat.SHORT).format(date));
	}

	/**
	 * Returns the maximum, average and median number of concurrent users at the
	 * start and end points of the usage entries.
	 */
	protected int[] computeUsageStatistics(List<StatisticsEntry> entries, boolean fromUsageEntries) {
		Date before = new java.util.Date();
		// Changes the caller's list: synthetic end entries are appended and the whole list is
		// re-sorted by date.
		addMissingEndEntries(entries);
		List<StatisticsEntry> usageEntries = new ArrayList<StatisticsEntry>();
		Set<Date> uniqueDates = new HashSet<Date>();
		for (StatisticsEntry entry : entries) {
			// Each usage entry adds both its end and its start to the sample points. Concurrency
			// is measured only at moments where some session begins or ends.
			if ((entry.result == 1 || entry.result == 5)
				&& entry.requestName.equals(strings[75])) {
				usageEntries.add(entry);
				uniqueDates.add(entry.date);
				uniqueDates.add(entry.startDate());
			}
		}
		// The set removes duplicate instants, so two sessions ending at the same millisecond give
		// a single sample.
		List<Date> dateList = new ArrayList<Date>(uniqueDates);
		Collections.sort(dateList);
		Map<String, List<Date>> datesByDays = new HashMap<String, List<Date>>();
		Map<String, List<StatisticsEntry>> usageEntriesByDays = new HashMap<String, List<StatisticsEntry>>();
		// Sample points are grouped by day. Because the list was sorted, each day's points are in
		// time order.
		for (Date date : dateList) {
			String key = formatDay(date);
			List<Date> dates = datesByDays.get(key);
			if (dates == null) {
				dates = new ArrayList<Date>();
				datesByDays.put(key, dates);
			}
			dates.add(date);
		}
		// An entry is filed under the day of its end and the day of its start. A session spanning
		// midnight is therefore seen by the samples of both days, and is listed twice when both
		// fall on one day.
		for (StatisticsEntry usageEntry : usageEntries) {
			String key = formatDay(usageEntry.date);
			List<StatisticsEntry> entriesForDay = usageEntriesByDays.get(key);
			if (entriesForDay == null) {
				entriesForDay = new ArrayList<StatisticsEntry>();
				usageEntriesByDays.put(key, entriesForDay);
			}
			entriesForDay.add(usageEntry);
			key = formatDay(usageEntry.startDate());
			entriesForDay = usageEntriesByDays.get(key);
			if (entriesForDay == null) {
				entriesForDay = new ArrayList<StatisticsEntry>();
				usageEntriesByDays.put(key, entriesForDay);
			}
			entriesForDay.add(usageEntry);
		}
		List<Integer> concurrencyCounts = new ArrayList<Integer>();
		int temporaryKeyCount = 0;
		// Every sample day also has a usage list, because each sample came from some entry's start
		// or end, and that entry was filed under the same day key.
		for (String key : datesByDays.keySet()) {
			for (Date date : datesByDays.get(key)) {
				Set<String> daysUsers = new HashSet<String>();
				for (StatisticsEntry entry : usageEntriesByDays.get(key)) {
					// The containment test is inclusive at both ends, so a session ending exactly
					// when another starts counts as concurrent with it at that instant.
					if (entry.startDate().getTime() <= date.getTime() && date.getTime() <= entry.date.getTime()) {
						String userid = entry.ticket;
						// Entries without a ticket are identified by host, IP and MAC joined
						// together, so several ticketless sessions from one machine count as one
						// user.
						if (StringUtils.noValue(userid)) {
							userid = entry.hostName + entry.ipAddress + entry.macAddress;
							// With fromUsageEntries set, a running counter is appended. Every
							// ticketless entry then becomes its own user, and such sessions are no
							// longer merged per machine.
							if (fromUsageEntries)
								userid += (++temporaryKeyCount);
						}
						daysUsers.add(userid);
					}
				}
				concurrencyCounts.add(daysUsers.size());
			}
		}
		// Sorting is needed only for the median. Max and sum do not depend on order.
		Collections.sort(concurrencyCounts);
		int max = 0;
		int sum = 0;
		for (int v : concurrencyCounts) {
			max = Math.max(max, v);
			sum += v;
		}
		int avg = 0;
		int median = 0;
		if (!concurrencyCounts.isEmpty()) {
			// Integer division truncates: counts [1, 2, 2, 4] sum to 9 and give an average of 2,
			// not 2.25.
			avg = sum / concurrencyCounts.size();
			int idx = concurrencyCounts.size() / 2;
			// For an even count the median is the truncated mean of the two middle values: [1, 2,
			// 3, 4] gives (2 + 3) / 2 = 2. For an odd count it is the middle value: [1, 3, 4]
			// gives 3.
			if ((concurrencyCounts.size() % 2) == 0) {
				median = (concurrencyCounts.get(idx - 1) + concurrencyCounts.get(idx)) / 2;
			} else {
				median = concurrencyCounts.get(idx);
			}
		}
		Date after = new java.util.Date();
		debug(MessageFormat.format(strings[94], (after.getTime() - before.getTime()) / 1000.0));
		return (new int[] { max, avg, median });
	}

	/**
	 * Adds an end entry for every successful request that has no matching end
	 * entry, lasting until the server start or far into the future.
	 */
	protected void addMissingEndEntries(List<StatisticsEntry> entries) {
		// The bound is re-read on every pass, so entries appended during the loop are visited as
		// well. They carry the usage request name, so the test below skips them.
		for (int i = 0; i < entries.size(); i++) {
			StatisticsEntry entry1 = entries.get(i);
			// Only successful entries with this request name are checked for a matching close. The
			// search looks only forward in the list, so the list is expected to be in date order.
			if (entry1.result == 1 && entry1.requestName.equals(strings[54])) {
				boolean found = false;
				for (int j = i + 1; j < entries.size(); j++) {
					StatisticsEntry entry2 = entries.get(j);
					// The match needs the same ticket, compared with StringUtils.equals, and a
					// usage result of 1 or 5. Other entries for the same license or host do not
					// count.
					if (entry2.requestName.equals(strings[75]) && StringUtils.equals(entry1.ticket, entry2.ticket)
						&& (entry2.result == 1 || entry2.result == 5)) {
						found = true;
						break;
					}
				}
				if (!found) {
					try {
						// The clone gives the synthetic entry the same license, identity and
						// ticket as the unmatched request, so it is counted for the same user.
						StatisticsEntry entry2 = (StatisticsEntry) entry1.clone();
						entry2.requestName = strings[75];
						// A request older than the current server start is closed 1 ms before the
						// start time. For example, a request at 10:00 with a start at 12:00 gets a
						// duration of two hours minus one millisecond.
						if (entry2.date.getTime() < getLicensingServer().getStartTime().getTime())
							entry2.duration = getLicensingServer().getStartTime().getTime() - entry2.date.getTime() - 1;
						else
							entry2.duration = farFuture.getTimeInMillis() - entry2.date.getTime();
						// date always holds the end of a session and duration its length, so
						// moving date forward by the duration turns the request moment into the
						// start.
						entry2.date = new Date(entry2.date.getTime() + entry2.duration);
						entries.add(entry2);
					} catch (CloneNotSupportedException e) {
					}
				}
			}
		}
		// Sorting by date (see StatisticsEntry.compareTo) places the appended entries among the
		// rest, which later forward searches and day grouping depend on.
		Collections.sort(entries);
	}

	protected boolean differsByLicenseNumber(StatisticsEntry e1, StatisticsEntry e2) {
		// Null license numbers compare equal to each other through StringUtils.equals.
		return (!StringUtils.equals(e1.licenseNumber, e2.licenseNumber));
	}

	protected boolean differsByIdentity(StatisticsEntry e1, StatisticsEntry e2) {
		// Two entries differ if any one of host name, IP address or MAC address differs.
		return (!StringUtils.equals(e1.hostName, e2.hostName) || !StringUtils.equals(e1.ipAddress, e2.ipAddress) || !StringUtils.equals(e1.macAddress, e2.macAddress));
	}

	protected boolean overlaps(StatisticsEntry e1, StatisticsEntry e2) {
		// Each entry covers the closed interval from date minus duration up to date.
		long e1Start = e1.date.getTime() - e1.duration;
		long e1End = e1.date.getTime();
		long e2Start = e2.date.getTime() - e2.duration;
		long e2End = e2.date.getTime();
		// Tests each interval's endpoints against the other, inclusive. Intervals 10–20 and 20–30
		// overlap at 20, and 10–30 overlaps 15–20 because both ends of the shorter one fall inside
		// the longer one.
		return (isWithin(e1Start, e1End, e2Start) || isWithin(e1Start, e1End, e2End) || isWithin(e2Start, e2End, e1Start) || isWithin(e2Start, e2End, e1End));
	}

	private boolean isWithin(long periodStart, long periodEnd, long point) {
		return (periodStart <= point && point <= periodEnd);
	}

	protected void recordResult(String requestName, LicenseData data, Map properties, LicensingServiceResult result, String exceptionMessage) {
		// The ticket is taken from the service result rather than the request properties, so the
		// logged line carries the ticket the server actually assigned.
		StatisticsEntry entry = new StatisticsEntry(requestName, data, properties, result.getResult(), exceptionMessage);
		entry.ticket = result.getTicket();
		log(entry.toCSVString(true));
		// Only result 2 updates the per-license overflow figures; every other result is just
		// logged.
		if (result.getResult() == 2) {
			String license_number = data.getLicenseNumber();
			LicenseStatisticsImpl sts = null;
			switch (result.getErrorCode()) {
			// Each limit case records an overflow one request past the limit, sets max to the
			// limit and stamps the time. It then flags the table for saving and notifies
			// listeners.
			case NUMBER_OF_COPIES_EXCEEDED:
				sts = getLicenseUtilizationStatistics(license_number);
				// Example: with 10 copies allowed, a refused request records overflow 11 and max
				// 10.
				sts.setOverflow(sts.getRangeEnd() + 1);
				sts.setMax(sts.getRangeEnd());
				sts.setDate(new Date());
				setNeedSaveLicenseStatistics(true);
				fireStatisticsChanged(license_number);
				return;
			case USAGE_LIMIT_EXCEEDED:
				sts = getLicenseUsageStatistics(license_number);
				sts.setOverflow(sts.getRangeEnd() + 1);
				sts.setMax(sts.getRangeEnd());
				sts.setDate(new Date());
				setNeedSaveLicenseStatistics(true);
				fireStatisticsChanged(license_number);
				return;
			case CPU_LIMIT_EXCEEDED:
				sts = getLicenseCPUStatistics(license_number);
				// The requested CPU count comes from the request properties; absent or empty means
				// 1. A non-numeric value makes Integer.parseInt throw NumberFormatException out of
				// this method.
				String cpus = (String) properties.get(strings[51]);
				int cpuCount = 1;
				if (cpus != null && !cpus.equals("")) {
					cpuCount = Integer.parseInt(cpus);
				}
				// Example: with a CPU limit of 4 and a request for 2 CPUs, the overflow recorded
				// is 6.
				sts.setOverflow(sts.getRangeEnd() + cpuCount);
				sts.setMax(sts.getRangeEnd());
				sts.setDate(new Date());
				setNeedSaveLicenseStatistics(true);
				fireStatisticsChanged(license_number);
				return;
			case MEMORY_LIMIT_EXCEEDED:
				sts = getLicenseMemoryStatistics(license_number);
				String memory = (String) properties.get(strings[52]);
				long memory_size = 1;
				if (memory != null && !memory.equals("")) {
					memory_size = Long.parseLong(memory);
				}
				sts.setOverflow(sts.getRangeEnd() + memory_size);
				sts.setMax(sts.getRangeEnd());
				sts.setDate(new Date());
				setNeedSaveLicenseStatistics(true);
				fireStatisticsChanged(license_number);
				return;
			// Other error codes leave the per-license statistics untouched.
			default:
				;
			}
		}
	}

	/**
	 * Maps numeric result codes to their display names. The keys are 1 to 5 and -1; fromValues
	 * searches it to turn a logged name back into a code.
	 */
	static final HashMap<Integer, String> licensingServiceResultNames = new HashMap<Integer, String>();

	static {
		licensingServiceResultNames.put(1, decodeChars(xorChars("")));
		licensingServiceResultNames.put(2, decodeChars(xorChars("")));
		licensingServiceResultNames.put(3, decodeChars(xorChars("")));
		licensingServiceResultNames.put(4, decodeChars(xorChars("")));
		licensingServiceResultNames.put(5, decodeChars(xorChars("")));
		licensingServiceResultNames.put(-1, decodeChars(xorChars("")));
	}

	/**
	 * Unknown codes, including 0, get the fallback name at index 93 of the string table instead of
	 * null, so CSV output always has a value.
	 */
	public static String getLicensingServiceResultName(int result) {
		String str = licensingServiceResultNames.get(result);
		if (str != null)
			return (str);
		return (strings[93]);
	}

	public DownloadableStatisticsDescriptor[] getDownloadableStatisticsDescriptors() {
		// Returns the array built in registerRules, not a copy. It is null until init has run.
		return (downloadableDescriptors);
	}

	protected DownloadableStatisticsDescriptor[] downloadableDescriptors;

	public byte[] downloadStatistics(int scope, String type) {
		byte[] result = null;
		// Each branch answers one descriptor id. A type matching none of them returns null, as do
		// builders that find nothing to report.
		if (type.equals(strings[7])) {
			result = buildEntriesCsv(scope);
		} else if (type.equals(strings[4])) {
			result = buildUsageCsv(scope, 1);
		} else if (type.equals(strings[2])) {
			result = buildUsageCsv(scope, 2);
		} else if (type.equals(strings[5])) {
			result = buildDetailedCsv(scope);
		} else if (type.equals(strings[9])) {
			result = buildLicenseStatisticsCsv();
		} else if (type.equals(strings[6])) {
			result = buildRequestStatisticsCsv();
		} else if (type.equals(strings[8])) {
			result = buildUpgradeCsv(scope);
		} else if (type.equals(strings[3])) {
			result = buildSystemInfoCsv();
		}
		return (result);
	}

	protected Date scopeStartDate(int scope) {
		Date result = null;
		// SCOPE_OVERALL starts at the epoch, so every logged entry is in scope.
		if (scope == SCOPE_OVERALL)
			result = new Date(0l);
		else {
			Calendar c = Calendar.getInstance();
			// Other scopes are day offsets from today: 0 is today and -6 reaches back six days. A
			// positive scope points into the future.
			c.add(Calendar.DAY_OF_MONTH, scope);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			// The start is set to 00:00:01 of that day, and milliseconds are left as they were.
			// Because filtering uses a strict "after", entries in the first second of the day fall
			// outside the scope.
			c.set(Calendar.SECOND, 1);
			result = c.getTime();
		}
		return (result);
	}

	public static final int SCOPE_TODAY = 0;
	/**
	 * Integer.MAX_VALUE keeps the overall scope apart from any real day offset. It also makes the
	 * day loops in the request counters run zero times for it.
	 */
	public static final int SCOPE_OVERALL = Integer.MAX_VALUE;

	private byte[] buildEntriesCsv(int scope) {
		byte[] result = null;
		// Rereads the whole log for each download.
		List<StatisticsEntry> entries = filterEntriesByScope(scope, readStatisticsEntries());
		// If the scope holds no entries at all the result is null, not a header-only file. When
		// entries exist but none is a usage entry, only the header is returned.
		if (entries.size() > 0) {
			StringBuilder b = new StringBuilder();
			b.append(StatisticsEntry.getCSVHeader(false));
			b.append("\n");
			for (StatisticsEntry entry : entries) {
				// Only usage entries (result 1 or 5 with the usage request name) become rows, in
				// the compact format.
				if (entry.result == 1 || entry.result == 5) {
					if (entry.requestName.equals(strings[75])) {
						b.append(entry.toCSVString(false));
						b.append("\n");
					}
				}
			}
			result = b.toString().getBytes();
		}
		return (result);
	}

	private LicenseUpgradeNeed upgradeNeed(long overflowed, int ratio) {
		LicenseUpgradeNeed need = LicenseUpgradeNeed.Unlikely;
		// Thresholds are strict: a ratio of 90 is Likely, 91 is HighlyLikely, and 50 or less stays
		// Unlikely.
		if (ratio > 90)
			need = LicenseUpgradeNeed.HighlyLikely;
		else if (ratio > 75)
			need = LicenseUpgradeNeed.Likely;
		else if (ratio > 50)
			need = LicenseUpgradeNeed.Even;
		// Any recorded overflow raises the level one step in the enum's declared order, unless it
		// is already at or past Certainly's position. For example, ratio 80 with an overflow moves
		// one step up from Likely.
		if (overflowed > 0)
			if (need.ordinal() < LicenseUpgradeNeed.Certainly.ordinal())
				need = LicenseUpgradeNeed.valueOf(need.ordinal() + 1);
		return (need);
	}

	public Map<String, StatisticsMBean.LicenseUpgradeInfo> getLicensesUpgradeInfo() {
		Map<String, StatisticsMBean.LicenseUpgradeInfo> result = new HashMap<String, StatisticsMBean.LicenseUpgradeInfo>();
		List<StatisticsEntry> entries = filterEntriesByScope(SCOPE_OVERALL, readStatisticsEntries());
		// The synthetic closes are added once to the full list, so each per-license slice below
		// already contains them.
		addMissingEndEntries(entries);
		List<String> licenseNumbers = distinctLicenseNumbers(entries);
		if (!licenseNumbers.isEmpty()) {
			for (String licenseNumber : licenseNumbers) {
				List<StatisticsEntry> licenseEntries = entriesForLicenseNumber(entries, licenseNumber);
				LicenseStorageModule lsm = getLicensingServer().getLicenseStorageModule();
				LicenseStorage.LicenseEntry entry = lsm.getLicenseEntry(licenseNumber);
				if (entry != null) {
					License lic = lsm.getLicense(entry);
					// Capacity here is the storage module's total copy count, which may include
					// supplemental licenses, unlike the per-license count used in buildUpgradeCsv.
					int totalCopies = lsm.getTotalNumberOfCopies(licenseNumber);
					// Option flag 16 of the license selects the per-session user keys in
					// computeUsageStatistics. Without a license the flag is treated as clear.
					int[] counts = computeUsageStatistics(licenseEntries, (lic != null && dev.Flags.isSet(lic.getLicenseOptions(), 16)));
					LicenseStatisticsImpl statUtilization = getLicenseStatisticsUtilizationMap().get(licenseNumber);
					long overflow = statUtilization.getOverflow();
					// The ratio is median concurrency over capacity, as a truncated percentage:
					// median 9 of 10 copies gives 90, which is Likely. A capacity of 0 makes the
					// float division infinite, or NaN for a zero median, which the int cast turns
					// into Integer.MAX_VALUE or 0.
					int ratio = (int) ((((float) counts[2]) / totalCopies) * 100);
					LicenseUpgradeNeed upgradeNeed = upgradeNeed(overflow, ratio);
					// Licenses without a storage entry are skipped, so the map covers only numbers
					// both logged and still stored.
					result.put(licenseNumber, new LicenseUpgradeInfo(upgradeNeed, ratio, overflow > 0));
				}
			}
		}
		return (result);
	}

	public String[] getLicenseNumbersSuggestedForUpgrade() {
		List<String> list = new ArrayList<String>();
		Map<String, StatisticsMBean.LicenseUpgradeInfo> map = getLicensesUpgradeInfo();
		for (String key : map.keySet()) {
			LicenseUpgradeInfo info = map.get(key);
			// Only levels at or past HighlyLikely in the enum's order are suggested.
			if (info.getLicenseUpgradeNeed().ordinal() >= StatisticsMBean.LicenseUpgradeNeed.HighlyLikely.ordinal())
				list.add(key);
		}
		return (list.toArray(new String[0]));
	}

	private String productName(LicenseEntry entry) {
		// The launcher configuration's short product name is preferred. The entry's own product
		// field is used when there is no configuration.
		ProtectionLauncherConfig launcherConfig = getLicensingServer().getLauncherStorageModule().getLauncherConfig(entry, false);
		if (launcherConfig != null) {
			return (launcherConfig.getProductInfo().getShortName());
		}
		return (entry.getProduct());
	}

	private String productEdition(LicenseEntry entry) {
		String edition = entry.getProductEdition();
		// Without an edition on the entry, null is returned and no configuration is looked up.
		// With one, the configuration maps it to a display name when present.
		if (entry.getProductEdition() != null) {
			ProtectionLauncherConfig launcherConfig = getLicensingServer().getLauncherStorageModule().getLauncherConfig(entry, false);
			if (launcherConfig != null) {
				return (launcherConfig.getProductInfo().getProductEditionName(edition));
			}
		}
		return (edition);
	}

	private String licenseDescription(LicenseEntry entry) {
		if (entry != null) {
			String product = productName(entry);
			String edition = productEdition(entry);
			if (edition != null) {
				product += " " + edition;
			}
			// When the edition is known it is appended to the product after a space, then the
			// product is combined with the major and minor version by a message pattern.
			return (MessageFormat.format(strings[56], product, entry.getMajorVersion(), entry.getMinorVersion()));
		}
		// A missing storage entry yields the same placeholder used for percentages with no
		// capacity.
		return (strings[57]);
	}

	private byte[] buildSystemInfoCsv() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		OperatingSystemMXBean operatingSystemMXBean =
			(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ThreadMXBean threadsMXBean = ManagementFactory.getThreadMXBean();
		MemoryUsage heapUsage =
			ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		StringBuilder b = new StringBuilder();
		b.append(StringUtils.quote(strings[73])).append(",")
			.append(StringUtils.quote(strings[68])).append(",")
			.append(StringUtils.quote(strings[67])).append(",")
			.append(StringUtils.quote(strings[70])).append(",")
			.append(StringUtils.quote(strings[74])).append(",")
			.append(StringUtils.quote(strings[71])).append(",")
			.append(StringUtils.quote(strings[69])).append(",")
			.append(StringUtils.quote(strings[72])).append(",")
			.append(StringUtils.quote(strings[66])).append(",")
			.append(StringUtils.quote(strings[65])).append("\n");
		// Produces a header and a single data row: uptime in milliseconds, CPU load percent, four
		// thread counts, heap used and max, then total and free physical memory.
		b.append(runtimeMXBean.getUptime()).append(",");
		// The CPU-load method is found by name through reflection and only on Java 7 or later. On
		// older runtimes, or if the call fails, the column is left empty so the row keeps its
		// column count.
		if (VersionSupport.getJavaVersion() >= 7) {
			try {
				// The load is a fraction that is scaled to percent and truncated, so 0.237 becomes
				// 23.
				b.append((int) (((Number) OperatingSystemMXBean.class.getMethod(strings[64]).invoke(operatingSystemMXBean)).doubleValue() * 100.0)).append(",");
			} catch (Exception e) {
				b.append("").append(",");
			}
		} else {
			b.append("").append(",");
		}
		b.append(threadsMXBean.getThreadCount()).append(",")
			.append(threadsMXBean.getDaemonThreadCount()).append(",")
			.append(threadsMXBean.getPeakThreadCount()).append(
				",")
			.append(
				threadsMXBean
					.getTotalStartedThreadCount())
			.append(",").append(heapUsage.getUsed()).append(
			",")
			.append(heapUsage.getMax()).append(",").append(
			operatingSystemMXBean.getTotalPhysicalMemorySize())
			.append(",").append(
			operatingSystemMXBean.getFreePhysicalMemorySize());

		return (b.toString().getBytes());
	}

	private byte[] buildUpgradeCsv(int scope) {
		byte[] result = null;
		List<StatisticsEntry> entries = filterEntriesByScope(scope, readStatisticsEntries());
		addMissingEndEntries(entries);
		List<String> licenseNumbers = distinctLicenseNumbers(entries);
		if (!licenseNumbers.isEmpty()) {
			Date before = new java.util.Date();
			StringBuilder b = new StringBuilder();
			b.append(StringUtils.quote(strings[19])).append(",")
				.append(StringUtils.quote(strings[59])).append(",")
				.append(StringUtils.quote(strings[84])).append(",")
				.append(StringUtils.quote(strings[90])).append(",")
				.append(StringUtils.quote(strings[88])).append(",")
				.append(StringUtils.quote(strings[92])).append(",")
				.append(StringUtils.quote(strings[86])).append(",")
				.append(StringUtils.quote(strings[91])).append(",")
				.append(StringUtils.quote(strings[87])).append(",")
				.append(StringUtils.quote(strings[89]));
			// The final upgrade-need column appears only for the overall scope, since it relies on
			// overflow totals that are not kept per day.
			if (scope == SCOPE_OVERALL) {
				b.append(",").append(
					StringUtils.quote(strings[85])).append("\n");
			} else
				b.append("\n");
			for (String licenseNumber : licenseNumbers) {
				List<StatisticsEntry> licenseEntries = entriesForLicenseNumber(entries, licenseNumber);
				LicenseStorageModule lsm = getLicensingServer().getLicenseStorageModule();
				// Distinct host names stand in for devices. A null host name counts as one device.
				int deviceCount = countDistinctHosts(licenseEntries);
				LicenseStorage.LicenseEntry entry = lsm.getLicenseEntry(licenseNumber);
				License license = entry != null ? lsm.getLicense(entry) : null;
				// Capacity is the license's copy count, falling back to the storage entry's when
				// the license is missing or reports 0. With no entry it stays 0 and percentage
				// columns print the placeholder.
				int currentCapacity = license != null ? license.getNumberCopies() : 0;
				if (currentCapacity == 0)
					currentCapacity = entry != null ? entry.getNumberCopies() : 0;
				// The columns that follow are device count and percentage, then max, average and
				// median concurrency, each with its percentage of capacity. Example: 3 devices
				// against 4 copies prints 75.
				int[] counts = computeUsageStatistics(licenseEntries, (license != null && dev.Flags.isSet(license.getLicenseOptions(), 16)));
				b
					.append(StringUtils.quote(licenseNumber)).append(",")
					.append(StringUtils.quote(licenseDescription(entry))).append(
					",")
					.append(deviceCount).append(",")
					.append(
						currentCapacity > 0 ? (int) ((((float) deviceCount) / currentCapacity) * 100) : strings[57])
					.append(",")
					.append(counts[0]).append(",")
					.append(
						currentCapacity > 0 ? (int) ((((float) counts[0]) / currentCapacity) * 100) : strings[57]).append(
					",")
					.append(counts[1]).append(",")
					.append(
						currentCapacity > 0 ? (int) ((((float) counts[1]) / currentCapacity) * 100) : strings[57]).append(
					",")
					.append(counts[2]).append(",")
					.append(
						currentCapacity > 0 ? (int) ((((float) counts[2]) / currentCapacity) * 100) : strings[57]);
				if (scope == SCOPE_OVERALL) {
					LicenseStatisticsImpl statUtilization = getLicenseStatisticsUtilizationMap()
						.get(licenseNumber);
					// Missing utilization statistics count as no overflow. The need is based on
					// the median percentage, as in getLicensesUpgradeInfo.
					long overflow = statUtilization != null ? statUtilization.getOverflow() : 0;
					b.append(",").append(StringUtils.quote(
						currentCapacity > 0 ? upgradeNeed(overflow, (int) ((((float) counts[2]) / currentCapacity) * 100)).toString() : strings[57]))
						.append("\n");
				} else
					b.append("\n");
			}
			result = b.toString().getBytes();
			Date after = new java.util.Date();
			debug(MessageFormat.format(strings[83], (after.getTime() - before.getTime()) / 1000.0));
		}
		return (result);
	}

	private byte[] buildDetailedCsv(int scope) {
		byte[] result = null;
		List<StatisticsEntry> entries = filterEntriesByScope(scope, readStatisticsEntries());
		// Every entry in scope is written in detailed format, whatever its request name or result.
		// An empty scope gives null.
		if (entries.size() > 0) {
			StringBuffer b = new StringBuffer();
			b.append(StatisticsEntry.getCSVHeader(true));
			b.append("\n");
			for (StatisticsEntry entry : entries) {
				b.append(entry.toCSVString(true));
				b.append("\n");
			}
			result = b.toString().getBytes();
		}
		return (result);
	}

	private byte[] buildLicenseStatisticsCsv() {
		// Built under statisticsLock so sessions changing the figures cannot interleave with the
		// export. The export includes the current-value columns that the saved file leaves out.
		synchronized (statisticsLock) {
			return (buildLicenseStatisticsText(true, true).getBytes());
		}
	}

	private byte[] buildRequestStatisticsCsv() {
		// Holds requestLock while the day table is rendered, since counters change under that
		// lock.
		synchronized (requestLock) {
			return (buildRequestStatisticsText(true).getBytes());
		}
	}

	private List<StatisticsEntry> filterEntriesByScope(int scope, List<StatisticsEntry> entries) {
		Date startDate = scopeStartDate(scope);
		// Iterates over a copy, so a caller's synchronized list is not walked directly while it
		// may change.
		List<StatisticsEntry> filtered = new ArrayList<StatisticsEntry>(entries);
		List<StatisticsEntry> result = new ArrayList<StatisticsEntry>();
		for (StatisticsEntry entry : filtered) {
			// Strictly after the scope start (see scopeStartDate). An entry exactly at 00:00:01 is
			// excluded.
			if (entry.date.after(startDate)) {
				result.add(entry);
			}
		}
		return (result);
	}

	private List<String> distinctLicenseNumbers(List<StatisticsEntry> entries) {
		Set<String> result = new HashSet<String>();
		for (StatisticsEntry entry : entries) {
			// Entries without a license number are left out. The sort makes row order stable
			// across downloads.
			if (StringUtils.hasValue(entry.licenseNumber))
				result.add(entry.licenseNumber);
		}
		List<String> list = new ArrayList<String>(result);
		Collections.sort(list);
		return (list);
	}

	private List<StatisticsEntry> entriesForLicenseNumber(List<StatisticsEntry> entries, String licenseNumber) {
		List<StatisticsEntry> result = new ArrayList<StatisticsEntry>();
		for (StatisticsEntry entry : entries) {
			// StringUtils.equals is used so a null license number only matches null.
			if (StringUtils.equals(entry.licenseNumber, licenseNumber))
				result.add(entry);
		}
		return (result);
	}

	private int countDistinctHosts(List<StatisticsEntry> entries) {
		Set<String> uniqueHosts = new HashSet<String>();
		for (StatisticsEntry entry : entries) {
			uniqueHosts.add(entry.hostName);
		}
		return (uniqueHosts.size());
	}

	private Set<Long> distinctUserHashes(List<StatisticsEntry> entries) {
		// Users are identified by getUserHashCode, so all entries without a host name collapse
		// into the single value 0.
		Set<Long> uniqueUsers = new HashSet<Long>();
		for (StatisticsEntry entry : entries) {
			uniqueUsers.add(entry.getUserHashCode());
		}
		return (uniqueUsers);
	}

	private List<Calendar> distinctDays(List<StatisticsEntry> entries) {
		Set<Calendar> points = new HashSet<Calendar>();
		for (StatisticsEntry entry : entries) {
			Calendar cal = Calendar.getInstance();
			// clear() wipes the time and every other field, so days built from the same date
			// compare equal and the set holds one per day.
			cal.clear();
			Calendar startDate = Calendar.getInstance();
			startDate.setTime(entry.date);
			cal.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
			cal.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
			points.add(cal);
		}
		List<Calendar> result = new ArrayList<Calendar>(points);
		Collections.sort(result);
		return (result);
	}

	private byte[] buildUsageCsv(int scope, int resultType) {
		StringBuffer b = new StringBuffer();
		boolean anyUsage = false;
		b.append(buildUsageCsvHeader());
		b.append("\n");
		List<StatisticsEntry> entries = filterEntriesByScope(scope, readStatisticsEntries());
		// Rows are produced for every day, license and user in the scope. The log is scanned once
		// per user, so cost grows with days × licenses × users × entries.
		for (Calendar date : distinctDays(entries)) {
			for (String licenseNumber : distinctLicenseNumbers(entries)) {
				int count = 0;
				StatisticsEntry countedEntry = null;
				for (long user : distinctUserHashes(entries)) {
					// each user is counted at most once per license number and day
					for (StatisticsEntry entry : entries) {
						// A user counts once per license and day when any of their requests with
						// the chosen result exists that day. resultType 1 or 2 comes from
						// downloadStatistics.
						if (entry.requestName.equals(strings[54]) && entry.result == resultType && entry.licenseNumber.equals(licenseNumber)
							&& CalendarUtil.getDaysDifferenceInt(entry.date, date.getTime()) == 0 && entry.getUserHashCode() == user) {
							++count;
							countedEntry = entry;
							break;
						}
					}
				}
				// Rows are written only for non-empty combinations. The row's descriptive fields
				// come from the last entry counted for that day and license.
				if (count > 0) {
					anyUsage = true;
					b.append(formatUsageRow(countedEntry, count));
					b.append("\n");
				}
			}
		}
		// If no combination had any user the whole download is null, even though the header was
		// built.
		if (anyUsage)
			return (b.toString().getBytes());
		else
			return (null);
	}

	private String buildUsageCsvHeader() {
		StringBuffer b = new StringBuffer();
		b.append(StringUtils.quote(strings[13]));
		b.append(",");
		b.append(StringUtils.quote(strings[19]));
		b.append(",");
		b.append(StringUtils.quote(strings[59]));
		b.append(",");
		b.append(StringUtils.quote(strings[60]));
		b.append(",");
		b.append(StringUtils.quote(strings[58]));
		b.append(",");
		b.append(StringUtils.quote(strings[61]));

		return (b.toString());
	}

	private String formatUsageRow(StatisticsEntry countedEntry, int count) {
		StringBuffer b = new StringBuffer();
		b.append(CalendarUtil.formatDate(countedEntry.date));
		b.append(",");
		b.append(StringUtils.quote(countedEntry.licenseNumber));
		b.append(",");
		b.append(StringUtils.quote(countedEntry.companyName));
		b.append(",");
		b.append(StringUtils.quote(countedEntry.expiration != null ? countedEntry.expiration : ""));
		b.append(",");
		// Client name and version are joined with no separator.
		b.append(StringUtils.quote(countedEntry.clientName + "" + countedEntry.clientVersion));
		b.append(",");
		b.append(count);

		return (b.toString());
	}

	// Request statistics per day

	protected static String toDayKey(Date date) {
		// Converts through the default calendar, so the day key follows the server's time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return (toDayKey(c));
	}

	protected static String toDayKey(Calendar c) {
		// The key pattern is the last string-table entry. buildRequestStatisticsText sorts keys as
		// text, so its row order follows that pattern's text order.
		return (requestDayFormat.format(c.getTime()));
	}

	protected static Date parseDayKey(String key) {
		try {
			Date date = requestDayFormat.parse(key);
			// The parsed time is moved to noon. A ParseException makes the result null, and
			// buildRequestStatisticsText then passes that null to format.
			date.setHours(12);
			return (date);
		} catch (ParseException e) {
			return (null);
		}
	}

	/**
	 * Assigned in the string-table static block, because its pattern comes from that table. One
	 * shared SimpleDateFormat instance is used by every caller.
	 */
	private static final DateFormat requestDayFormat;

	/**
	 * Day key → counters. Only requestStatisticsFor adds days, and reads through it add empty
	 * days, so after a query the table can hold zero rows for the days it covered.
	 */
	protected HashMap<String, RequestStatistics> requestStatisticsByDay =
		new HashMap<String, RequestStatistics>();

	/**
	 * Not synchronized itself; every caller holds requestLock because it may insert into the map.
	 */
	protected RequestStatistics requestStatisticsFor(Calendar c) {
		String key = toDayKey(c);
		RequestStatistics stats = requestStatisticsByDay.get(key);
		if (stats == null) {
			stats = new RequestStatistics();
			requestStatisticsByDay.put(key, stats);
		}
		return (stats);
	}

	/**
	 * Holds the pending one-minute save, or null when none is armed. Each arming creates a new
	 * Timer and its thread.
	 */
	protected Timer requestSaveTimer;

	protected boolean needSaveRequestStatistics = false;

	protected final Object requestLock = new Object();

	public boolean isNeedSaveRequestStatistics() {
		return needSaveRequestStatistics;
	}

	public void setNeedSaveRequestStatistics(boolean needSaveRequestStatistics) {
		synchronized (requestLock) {
			// Acts only on a change of value. Repeated true calls therefore do not postpone the
			// save, which happens at most a minute after the first unsaved change.
			if (this.needSaveRequestStatistics != needSaveRequestStatistics) {
				this.needSaveRequestStatistics = needSaveRequestStatistics;
				debug(strings[81] + needSaveRequestStatistics);
				if (requestSaveTimer != null) {
					requestSaveTimer.cancel();
					requestSaveTimer = null;
				}
				// The save runs on the timer thread. Its call to
				// setNeedSaveRequestStatistics(false) cancels that same timer, which ends the
				// thread once the task returns.
				if (this.needSaveRequestStatistics) {
					requestSaveTimer = new Timer();
					requestSaveTimer.schedule(new TimerTask() {
						public void run() {
							saveRequestStatistics(false);
						}
					}, 60 * 1000);
				}
			}
		}
	}

	protected String requestStatisticsFileName;

	public String getRequestStatisticsFileName() {
		return requestStatisticsFileName;
	}

	public void setRequestStatisticsFileName(String requestStatisticsFileName) {
		this.requestStatisticsFileName = requestStatisticsFileName;
	}

	/**
	 * Set once a saved table file was readable, even if parsing it then failed. From then on
	 * processEntry ignores log replays.
	 */
	protected boolean requestStatisticsLoaded = false;

	protected boolean loadRequestStatistics() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		boolean result = false;
		try {
			File f = new File(requestStatisticsFileName);
			// When no readable file exists the method returns false and init rebuilds the counters
			// from the request log.
			if (f.canRead()) {
				try {
					CSVReader reader = new CSVReader(new FileReader(requestStatisticsFileName));
					try {
						String[] str = null;
						int line = 0;
						// The whole read runs under requestLock, so rules recording new requests
						// wait until the table is loaded.
						synchronized (requestLock) {
							while ((str = reader.readNext()) != null) {
								// Row 0 is the header. Each later row is date (short locale
								// format), succeeded, failed, errors and max sessions, in the
								// layout buildRequestStatisticsText writes.
								if (line > 0) {
									Date date = df.parse(str[0]);
									RequestStatistics stats = new RequestStatistics();
									stats.succeededCount = Integer.parseInt(str[1]);
									stats.failedCount = Integer.parseInt(str[2]);
									stats.errorCount = Integer.parseInt(str[3]);
									stats.maxLicenseSessionCount = Integer.parseInt(str[4]);
									// Rows are re-keyed through toDayKey, so two file rows that
									// map to the same day key leave only the later one.
									requestStatisticsByDay.put(toDayKey(date), stats);
									if (startTime.after(date))
										startTime = date;
								}
								line++;
							}
						}
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					error(e);
				}
				// Reached even after a parse error inside, which is logged by the inner catch, so
				// a damaged file still counts as loaded.
				requestStatisticsLoaded = true;
				result = true;
			}
		} catch (Exception e) {
			error(e);
		}
		return (result);
	}

	protected void saveRequestStatistics(boolean force) {
		debug(strings[63] + needSaveRequestStatistics);
		// force=true writes even when nothing is flagged as changed.
		if (!needSaveRequestStatistics && !force)
			return;
		// Cleared before writing, so a counter change during the write arms a new save. It also
		// cancels the pending timer.
		setNeedSaveRequestStatistics(false);
		// The file is overwritten in full from the current table while requestLock is held.
		synchronized (requestLock) {
			String str = buildRequestStatisticsText(true);
			try {
				File f = new File(getRequestStatisticsFileName());
				try {
					OutputStream os = new FileOutputStream(f);
					try {
						os.write(str.getBytes());
					} finally {
						os.close();
					}
					debug(strings[62]);
				} catch (Exception e) {
					licensingServer.getLogger().error(e);
				}
			} catch (Exception e) {
				licensingServer.getLogger().error(e);
			}
		}
	}

	protected String buildRequestStatisticsText(boolean withHeader) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		StringBuffer b = new StringBuffer();
		if (withHeader) {
			b.append(StringUtils.quote(strings[13])).append(",")
				.append(StringUtils.quote(strings[77])).append(",")
				.append(StringUtils.quote(strings[79])).append(",")
				.append(
					StringUtils.quote(strings[80])).append(",")
				.append(
					StringUtils.quote(strings[78]))
				.append("\n");
		}
		// Days are written in sorted key order, with each key turned back into a date and printed
		// in the short locale format loadRequestStatistics parses.
		ArrayList<String> keys = new ArrayList<String>(requestStatisticsByDay.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			RequestStatistics stats = requestStatisticsByDay.get(key);
			b.append(df.format(parseDayKey(key))).append(",")
				.append(stats.succeededCount)
				.append(",").append(stats.failedCount).append(",")
				.append(stats.errorCount).append(
				",").append(stats.maxLicenseSessionCount).append(
				"\n");
		}
		return (b.toString());
	}

	public int getRequestsSucceededCount(int scope) {
		int count = 0;
		synchronized (requestLock) {
			// For SCOPE_OVERALL every stored day is summed and the loop below runs zero times.
			if (scope == SCOPE_OVERALL) {
				for (RequestStatistics s : requestStatisticsByDay.values()) {
					count += s.succeededCount;
				}
			}
			// Sums from scope days ago through today. For example, scope -2 covers three days. A
			// positive scope other than SCOPE_OVERALL sums nothing and returns 0.
			for (int i = scope; i <= 0; i++) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, i);
				RequestStatistics stats = requestStatisticsFor(c);
				count += stats.succeededCount;
			}
		}
		return (count);
	}

	public void incRequestsSucceededCount(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		synchronized (requestLock) {
			RequestStatistics stats = requestStatisticsFor(c);
			stats.succeededCount++;
		}
		// Called outside requestLock. It takes the lock itself and arms the delayed save.
		setNeedSaveRequestStatistics(true);
	}

	public void incRequestsSucceededCount() {
		incRequestsSucceededCount(new Date());
	}

	public int getRequestsFailedCount(int scope) {
		int count = 0;
		synchronized (requestLock) {
			if (scope == SCOPE_OVERALL) {
				for (RequestStatistics s : requestStatisticsByDay.values()) {
					count += s.failedCount;
				}
			}
			for (int i = scope; i <= 0; i++) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, i);
				RequestStatistics stats = requestStatisticsFor(c);
				count += stats.failedCount;
			}
		}
		return (count);
	}

	public void incRequestsFailedCount(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		synchronized (requestLock) {
			RequestStatistics stats = requestStatisticsFor(c);
			stats.failedCount++;
		}
		setNeedSaveRequestStatistics(true);
	}

	public void incRequestsFailedCount() {
		incRequestsFailedCount(new Date());
	}

	public int getErrorsCount(int scope) {
		int count = 0;
		synchronized (requestLock) {
			if (scope == SCOPE_OVERALL) {
				for (RequestStatistics s : requestStatisticsByDay.values()) {
					count += s.errorCount;
				}
			}
			for (int i = scope; i <= 0; i++) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, i);
				RequestStatistics stats = requestStatisticsFor(c);
				count += stats.errorCount;
			}
		}
		return (count);
	}

	public void incErrorsCount(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		synchronized (requestLock) {
			RequestStatistics stats = requestStatisticsFor(c);
			stats.errorCount++;
		}
		setNeedSaveRequestStatistics(true);
	}

	public void incErrorsCount() {
		incErrorsCount(new Date());
	}

	/**
	 * Adds one to the stored day maximum. updateMaxLicenseSessionCount instead keeps the larger of
	 * stored and current.
	 */
	public void incMaxLicenseSessionCount(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		synchronized (requestLock) {
			RequestStatistics stats = requestStatisticsFor(c);
			stats.maxLicenseSessionCount++;
		}
		setNeedSaveRequestStatistics(true);
	}

	public void incMaxLicenseSessionCount() {
		incMaxLicenseSessionCount(new Date());
	}

	public int getMaxLicenseSessionCount(int scope) {
		int max = 0;
		synchronized (requestLock) {
			// Same scope rules as the sums above, but the days are combined by maximum.
			if (scope == SCOPE_OVERALL) {
				for (RequestStatistics s : requestStatisticsByDay.values()) {
					max = Math.max(max, s.maxLicenseSessionCount);
				}
			}
			for (int i = scope; i <= 0; i++) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, i);
				RequestStatistics stats = requestStatisticsFor(c);
				max = Math.max(max, stats.maxLicenseSessionCount);
			}
		}
		return (max);
	}

	public void updateMaxLicenseSessionCount(int currentSessionCount) {
		updateMaxLicenseSessionCount(currentSessionCount, Calendar.getInstance());
	}

	public void updateMaxLicenseSessionCount(int currentSessionCount, Calendar forDay) {
		synchronized (requestLock) {
			RequestStatistics stats = requestStatisticsFor(forDay);
			// Only ever raises the day's value: a peak of 7 stays 7 when 5 is reported later.
			stats.maxLicenseSessionCount = Math.max(stats.maxLicenseSessionCount, currentSessionCount);
		}
		setNeedSaveRequestStatistics(true);
	}

	public int getActiveLicenseSessionCount() {
		// A live count from the session manager, not stored in any statistics.
		return (licensingServer.getLicenseSessionManager()
			.getActiveSessionCount());
	}

	// License statistics

	private final Object statisticsLock = new Object();

	/**
	 * Each map is keyed by license number and created lazily under statisticsLock. rangeEnd holds
	 * the license limit, current the live amount, and max and overflow the figures from refused
	 * requests.
	 */
	protected Map<String, LicenseStatisticsImpl> utilizationMap;
	protected Map<String, LicenseStatisticsImpl> usageMap;
	protected Map<String, LicenseStatisticsImpl> cpuMap;
	protected Map<String, LicenseStatisticsImpl> memoryMap;

	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsUtilizationMap() {
		synchronized (statisticsLock) {
			if (utilizationMap == null) {
				// The field is assigned before the loop. getLicenseUtilizationStatistics calls
				// back into this method, and it must then find the map present instead of starting
				// over; the lock is reentrant, so the nested call does not block.
				utilizationMap = new HashMap<String, LicenseStatisticsImpl>();
				for (Object session1 : licensingServer.getLicenseSessionManager().getSessions()) {
					LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) session1;
					// Only persistent sessions seed the count. Each adds one copy in use to its
					// license.
					if (session.isPersistent()) {
						String licenseNumber = session.getLicenseData()
							.getLicenseNumber();
						LicenseStatisticsImpl stats = getLicenseUtilizationStatistics(licenseNumber);
						stats.setCurrent(stats.getCurrent() + 1);
					}
				}
			}
		}
		return (utilizationMap);
	}

	public LicenseStatisticsImpl getLicenseUtilizationStatistics(String licenseNumber) {
		if (licensingServer == null)
			return (null);
		LicenseStatisticsImpl result = null;
		synchronized (statisticsLock) {
			result = getLicenseStatisticsUtilizationMap().get(licenseNumber);
			if (result == null) {
				LicenseStorageModule lsm = licensingServer.getLicenseStorageModule();
				// A new record starts at zero with its range taken from the total number of copies
				// the storage module reports for the license.
				result = new LicenseStatisticsImpl(0, 0, 0, 0, 0);
				getLicenseStatisticsUtilizationMap().put(licenseNumber, result);
				// The range is set after the record is put in the map, while statisticsLock is
				// still held, so no other thread sees it before this.
				result.setRangeEnd(lsm.getTotalNumberOfCopies(licenseNumber));
			}
		}
		return (result);
	}

	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsUsageMap() {
		synchronized (statisticsLock) {
			if (usageMap == null) {
				usageMap = new HashMap<String, LicenseStatisticsImpl>();
				for (Object session1 : licensingServer.getLicenseSessionManager().getSessions()) {
					LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) session1;
					if (session.isPersistent()) {
						String licenseNumber = session.getLicenseData()
							.getLicenseNumber();
						LicenseStatisticsImpl stats = getLicenseUsageStatistics(licenseNumber);
						// Usage current is taken from the session manager's usage count, not
						// summed per session.
						stats.setCurrent(licensingServer.getLicenseSessionManager().getUsageCount(licenseNumber));
					}
				}
			}
		}
		return (usageMap);
	}

	public LicenseStatisticsImpl getLicenseUsageStatistics(String licenseNumber) {
		if (licensingServer == null)
			return (null);
		LicenseStatisticsImpl result = null;
		synchronized (statisticsLock) {
			result = getLicenseStatisticsUsageMap().get(licenseNumber);
			if (result == null) {
				result = new LicenseStatisticsImpl(0, 0, 0, 0, 0);
				getLicenseStatisticsUsageMap().put(licenseNumber, result);
				// A new usage record copies the live usage count at creation, then its range is
				// set to the total usage limit.
				result.setCurrent(licensingServer.getLicenseSessionManager().getUsageCount(licenseNumber));
				result.setRangeEnd(licensingServer.getLicenseStorageModule().getTotalUsageLimit(licenseNumber));
			}
		}
		return (result);
	}

	/**
	 * Unlike the utilization and usage maps, the memory and CPU maps start empty. Sessions present
	 * before creation are not added to them.
	 */
	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsMemoryMap() {
		synchronized (statisticsLock) {
			if (memoryMap == null) {
				memoryMap = new HashMap<String, LicenseStatisticsImpl>();
			}
		}
		return (memoryMap);
	}

	public LicenseStatisticsImpl getLicenseMemoryStatistics(String licenseNumber) {
		if (licensingServer == null)
			return (null);
		LicenseStatisticsImpl result = null;
		synchronized (statisticsLock) {
			result = getLicenseStatisticsMemoryMap().get(licenseNumber);
			if (result == null) {
				result = new LicenseStatisticsImpl(0, 0, 0, 0, 0);
				getLicenseStatisticsMemoryMap().put(licenseNumber, result);
				result.setRangeEnd(licensingServer.getLicenseStorageModule()
					.getTotalMemoryLimit(licenseNumber));
			}
		}
		return (result);
	}

	public Map<String, LicenseStatisticsImpl> getLicenseStatisticsCPUMap() {
		synchronized (statisticsLock) {
			if (cpuMap == null) {
				cpuMap = new HashMap<String, LicenseStatisticsImpl>();
			}
		}
		return (cpuMap);
	}

	public LicenseStatisticsImpl getLicenseCPUStatistics(String licenseNumber) {
		if (licensingServer == null)
			return (null);
		LicenseStatisticsImpl result = null;
		synchronized (statisticsLock) {
			result = getLicenseStatisticsCPUMap().get(licenseNumber);
			if (result == null) {
				result = new LicenseStatisticsImpl(0, 0, 0, 0, 0);
				getLicenseStatisticsCPUMap().put(licenseNumber, result);
				result.setRangeEnd(licensingServer.getLicenseStorageModule()
					.getTotalCPULimit(licenseNumber));
			}
		}
		return (result);
	}

	protected void loadLicenseStatistics() {
		LicenseStorageModule lsm = licensingServer.getLicenseStorageModule();
		// First creates a record of each kind for every stored license, so licenses missing from
		// the saved file still appear with their limits.
		for (LicenseStorage.LicenseEntry entry : lsm.getLicenseStorage().getLicenseEntries("", true)) {
			getLicenseUtilizationStatistics(entry.getLicenseNumber());
			getLicenseUsageStatistics(entry.getLicenseNumber());
			getLicenseMemoryStatistics(entry.getLicenseNumber());
			getLicenseCPUStatistics(entry.getLicenseNumber());
		}
		try {
			File f = new File(licenseStatisticsFileName);
			if (f.canRead()) {
				try {
					CSVReader reader = new CSVReader(new FileReader(licenseStatisticsFileName));
					try {
						String[] str = null;
						int line = 0;
						while ((str = reader.readNext()) != null) {
							// Row 0 is the header. Columns follow buildLicenseStatisticsText
							// without current values: 1 time in ms, 4–5 utilization max and
							// overflow, 9–10 CPU, 12–13 memory.
							if (line > 0) {
								String licenseNumber = str[0];
								// Range ends and usage values in the file are ignored. Ranges come
								// from storage and current values from live sessions.
								LicenseStatisticsImpl statUtilization = getLicenseUtilizationStatistics(licenseNumber);
								statUtilization.setDate("".equals(str[1]) ? null : new Date(
									Long.parseLong(str[1])));
								// Utilization gets its date, max and overflow from the file. Usage
								// has only current and range columns, so nothing is restored for
								// it.
								statUtilization.setMax(Long.parseLong(str[4]));
								statUtilization.setOverflow(Long.parseLong(str[5]));
								LicenseStatisticsImpl statCPU = getLicenseCPUStatistics(licenseNumber);
								statCPU.setMax(Long.parseLong(str[9]));
								statCPU.setOverflow(Long.parseLong(str[10]));
								LicenseStatisticsImpl statMemory = getLicenseMemoryStatistics(licenseNumber);
								statMemory.setMax(Long.parseLong(str[12]));
								statMemory.setOverflow(Long.parseLong(str[13]));
							}
							line++;
						}
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					licensingServer.getLogger().error(e);
				}
			}
		} catch (Exception e) {
			licensingServer.getLogger().error(e);
		}
	}

	protected void saveLicenseStatistics(boolean force) {
		debug(strings[0] + needSaveLicenseStatistics);
		if (!needSaveLicenseStatistics && !force)
			return;
		// The flag is cleared before writing, which also cancels the pending timer. Changes made
		// during the write arm a new one.
		setNeedSaveLicenseStatistics(false);
		synchronized (statisticsLock) {
			String str = buildLicenseStatisticsText(true, false);
			try {
				File f = new File(licenseStatisticsFileName);
				try {
					OutputStream os = new FileOutputStream(f);
					try {
						os.write(str.getBytes());
					} finally {
						os.close();
					}
					debug(strings[1]);
				} catch (Exception e) {
					licensingServer.getLogger().error(e);
				}
			} catch (Exception e) {
				licensingServer.getLogger().error(e);
			}
		}
	}

	protected String buildLicenseStatisticsText(boolean withHeader, boolean exportTemporary) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		StringBuffer b = new StringBuffer();
		if (withHeader) {
			b.append(StringUtils.quote(strings[19])).append(",")
				.append(StringUtils.quote(strings[23])).append(",")
				.append(
					StringUtils.quote(strings[13]))
				.append(",");
			// With exportTemporary, current-value columns are added for utilization, CPU and
			// memory. Usage current is always written. The saved file uses false, so
			// loadLicenseStatistics can read fixed column positions.
			if (exportTemporary)
				b.append(StringUtils.quote(strings[22])).append(",");
			b.append(
				StringUtils.quote(strings[16])).append(",")
				.append(StringUtils.quote(strings[14])).append(",")
				.append(
					StringUtils.quote(strings[26])).append(",")
				.append(
					StringUtils.quote(strings[25])).append(",")
				.append(
					StringUtils.quote(strings[24])).append(",");
			if (exportTemporary)
				b.append(StringUtils.quote(strings[20])).append(",");
			b.append(StringUtils.quote(strings[15])).append(",")
				.append(StringUtils.quote(strings[18])).append(",")
				.append(
					StringUtils.quote(strings[21])).append(",");
			if (exportTemporary)
				b.append(StringUtils.quote(strings[17])).append(",");
			b.append(StringUtils.quote(strings[10])).append(",")
				.append(
					StringUtils.quote(strings[12])).append(",")
				.append(
					StringUtils.quote(strings[11]))
				.append("\n");
		}
		// Rows cover the licenses in the utilization map, in that map's iteration order. The other
		// three maps get a record for each such license as a side effect.
		List<String> licenseNumbers =
			new ArrayList<String>(getLicenseStatisticsUtilizationMap().keySet());
		for (String licenseNumber : licenseNumbers) {
			b.append(StringUtils.quote(licenseNumber));
			LicenseStatisticsImpl statUtilization = getLicenseUtilizationStatistics(licenseNumber);
			b.append(",")
				.append(
					statUtilization.getDate() != null ? statUtilization.getDate()
						.getTime() : 0).append(
					",")
				.append(
					StringUtils
						.quote(statUtilization.getDate() != null ? df.format(statUtilization
							.getDate()) : ""))
				.append(",");
			// The utilization date is written twice: as milliseconds (0 when unset), for loading,
			// and formatted for reading.
			if (exportTemporary)
				b.append(statUtilization.getCurrent()).append(",");
			b.append(statUtilization.getRangeEnd()).append(",");
			b.append(statUtilization.getMax()).append(",");
			b.append(statUtilization.getOverflow());
			LicenseStatisticsImpl statUsage = getLicenseUsageStatistics(licenseNumber);
			b.append(",");
			b.append(statUsage.getCurrent()).append(",");
			b.append(statUsage.getRangeEnd());
			LicenseStatisticsImpl statCPU = getLicenseCPUStatistics(licenseNumber);
			b.append(",");
			if (exportTemporary)
				b.append(statCPU.getCurrent()).append(",");
			b.append(statCPU.getRangeEnd()).append(",");
			b.append(statCPU.getMax()).append(",");
			b.append(statCPU.getOverflow());
			LicenseStatisticsImpl statMemory = getLicenseMemoryStatistics(licenseNumber);
			b.append(",");
			if (exportTemporary)
				b.append(statMemory.getCurrent()).append(",");
			b.append(statMemory.getRangeEnd()).append(",");
			b.append(statMemory.getMax()).append(",");
			b.append(statMemory.getOverflow());
			b.append("\n");
		}
		return (b.toString());
	}

	public LicenseStatistics getLicenseStatistics(LicenseStatisticsType type, String licenseNumber) {
		LicenseStatisticsImpl stats = null;
		synchronized (statisticsLock) {
			// Each type creates its record on first request. An enum value not handled here
			// returns null.
			switch (type) {
			case utilization:
				stats = getLicenseUtilizationStatistics(licenseNumber);
				break;
			case usage:
				stats = getLicenseUsageStatistics(licenseNumber);
				break;
			case memory:
				stats = getLicenseMemoryStatistics(licenseNumber);
				break;
			case cpu:
				stats = getLicenseCPUStatistics(licenseNumber);
				break;
			}
		}
		return (stats);
	}

	// SessionManagerListener
	@Override
	public void sessionAdded(SessionManager sm, SessionManager$Session session) {
		// Figures change under statisticsLock, and listeners are notified while it is still held.
		synchronized (statisticsLock) {
			String licenseNumber = ((LicenseSessionManager$LicenseSession) session).getLicenseData().getLicenseNumber();
			LicenseStatisticsImpl statUtilization = getLicenseUtilizationStatistics(licenseNumber);
			// One more copy in use, with the date stamped.
			statUtilization.setCurrent(statUtilization.getCurrent() + 1);
			statUtilization.setDate(new Date());
			LicenseStatisticsImpl statUsage = getLicenseUsageStatistics(licenseNumber);
			// Usage current is set from the manager's count plus one, on the assumption that the
			// count does not include this session yet. It is not decremented in sessionRemoved.
			statUsage.setCurrent(licensingServer.getLicenseSessionManager().getUsageCount(licenseNumber) + 1);
			LicenseStatisticsImpl statMemory = getLicenseMemoryStatistics(licenseNumber);
			long memorySizeMB = 0;
			try {
				// Memory and CPU come from session attributes. A missing or non-numeric value is
				// treated as 0, so such a session changes neither total.
				memorySizeMB = Long.parseLong((String) session.getAttributes().get(strings[52]));
			} catch (Exception e) {
			}
			statMemory.setCurrent(statMemory.getCurrent() + memorySizeMB);
			LicenseStatisticsImpl statCPU = getLicenseCPUStatistics(licenseNumber);
			long cpuCount = 0;
			try {
				cpuCount = Long.parseLong((String) session.getAttributes().get(strings[51]));
			} catch (Exception e) {
			}
			statCPU.setCurrent(statCPU.getCurrent() + cpuCount);
			setNeedSaveLicenseStatistics(true);
			fireStatisticsChanged(licenseNumber);
		}
	}

	public void sessionRemoved(SessionManager sm, SessionManager$Session session) {
		// After release the server reference may be gone, so the event is ignored.
		if (licensingServer == null)
			return;
		synchronized (statisticsLock) {
			String licenseNumber = ((LicenseSessionManager$LicenseSession) session).getLicenseData().getLicenseNumber();
			LicenseStatisticsImpl statUtilization = getLicenseUtilizationStatistics(licenseNumber);
			// Mirrors sessionAdded using the same attribute parsing, so an added session's memory
			// and CPU amounts are subtracted again on removal.
			statUtilization.setCurrent(statUtilization.getCurrent() - 1);
			statUtilization.setDate(new Date());
			LicenseStatisticsImpl statMemory = getLicenseMemoryStatistics(licenseNumber);
			long memorySizeMB = 0;
			try {
				memorySizeMB = Long.parseLong((String) session.getAttributes().get(strings[52]));
			} catch (Exception e) {
			}
			statMemory.setCurrent(statMemory.getCurrent() - memorySizeMB);
			LicenseStatisticsImpl statCPU = getLicenseCPUStatistics(licenseNumber);
			long cpuCount = 0;
			try {
				cpuCount = Long.parseLong((String) session.getAttributes().get(strings[51]));
			} catch (Exception e) {
			}
			statCPU.setCurrent(statCPU.getCurrent() - cpuCount);
			setNeedSaveLicenseStatistics(true);
			fireStatisticsChanged(licenseNumber);
		}
	}

	/**
	 * Updates and expiry do not change any statistic here.
	 */
	public void sessionUpdated(SessionManager sm, SessionManager$Session session, int updateType) {
	}

	public void sessionExpired(SessionManager sm, SessionManager$Session session) {
	}

	// LicenseStorageListener
	public void licenseEntryAdded(LicenseStorage ls, LicenseEntry entry) {
		// All four checks run. Each may change a range or clear an overflow, and listeners are
		// notified when any of them did.
		boolean updated = checkUtilization(ls, entry);
		if (checkUsage(ls, entry))
			updated = true;
		if (checkMemory(ls, entry))
			updated = true;
		if (checkCpu(ls, entry))
			updated = true;
		// The table is marked for saving on every storage event, even when nothing changed.
		setNeedSaveLicenseStatistics(true);
		if (updated)
			fireStatisticsChanged(entry.getLicenseNumber());
	}

	public void licenseEntryUpdated(LicenseStorage ls, LicenseEntry entry) {
		boolean updated = checkUtilization(ls, entry);
		if (checkUsage(ls, entry))
			updated = true;
		if (checkMemory(ls, entry))
			updated = true;
		if (checkCpu(ls, entry))
			updated = true;
		setNeedSaveLicenseStatistics(true);
		if (updated)
			fireStatisticsChanged(entry.getLicenseNumber());
	}

	public void licenseEntryRemoved(LicenseStorage ls, LicenseEntry entry) {
		boolean updated = checkUtilization(ls, entry);
		if (checkUsage(ls, entry))
			updated = true;
		if (checkMemory(ls, entry))
			updated = true;
		if (checkCpu(ls, entry))
			updated = true;
		setNeedSaveLicenseStatistics(true);
		if (updated)
			fireStatisticsChanged(entry.getLicenseNumber());
	}

	private boolean checkUtilization(LicenseStorage ls, LicenseEntry entry) {
		synchronized (statisticsLock) {
			boolean updated = updateUtilizationRange(ls, entry.getLicenseNumber());
			// A supplemental license also changes the totals of its main license, so that
			// license's range is refreshed too.
			if (entry.isSupplementalFor(ls.getLicenseEntryForLicenseNumber(entry.getMainLicenseNumber()))) {
				updated = updateUtilizationRange(ls, entry.getMainLicenseNumber()) || updated;
			}
			return (updated);
		}
	}

	/**
	 * The range becomes the storage module's current total. If the recorded overflow no longer
	 * exceeds it, the overflow is cleared: range 5 with overflow 6 grown to range 6 clears it. The
	 * flag becomes true whenever the overflow is within range, including when it was already 0.
	 */
	private boolean updateUtilizationRange(LicenseStorage ls, String licenseNumber) {
		boolean updated = false;
		LicenseEntry entry = ls.getLicenseEntryForLicenseNumber(licenseNumber);
		if (entry != null) {
			LicenseStatisticsImpl statUtilization = getLicenseUtilizationStatistics(licenseNumber);
			int totalCopies = licensingServer.getLicenseStorageModule()
				.getTotalNumberOfCopies(licenseNumber);
			updated = (totalCopies != statUtilization.getRangeEnd());
			statUtilization.setRangeEnd(totalCopies);
			if (statUtilization.getOverflow() <= statUtilization.getRangeEnd()) {
				statUtilization.setOverflow(0);
				updated = true;
			}
		}
		return (updated);
	}

	private boolean checkUsage(LicenseStorage ls, LicenseEntry entry) {
		synchronized (statisticsLock) {
			// Same scheme as checkUtilization, using the total usage limit.
			boolean updated = updateUsageRange(ls, entry.getLicenseNumber());
			if (entry.isSupplementalFor(ls.getLicenseEntryForLicenseNumber(entry.getMainLicenseNumber()))) {
				updated = updateUsageRange(ls, entry.getMainLicenseNumber()) || updated;
			}
			return (updated);
		}
	}

	private boolean updateUsageRange(LicenseStorage ls, String licenseNumber) {
		boolean updated = false;
		LicenseEntry entry = ls.getLicenseEntryForLicenseNumber(licenseNumber);
		if (entry != null) {
			LicenseStatisticsImpl statUsage = getLicenseUsageStatistics(licenseNumber);
			int totalConcurrency = licensingServer.getLicenseStorageModule()
				.getTotalUsageLimit(licenseNumber);
			updated = (totalConcurrency != statUsage.getRangeEnd());
			statUsage.setRangeEnd(totalConcurrency);
			if (statUsage.getOverflow() <= statUsage.getRangeEnd()) {
				statUsage.setOverflow(0);
				updated = true;
			}
		}
		return (updated);
	}

	private boolean checkMemory(LicenseStorage ls, LicenseEntry entry) {
		synchronized (statisticsLock) {
			// Same scheme, using the total memory limit.
			boolean updated = updateMemoryRange(ls, entry.getLicenseNumber());
			if (entry.isSupplementalFor(ls.getLicenseEntryForLicenseNumber(entry.getMainLicenseNumber()))) {
				updated = updateMemoryRange(ls, entry.getMainLicenseNumber()) || updated;
			}
			return (updated);
		}
	}

	private boolean updateMemoryRange(LicenseStorage ls, String licenseNumber) {
		boolean updated = false;
		LicenseEntry entry = ls.getLicenseEntryForLicenseNumber(licenseNumber);
		if (entry != null) {
			LicenseStatisticsImpl statMemory = getLicenseMemoryStatistics(licenseNumber);
			long maxMemorySizeMB = licensingServer.getLicenseStorageModule()
				.getTotalMemoryLimit(licenseNumber);
			updated = (maxMemorySizeMB != statMemory.getRangeEnd());
			statMemory.setRangeEnd(maxMemorySizeMB);
			if (statMemory.getOverflow() <= statMemory.getRangeEnd()) {
				statMemory.setOverflow(0);
				updated = true;
			}
		}
		return (updated);
	}

	private boolean checkCpu(LicenseStorage ls, LicenseEntry entry) {
		synchronized (statisticsLock) {
			// Same scheme, using the total CPU limit.
			boolean updated = updateCpuRange(ls, entry.getLicenseNumber());
			if (entry.isSupplementalFor(ls.getLicenseEntryForLicenseNumber(entry.getMainLicenseNumber()))) {
				updated = updateCpuRange(ls, entry.getMainLicenseNumber()) || updated;
			}
			return (updated);
		}
	}

	private boolean updateCpuRange(LicenseStorage ls, String licenseNumber) {
		boolean updated = false;
		LicenseEntry entry = ls.getLicenseEntryForLicenseNumber(licenseNumber);
		if (entry != null) {
			LicenseStatisticsImpl statCPU = getLicenseCPUStatistics(licenseNumber);
			int maxCPUCount = licensingServer.getLicenseStorageModule()
				.getTotalCPULimit(licenseNumber);
			updated = (maxCPUCount != statCPU.getRangeEnd());
			statCPU.setRangeEnd(maxCPUCount);
			if (statCPU.getOverflow() <= statCPU.getRangeEnd()) {
				statCPU.setOverflow(0);
				updated = true;
			}
		}
		return (updated);
	}

	public void beforeLicenseStorageLoad(LicenseStorage ls) {
	}

	public void licenseStorageLoaded(LicenseStorage ls, boolean changed) {
	}

	public void beforeLicenseStorageSave(LicenseStorage ls) {
	}

	public void licenseStorageSaved(LicenseStorage ls, boolean changed) {
	}

	/**
	 * Mirrors the request-statistics flag. Changes are guarded by statisticsLock, and true arms a
	 * one-minute save of the license table.
	 */
	protected boolean needSaveLicenseStatistics = false;

	protected Timer licenseSaveTimer;

	public boolean isNeedSaveLicenseStatistics() {
		return needSaveLicenseStatistics;
	}

	public void setNeedSaveLicenseStatistics(boolean needSaveLicenseStatistics) {
		synchronized (statisticsLock) {
			debug(strings[53] + needSaveLicenseStatistics);
			// Only a change of value re-arms the timer, so a stream of session events still gets
			// one save at most a minute after the first change.
			if (this.needSaveLicenseStatistics != needSaveLicenseStatistics) {
				this.needSaveLicenseStatistics = needSaveLicenseStatistics;
				if (licenseSaveTimer != null) {
					licenseSaveTimer.cancel();
					licenseSaveTimer = null;
				}
				if (this.needSaveLicenseStatistics) {
					licenseSaveTimer = new Timer();
					licenseSaveTimer.schedule(new TimerTask() {
						public void run() {
							saveLicenseStatistics(false);
						}
					}, 60 * 1000);
				}
			}
		}
	}

	/**
	 * Copy-on-write list: changes replace the vector, so fireStatisticsChanged can iterate a
	 * snapshot without holding a lock.
	 */
	protected transient Vector<LicensingStatisticsListener> statisticsListeners;

	public synchronized void addLicensingStatisticsListener(LicensingStatisticsListener l) {
		Vector<LicensingStatisticsListener> v =
			statisticsListeners == null ? new java.util.Vector<LicensingStatisticsListener>(2) : (Vector<LicensingStatisticsListener>) statisticsListeners.clone();
		// A listener already present is not added twice, and the vector is then not replaced.
		if (!v.contains(l)) {
			v.addElement(l);
			statisticsListeners = v;
		}
	}

	public synchronized void removeLicensingStatisticsListener(LicensingStatisticsListener l) {
		if (statisticsListeners != null && statisticsListeners.contains(l)) {
			Vector<LicensingStatisticsListener> v =
				(Vector<LicensingStatisticsListener>) statisticsListeners.clone();
			v.removeElement(l);
			statisticsListeners = v;
		}
	}

	protected void fireStatisticsChanged(String licenseNumber) {
		if (statisticsListeners != null) {
			// Reads the field once, so listeners added or removed during notification do not
			// affect this round.
			Vector<LicensingStatisticsListener> listeners = statisticsListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				listeners.elementAt(i)
					.licenseStatisticsChanged(this, licenseNumber);
			}
		}
	}

	public interface LicensingStatisticsListener {
		void licenseStatisticsChanged(LicensingStatisticsModule module, String licenseNumber);
	}

	/**
	 * One request or session in the log. date is the end moment and duration its length, so the
	 * start is date minus duration. Ordering is by date only.
	 */
	static class StatisticsEntry implements Cloneable, Comparable<StatisticsEntry> {
		public StatisticsEntry() {
		}

		public StatisticsEntry(String requestName, LicenseData data, Map properties, int result, String exceptionMessage) {
			date = new java.util.Date();
			// Fields come from the license data when present, otherwise from the request
			// properties.
			companyName = data != null ? data.getCompanyName() : (String) properties.get(strings[33]);
			licenseNumber = data != null ? data.getLicenseNumber()
				: (properties.containsKey(strings[34]) ? (String) properties
					.get(strings[34]) : null);
			// An empty license number falls back to the order number property.
			if (StringUtils.noValue(licenseNumber))
				licenseNumber = (String) properties.get(LicensingServerConstants.KEY_ORDER_NUMBER);
			// The license number is appended to the company name in brackets, e.g. "Acme [123]".
			// Without data or a company property this gives "null [123]".
			if (licenseNumber != null) {
				companyName = companyName + (" [" + licenseNumber + "]");
			}
			// The expiration property is used when there is no data or the calendar-era checks
			// exclude it; otherwise the data's end date is formatted.
			expiration = data == null || CalendarUtil.isBeforeYearCounterEra() || CalendarUtil.isAfterYearCounterEra(data.getEndDate()) ? (String) properties
				.get(strings[35])
				: CalendarUtil.formatDate(data.getEndDate());
			this.requestName = requestName;
			hostName = (String) properties.get(strings[36]);
			ipAddress = (String) properties.get(strings[37]);
			macAddress = (String) properties.get(strings[38]);
			clientName = (String) properties.get(strings[39]);
			clientVersion = (String) properties.get(strings[40]);
			this.result = result;
			this.exceptionMessage = exceptionMessage;
			ticket = (String) properties.get(strings[41]);
		}

		public String ticket;
		public String requestName;
		public String licenseNumber;
		public String companyName;
		public String expiration;
		public String clientName;
		public String clientVersion;
		public String hostName;
		public String ipAddress;
		public String macAddress;
		public Date date;
		/**
		 * Zero unless read from the log, computed by recalculateDuration or set on a synthetic
		 * close.
		 */
		public long duration;
		public int result;
		public String exceptionMessage;

		/**
		 * A new Date each call, so callers may change it without affecting the entry.
		 */
		public Date startDate() {
			return (new Date(date.getTime() - duration));
		}

		public String toCSVString(boolean detailed) {
			StringBuffer b = new StringBuffer();
			b.append(ticket != null ? ticket : "").append(",");
			b.append(requestName != null ? requestName : "").append(",");
			b.append(licenseNumber != null ? StringUtils.quote(licenseNumber) : "").append(",");
			b.append(companyName != null ? StringUtils.quote(companyName) : "").append(",");
			b.append(expiration != null ? StringUtils.quote(expiration) : "").append(",");
			b.append(hostName != null ? StringUtils.quote(hostName) : "").append(",");
			b.append(ipAddress != null ? StringUtils.quote(ipAddress) : "").append(",");
			b.append(macAddress != null ? StringUtils.quote(macAddress) : "").append(",");
			// Detailed output prints the date with Date.toString. The compact form uses
			// CalendarUtil and ends at the result column.
			b.append(detailed ? StringUtils.quote(date.toString()) : CalendarUtil.formatDate(date)).append(",");
			b.append(getLicensingServiceResultName(result)).append(detailed ? "," : "");
			if (detailed) {
				b.append(clientName != null ? StringUtils.quote(clientName) : "").append(",");
				b.append(clientVersion != null ? StringUtils.quote(clientVersion) : "").append(",");
				b.append(exceptionMessage != null ? StringUtils.quote(exceptionMessage) : "");
			}
			return (b.toString());
		}

		/**
		 * The compact header has ten names, and the detailed one adds four more.
		 */
		public static String getCSVHeader(boolean detailed) {
			StringBuffer b = new StringBuffer();
			b.append(StringUtils.quote(strings[13])).append(",")
				.append(StringUtils.quote(strings[13])).append(",")
				.append(StringUtils.quote(strings[19])).append(",")
				.append(StringUtils.quote(strings[59])).append(",")
				.append(StringUtils.quote(strings[58])).append(",")
				.append(StringUtils.quote(strings[30])).append(",")
				.append(StringUtils.quote(strings[31])).append(",")
				.append(StringUtils.quote(strings[32])).append(",")
				.append(StringUtils.quote(strings[27])).append(",")
				.append(StringUtils.quote(strings[28]));
			if (detailed) {
				b.append(",").append(
					StringUtils.quote(strings[29])).append(",")
					.append(
						StringUtils.quote(strings[36]))
					.append(",")
					.append(
						StringUtils.quote(strings[37]))
					.append(",")
					.append(
						StringUtils.quote(strings[38]));
			}
			return (b.toString());
		}

		public boolean fromValues(String[] strings) {
			// Fewer than 11 columns rejects the row. Indices 0–10 are then read as ticket,
			// request, license, company, expiration, client name, client version, host, IP, MAC
			// and date.
			if (strings == null || strings.length < 11)
				return (false);
			ticket = strings[0];
			requestName = strings[1];
			licenseNumber = strings[2];
			companyName = strings[3];
			expiration = strings[4];
			clientName = strings[5];
			clientVersion = strings[6];
			hostName = strings[7];
			ipAddress = strings[8];
			macAddress = strings[9];
			date = CalendarUtil.parseDate(strings[10]);
			// Column 11 is the duration in milliseconds. A non-numeric value throws
			// NumberFormatException, which readStatisticsEntries catches, dropping the row.
			if (strings.length > 11) {
				duration = Long.parseLong(strings[11]);
				if (strings.length > 12) {
					int i = 0;
					// The result name in column 12 is matched against the names of codes 0 up to
					// the map size minus one. When nothing matches, result stays 0.
					while (i < licensingServiceResultNames.size()) {
						if (strings[12].equals(getLicensingServiceResultName(i))) {
							result = i;
							break;
						}
						i++;
					}
				}
			} else
				recalculateDuration(strings);
			return (true);
		}

		public void recalculateDuration(String[] str) {
			try {
				Date endDate = CalendarUtil.parseDate(str[10]);
				// Start is end minus the days and minus the hours. If that start lies after the
				// end (a negative hour value), the hours are added instead. Any exception leaves
				// duration unchanged.
				Date startDate = new Date(endDate.getTime() - TimeUnit.DAYS.toMillis(Long.parseLong(str[12])) - TimeUnit.HOURS.toMillis(Long.parseLong(str[13])));
				if (startDate.after(endDate)) {
					startDate = new Date(endDate.getTime() - TimeUnit.DAYS.toMillis(Long.parseLong(str[12])) + TimeUnit.HOURS.toMillis(Long.parseLong(str[13])));
				}
				duration = endDate.getTime() - startDate.getTime();
			} catch (Exception e) {
			}
		}

		/**
		 * Adds the string hashes of host, IP and MAC, skipping null parts. Without a host name the
		 * value is 0, whatever the other two fields hold.
		 */
		public long getUserHashCode() {
			if (hostName != null) {
				long hashCode = hostName.hashCode();
				if (ipAddress != null)
					hashCode += ipAddress.hashCode();
				if (macAddress != null)
					hashCode += macAddress.hashCode();
				return (hashCode);
			}
			return (0);
		}

		public int compareTo(StatisticsEntry obj) {
			// Compares by date alone, so entries at the same instant sort as equal and keep their
			// relative order under Collections.sort.
			return (this.date.compareTo(obj.date));
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// A field-by-field copy with its own Date, so changing the clone's date does not
			// affect the original. exceptionMessage is not copied and stays null.
			StatisticsEntry result = new StatisticsEntry();
			result.ticket = this.ticket;
			result.requestName = this.requestName;
			result.licenseNumber = this.licenseNumber;
			result.companyName = this.companyName;
			result.expiration = this.expiration;
			result.clientName = this.clientName;
			result.clientVersion = this.clientVersion;
			result.hostName = this.hostName;
			result.ipAddress = this.ipAddress;
			result.macAddress = this.macAddress;
			result.date = (Date) this.date.clone();
			result.duration = this.duration;
			result.result = this.result;
			return (result);
		}
	}

	class GetLicenseRule extends dev.util.rule.Rule {

		@Override
		public boolean evaluate(Object obj, Throwable expected) {
			LicensingServiceContext ctx = (LicensingServiceContext) obj;
			// Requests without a ticket are not recorded. Every rule returns true in all cases.
			if (ctx.getTicket() == null)
				return (true);
			recordResult(ctx.getRequestName(), ctx.getLicenseData(), ctx.getAttributes(), ctx.getResult(), ctx.getExceptionMessage());
			return (true);
		}
	}

	class LicenseLockReleasedRule extends dev.util.rule.Rule {

		@Override
		public boolean evaluate(Object obj, Throwable expected) {
			LicensingServiceContext ctx = (LicensingServiceContext) obj;
			// This rule and ServiceReleasedRule also skip contexts that do not have a result yet.
			if (ctx.getTicket() == null || ctx.getResult() == null)
				return (true);
			recordResult(ctx.getRequestName(), ctx.getLicenseData(), ctx.getAttributes(), ctx.getResult(), ctx.getExceptionMessage());
			return (true);
		}
	}

	class ServiceReleasedRule extends dev.util.rule.Rule {

		@Override
		public boolean evaluate(Object obj, Throwable expected) {
			LicensingServiceContext ctx = (LicensingServiceContext) obj;
			if (ctx.getTicket() == null || ctx.getResult() == null)
				return (true);
			recordResult(ctx.getRequestName(), ctx.getLicenseData(), ctx.getAttributes(), ctx.getResult(), ctx.getExceptionMessage());
			return (true);
		}
	}

	class LicenselockObtainedRule extends dev.util.rule.Rule {

		@Override
		public boolean evaluate(Object obj, Throwable expected) {
			LicensingServiceContext ctx = (LicensingServiceContext) obj;
			if (ctx.getTicket() == null)
				return (true);
			recordResult(ctx.getRequestName(), ctx.getLicenseData(), ctx.getAttributes(), ctx.getResult(), ctx.getExceptionMessage());
			return (true);
		}
	}

	/**
	 * One day's counters. maxLicenseSessionCount is the highest concurrency recorded for the day,
	 * not a sum.
	 */
	static class RequestStatistics {

		public int succeededCount;
		public int failedCount;
		public int errorCount;
		public int maxLicenseSessionCount;

		RequestStatistics() {
		}
	}

	/**
	 * The current moment moved to the year set below, used as the end of sessions that are still
	 * open in addMissingEndEntries.
	 */
	static Calendar farFuture;

	static {
		farFuture = Calendar.getInstance();
		farFuture.set(Calendar.YEAR, 2100);
	}

	private static final String[] strings;

	static {
		// All 96 entries are decoded once at class load. The table holds every header, request
		// name and type id used above.
		String[] ss = new String[96];
		for (int i = 0; i < ss.length; i++) {
			ss[i] = decodeChars(xorChars(""));
		}
		strings = ss;
		// requestDayFormat is final and is assigned here, after strings is filled, because its
		// pattern is the last entry.
		requestDayFormat = new SimpleDateFormat(strings[95]);
	}

	// Decoding of the obfuscated string constants

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character input is changed, by XOR of its single char with 71. Longer and
		// empty inputs are returned as they are.
		if (chars.length < 2) {
			if (chars.length == 0) {
				return (chars);
			} else {
				chars[0] ^= 71;
				return (chars);
			}
		} else {
			return (chars);
		}
	}

	/**
	 * XORs each char in place with one of five keys chosen by its position modulo 5. The array
	 * passed in is changed.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 71;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
