package javax.baja.email;

import com.tridium.email.MailPlatformHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An email account lives under a {@link BEmailService}. While operational, it polls
 * at the rate specified by its pollrate slot and records the result of each poll.
 **/
@NiagaraType
@NiagaraProperties(
{
  // Port's minimum is -1, which is also its default. Pollrate's minimum is one second.
  // emailAuthenticator starts hidden and stays hidden until migrateDeprecatedAuthProperties
  // reveals it.
  @NiagaraProperty(
    name = "hostname",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "port",
    type = "int",
    defaultValue = "-1",
    facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(-1))")
  ),
  @NiagaraProperty(
    name = "emailAuthenticator",
    type = "BEmailAuthenticatorTypeConfig",
    defaultValue = "new BEmailAuthenticatorTypeConfig()",
    flags = Flags.HIDDEN,
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  ),
  @NiagaraProperty(
    name = "account",
    type = "String",
    defaultValue = "",
    deprecated = true
  ),
  @NiagaraProperty(
    name = "password",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT",
    deprecated = true
  ),
  @NiagaraProperty(
    name = "pollrate",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(60)",
    facets = @Facet("BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1))")
  ),
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "status",
    type = "BStatus",
    defaultValue = "BStatus.ok",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "lastPollSuccess",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "lastPollFailure",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "lastPollFailureCause",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "debug",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "useSsl",
    type = "boolean",
    defaultValue = "false",
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  ),
  @NiagaraProperty(
    name = "useStartTls",
    type = "boolean",
    defaultValue = "false",
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  ),
  @NiagaraProperty(
    name = "tlsMinProtocol",
    type = "BSslTlsEnum",
    defaultValue = "BSslTlsEnum.tlsv1_2",
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)")
  )
})
public abstract class BEmailAccount extends BComponent implements BIStatus
{

  /* ------------------------------------------------------------
   * AUTO GENERATED CODE BELOW...DO NOT MODIFY OR REMOVE THIS COMMENT
   * ------------------------------------------------------------ */

//////////////////////////////////////////////////////////////
// Property "hostname"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code hostname} property.
   * @see #getHostname
   * @see #setHostname
   */
  public static final Property hostname = newProperty(0, "", null);

  /**
   * Get the {@code hostname} property.
   * @see #hostname
   */
  public String getHostname() { return getString(hostname); }

  /**
   * Set the {@code hostname} property.
   * @see #hostname
   */
  public void setHostname(String v) { setString(hostname, v, null); }

//////////////////////////////////////////////////////////////
// Property "port"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, -1, BFacets.make(BFacets.MIN, BInteger.make(-1)));

  /**
   * Get the {@code port} property.
   * @see #port
   */
  public int getPort() { return getInt(port); }

  /**
   * Set the {@code port} property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }

//////////////////////////////////////////////////////////////
// Property "emailAuthenticator"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code emailAuthenticator} property.
   * @see #getEmailAuthenticator
   * @see #setEmailAuthenticator
   */
  public static final Property emailAuthenticator = newProperty(Flags.HIDDEN, new BEmailAuthenticatorTypeConfig(), BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the {@code emailAuthenticator} property.
   * @see #emailAuthenticator
   */
  public BEmailAuthenticatorTypeConfig getEmailAuthenticator() { return (BEmailAuthenticatorTypeConfig)get(emailAuthenticator); }

  /**
   * Set the {@code emailAuthenticator} property.
   * @see #emailAuthenticator
   */
  public void setEmailAuthenticator(BEmailAuthenticatorTypeConfig v) { set(emailAuthenticator, v, null); }

//////////////////////////////////////////////////////////////
// Property "account"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code account} property.
   * @deprecated
   * @see #getAccount
   * @see #setAccount
   */
  @Deprecated
  public static final Property account = newProperty(0, "", null);

  /**
   * Get the {@code account} property.
   * @deprecated
   * @see #account
   */
  @Deprecated
  public String getAccount() { return getString(account); }

  /**
   * Set the {@code account} property.
   * @deprecated
   * @see #account
   */
  @Deprecated
  public void setAccount(String v) { setString(account, v, null); }

//////////////////////////////////////////////////////////////
// Property "password"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code password} property.
   * @deprecated
   * @see #getPassword
   * @see #setPassword
   */
  @Deprecated
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code password} property.
   * @deprecated
   * @see #password
   */
  @Deprecated
  public BPassword getPassword() { return (BPassword)get(password); }

  /**
   * Set the {@code password} property.
   * @deprecated
   * @see #password
   */
  @Deprecated
  public void setPassword(BPassword v) { set(password, v, null); }

//////////////////////////////////////////////////////////////
// Property "pollrate"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code pollrate} property.
   * @see #getPollrate
   * @see #setPollrate
   */
  public static final Property pollrate = newProperty(0, BRelTime.makeSeconds(60), BFacets.make(BFacets.MIN, BRelTime.makeSeconds(1)));

  /**
   * Get the {@code pollrate} property.
   * @see #pollrate
   */
  public BRelTime getPollrate() { return (BRelTime)get(pollrate); }

  /**
   * Set the {@code pollrate} property.
   * @see #pollrate
   */
  public void setPollrate(BRelTime v) { set(pollrate, v, null); }

//////////////////////////////////////////////////////////////
// Property "enabled"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code enabled} property.
   * @see #getEnabled
   * @see #setEnabled
   */
  public static final Property enabled = newProperty(0, true, null);

  /**
   * Get the {@code enabled} property.
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

//////////////////////////////////////////////////////////////
// Property "status"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

//////////////////////////////////////////////////////////////
// Property "lastPollSuccess"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code lastPollSuccess} property.
   * @see #getLastPollSuccess
   * @see #setLastPollSuccess
   */
  public static final Property lastPollSuccess = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code lastPollSuccess} property.
   * @see #lastPollSuccess
   */
  public BAbsTime getLastPollSuccess() { return (BAbsTime)get(lastPollSuccess); }

  /**
   * Set the {@code lastPollSuccess} property.
   * @see #lastPollSuccess
   */
  public void setLastPollSuccess(BAbsTime v) { set(lastPollSuccess, v, null); }

//////////////////////////////////////////////////////////////
// Property "lastPollFailure"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code lastPollFailure} property.
   * @see #getLastPollFailure
   * @see #setLastPollFailure
   */
  public static final Property lastPollFailure = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code lastPollFailure} property.
   * @see #lastPollFailure
   */
  public BAbsTime getLastPollFailure() { return (BAbsTime)get(lastPollFailure); }

  /**
   * Set the {@code lastPollFailure} property.
   * @see #lastPollFailure
   */
  public void setLastPollFailure(BAbsTime v) { set(lastPollFailure, v, null); }

//////////////////////////////////////////////////////////////
// Property "lastPollFailureCause"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code lastPollFailureCause} property.
   * @see #getLastPollFailureCause
   * @see #setLastPollFailureCause
   */
  public static final Property lastPollFailureCause = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code lastPollFailureCause} property.
   * @see #lastPollFailureCause
   */
  public String getLastPollFailureCause() { return getString(lastPollFailureCause); }

  /**
   * Set the {@code lastPollFailureCause} property.
   * @see #lastPollFailureCause
   */
  public void setLastPollFailureCause(String v) { setString(lastPollFailureCause, v, null); }

//////////////////////////////////////////////////////////////
// Property "debug"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code debug} property.
   * @see #getDebug
   * @see #setDebug
   */
  public static final Property debug = newProperty(0, false, null);

  /**
   * Get the {@code debug} property.
   * @see #debug
   */
  public boolean getDebug() { return getBoolean(debug); }

  /**
   * Set the {@code debug} property.
   * @see #debug
   */
  public void setDebug(boolean v) { setBoolean(debug, v, null); }

//////////////////////////////////////////////////////////////
// Property "useSsl"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code useSsl} property.
   * @see #getUseSsl
   * @see #setUseSsl
   */
  public static final Property useSsl = newProperty(0, false, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the {@code useSsl} property.
   * @see #useSsl
   */
  public boolean getUseSsl() { return getBoolean(useSsl); }

  /**
   * Set the {@code useSsl} property.
   * @see #useSsl
   */
  public void setUseSsl(boolean v) { setBoolean(useSsl, v, null); }

//////////////////////////////////////////////////////////////
// Property "useStartTls"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code useStartTls} property.
   * @see #getUseStartTls
   * @see #setUseStartTls
   */
  public static final Property useStartTls = newProperty(0, false, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the {@code useStartTls} property.
   * @see #useStartTls
   */
  public boolean getUseStartTls() { return getBoolean(useStartTls); }

  /**
   * Set the {@code useStartTls} property.
   * @see #useStartTls
   */
  public void setUseStartTls(boolean v) { setBoolean(useStartTls, v, null); }

//////////////////////////////////////////////////////////////
// Property "tlsMinProtocol"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code tlsMinProtocol} property.
   * @see #getTlsMinProtocol
   * @see #setTlsMinProtocol
   */
  public static final Property tlsMinProtocol = newProperty(0, BSslTlsEnum.tlsv1_2, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * Get the {@code tlsMinProtocol} property.
   * @see #tlsMinProtocol
   */
  public BSslTlsEnum getTlsMinProtocol() { return (BSslTlsEnum)get(tlsMinProtocol); }

  /**
   * Set the {@code tlsMinProtocol} property.
   * @see #tlsMinProtocol
   */
  public void setTlsMinProtocol(BSslTlsEnum v) { set(tlsMinProtocol, v, null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAccount.class);

/* ------------------------------------------------------------
 * ------------ FRAMEWORK OVERRIDES -----------------
 * ------------------------------------------------------------ */
  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // 11 is the framework "started" callback
    if (id == 11)
    {
      // Migration runs before the subclass hook and before the framework handles the start, so
      // both already see the migrated authenticator flags.
      migrateDeprecatedAuthProperties();
      fwStarted(id, a, b, c, d);
    }
    return super.fw(id, a, b, c, d);
  }

  // Hook for subclasses. It is called on the started callback, after migration has run, and does
  // nothing here.
  void fwStarted(int id, Object a, Object b, Object c, Object d)
  {
  }

  /**
   * This method migrates an already deployed station with the deprecated properties for authentication
   * to make use of the new BEmailAuthenticatorTypeConfig property.  It clears the deprecated settings
   * and hides them.  The emailAuthenticator property gets migrated: its hidden flag is cleared and
   * the userDefined1 flag is set, so the migration only happens once on any given email account object,
   * when it is started.
   */
  void migrateDeprecatedAuthProperties()
  {
    // only do migration if the emailAuthenticator property is NOT user defined
    if(!Flags.isUserDefined1(this, emailAuthenticator))
    {
      // clear existing settings
      set(account, account.getDefaultValue());
      set(password, BPassword.DEFAULT);
      
      // make account and password hidden and readonly.
      setFlags(account, getFlags(account) | Flags.HIDDEN | Flags.READONLY);
      // The deprecated values are cleared before the slots are hidden and made read-only, so no
      // stale credentials remain behind the hidden slots.
      setFlags(password, getFlags(password) | Flags.HIDDEN | Flags.READONLY);
      
      // make emailAuthenticator no longer hidden but user defined.
      setFlags(emailAuthenticator, getFlags(emailAuthenticator) & ~Flags.HIDDEN);
      // USER_DEFINED_1 is the marker tested above. Once it is set, later starts skip migration.
      // Removing it would wipe account and password again on the next start.
      setFlags(emailAuthenticator, getFlags(emailAuthenticator) | Flags.USER_DEFINED_1);
    }
  }

/* ------------------------------------------------------------
 * ------------ INSTANCE METHODS --------------------
 * ------------------------------------------------------------ */
  
  protected BEmailService getService()
  {
    // Returns null unless the direct parent is a BEmailService. A service further up the tree does
    // not count.
    BComplex p = getParent();
    if (p == null) return null;
    if (p instanceof BEmailService) return (BEmailService)p;
    return null;
  }

  // Relies on mailPlatformHandler, which is only assigned in started().
  protected void addSslProvider() throws Exception
  {
    // only checks that SSL support is available
    mailPlatformHandler.checkSslSupport();
  }

  // This is the base type an authenticator must extend to be accepted for this account.
  // BEmailAuthenticatorTypeConfig rejects any type that is not a subtype, and subclasses override
  // this to narrow it.
  public Type getTargetEmailAuthenticatorType()
  {
    return BEmailClientAuthenticator.TYPE;
  }
/* ------------------------------------------------------------
 * -------------- STATUS LOGIC --------------
 * ------------------------------------------------------------ */

  public boolean isOperational()
  {
    // The DOWN bit from failed polls is ignored here. Only the disabled or fault bits make the
    // account non-operational.
    BStatus s = getStatus();
    return !s.isDisabled() && !s.isFault();
  }

  public void updateStatus()
  {
    // Expects the account to sit directly under a BEmailService, because the service's state is
    // read unconditionally below.
    BEmailService service = getService();

    boolean oldOperational = isOperational();
    int oldStatus = getStatus().getBits();
    
    // The bits are rebuilt from zero. Any other bit in the old status, such as DOWN from a failed
    // poll, is therefore dropped whenever a new status is written.
    int newStatus = 0;
    
    // The account is disabled if either it or its service is disabled.
    if (getEnabled() && !service.isDisabled())
      newStatus &= ~BStatus.DISABLED;
    else
      newStatus |= BStatus.DISABLED;

    // A faulted service marks the account faulted too.
    if (service.isFault())
      newStatus |= BStatus.FAULT;
    else
      newStatus &= ~BStatus.FAULT;
    
    // Skipping an unchanged status avoids a redundant change event and a repeated enable or
    // disable.
    if (oldStatus == newStatus) return;
    
    setStatus(BStatus.make(newStatus));
    
    boolean newOperational = isOperational();
    // enabled() and disabled() fire only when the operational state flips. Polling therefore
    // starts or stops once per transition, not on every status write.
    if (oldOperational != newOperational)
      if (newOperational)
        enabled();
      else
        disabled();
  }

/* ------------------------------------------------------------
 * ------------ OVERRIDES --------------------
 * ------------------------------------------------------------ */

  protected void enabled()
  {
    beginPolling();   
  }

  protected void disabled()
  {
    endPolling();
  }

/* ------------------------------------------------------------
 * ------------ POLLING --------------------
 * ------------------------------------------------------------ */

  void beginPolling()
  {
    BEmailService service = getService();
    // A fatally faulted service refuses to start polling. Because this is reached from
    // updateStatus, the exception propagates out of started() or changed().
    if (service.isFatalFault()) throw new IllegalStateException();
    // There is at most one poller per account, so a call while one is running does nothing.
    if (poller == null)
    {
      poller = new Poller();
      poller.start();
    }
  }

  void endPolling()
  {
    // With no poller running this does nothing, so disabling twice is harmless.
    if (poller != null)
    {
      poller.kill();
      poller = null;
    }
  }

  @Override
  public void started() throws Exception
  {
    super.started();
    // Must be assigned before updateStatus, which can start the poller and so lead to polls that
    // use the handler.
    mailPlatformHandler = MailPlatformHandler.getInstance();
    updateStatus();
    // updateStatus only polls on a change of status, and an account that starts operational has
    // none, so it begins polling here.
    if (isOperational()) enabled();
  }

  @Override
  public void stopped() throws Exception
  {
    super.stopped();
    // A stopped or removed account polls no more; started() begins polling again.
    endPolling();
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Changes that arrive while loading, before start, are ignored.
    if (!isRunning()) return;

    if (property == enabled)
    {
      updateStatus();
    }
    // doNotChange marks the mirrored write below, so the change event it causes does not flip the
    // first flag back. useSsl and useStartTls are kept exclusive: turning one on turns the other
    // off, and turning one off leaves the other alone.
    if (context != doNotChange) 
    {
      if (property == useSsl)
      {
        if (getUseSsl()) 
        {
          set(useStartTls, BBoolean.FALSE, doNotChange);
        }
      }
      else if (property == useStartTls)
      {
        if (getUseStartTls()) 
        {
          set(useSsl, BBoolean.FALSE, doNotChange);
        }
      }
    }
  }

  // Called on the poller thread once per cycle. Anything it throws marks the account DOWN and
  // records the cause.
  public abstract void poll() throws Exception;

  // A shared marker context, compared by identity in changed().
  private static Context doNotChange = new BasicContext();

  // Catches Throwable so a failed poll never ends the poller thread. Success clears only DOWN and
  // keeps the other bits. Failure sets DOWN, stamps lastPollFailure and stores e.toString() as the
  // cause. Compare the two timestamps to see which outcome was latest.
  private void doPoll()
  {
    try
    {
      poll();
      setLastPollSuccess(BAbsTime.now());
      setStatus(BStatus.make(getStatus(), BStatus.DOWN, false));
    }
    catch(Throwable e)
    {
      setLastPollFailure(BAbsTime.now());
      setLastPollFailureCause(e.toString());
      setStatus(BStatus.make(getStatus(), BStatus.DOWN, true));
      e.printStackTrace();
      
      // catch all for any exceptions not individually handled
      BEmailService service = getService();
      // The severe log entry is written only while the account is parented by a service.
      if (service != null)
      {
        BEmailService.log.log(Level.SEVERE, "BEmailAccount could not poll: ", e );
      }
    }
  }
  
  private class Poller extends Thread
  {
    
    private Poller()
    {
      // Every account's poller thread carries this same name.
      super("EmailAccountPoller");

      // Setting a thread's context class loader can require a permission, so it runs privileged
      // with this module's rights. Inside run, getClass() is the anonymous action class, which is
      // loaded by this module's loader.
      AccessController.doPrivileged(new PrivilegedAction<Void>()
      {
        @Override
        public Void run()
        {
          // use this module's class loader as the thread's context class loader
          setContextClassLoader(getClass().getClassLoader());

          return null;
        }
      });
    }
  
    /**
     * Clearing alive stops the loop after the current poll, and interrupt wakes a sleeping thread
     * at once.
     */
    private void kill()
    {
      alive = false;
      interrupt();
    }
    
    @Override
    public void run()
    {
      alive = true;
      while(alive) 
      {
        try
        {
          // The thread sleeps before polling, so the first poll comes one pollrate after start.
          // The 1000 ms floor keeps polls at least a second apart even if pollrate is below its
          // facet minimum; a 200 ms pollrate still sleeps 1000 ms. The rate is re-read every
          // cycle, so a change applies from the next sleep.
          sleep(Math.max(getPollrate().getMillis(), 1000L));
        }
        catch(InterruptedException e)
        {
          // An interrupt during the sleep ends the thread without a final poll.
          alive = false;
          return;
        }
        doPoll();
      }
    }
  
    private boolean alive = false;    
  }

  // Only beginPolling and endPolling assign this.
  private Poller poller = null;
 
  // Stays null until started() runs.
  protected MailPlatformHandler mailPlatformHandler = null;
}
