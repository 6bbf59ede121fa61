/*
 * A server module that adds nothing to the base lifecycle or setter behaviour.
 */
package com.jp.protection.priv.pro.lserver;

public class LicenseUserModule extends BasicLicensingServerModule {
}
