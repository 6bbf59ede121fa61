/*
 * Loads license entries from a CSV file into a LicenseStorage and answers lookups by license
 * number. init runs load once, after the setters have received the file name, and load can be
 * called again later. Totals add one figure across a main entry and every entry supplemental to
 * it, so copies, usage, memory and CPU limits accumulate across supplemental licenses.
 */
package com.jp.protection.priv.pro.lserver;

import au.com.bytecode.opencsv.CSVReader;

import com.jp.protection.pub.License;
import com.jp.protection.pub.pro.ls.LicenseStorage;
import com.jp.protection.pub.pro.ls.LicenseStorage.LicenseEntry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

public class LicenseStorageModule extends BasicLicensingServerModule {
  protected String fileName;
  protected LicenseStorage licenseStorage = new LicenseStorage();

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public boolean init(LicensingServer licensingServer, Map params) {
    boolean result = super.init(licensingServer, params);
    try {
      this.load();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return result;
  }

  public void load() throws IOException {
    List<LicenseEntry> entries = new ArrayList<LicenseEntry>();
    // A missing file still reaches licenseStorage.load, with an empty list.
    if(new File(this.fileName).exists()) {
      CSVReader reader = new CSVReader(new FileReader(this.fileName));
      try {
        // The first row is a header and is discarded.
        reader.readNext();
        String[] row;
        while((row = reader.readNext()) != null) {
          // Each row needs at least 11 columns. Columns 0 to 3 are strings, with an empty column 1
          // turned into null; column 8 is a long and the rest parse as ints. A short row or a
          // non-numeric field throws and aborts the whole load.
          entries.add(new LicenseEntry(row[0], row[1].isEmpty() ? null : row[1], row[2], row[3], Integer.parseInt(row[4]),
            Integer.parseInt(row[5]), Integer.parseInt(row[6]), Integer.parseInt(row[7]), Long.parseLong(row[8]),
            Integer.parseInt(row[9]), Integer.parseInt(row[10])));
        }
      } finally {
        reader.close();
      }
    }
    this.licenseStorage.load(entries);
  }

  public LicenseStorage getLicenseStorage() {
    return this.licenseStorage;
  }

  public LicenseEntry getLicenseEntry(String licenseNumber) {
    return this.licenseStorage.getLicenseEntryForLicenseNumber(licenseNumber);
  }

  public License getLicense(LicenseEntry entry) {
    // Uses only this entry's own copies and options, not the supplemental totals.
    return new License(entry.getNumberCopies(), entry.getLicenseOptions());
  }

  protected long getTotal(String licenseNumber, ToLongFunction<LicenseEntry> figure) {
    long total = 0;
    LicenseEntry main = this.getLicenseEntry(licenseNumber);
    if(main != null) {
      for(LicenseEntry entry : this.licenseStorage.getLicenseEntries("", true)) {
        // Entries are matched by identity, so main must be the same object the storage lists. A
        // main entry with 5 copies plus supplementals with 3 and 2 gives 10, and an unknown number
        // gives 0.
        if(entry == main || entry.isSupplementalFor(main)) {
          total += figure.applyAsLong(entry);
        }
      }
    }
    return total;
  }

  public int getTotalNumberOfCopies(String licenseNumber) {
    // The long sum is narrowed to int, so a total above Integer.MAX_VALUE would wrap.
    return (int)this.getTotal(licenseNumber, LicenseEntry::getNumberCopies);
  }

  public int getTotalUsageLimit(String licenseNumber) {
    return (int)this.getTotal(licenseNumber, LicenseEntry::getUsageLimit);
  }

  public long getTotalMemoryLimit(String licenseNumber) {
    return this.getTotal(licenseNumber, LicenseEntry::getMemoryLimit);
  }

  public int getTotalCPULimit(String licenseNumber) {
    return (int)this.getTotal(licenseNumber, LicenseEntry::getCPULimit);
  }
}
