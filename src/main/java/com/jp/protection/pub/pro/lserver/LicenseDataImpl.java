/*
 * Mutable bean carrying license data and requested limits, filled either through setters or by
 * copying another request field by field. Equality and hash code are built from the twelve getter
 * values through values, so this object matches any LicenseData$Request implementation whose
 * getters return equal values.
 */
package com.jp.protection.pub.pro.lserver;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LicenseDataImpl implements LicenseData$Request {
  protected String product;
  protected String licenseNumber;
  protected String companyName;
  protected Date endDate;
  protected int userLicensingModel;
  protected int licenseOptions;
  protected int numberCopies;
  protected int lockPeriod;
  protected int checkoutPeriod;
  protected int usageLimit;
  protected long memoryLimit;
  protected int cpuLimit;

  /**
   * Leaves every field at its default: null for the strings and the date, zero for the numbers.
   */
  public LicenseDataImpl() {
  }

  /**
   * Reads through the request's getters, so a subclass's overridden getters decide what is taken;
   * a null request throws NullPointerException.
   */
  public LicenseDataImpl(LicenseData$Request request) {
    this.product = request.getProduct();
    this.licenseNumber = request.getLicenseNumber();
    this.companyName = request.getCompanyName();
    this.endDate = request.getEndDate();
    this.userLicensingModel = request.getUserLicensingModel();
    this.licenseOptions = request.getLicenseOptions();
    this.numberCopies = request.getNumberCopies();
    this.lockPeriod = request.getLockPeriod();
    this.checkoutPeriod = request.getCheckoutPeriod();
    this.usageLimit = request.getUsageLimit();
    this.memoryLimit = request.getMemoryLimit();
    this.cpuLimit = request.getCPULimit();
  }

  public String getProduct() {
    return this.product;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public String getLicenseNumber() {
    return this.licenseNumber;
  }

  public void setLicenseNumber(String licenseNumber) {
    this.licenseNumber = licenseNumber;
  }

  public String getCompanyName() {
    return this.companyName;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public Date getEndDate() {
    return this.endDate;
  }

  /**
   * The Date is stored and returned by reference, so changing it later changes this object's
   * equality and hash code.
   */
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public int getUserLicensingModel() {
    return this.userLicensingModel;
  }

  public void setUserLicensingModel(int userLicensingModel) {
    this.userLicensingModel = userLicensingModel;
  }

  public int getLicenseOptions() {
    return this.licenseOptions;
  }

  public void setLicenseOptions(int licenseOptions) {
    this.licenseOptions = licenseOptions;
  }

  public int getNumberCopies() {
    return this.numberCopies;
  }

  public void setNumberCopies(int numberCopies) {
    this.numberCopies = numberCopies;
  }

  public int getLockPeriod() {
    return this.lockPeriod;
  }

  public void setLockPeriod(int lockPeriod) {
    this.lockPeriod = lockPeriod;
  }

  public int getCheckoutPeriod() {
    return this.checkoutPeriod;
  }

  public void setCheckoutPeriod(int checkoutPeriod) {
    this.checkoutPeriod = checkoutPeriod;
  }

  public int getUsageLimit() {
    return this.usageLimit;
  }

  public void setUsageLimit(int usageLimit) {
    this.usageLimit = usageLimit;
  }

  public long getMemoryLimit() {
    return this.memoryLimit;
  }

  public void setMemoryLimit(long memoryLimit) {
    this.memoryLimit = memoryLimit;
  }

  public int getCPULimit() {
    return this.cpuLimit;
  }

  public void setCPULimit(int cpuLimit) {
    this.cpuLimit = cpuLimit;
  }

  /**
   * Reads through getters rather than fields so both sides are compared the same way; numbers are
   * boxed and list equality compares element by element with null-aware equals.
   */
  private static List<Object> values(LicenseData$Request data) {
    return Arrays.asList(data.getProduct(), data.getLicenseNumber(), data.getCompanyName(), data.getEndDate(),
      data.getUserLicensingModel(), data.getLicenseOptions(), data.getNumberCopies(), data.getLockPeriod(),
      data.getCheckoutPeriod(), data.getUsageLimit(), data.getMemoryLimit(), data.getCPULimit());
  }

  /**
   * Accepts any LicenseData$Request, not only this class, e.g. another implementation with equal
   * getter values compares equal.
   */
  public boolean equals(Object obj) {
    return obj instanceof LicenseData$Request && values(this).equals(values((LicenseData$Request)obj));
  }

  /**
   * Agrees with equals because both use the same list; a setter call changes the hash, so don't
   * mutate an instance while it is a key in a hash map or set.
   */
  public int hashCode() {
    return values(this).hashCode();
  }
}
