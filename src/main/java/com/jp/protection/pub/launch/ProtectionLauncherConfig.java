/*
 * Wraps a product whose display names are looked up in a Properties table under keys prefixed by
 * the product identifier.
 */
package com.jp.protection.pub.launch;

import java.util.Properties;

public class ProtectionLauncherConfig {
  protected ProductInfo productInfo;

  public ProtectionLauncherConfig(ProductInfo productInfo) {
    this.productInfo = productInfo;
  }

  public ProductInfo getProductInfo() {
    return this.productInfo;
  }

  public static class ProductInfo {
    protected String product;
    protected Properties properties;

    public ProductInfo(String product, Properties properties) {
      this.product = product;
      this.properties = properties;
    }

    /**
     * Reads key product + ".shortName", e.g. product "editor" reads "editor.shortName"; returns
     * null when the key is absent.
     */
    public String getShortName() {
      return this.properties.getProperty(this.product + ".shortName");
    }

    /**
     * For product "editor" and edition "pro" this reads "editor.edition.pro".
     */
    public String getProductEditionName(String edition) {
      return this.properties.getProperty(this.product + ".edition." + edition);
    }
  }
}
