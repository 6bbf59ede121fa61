/*
 * Holds a license's copy count and options value, both fixed at construction and read through two
 * getters.
 */
package com.jp.protection.pub;

public class License {
  protected int numberCopies;
  protected int licenseOptions;

  public License(int numberCopies, int licenseOptions) {
    this.numberCopies = numberCopies;
    this.licenseOptions = licenseOptions;
  }

  public int getNumberCopies() {
    return this.numberCopies;
  }

  public int getLicenseOptions() {
    return this.licenseOptions;
  }
}
