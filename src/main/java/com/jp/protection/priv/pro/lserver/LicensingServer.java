/*
 * Runs the licensing server's lifecycle and acts as its central registry of modules, session
 * managers, rules and loggers. init reads the config file, builds the protection support, copies
 * configured system properties, instantiates modules from their descriptors, starts the periodic
 * license-check thread and finally sets READY, which calls ready() on the modules. release clears
 * the running flag, calls preRelease then release on the modules and releases whichever session
 * managers are set. Client sessions are created through rules run in a fixed order around the
 * session manager. The constructor registers the object as the static instance, and the rules and
 * both session managers are set once and then locked.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.pro.lserver.mx.ManagementSupport;
import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.utils.ProtectionLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

public class LicensingServer {

  /**
   * Normal or Repair; the constructor replaces this default with its argument, and isRepairMode
   * compares against it.
   */
  protected LicensingServer$Mode mode = LicensingServer$Mode.Normal;
  protected ServerSessionManager serverSessionManager;
  protected LicenseSessionManager licenseSessionManager;
  protected LicensingServerRules licensingServerRules;
  private LicensingServer$ProtectionSupport protectionSupport;
  /**
   * Modules keyed by descriptor ID. As a HashMap it has no defined iteration order, so ready,
   * preRelease, release and type lookups visit modules in an unspecified order.
   */
  protected Map modules = new HashMap();
  protected LicensingServer$Status status;
  /**
   * Last server built; each constructor call overwrites it, and it is null until the first one.
   */
  private static LicensingServer instance;
  /**
   * Logger cache keyed by name, filled lazily by getLogger(String).
   */
  protected Map loggers = new HashMap();
  protected LicensingServerConfig config;
  protected String disabledReason;
  protected Date startTime = new Date();
  protected boolean enabled = true;
  protected boolean licensed = false;
  protected boolean lockFloatingEnabled = false;
  protected boolean lockNamedEnabled = false;
  protected boolean getEnabled = false;
  protected boolean remoteManagementEnabled = false;
  /**
   * Defaults to true, so loadModules logs its developer-edition warning unless the field is false
   * by the time its license check has finished.
   */
  protected boolean developerEdition = true;
  protected int licenseSessionLimit = 0;
  /**
   * Null or empty makes isProductAllowed reject every product.
   */
  protected String[] allowedProducts;
  /**
   * Starts true; release sets it false, which LicenseCheckThread reads through isRunning to end
   * its loop.
   */
  private boolean running = true;
  /**
   * Created on the first getCheckThread call and set back to null by the thread itself when it
   * exits.
   */
  private Thread checkThread;

  // decodes the obfuscated string constants
  static {
    // Each slot is filled by running its literal through toCharArrayXor and then fromCharArrayXor;
    // going by use, index 14 names the default logger, 15 the config file and 25 the SSL protocol,
    // the rest being message texts. The final statics KEYSTORE_FILE and KEYSTORE_PWD get their
    // values here too.
    String[] decoded = new String[26];
    KEYSTORE_FILE = LicensingServer.fromCharArrayXor(toCharArrayXor(""));
    decoded[0] = fromCharArrayXor(toCharArrayXor(""));
    decoded[1] = fromCharArrayXor(toCharArrayXor(""));
    decoded[2] = fromCharArrayXor(toCharArrayXor(""));
    decoded[3] = fromCharArrayXor(toCharArrayXor(""));
    decoded[4] = fromCharArrayXor(toCharArrayXor(""));
    decoded[5] = fromCharArrayXor(toCharArrayXor(""));
    decoded[6] = fromCharArrayXor(toCharArrayXor(""));
    decoded[7] = fromCharArrayXor(toCharArrayXor(""));
    decoded[8] = fromCharArrayXor(toCharArrayXor(""));
    decoded[9] = fromCharArrayXor(toCharArrayXor(""));
    decoded[10] = fromCharArrayXor(toCharArrayXor(""));
    decoded[11] = fromCharArrayXor(toCharArrayXor(""));
    decoded[12] = fromCharArrayXor(toCharArrayXor(""));
    decoded[13] = fromCharArrayXor(toCharArrayXor(""));
    decoded[14] = fromCharArrayXor(toCharArrayXor(""));
    decoded[15] = fromCharArrayXor(toCharArrayXor(""));
    decoded[16] = fromCharArrayXor(toCharArrayXor(""));
    decoded[17] = fromCharArrayXor(toCharArrayXor(""));
    decoded[18] = fromCharArrayXor(toCharArrayXor(""));
    decoded[19] = fromCharArrayXor(toCharArrayXor(""));
    decoded[20] = fromCharArrayXor(toCharArrayXor(""));
    decoded[21] = fromCharArrayXor(toCharArrayXor(""));
    decoded[22] = fromCharArrayXor(toCharArrayXor(""));
    decoded[23] = fromCharArrayXor(toCharArrayXor(""));
    decoded[24] = fromCharArrayXor(toCharArrayXor(""));
    decoded[25] = fromCharArrayXor(toCharArrayXor(""));
    strings = decoded;
    KEYSTORE_PWD = fromCharArrayXor(toCharArrayXor("")).toCharArray();
  }

  public LicensingServer$Status getStatus() {
    return this.status;
  }

  /**
   * Throws when status is anything but READY, appending the status name to the message; before any
   * status is set, getStatus() is null and building that message raises NullPointerException
   * instead.
   */
  public void checkReady() {
    if(this.status != LicensingServer$Status.READY) {
      throw new IllegalStateException(strings[23] + this.getStatus().getName());
    }
  }

  /**
   * Only a real change does anything. Entering READY calls ready() on the registered modules, so
   * modules must already be loaded, as init ensures; with breakLoops true only the first module
   * visited is notified.
   */
  public void setStatus(LicensingServer$Status status) {
    boolean breakLoop = breakLoops;
    if(this.status != status) {
      this.status = status;
      if(this.status == LicensingServer$Status.READY) {
        Iterator iterator = this.modules.values().iterator();

        while(iterator.hasNext()) {
          LicensingServerModule module = (LicensingServerModule)iterator.next();
          module.ready();
          if(breakLoop) {
            break;
          }
        }
      }
    }

  }

  public LicensingServerModule getModule(String id) {
    return (LicensingServerModule)this.modules.get(id);
  }

  /**
   * Returns the first module that is an instance of type in map iteration order, or null; when
   * several modules match, which one comes back is unspecified.
   */
  public <T> T getModule(Class<T> type) {
    for(Object module : this.modules.values()) {
      if(type.isInstance(module)) {
        return type.cast(module);
      }
    }
    return null;
  }

  /**
   * A second module under the same ID replaces the first.
   */
  public synchronized void addModule(String id, LicensingServerModule module) {
    this.modules.put(id, module);
  }

  /**
   * Builds the module reflectively from the descriptor's class name and initialises it with this
   * server and the descriptor attributes; any exception reaches loadModules, which uses
   * isMandatory to decide whether startup fails.
   */
  protected LicensingServerModule createModule(LicensingServerConfig$ModuleDescriptor moduleDescriptor) throws Exception {
    LicensingServerModule module = BasicLicensingServerModule.createNewInstance(moduleDescriptor.getClassName());
    module.init(this, moduleDescriptor.getAttributes());
    return module;
  }

  public boolean isRepairMode() {
    return this.mode == LicensingServer$Mode.Repair;
  }

  public LicensingServer$Mode getMode() {
    return this.mode;
  }

  /**
   * Walks the descriptors until ok turns false. A non-skipped module that is created gets
   * registered; a creation error prints or logs, and clears ok if mandatory; a skipped one is
   * logged, and clears ok if mandatory. E.g. A (optional, throws) then B (mandatory, skip set): A
   * only reports its error, B clears ok, and the loop ends before any later descriptor.
   */
  protected boolean loadModules() {
    boolean breakLoop = breakLoops;
    boolean loggingModuleReady = false;
    boolean ok = true;
    Iterator descriptors = LicensingServerConfig.getModuleDescriptors().iterator();

    while(ok && descriptors.hasNext()) {
      LicensingServerConfig$ModuleDescriptor moduleDescriptor = (LicensingServerConfig$ModuleDescriptor)descriptors.next();
      load: {
        if(!moduleDescriptor.isSkip()) {
          try {
            if(loggingModuleReady) {
              this.getLogger().info(strings[19] + moduleDescriptor.getID());
            }

            this.addModule(moduleDescriptor.getID(), this.createModule(moduleDescriptor));
            if(loggingModuleReady) {
              this.getLogger().info(strings[22] + moduleDescriptor.getID());
            }

            // once the logging module is loaded, further progress goes to the log
            if(this.getModule(moduleDescriptor.getID()) instanceof LoggingModule) {
              loggingModuleReady = true;
              this.getLogger().info(strings[18]);
            }
            // Leaves the block so a module that loaded never reaches the skipped-module handling
            // below.
            break load;
          } catch (Exception e) {
            if(loggingModuleReady) {
              this.getLogger().error(e);
              if(breakLoop) {
                e.printStackTrace();
              }
            } else {
              e.printStackTrace();
            }

            if(moduleDescriptor.isMandatory()) {
              ok = false;
            }

            // With breakLoops true a failed module also falls into the skipped-module handling
            // below and is logged as skipped too.
            if(!breakLoop) {
              break load;
            }
          }
        }

        // skipped module
        if(loggingModuleReady) {
          this.getLogger().info(strings[17] + moduleDescriptor.getID());
        }

        if(moduleDescriptor.isMandatory()) {
          ok = false;
        }
      }

      if(breakLoop) {
        break;
      }
    }

    // The non-short-circuit &= runs the license check even after a mandatory module failed;
    // startup succeeds only if both parts are true.
    ok &= this.protectionSupport.checkLicense(true);
    if(ok && this.isDeveloperEdition()) {
      this.getLogger().warning(strings[21]);
    }

    if(ok && loggingModuleReady) {
      this.getLogger().info(strings[20]);
    }

    return ok;
  }

  /**
   * Calls preRelease on the modules in map order; an exception from one module stops the walk and
   * propagates to release.
   */
  protected void preRelease() {
    boolean breakLoop = breakLoops;
    Iterator iterator = this.modules.values().iterator();

    do {
      if(!iterator.hasNext()) {
        return;
      }

      LicensingServerModule module = (LicensingServerModule)iterator.next();
      module.preRelease();
    } while(!breakLoop);

  }

  /**
   * Same walk as preRelease but calling release; release runs it second, so pre-release work
   * precedes module release.
   */
  protected void releaseModules() {
    boolean breakLoop = breakLoops;
    Iterator iterator = this.modules.values().iterator();

    do {
      if(!iterator.hasNext()) {
        return;
      }

      LicensingServerModule module = (LicensingServerModule)iterator.next();
      module.release();
    } while(!breakLoop);

  }

  /**
   * Returns the most recently constructed server, or null if none has been built.
   */
  public static LicensingServer getLicensingServer() {
    return instance;
  }

  /**
   * Only records the mode and registers the static instance; config, modules and protection
   * support stay null until init.
   */
  public LicensingServer(LicensingServer$Mode mode) {
    this.mode = mode;
    instance = this;
  }

  /**
   * Reads the config, so it throws NullPointerException if called before readConfig has stored
   * one.
   */
  public boolean canRestart() {
    return this.config.isAllowRestart();
  }

  public ManagementSupport getManagementSupport() {
    return this.getModule(ManagementSupport.class);
  }

  public LicensingServerRules getLicenseServerRules() {
    return this.licensingServerRules;
  }

  /**
   * Set once: a second call throws IllegalStateException, even with the same object, so the rules
   * cannot be swapped while running.
   */
  public void setLicensingServerRules(LicensingServerRules licenseServerRules) {
    if(this.licensingServerRules != null) {
      throw new IllegalStateException(strings[16]);
    } else {
      this.licensingServerRules = licenseServerRules;
    }
  }

  public ServerSessionManager getServerSessionManager() {
    return this.serverSessionManager;
  }

  /**
   * Same set-once rule as the rules setter; passing null while unset leaves it unset, so a later
   * call can still set it.
   */
  public void setServerSessionManager(ServerSessionManager sessionManager) {
    if(this.serverSessionManager != null) {
      throw new IllegalStateException(strings[24]);
    } else {
      this.serverSessionManager = sessionManager;
    }
  }

  public LicenseSessionManager getLicenseSessionManager() {
    return this.licenseSessionManager;
  }

  public ProtectionLogger getLogger() {
    return this.getLogger(strings[14]);
  }

  /**
   * Creates a LicensingServerLogger over the log4j logger of that name on first request and caches
   * it; later calls with that name return the cached one.
   */
  public ProtectionLogger getLogger(String name) {
    ProtectionLogger logger = (ProtectionLogger)this.loggers.get(name);
    if(logger == null) {
      logger = this.createLogger(name);
      this.loggers.put(name, logger);
    }

    return logger;
  }

  protected ProtectionLogger createLogger(String name) {
    return new LicensingServerLogger(this, Logger.getLogger(name));
  }

  /**
   * Order matters: the config must be read before the protection support and system properties use
   * it, the protection support must exist before loadModules calls its checkLicense, and the check
   * thread starts and READY is set only after modules load. Any failure returns false and leaves
   * status at STARTING.
   */
  public synchronized boolean init() {
    this.setStatus(LicensingServer$Status.STARTING);

    boolean result;
    try {
      boolean started = this.readConfig();
      if(started) {
        this.protectionSupport = new LicensingServer$ProtectionSupport(this);

        try {
          this.applySystemProperties();
          started &= this.loadModules();
          if(started) {
            this.getCheckThread().start();
            this.setStatus(LicensingServer$Status.READY);
          }
        } catch (Throwable t) {
          t.printStackTrace();
          this.getLogger().error(null, t);
          started = false;
        }
      }

      result = started;
    } catch (Throwable t) {
      t.printStackTrace();
      result = false;
    }

    return result;
  }

  /**
   * Copies each configured property into the JVM system properties, overwriting existing values,
   * before any module loads so modules can read them.
   */
  private void applySystemProperties() {
    boolean breakLoop = breakLoops;
    Iterator names = this.config.getSystemProperties().keySet().iterator();

    do {
      if(!names.hasNext()) {
        return;
      }

      String name = (String)names.next();
      System.setProperty(name, (String)this.config.getSystemProperties().get(name));
    } while(!breakLoop);

  }

  public void setLicenseSessionManager(LicenseSessionManager sessionManager) {
    if(this.licenseSessionManager != null) {
      throw new IllegalStateException(strings[7]);
    } else {
      this.licenseSessionManager = sessionManager;
    }
  }

  public LicensingServerConfig getLicensingServerConfig() {
    return this.config;
  }

  /**
   * Reads the config file at the path held in strings[15]; any failure prints a stack trace and
   * returns false, which stops init.
   */
  protected boolean readConfig() {
    boolean ok = true;

    try {
      this.config = new LicensingServerConfig(new File(strings[15]));
      this.config.read();
    } catch (Exception e) {
      ok = false;
      e.printStackTrace();
    }

    return ok;
  }

  /**
   * Clearing running first lets LicenseCheckThread exit after its current sleep without another
   * license check; the sleep is not interrupted. preRelease, module release and the session
   * managers follow in that order; a throwable at any step skips the remaining steps and is
   * logged, and status still ends at DOWN.
   */
  public synchronized void release() {
    this.setStatus(LicensingServer$Status.STOPPING);

    try {
      this.getLogger().info(strings[13]);

      try {
        this.running = false;
        this.preRelease();
        this.releaseModules();
        if(this.licenseSessionManager != null) {
          this.licenseSessionManager.release();
        }

        if(this.serverSessionManager != null) {
          this.serverSessionManager.release();
        }
      } catch (Throwable t) {
        this.getLogger().error(null, t);
      }

      this.getLogger().info(strings[12]);
    } catch (Throwable t) {
      t.printStackTrace();
    }

    this.setStatus(LicensingServer$Status.DOWN);
  }

  public LicensingServerAuthenticator getLicensingServerAuthenticator() {
    return this.getModule(LicensingServerAuthenticator.class);
  }

  public LicenseStorageModule getLicenseStorageModule() {
    return this.getModule(LicenseStorageModule.class);
  }

  public LauncherStorageModule getLauncherStorageModule() {
    return this.getModule(LauncherStorageModule.class);
  }

  public LicenseUserModule getLicenseUserModule() {
    return this.getModule(LicenseUserModule.class);
  }

  /**
   * Runs pre-process rule 0, then access-list rule 0, then asks the session manager for a session;
   * a session is created even when access is refused, with the refusal recorded through
   * setAccessDenied. A throwable in these steps runs error rule 0 and is rethrown as a
   * RuntimeException carrying only the message. The post-process rule runs outside that handler,
   * with remoteHost null.
   */
  public synchronized ServerLicensingService createLicensingService(Map authCredentalsAttrsValues) {
    String remoteHost = null;

    ServerLicensingService licensingService;
    try {
      this.runPreProcessRule(0, authCredentalsAttrsValues);
      dev.util.rule.RuleResult accessAllowedDecision = this.runAccessListRule(authCredentalsAttrsValues);
      licensingService = (ServerLicensingService)this.serverSessionManager.createSession(authCredentalsAttrsValues);
      ((ServerSessionManager$ServerSession)licensingService).setAccessDenied(!accessAllowedDecision.isTrue());
    } catch (Throwable t) {
      this.runErrorRule(0, authCredentalsAttrsValues, t);
      throw new RuntimeException(t.getMessage());
    }

    this.runPostProcessRule(0, authCredentalsAttrsValues, licensingService, remoteHost);
    return licensingService;
  }

  public synchronized void releaseLicensingService(String sessionID) {
    this.serverSessionManager.removeSession(sessionID);
  }

  /**
   * Each rule helper builds a fresh ServerRuleContext and runs the selected rule, so
   * setLicensingServerRules must have been called first.
   */
  protected void runPreProcessRule(int rule, Map authCredentalsAttrsValues) {
    this.getLicenseServerRules().getPreProcessRule(rule).execute(new ServerRuleContext(this, authCredentalsAttrsValues));
  }

  protected dev.util.rule.RuleResult runAccessListRule(Map authCredentalsAttrsValues) {
    return this.getLicenseServerRules().getAccessListRule(0).execute(new ServerRuleContext(this, authCredentalsAttrsValues));
  }

  protected void runPostProcessRule(int rule, Map authCredentalsAttrsValues, ServerLicensingService licensingService, String remoteHost) {
    this.getLicenseServerRules().getPostProcessRule(rule).execute(new ServerRuleContext(this, authCredentalsAttrsValues, licensingService, remoteHost));
  }

  protected void runErrorRule(int rule, Map authCredentalsAttrsValues, Throwable error) {
    this.getLicenseServerRules().getErrorRule(rule).execute(new ServerRuleContext(this, authCredentalsAttrsValues, error));
  }

  public Date getStartTime() {
    return this.startTime;
  }

  public LicensingStatisticsModule getLicensingStatisticsModule() {
    return this.getModule(LicensingStatisticsModule.class);
  }

  /**
   * Unlike incErrorsCount, these counters call the statistics module without checking that one is
   * loaded.
   */
  public void incRequestsSucceededCount() {
    this.getLicensingStatisticsModule().incRequestsSucceededCount();
  }

  public void incRequestsFailedCount() {
    this.getLicensingStatisticsModule().incRequestsFailedCount();
  }

  public void incErrorsCount() {
    if(this.getLicensingStatisticsModule() != null) {
      this.getLicensingStatisticsModule().incErrorsCount();
    }

  }

  public void updateMaxLicenseSessionCount(int count) {
    this.getLicensingStatisticsModule().updateMaxLicenseSessionCount(count);
  }

  public int getActiveLicenseSessionCount() {
    return this.getLicensingStatisticsModule().getActiveLicenseSessionCount();
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public String getDisabledReason() {
    return this.disabledReason;
  }

  public void setDisabledReason(String disabledReason) {
    this.disabledReason = disabledReason;
  }

  /**
   * Logs only on an actual change, choosing the enabled or the disabled message.
   */
  public void setEnabled(boolean enabled) {
    if(this.enabled != enabled) {
      this.enabled = enabled;
      this.getLogger().info(enabled?strings[3]:strings[2]);
    }

  }

  /**
   * Delegates to the authenticator module; with none loaded, every login is refused with
   * SecurityException.
   */
  public Subject authenticate(String login, String password) throws SecurityException {
    LicensingServerAuthenticator lsAuthenticator = this.getLicensingServerAuthenticator();
    if(lsAuthenticator != null) {
      return lsAuthenticator.authenticate(login, password);
    } else {
      throw new SecurityException(strings[11]);
    }
  }

  public boolean isLockFloatingEnabled() {
    return this.lockFloatingEnabled;
  }

  public boolean isLockNamedEnabled() {
    return this.lockNamedEnabled;
  }

  public boolean isGetEnabled() {
    return this.getEnabled;
  }

  public boolean isRemoteManagementEnabled() {
    return this.remoteManagementEnabled;
  }

  /**
   * Combines the global flag, the product list and a per-model switch: model 4 also needs
   * lockFloatingEnabled, model 5 lockNamedEnabled, other models nothing more. E.g. enabled,
   * product allowed, model 5 and lockNamedEnabled false gives false.
   */
  public boolean isEnabled(LicenseData$Request request) {
    boolean enabled = this.enabled && this.isProductAllowed(request.getProduct());
    int model = request.getUserLicensingModel();
    if(model == 4) {
      enabled &= this.isLockFloatingEnabled();
      if(!breakLoops) {
        return enabled;
      }
    }

    if(model == 5) {
      enabled &= this.isLockNamedEnabled();
    }

    return enabled;
  }

  public int getLicenseSessionLimit() {
    return this.licenseSessionLimit;
  }

  public boolean isDeveloperEdition() {
    return this.developerEdition;
  }

  public boolean isLicensed() {
    return this.licensed;
  }

  /**
   * If the first list entry equals strings[1], every product is allowed; otherwise product must
   * equal some entry. E.g. list a, b with product b: index 0 fails, index 1 matches. With
   * breakLoops true only index 0 is compared.
   */
  public boolean isProductAllowed(String product) {
    boolean breakLoop = breakLoops;
    boolean productAllowed = false;
    if(this.allowedProducts != null && this.allowedProducts.length > 0) {
      productAllowed = strings[1].equals(this.allowedProducts[0]);

      for(int index = 0; !productAllowed && index < this.allowedProducts.length; ++index) {
        productAllowed = product.equals(this.allowedProducts[index]);
        if(breakLoop) {
          break;
        }
      }
    }

    return productAllowed;
  }

  /**
   * Lazily creates the thread; init starts it once modules have loaded.
   */
  private Thread getCheckThread() {
    if(this.checkThread == null) {
      this.checkThread = new LicenseCheckThread(this);
    }

    return this.checkThread;
  }

  /**
   * These delegate to the protection support, which init creates only after the config has been
   * read.
   */
  public String loadSecretStorageProperty(String property, String def) {
    return this.protectionSupport.loadSecretStorageProperty(property, def);
  }

  public void saveSecretStorageProperty(String property, String value) {
    this.protectionSupport.saveSecretStorageProperty(property, value);
  }

  public String getLicenseInfo() {
    return this.protectionSupport.getLicenseInfo();
  }

  /**
   * Needs a LoggingModule; without one getModule returns null and this call throws
   * NullPointerException.
   */
  public boolean isVerboseLogging() {
    return this.getModule(LoggingModule.class).isVerbose();
  }

  /**
   * One keystore file and password supply both the key managers and the trust managers, so the
   * server trusts the certificates in its own keystore. The stream is closed in finally even if
   * loading fails; the protocol name comes from strings[25].
   */
  public static SSLContext createSSLContext() throws KeyManagementException, UnrecoverableKeyException, CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
    SSLContext sslContext = SSLContext.getInstance(strings[25]);
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    FileInputStream fis = new FileInputStream(KEYSTORE_FILE);

    try {
      keyStore.load(fis, KEYSTORE_PWD);
    } finally {
      fis.close();
    }

    keyManagerFactory.init(keyStore, KEYSTORE_PWD);
    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(keyStore);
    sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), new SecureRandom());
    return sslContext;
  }

  /**
   * Package-level accessors let LicenseCheckThread read and clear private state; setCheckThread
   * returns the value it stored.
   */
  static boolean isRunning(LicensingServer licensingServer) {
    return licensingServer.running;
  }

  static LicensingServer$ProtectionSupport getProtectionSupport(LicensingServer licensingServer) {
    return licensingServer.protectionSupport;
  }

  static Thread setCheckThread(LicensingServer licensingServer, Thread checkThread) {
    return licensingServer.checkThread = checkThread;
  }

  /**
   * When true, the loops that read it stop after their first item and LicenseCheckThread stops on
   * its first exception; those loops copy it into a local at entry.
   */
  public static boolean breakLoops = false;
  /**
   * Message texts and names filled once by the static block; each index is fixed by where it is
   * used.
   */
  private static final String[] strings;
  public static final char[] KEYSTORE_PWD;
  public static final String KEYSTORE_FILE;

  // first decoding step: a single-char string has its char flipped with 11
  private static char[] toCharArrayXor(String arg) {
    char[] char_array = arg.toCharArray();
    if(char_array.length != 1) {
      return char_array;
    } else {
      char_array[0] = (char)(char_array[0] ^ 11);
      return char_array;
    }
  }

  // second decoding step: every char is flipped with a 5-value rotating key
  private static String fromCharArrayXor(char[] arg) {
    for(int i = 0; i < arg.length; ++i) {
      int kk;
      switch(i % 5) {
      case 0:
        kk = 50;
        break;
      case 1:
        kk = 108;
        break;
      case 2:
        kk = 110;
        break;
      case 3:
        kk = 63;
        break;
      default:
        kk = 11;
      }

      arg[i] = (char)(arg[i] ^ kk);
    }

    return (new String(arg)).intern();
  }

}
