/*
 * Keeps the current set of license entries keyed by license number and tells listeners what
 * changed whenever a new set is loaded. load swaps in a new map under the object lock, then,
 * outside it, compares the new entries with the old ones to fire added, updated and removed
 * events. Both query methods read the map under the same lock. LicenseEntry is a value object
 * whose equality covers all eleven fields, which lets load tell an unchanged entry from an updated
 * one.
 */
package com.jp.protection.pub.pro.ls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseStorage {
  /**
   * Insertion-ordered, so query results follow the order of the last loaded collection; a
   * duplicate license number in that collection keeps the last entry at the first one's position.
   */
  protected Map<String, LicenseEntry> entries = new LinkedHashMap<String, LicenseEntry>();
  /**
   * Copy-on-write so listeners can be added or removed while load iterates, without
   * ConcurrentModificationException; each loop sees a snapshot.
   */
  protected List<LicenseStorageListener> listeners = new CopyOnWriteArrayList<LicenseStorageListener>();

  public synchronized List<LicenseEntry> getLicenseEntries(String product, boolean includeSupplemental) {
    List<LicenseEntry> result = new ArrayList<LicenseEntry>();
    for(LicenseEntry entry : this.entries.values()) {
      // An empty product matches every entry and a null product throws; entries with a main
      // license number are supplemental and are skipped unless includeSupplemental is true.
      if((product.isEmpty() || product.equals(entry.getProduct())) && (includeSupplemental || entry.getMainLicenseNumber() == null)) {
        result.add(entry);
      }
    }
    return result;
  }

  /**
   * Returns null for an unknown license number.
   */
  public synchronized LicenseEntry getLicenseEntryForLicenseNumber(String licenseNumber) {
    return this.entries.get(licenseNumber);
  }

  public void addLicenseStorageListener(LicenseStorageListener listener) {
    this.listeners.add(listener);
  }

  public void removeLicenseStorageListener(LicenseStorageListener listener) {
    this.listeners.remove(listener);
  }

  public void load(Collection<LicenseEntry> loaded) {
    Map<String, LicenseEntry> previous;
    // Only the swap is locked, so readers never see a half-filled map and listeners are called
    // without the lock held.
    synchronized(this) {
      previous = this.entries;
      this.entries = new LinkedHashMap<String, LicenseEntry>();
      for(LicenseEntry entry : loaded) {
        this.entries.put(entry.getLicenseNumber(), entry);
      }
    }
    // Removing each matched number from the old map leaves only vanished entries there, which the
    // last loop reports as removed.
    for(LicenseEntry entry : this.entries.values()) {
      // Example: old {A, B}, new {B', C} with B' differing from B fires updated B', added C, then
      // removed A.
      LicenseEntry old = previous.remove(entry.getLicenseNumber());
      for(LicenseStorageListener listener : this.listeners) {
        if(old == null) {
          listener.licenseEntryAdded(this, entry);
        } else if(!old.equals(entry)) {
          listener.licenseEntryUpdated(this, entry);
        }
      }
    }
    for(LicenseEntry entry : previous.values()) {
      for(LicenseStorageListener listener : this.listeners) {
        listener.licenseEntryRemoved(this, entry);
      }
    }
  }

  /**
   * One stored license; a non-null main license number marks it as supplemental to that license.
   */
  public static class LicenseEntry {
    protected String licenseNumber;
    protected String mainLicenseNumber;
    protected String product;
    protected String productEdition;
    protected int majorVersion;
    protected int minorVersion;
    protected int numberCopies;
    protected int usageLimit;
    protected long memoryLimit;
    protected int cpuLimit;
    protected int licenseOptions;

    public LicenseEntry(String licenseNumber, String mainLicenseNumber, String product, String productEdition, int majorVersion,
        int minorVersion, int numberCopies, int usageLimit, long memoryLimit, int cpuLimit, int licenseOptions) {
      this.licenseNumber = licenseNumber;
      this.mainLicenseNumber = mainLicenseNumber;
      this.product = product;
      this.productEdition = productEdition;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
      this.numberCopies = numberCopies;
      this.usageLimit = usageLimit;
      this.memoryLimit = memoryLimit;
      this.cpuLimit = cpuLimit;
      this.licenseOptions = licenseOptions;
    }

    public String getLicenseNumber() {
      return this.licenseNumber;
    }

    public String getMainLicenseNumber() {
      return this.mainLicenseNumber;
    }

    public String getProduct() {
      return this.product;
    }

    public String getProductEdition() {
      return this.productEdition;
    }

    public int getMajorVersion() {
      return this.majorVersion;
    }

    public int getMinorVersion() {
      return this.minorVersion;
    }

    public int getNumberCopies() {
      return this.numberCopies;
    }

    public int getUsageLimit() {
      return this.usageLimit;
    }

    public long getMemoryLimit() {
      return this.memoryLimit;
    }

    public int getCPULimit() {
      return this.cpuLimit;
    }

    public int getLicenseOptions() {
      return this.licenseOptions;
    }

    /**
     * False for a null argument; the other entry's license number must not be null or this throws
     * NullPointerException.
     */
    public boolean isSupplementalFor(LicenseEntry entry) {
      return entry != null && entry.getLicenseNumber().equals(this.mainLicenseNumber);
    }

    /**
     * Boxes every field into one list so equals and hashCode stay consistent; a new field must be
     * added here to take part in comparison.
     */
    private List<Object> values() {
      return Arrays.asList(this.licenseNumber, this.mainLicenseNumber, this.product, this.productEdition, this.majorVersion,
        this.minorVersion, this.numberCopies, this.usageLimit, this.memoryLimit, this.cpuLimit, this.licenseOptions);
    }

    /**
     * Checks only instanceof, so a subclass instance with the same values compares equal.
     */
    public boolean equals(Object obj) {
      return obj instanceof LicenseEntry && this.values().equals(((LicenseEntry)obj).values());
    }

    public int hashCode() {
      return this.values().hashCode();
    }
  }
}
