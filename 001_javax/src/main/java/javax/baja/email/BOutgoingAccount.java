package javax.baja.email;

import com.tridium.email.BBasicEmailClientAuthenticator;
import com.tridium.email.BNoAuthEmailClientAuthenticator;
import com.tridium.email.EmailUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Localizable;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.BUuid;
import javax.baja.util.Lexicon;
import javax.baja.util.Queue;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;

/**
 * Define information to send an email to an SMTP email server. 
 * <PRE>
 * +---------------------------------------+
 * |BOutgoingAccount(outgoing)             |
 * +---------------------------------------+
 * |status                 : {@link javax.baja.status.BStatus}
 * |enabled                : boolean
 * |server                 : BString        {@code required}
 * |account                : BString        {@code security}
 * |password               : BString        {@code security}
 * |emailAuthenticator     : {@link BEmailAuthenticatorTypeConfig}  {@code hidden}
 * |port                   : int            {@code default=25, min=-1}
 * |transport              : BTransport 
 * |maxSendablePerDay      : int   {@code default=100}
 * |numberSent             : int   {@code system read-only}
 * |replyTo                : BEmailAddress  {@code required}
 * |queueSize              : int   {@code system read-only}
 * |maxQueueSize           : int   {@code default=100}
 * |persistent             : boolean {@code default=false}
 * |maxPersistedEmailSize  : int {@code default=25,000}
 * |numberDiscarded        : int   {@code system read-only}
 * |lastDiscard            : BAbsTime   {@code read-only}
 * |lastDiscardCause       : String     {@code read-only}
 * |useAuthentication      : boolean {@code default=false, deprecated}
 *</PRE>
 *
 *<PRE>
 * When checked, emails that cannot be delivered immediately
 * will be persisted to disk.
 *</PRE>
 *@property persistent boolean
 **/
@NiagaraType
@NiagaraProperty(
    name = "port",
    type = "int",
    defaultValue = "25",
    facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(-1))"),
    override = true
)
@NiagaraProperty(
  name = "emailAuthenticator",
  type = "BEmailAuthenticatorTypeConfig",
  defaultValue = "new BOutgoingAccountClientAuthenticatorTypeConfig()",
  flags = Flags.HIDDEN,
  facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)"),
  override = true
)
@NiagaraProperty(
    name = "transport",
    type = "BTransport",
    defaultValue = "BTransport.smtp"
)
@NiagaraProperty(
    name = "connectionTimeout",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(10)"
)
@NiagaraProperty(
    name = "useAuthentication",
    type = "boolean",
    defaultValue = "false",
    deprecated = true
)
@NiagaraProperty(
    name = "replyTo",
    type = "BEmailAddress",
    defaultValue = "BEmailAddress.DEFAULT"
)
@NiagaraProperty(
    name = "persistent",
    type = "boolean",
    defaultValue = "false"
)
@NiagaraProperty(
    name = "persistenceDirectory",
    type = "BOrd",
    defaultValue = "BOrd.make(\"file:^email\")"
)
@NiagaraProperty(
    name = "maxPersistedEmailSize",
    type = "int",
    defaultValue = "25000",   //25 megabytes
    facets = {
         @Facet(name = "BFacets.UNITS", value = "BUnit.make(\"kilobyte\", \"KB\", BDimension.NULL)"),
         @Facet(name = "BFacets.MIN", value = "1"), @Facet(name = "BFacets.MAX", value = "BInteger.MAX" )
    }
)
@NiagaraProperty(
    name = "allowDisabledQueueing",
    type = "boolean",
    defaultValue = "false"
)
@NiagaraProperty(
    name = "queueSize",
    type = "int",
    defaultValue = "0",
    flags = Flags.READONLY | Flags.TRANSIENT
)
@NiagaraProperty(
  name = "maxQueueSize",
  type = "int",
  defaultValue = "100",
  facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(1))")
)
@NiagaraProperty(
    name = "numberSent",
    type = "int",
    defaultValue = "0",
    flags = Flags.READONLY | Flags.TRANSIENT
)
@NiagaraProperty(
    name = "maxSendablePerDay",
    type = "int",
    defaultValue = "100",
    facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(1))")
)
@NiagaraProperty(
    name = "numberDiscarded",
    type = "int",
    defaultValue = "0",
    flags = Flags.READONLY | Flags.TRANSIENT
)
@NiagaraProperty(
    name = "lastDiscard",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY
)
@NiagaraProperty(
    name = "lastDiscardCause",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY
)
@NiagaraActions(
    {
        @NiagaraAction(
          name = "send",
          parameterType = "BEmail",
          defaultValue = "new BEmail()"
        ),
        @NiagaraAction(
          name = "clearQueue"
        ),
        @NiagaraAction(
          name = "resetNumberSent"
        )
    }
)
public class BOutgoingAccount
    extends BEmailAccount
{

/*- <editor-fold defaultstate="collapsed"> -*/
/** BEGIN EDITOR CODE BLOCK **/
////////////////////////////////////////////////////////////////
// Property "port"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code port} property.
   */
  public static final Property port = newProperty(0, 25, BFacets.make( BFacets.MIN, BInteger.make( -1 ) ) );


////////////////////////////////////////////////////////////////
// Property "emailAuthenticator"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code emailAuthenticator} property.
   */
  public static final Property emailAuthenticator =
    newProperty(
      Flags.HIDDEN,
      new BOutgoingAccountClientAuthenticatorTypeConfig(),
      BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

////////////////////////////////////////////////////////////////
// Property "transport"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code transport} property.
   * @see #getTransport
   * @see #setTransport
   */
  public static final Property transport = newProperty(0, BTransport.smtp, null);
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code transport} property. */
  public BTransport getTransport() { return (BTransport)get(transport); }

  /** Set the {@code transport} property. */
  public void setTransport(BTransport v) { set(transport, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "connectionTimeout"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code connectionTimeout} property.
   */
  public static final Property connectionTimeout = newProperty(0, BRelTime.makeSeconds(10), null);
/*- BEGIN Canonical Get & Set Methods -*/
  
  /**
   * Get the {@code connectionTimeout} property.
   * 
   * @see #connectionTimeout
   */
  public BRelTime getConnectionTimeout() { return (BRelTime)get(connectionTimeout); }
  
  /**
   * Set the {@code connectionTimeout} property.
   * 
   * @see #connectionTimeout
   */
  public void setConnectionTimeout(BRelTime v) { set(connectionTimeout, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "useAuthentication"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code useAuthentication} property.
   * If true, sends the account and password property as the authentication data
   * @see #getUseAuthentication
   * @see #setUseAuthentication
   */
  @Deprecated
  public static final Property useAuthentication = newProperty(0, false, null);

  /** Get the {@code useAuthentication} property. */
  @Deprecated
  public boolean getUseAuthentication() { return getBoolean(useAuthentication); }

  /** Set the {@code useAuthentication} property. */
  @Deprecated
  public void setUseAuthentication(boolean v) { setBoolean(useAuthentication, v, null); }

////////////////////////////////////////////////////////////////
// Property "replyTo"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code replyTo} property.
   * @see #getReplyTo
   * @see #setReplyTo
   */
  public static final Property replyTo = newProperty(0, BEmailAddress.DEFAULT, null);
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code replyTo} property. */
  public BEmailAddress getReplyTo() { return (BEmailAddress)get(replyTo); }

  /** Set the {@code replyTo} property. */
  public void setReplyTo(BEmailAddress v) { set(replyTo, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "persistent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code persistent} property.
   * @see #getPersistent
   * @see #setPersistent
   */
  public static final Property persistent = newProperty(0, false, null);
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code persistent} property. */
  public boolean getPersistent() { return getBoolean(persistent); }

  /** Set the {@code persistent} property. */
  public void setPersistent(boolean v) { setBoolean(persistent, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "persistenceDirectory"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code persistenceDirectory} property. Directory where
   * emails will be persisted if {@code persistent == true}.<br>
   * On start, unless the directory already matches {@code file:^^email/<uuid>},
   * it is replaced by {@code file:^^email/$(uuid)} with a new uuid substituted
   * into the directory name.
   *
   * Values in this directory are proprietary and should not be modified manually.
   * Tapping into this directory is discouraged, the preferred API is available
   * in {@link BOutgoingAccount}.
   *
   * @see #getPersistenceDirectory
   * @see #setPersistenceDirectory
   * @see #migratePersistenceDirectoryToProtectedStationHome()
   * @see #effectivePersistenceDirectory
   */
  public static final Property persistenceDirectory = newProperty(0, BOrd.make("file:^email"), null);
  /*- BEGIN Canonical Get & Set Methods -*/
  
  /** Get {@code persistenceDirectory} property */
  public BOrd getPersistenceDirectory() { return (BOrd)get(persistenceDirectory); }
  /** Set {@code persistenceDirectory} property */
  public void setPersistenceDirectory(BOrd v) { set(persistenceDirectory, v, null); }
  /*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "maxPersistedEmailSize"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maxPersistedEmailSize} property. 
   * The maximum size of a persisted email in kilobytes.
   * @see #getMaxPersistedEmailSize
   * @see #setMaxPersistedEmailSize
   */
  public static final Property maxPersistedEmailSize =
    newProperty(
      0, 
      25000,   //25 megabytes
      BFacets.make( 
          BFacets.make(
              BFacets.make(BFacets.UNITS, BUnit.make("kilobyte", "KB", BDimension.NULL)),
              BFacets.make(BFacets.MIN, 1)),
         BFacets.make(BFacets.MAX, BInteger.MAX )));
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code maxPersistedEmailSize} property. */
  public int getMaxPersistedEmailSize() { return getInt(maxPersistedEmailSize); }

  /** Set the {@code maxPersistedEmailSize} property. */
  public void setMaxPersistedEmailSize(int v) { setInt(maxPersistedEmailSize, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "allowDisabledQueueing"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code allowDisabledQueueing} property. If true emails
   * can be queued for transmission even if the outgoing account is disabled
   * @see #getAllowDisabledQueueing
   * @see #setAllowDisabledQueueing
   */
  public static final Property allowDisabledQueueing = newProperty(0, false, null);
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code allowDisabledQueueing} property. */
  public boolean getAllowDisabledQueueing() { return getBoolean(allowDisabledQueueing); }

  /** Set the {@code allowDisabledQueueing} property. */
  public void setAllowDisabledQueueing(boolean v) { setBoolean(allowDisabledQueueing, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "queueSize"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code queueSize} property. 
   * Shows how many emails are currently queued.
   * @see #getQueueSize
   * @see #setQueueSize
   */
  public static final Property queueSize = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code queueSize} property. */
  public int getQueueSize() { return getInt(queueSize); }

  /** Set the {@code queueSize} property. */
  public void setQueueSize(int v) { setInt(queueSize, v, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "maxQueueSize"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maxQueueSize} property. 
   * Shows how many emails can be concurrently queued.
   * @see #getMaxQueueSize
   * @see #setMaxQueueSize
   */
  public static final Property maxQueueSize = newProperty(0, 100, BFacets.make( BFacets.MIN, BInteger.make( 1 ) ));
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code maxQueueSize} property. */
  public int getMaxQueueSize() { return getInt(maxQueueSize); }

  /** Set the {@code maxQueueSize} property. */
  public void setMaxQueueSize(int v) { setInt(maxQueueSize, v, null); }
/*- END Canonical Get & Set Methods -*/


////////////////////////////////////////////////////////////////
// Property "numberSent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code numberSent} property. 
   * Shows how many emails have been sent since the last daily reset at midnight.
   * @see #getNumberSent
   * @see #setNumberSent
   */
  public static final Property numberSent = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  /*- BEGIN Canonical Get & Set Methods -*/
  
  /** Get the {@code numberSent} property. */
  public int getNumberSent() { return getInt(numberSent); }
  
  /** Set the {@code numberSent} property. */
  public void setNumberSent(int v) { setInt(numberSent, v, null); }
  /*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Property "maxSendablePerDay"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maxSendablePerDay} property. 
   * The maximum number of emails that can be sent per day.
   * @see #getMaxSendablePerDay
   * @see #setMaxSendablePerDay
   */
  public static final Property maxSendablePerDay = newProperty(0, 100, BFacets.make( BFacets.MIN, BInteger.make( 1 ) ));
/*- BEGIN Canonical Get & Set Methods -*/

  /** Get the {@code maxSendablePerDay} property. */
  public int getMaxSendablePerDay() { return getInt(maxSendablePerDay); }

  /** Set the {@code maxSendablePerDay} property. */
  public void setMaxSendablePerDay(int v) { setInt(maxSendablePerDay, v, null); }
/*- END Canonical Get & Set Methods -*/


////////////////////////////////////////////////////////////////
// Property "numberDiscarded"
////////////////////////////////////////////////////////////////
  /**
   * Slot for the {@code numberDiscarded} property.  The number of emails
   * that failed sending, or were cleared from the queue due to the 
   * maximum number of daily emails was exceeded, or from the queue was
   * manually cleared.
   * @see #getNumberDiscarded
   * @see #setNumberDiscarded
   */
  public static final Property numberDiscarded = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  /*- BEGIN Canonical Get & Set Methods -*/
  
  /** Get the {@code numberDiscarded} property. */
  public int getNumberDiscarded() { return getInt(numberDiscarded); }
  
  /** Set the {@code numberDiscarded} property. */
  public void setNumberDiscarded(int v) { setInt(numberDiscarded, v, null); }
  /*- END Canonical Get & Set Methods -*/

  /**
   * Slot for the {@code lastDiscard} property.  The most recent time
   * that an email was discarded.
   * @see #getLastDiscard()
   * @see #setLastDiscard(BAbsTime)
   */
  public static final Property lastDiscard = newProperty(Flags.READONLY,
                                                         BAbsTime.DEFAULT, null);

  /**
   * Get the {@code lastDiscard} property.
   * @see #lastDiscard
   */
  public BAbsTime getLastDiscard() { return (BAbsTime) get(lastDiscard); }

  /**
   * Set the {@code lastDiscard} property.
   * @see #lastDiscard
   */
  public void setLastDiscard(BAbsTime v) { set(lastDiscard, v, null); }

  /**
   * Slot for the {@code lastDiscardCause} property.  A short description of the 
   * cause of the last email discard.
   * @see #getLastDiscardCause()
   * @see #setLastDiscardCause(String)
   */
  public static final Property lastDiscardCause = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code lastDiscardCause} property.
   * @see #lastDiscardCause
   */
  public String getLastDiscardCause() { return getString(lastDiscardCause); }

  /**
   * Set the {@code lastDiscardCause} property.
   * @see #lastDiscardCause
   */
  public void setLastDiscardCause(String v) { setString(lastDiscardCause, v, null); }

////////////////////////////////////////////////////////////////
// Action "send"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code send} action.  
   * Queue the given email payload for delivery to the email server.
   * @see #send(BEmail parameter)
   */
  public static final Action send = newAction(0, new BEmail(), null);

/*- BEGIN Canonical Get & Set Methods -*/
/**
   * Invoke the {@code send} action.
   * @see #send
   */
  public void send(BEmail parameter) { invoke(send, parameter, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Action "clearQueue"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code clearQueue} action. 
   * Remove all mail from the outgoing queue.
   * @see #clearQueue()
   */
  public static final Action clearQueue = newAction(0, null);

/*- BEGIN Canonical Get & Set Methods -*/
/**
   * Invoke the {@code clearQueue} action.
   * @see #clearQueue
   */
  public void clearQueue() { invoke(clearQueue, null, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Action "resetNumberSent"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code resetNumberSent} action. 
   * Resets the sent and discarded counters.
   */
  public static final Action resetNumberSent = newAction(0, null);

/*- BEGIN Canonical Get & Set Methods -*/
/**
   * Invoke the {@code resetNumberSent} action.
   * @see #resetNumberSent
   */
  public void resetNumberSent() { invoke(resetNumberSent, null, null); }
/*- END Canonical Get & Set Methods -*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The type descriptor for this object. */
  @Override
  public Type getType() { return TYPE; }
  /** The static type descriptor instance. */
  public static final Type TYPE = Sys.loadType(BOutgoingAccount.class);
/*- </editor-fold> -*/

  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("outbox.png");

  @Override
  final void fwStarted(int id, Object a, Object b, Object c, Object d)
  {
    // Besides migrating the directory, this assigns effectivePersistenceDirectory, which changed()
    // compares against.
    migratePersistenceDirectoryToProtectedStationHome();
  }

  @Override
  public void started()
      throws Exception
  {
    // queueSize is transient and starts at 0. Persistent mode therefore recounts the files on disk
    // under the lock, while memory mode takes q's size.
    super.started();
    if (getPersistent())
    {
      synchronized (this)
      {
        setQueueSize(getPersistedEmailFileCount());
      }
    }
    else
    {
      setQueueSize(q.size());
    }

    // Queue up a ticket that will reset numberSent to zero at the next midnight.
    ticket = midnight();
  }

  @Override
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);

    if (!isRunning()) // We are still being decoded
    {
      return;
    }

    if (persistent.equals(prop))
    {
      doPersistentChanged(cx);
    }
    if (persistenceDirectory.equals(prop) && !effectivePersistenceDirectory.equivalent(getPersistenceDirectory()))
    {
      // To prevent immediate recursion, do setPersistenceDirectory when effectivePersistenceDirectory is
      // different from persistenceDirectory. Subsequently, the conditions for this if-statement
      // should evaluate to false.
      setPersistenceDirectory(effectivePersistenceDirectory);
    }

  }

  /**
   * If the emailAuthenticator is not yet marked as migrated, use the deprecated
   * useAuthentication, account and password properties to configure the client authenticator
   * and then mark the property so that this code will no longer execute on this instance.
   */
  @Override
  final void migrateDeprecatedAuthProperties()
  {
    // Migration runs once per instance: USER_DEFINED_2 on emailAuthenticator records that
    // useAuthentication, account and password have been copied. This block must run before the one
    // below, which resets useAuthentication to its default. Run in the other order, a basic-auth
    // setup would migrate as no-auth.
    if (!Flags.isUserDefined2(this, emailAuthenticator))
    {
      BEmailClientAuthenticator authenticator;
      if (getUseAuthentication())
      {
        BBasicEmailClientAuthenticator basicAuthenticator = new BBasicEmailClientAuthenticator();
        basicAuthenticator.setAccount(getAccount());
        basicAuthenticator.setPassword(getPassword());
        authenticator = basicAuthenticator;
      }
      else
      {
        authenticator = new BNoAuthEmailClientAuthenticator();
      }

      BEmailAuthenticatorTypeConfig authenticatorTypeConfig = new BOutgoingAccountClientAuthenticatorTypeConfig();
      // The type spec is set before syncFrom so the config holds the same authenticator type whose
      // values it copies. pollQueue later builds the authenticator from it with make().
      authenticatorTypeConfig.setTypeSpec(authenticator.getType().getTypeSpec());
      authenticatorTypeConfig.syncFrom(authenticator);
      setEmailAuthenticator(authenticatorTypeConfig);
      setFlags(emailAuthenticator, getFlags(emailAuthenticator) | Flags.USER_DEFINED_2);
    }
    // This is gated by USER_DEFINED_1, not the USER_DEFINED_2 flag set above. While USER_DEFINED_1
    // is clear, the reset and hiding are applied on every call.
    if (!Flags.isUserDefined1(this, emailAuthenticator))
    {
      // reset the deprecated property to its default value
      set(useAuthentication, useAuthentication.getDefaultValue());
      // hide the deprecated property and make it read-only
      setFlags(useAuthentication, getFlags(useAuthentication) | Flags.HIDDEN | Flags.READONLY);
    }
    super.migrateDeprecatedAuthProperties();
  }

  private void migratePersistenceDirectoryToProtectedStationHome()
  {
    // Unless the persistenceDirectory already matches the protected station home path,
    // substitute $(uuid) in the template with a new uuid and set the persistenceDirectory.
    boolean persistenceDirectoryAlreadyInProtectedStationHome = PROTECTED_STATION_HOME_PATH_PATTERN.matcher(
        getPersistenceDirectory().encodeToString()).matches();
    // The pattern accepts only file:^^email/ followed by an 8-4-4-4-12 hex uuid, e.g.
    // file:^^email/01234567-89ab-cdef-0123-456789abcdef. Anything else, including the default
    // file:^email, gets a fresh random uuid directory.
    effectivePersistenceDirectory = persistenceDirectoryAlreadyInProtectedStationHome
                                        ? getPersistenceDirectory()
                                        : substituteUuidInOrd(PROTECTED_STATION_HOME_PERSISTENCE_DIRECTORY_TEMPLATE);
    // Only the property changes. Emails already written under the old directory stay there, and
    // this account no longer counts, sends or clears them.
    if (!getPersistenceDirectory().equivalent(effectivePersistenceDirectory))
    {
      // change the property value to the effectivePersistenceDirectory
      BOrd originalPersistenceDirectoryOrd = getPersistenceDirectory();
      setPersistenceDirectory(effectivePersistenceDirectory);

      BEmailService.log.log(Level.WARNING,
          "The persistenceDirectory for email account: {0} has been changed from: {1} to: {2}, any previously "
          + "persisted emails have not been moved", new Object[]{getName(), originalPersistenceDirectoryOrd,
                                                                 effectivePersistenceDirectory});
    }
    // the substitutions have been made, make the persistenceDirectory read-only and hidden.
    Flags.add(this, persistenceDirectory, Context.NULL, new int[]{Flags.READONLY, Flags.HIDDEN});
  }

  /**
   * Check all outgoing messages and try to resend them
   */
  @Override
  public void poll()
      throws Exception
  {
    pollQueue(); // On interval, try to resend email in the queue
    pollUndeletables(); // On interval, try to delete messages that had previously failed to be deleted.
  }

  public void pollUndeletables()
  {
    // Retry deleting the files that previously could not be deleted.
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      // Uses File.delete directly rather than BFileSystem with a context. removeIf keeps only the
      // files whose deletion still fails.
      undeletableFiles.removeIf(File::delete);
      return null;
    });
  }

  /**
   * Walk the queue and try to resend messages.
   */
  public void pollQueue()
      throws Exception
  {
    BEmailService.log.fine("BOutgoingAccount poll start");
    // In persistent mode q is not used, so emptiness is judged from the queueSize property. In
    // memory mode q is checked directly.
    if ((getPersistent() && getQueueSize() == 0) || (!getPersistent() && q.isEmpty()))
    {
      return;
    }

    // Reaching the daily limit drops the whole queue and counts it as discards, rather than
    // holding it for the next day.
    if (getNumberSent() >= getMaxSendablePerDay())
    {
      BEmailService.log.severe("BOutgoingAccount has already sent too many, ignoring poll request and clearing queue.");
      doClearQueue();
      return;
    }

    Session session = mailPlatformHandler.getOutgoingSession(this);
    session.setDebug(getDebug());
    session.setDebugOut(System.out);

    Transport t = session.getTransport("smtp");
    BEmailClientAuthenticator authenticator = (BEmailClientAuthenticator)getEmailAuthenticator().make();
    // The authenticator is rebuilt from emailAuthenticator on every poll, so configuration changes
    // apply to the next connection.
    authenticator.connectOutgoingSession(t);

    if (getPersistent())
    {
      dequeueDisk(t, session);
    }
    else
    {
      dequeueMemory(t, session);
    }
    t.close();

  }

  public void doSend(BEmail e, Context cx)
  {
    // discard if queueing is disabled, the queue is full or the daily limit is reached
    if (!getAllowDisabledQueueing() && (!getEnabled() || !isOperational()))
    {
      // Logged only at FINE (logError false), unlike the other discards in this method, which log
      // at SEVERE.
      addDiscarded(LEX.getText("email.outgoingAccount.discardEmail.queueDisabled"), null, 1, false);
      return;
    }

    if ((getQueueSize() >= getMaxQueueSize()))
    {
      addDiscarded(LEX.getText("email.outgoingAccount.discardEmail.queueFull"));
      return;
    }

    if ( getNumberSent() >= getMaxSendablePerDay() )
    {
      addDiscarded(LEX.getText("email.outgoingAccount.exceedsMaxSendablePerDay"));
      // The new email counts as one discard, then doClearQueue counts whatever was already queued.
      doClearQueue();
      return;
    }

    // This mutates the passed email. Any sender other than BEmailAddress.DEFAULT is kept as given.
    if (e.getFrom().equals(BEmailAddress.DEFAULT))
    {
      // set the from address, assume there is only one FROM value
      e.setFrom(getReplyTo());
    }

    try
    {
      if (getPersistent())
      {
        enqueueDisk(e, cx);
        synchronized (this)
        {
          // Recounted from disk under the lock instead of incremented, so queueSize matches the
          // files actually present.
          setQueueSize(getPersistedEmailFileCount());
        }
      }
      else
      {
        q.enqueue(e);
        setQueueSize(q.size());
      }
      BEmailService.log.fine("BOutgoingAccount has just enqueued an email for delivery.");
    }
    catch (Exception ex)
    {
      // Any enqueue failure, including directory creation or encoding, counts as one discard
      // logged at SEVERE.
      addDiscarded(LEX.getText("email.outgoingAccount.enqueueFailure"), ex);
    }
  }

  // Discards are counted only for files actually deleted, yet queueSize is still forced to 0.
  // Example: queueSize 5 with 2 failed deletions records 3 discards. When persistent but queueSize
  // is already 0, the in-memory branch runs instead.
  public void doClearQueue()
  {
    int originalNumberQueuedEmails = getQueueSize();
    // An AtomicInteger is used because the lambda needs an effectively final counter. It starts at
    // the queue size and falls by one per deleted file.
    AtomicInteger queuedPersistedEmailCount = new AtomicInteger(getQueueSize());
    if (getPersistent() && getQueueSize() > 0)
    {
      try
      {
        forEachFileInPersistenceDirectory(persistedEmail ->
        {
          if (deleteFile(persistedEmail.toFile(), Context.NULL))
          {
            queuedPersistedEmailCount.decrementAndGet();
          }
        });
      }
      catch (IOException e)
      {
        BEmailService.log.log(Level.SEVERE, "BOutgoingAccount could not clear queue: ", e);
      }
    }
    else
    {
      q.clear();
      queuedPersistedEmailCount.set(0);
    }
    int numberDiscardedFromQueue = originalNumberQueuedEmails - queuedPersistedEmailCount.get();
    if (numberDiscardedFromQueue > 0)
    {
      addDiscarded(LEX.getText("email.outgoingAccount.queueCleared"), null, numberDiscardedFromQueue, false);
    }
    setQueueSize(0);
  }

  public void doResetNumberSent()
  {
    // Reset this outgoing account counter.
    ticket.cancel();
    // The old ticket is cancelled above so only one reset is ever pending. The scheduled reset
    // invokes this same action, so numberDiscarded is also zeroed at midnight.
    ticket = midnight();
    setNumberSent(0);
    setNumberDiscarded(0);
  }

  /**
   * Called when persistent is changed. If set to true all existing messages
   * are saved to disk.  If set to false all existing messages are reloaded into
   * memory.
   * The passed context is used when creating and deleting the persisted email files.
   */
  protected void doPersistentChanged(Context cx)
  {
    try
    {
      // Nothing is moved when queueSize is 0. Switching to disk drains q into uuid-named files;
      // switching back decodes each file into q and then deletes it.
      if (getQueueSize() > 0)
      {
        if (getPersistent())
        {
          while (!q.isEmpty())
          {
            enqueueDisk((BEmail) q.dequeue(), cx);
          }
          synchronized (this)
          {
            setQueueSize(getPersistedEmailFileCount());
          }
        }
        else
        {
          forEachFileInPersistenceDirectory(encodedEmailFilePath ->
          {
            File encodedEmailFile = encodedEmailFilePath.toFile();
            try (ValueDocDecoder decoder = new ValueDocDecoder(encodedEmailFilePath.toFile()))
            {
              // A file that fails to decode is logged and left on disk, and the remaining files
              // are still processed.
              BEmail e = (BEmail) decoder.decodeDocument();
              q.enqueue(e);
              // this will never throw, just issue a warning log message
              deleteFile(encodedEmailFile, cx);
            }
            catch (Exception e)
            {
              String failureToPersistMessage = String.format("BOutgoingAccount unable to persisted email: %s",
                                                             encodedEmailFile.getPath());
              BEmailService.log.log(Level.SEVERE, failureToPersistMessage, e);
            }
          });
        }
      }
    }
    catch (Exception e)
    {
      BEmailService.log.log(Level.SEVERE, "BOutgoingAccount unable to set switch Email Directory", e);
    }
  }

  // Only an ord with variables is changed. $(uuid) gets a new random uuid on each call, so two
  // calls yield two different directories. Substitution failures are rethrown unchecked.
  private static BOrd substituteUuidInOrd(BOrd ord)
  {
    BOrd effectiveOrd = ord;

    if (ord.hasVariables())
    {
      BFacets variableMap = BFacets.make("uuid", BUuid.make().toString());
      try
      {
        effectiveOrd = ord.substitute(variableMap);
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    return effectiveOrd;
  }

  // The first element of the parsed ord must be a FilePath; any other ord fails with
  // ClassCastException.
  private static File getFileOrdAsFile(BOrd ord)
  {
    // parse the ord
    FilePath path = (FilePath)ord.parse()[0];
    // translate the path to a local native file
    return BFileSystem.INSTANCE.pathToLocalFile(path);
  }

  /**
   * Returns the number of files located in the persistenceDirectory. The caller
   * doesn't care what types of files are in the persistenceDirectory.
   */
  private int getPersistedEmailFileCount()
      throws IOException
  {
    // Counts every regular file, not only .xml files, so stray files raise queueSize and defeat
    // the queue-empty shortcut in pollQueue. A missing directory counts as 0 instead of throwing.
    int count = 0;
    File persistenceDir = getFileOrdAsFile(getPersistenceDirectory());
    boolean persistenceDirExists = AccessController.doPrivileged((PrivilegedAction<Boolean>)persistenceDir::exists);
    if (persistenceDirExists)
    {
      AtomicInteger persistedFileCount = new AtomicInteger();
      forEachFileInPersistenceDirectory(file -> persistedFileCount.incrementAndGet());
      count = persistedFileCount.get();
    }
    return count;
  }

  private void dequeueDisk(final Transport transport, final Session session)
      throws Exception
  {
    // The limit is stored in kilobytes and converted with a factor of 1000, not 1024. The long
    // literal keeps the product from overflowing int, since the property allows up to
    // BInteger.MAX. Example: the default 25000 becomes 25,000,000 bytes.
    final long maxPersistedEmailSizeInBytes = (getMaxPersistedEmailSize() * 1000L);
    final AtomicInteger currentNumberSent = new AtomicInteger();
    final Path persistenceDirPath = getFileOrdAsFile(getPersistenceDirectory()).toPath();
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        try (DirectoryStream<Path> persistedEmailsDirectory = Files.newDirectoryStream(persistenceDirPath,
                                                                                       FILES_ONLY_FILTER))
        {
          // Each persisted email gets exactly one attempt. The finally block below deletes the
          // file whether it was sent, rejected or failed, so disk-queued emails are never retried.
          // Files are sent oldest first by last-modified time.
          StreamSupport.stream(persistedEmailsDirectory.spliterator(), false)
              .map(Path::toFile)
              // Sort the emails from oldest to newest, based on file last modified time.
              .sorted((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()))
              // Attempt to send each email in the sorted order defined above.
              .forEachOrdered(persistedEmail ->
              {
                // return skips to the next file, like continue in a loop
                if (getNumberSent() >= getMaxSendablePerDay())
                {
                  BEmailService.log.log(Level.SEVERE,
                          "BOutgoingAccount has already sent too many, discarding email and clearing queue.");
                  // doClearQueue deletes the remaining files in the directory. The finally block
                  // still runs for this file, and any later file finds the limit reached again, so
                  // nothing further is sent in this pass.
                  doClearQueue();
                  return;
                }

                try
                {
                  // Secondary check of the Email File Size and delete the oversized file
                  if (Files.size(persistedEmail.toPath()) > maxPersistedEmailSizeInBytes)
                  {
                    throw new LocalizableRuntimeException("email",
                                                          "email.outgoingAccount.discardEmail.sizeLimitReached",
                                                          new Object[]{persistedEmail.getName()});
                  }
                  // Try to decode the persisted BEmail.
                  else if (!undeletableFiles.contains(persistedEmail))
                  {
                    // Reached only for files not in undeletableFiles. Those are never resent,
                    // though the finally block retries deleting them.
                    BEmail email;
                    try (ValueDocDecoder decoder = new ValueDocDecoder(persistedEmail))
                    {
                      email = (BEmail)decoder.decodeDocument();
                    }
                    Message msg = EmailUtil.toMessage(email, session);
                    // Null and empty recipient lists are both rejected. The exception is caught
                    // below and counted as a discard, and the file is deleted.
                    if ((msg.getAllRecipients() == null) || (msg.getAllRecipients().length == 0))
                    {
                      throw new LocalizableRuntimeException("email", "email.outgoingAccount.noRecipients");
                    }
                    // re-send message
                    try
                    {
                      AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() ->
                      {
                        transport.sendMessage(msg, msg.getAllRecipients());
                        return null;
                      });
                    }
                    catch (PrivilegedActionException pae)
                    {
                      // Unwraps the checked exception so the catch below records the real cause
                      // instead of the wrapper.
                      throw pae.getException();
                    }
                    setNumberSent(getNumberSent() + 1);
                    currentNumberSent.incrementAndGet();
                  }
                }
                catch (Exception e)
                {
                  // discard the problem message, regardless of the exception (e.g. security,
                  // invalid recipients, file has been deleted externally, etc)
                  addDiscarded(LEX.getText("email.outgoingAccount.dequeuePersistentFailure"), e);
                }
                finally
                {
                  // Delete the persisted email file, whether or not it was sent.
                  deleteFile(persistedEmail, Context.NULL);
                }
              });
        }
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      throw e.getException();
    }

    if (currentNumberSent.get() > 0)
    {
      BEmailService.log.log(Level.FINE, "BOutgoingAccount has just sent {0} email(s).", currentNumberSent);
    }
    // After one pass every file has been sent or discarded and a delete attempted, so the count is
    // reset rather than recounted. Files that could not be deleted are left out of it.
    setQueueSize(0);
  }

  private void enqueueDisk(final BEmail e, final Context cx)
      throws IOException
  {
    File persistenceDir = getFileOrdAsFile(getPersistenceDirectory());
    boolean persistenceDirExists = AccessController.doPrivileged((PrivilegedAction<Boolean>)persistenceDir::exists);
    if (!persistenceDirExists)
    {
      createPersistenceDirectory(cx);
    }
    File f;
    synchronized (this)
    {
      final String extension = ".xml";
      // Each name is a fresh random uuid plus .xml, so separate enqueues never write to the same
      // file.
      f = new File(persistenceDir, BUuid.make() + extension);
    }
    final File file = f;
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        try (ValueDocEncoder encoder = new ValueDocEncoder(file))
        {
          encoder.encodeDocument(e);
        }
        return null;
      });
    }
    catch (PrivilegedActionException pae)
    {
      // Only checked exceptions arrive wrapped in PrivilegedActionException. An IOException is
      // rethrown as-is and any other is wrapped, so callers only see IOException.
      if (pae.getCause() instanceof IOException)
      {
        throw (IOException) pae.getCause();
      }
      else
      {
        throw new IOException(pae.getCause());
      }
    }
  }

  private void createPersistenceDirectory(final Context cx)
      throws IOException
  {
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        FilePath persistenceDirPath = (FilePath)getPersistenceDirectory().parse()[0];
        BFileSystem.INSTANCE.makeDir(persistenceDirPath, cx);
        return null;
      });
    }
    catch (PrivilegedActionException pae)
    {
      if (pae.getCause() instanceof IOException)
      {
        throw (IOException) pae.getCause();
      }
      else
      {
        // Checked causes other than IOException are rethrown unchecked as BajaRuntimeException.
        throw new BajaRuntimeException(pae.getCause());
      }
    }
  }

  /**
   * Attempt to delete a file, catch and log any exceptions.
   */
  private boolean deleteFile(final File file, final Context cx)
  {
    // Delete through the baja file system within a privileged block.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->
    {
      // Never throws IOException. A failed delete returns false, logs at WARNING, joins
      // undeletableFiles for pollUndeletables and is scheduled with deleteOnExit. A successful
      // delete also clears any earlier undeletable entry.
      boolean deleted = false;
      try
      {
        FilePath emailFilePath = BFileSystem.INSTANCE.localFileToPath(file);
        BFileSystem.INSTANCE.delete(emailFilePath, cx);
        undeletableFiles.remove(file); // remove from undeletable list in case it's in it.
        deleted = true;
      }
      catch (IOException ioe)
      {
        BEmailService.log.log(Level.WARNING, "BOutgoingAccount could not delete file: {0}", new Object[]{file.getPath()});
        // Add the file to undeletable list to be deleted later in pollUndeletables.
        undeletableFiles.add(file);
        file.deleteOnExit(); // Tell runtime to delete on exit so at minimum we try once during Station shutdown.
      }
      return deleted;
    });
  }

  // Only regular files reach the action, and the directory stream is closed before returning.
  // IOException is rethrown as-is; other checked causes are wrapped unchecked.
  private void forEachFileInPersistenceDirectory(Consumer<Path> action)
      throws IOException
  {
    final Path persistenceDirPath = getFileOrdAsFile(getPersistenceDirectory()).toPath();
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        // Apply the action to each file in the persistence directory.
        // Try-with-resources closes DirectoryStream.
        try (DirectoryStream<Path> persistedEmails = Files.newDirectoryStream(persistenceDirPath, FILES_ONLY_FILTER))
        {
          persistedEmails.forEach(action);
        }
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      if (e.getCause() instanceof IOException)
      {
        throw (IOException) e.getCause();
      }
      else
      {
        throw new BajaRuntimeException(e.getCause());
      }
    }
  }

  private void dequeueMemory(final Transport t, final Session session)
      throws Exception
  {
    int currentNumberSent = 0;
    while (!q.isEmpty())
    {
      if (getNumberSent() >= getMaxSendablePerDay())
      {
        // Ends the poll once the daily limit is reached; everything still in q is discarded and
        // counted once (queueSize still counts the emails this poll has sent).
        addDiscarded(LEX.getText("email.outgoingAccount.exceedsMaxSendablePerDay"),
                     null,
                     q.size(),
                     true);
        q.clear();
        setQueueSize(0);
        return;
      }
      final BEmail e = (BEmail) q.dequeue();
      // The retry count rises before the attempt, so a count above
      // MAX_NUMBER_OF_RETRIES_BEFORE_DISCARD means the limit plus one sends have failed. With a
      // limit of 3, the fourth failed send is the one that discards.
      e.incrementNumberOfRetries();
      Message msg;
      Address[] recipients;
      StringBuilder message = new StringBuilder();
      boolean requeued = false;
      try
      {
        msg = EmailUtil.toMessage(e, session);
        recipients = msg.getAllRecipients();
        if ((recipients == null) || (recipients.length == 0))
        {
          throw new LocalizableRuntimeException("email", "email.outgoingAccount.noRecipients");
        }
        //send message
        try
        {
          AccessController.doPrivileged((PrivilegedExceptionAction<Object>)() ->
          {
            t.sendMessage(msg, recipients);
            return null;
          });
        }
        catch (PrivilegedActionException pae)
        {
          Throwable cause = pae.getCause();
          // The message is filled only on this send-failure path. That lets the outer catch tell a
          // send failure (non-empty message) from a conversion or recipient failure (empty
          // message).
          message.append(LEX.getText("email.outgoingAccount.sendFail", new Object[]{ Arrays.toString(recipients) }));

          if (cause instanceof MessagingException && !(cause instanceof SendFailedException))
          { // invalid email header fields, etc
            // While under the limit, the email goes back on the tail of q. The loop runs until q
            // is empty, so this same poll keeps retrying it until the limit is passed or the daily
            // cap is reached.
            if (e.getNumberOfRetries() > BEmailService.MAX_NUMBER_OF_RETRIES_BEFORE_DISCARD.intValue())
            {
              message.append(System.lineSeparator()).append(LEX.getText("email.outgoingAccount.maxRetryLimitReached"));
              // fall through to addDiscard inside the catch
            }
            else
            {
              // requeue email
              q.enqueue(e);
              requeued = true;
              message.append(System.lineSeparator()).append(LEX.getText("email.outgoingAccount.retryEmail"));
              // the failure is still logged below, but not counted as a discard
            }
          }
          else if (cause instanceof SendFailedException
              || (cause instanceof IOException)
              || (cause instanceof NullPointerException))
          {
            // pae.getException() should throw and fall through to discard the email.
            message.append(System.lineSeparator()).append(LEX.getText("email.outgoingAccount.discardEmail"));
          }
          // Rethrows the unwrapped checked cause into the outer catch. Every failure path here
          // ends there, including a requeue.
          throw pae.getException();
        }
        // email was successfully sent
        setNumberSent(getNumberSent() + 1);
        currentNumberSent++;
      }
      catch (Exception ex) // log an exception to the EventLog and perform discard
      {
        if (message.length() > 0)
        {
          // A send failure; a requeued email does not count as a discard.
          addDiscarded(message.toString(),
                       ex,
                       requeued ? 0 : 1,
                       true);
        }
        else // we do have an unrecoverable problem, discard
        {
          addDiscarded(LEX.getText("email.outgoingAccount.discardEmail"), ex);
        }
      }
    }
    if (currentNumberSent > 0)
    {
      BEmailService.log.log(Level.FINE, "BOutgoingAccount has just sent {0} email(s).", currentNumberSent);
    }
    setQueueSize(0);
  }

  /**
   * Queue up a ticket that will reset numberSent to zero at the next midnight.
   */
  private Clock.Ticket midnight()
  {
    // Schedules resetNumberSent for 00:00:00.000 of the day after now. For example, a call at
    // 23:59 fires one minute later.
    BAbsTime now = BAbsTime.now();
    BAbsTime next = now.nextDay();
    BAbsTime midnight = next.timeOfDay(0, 0, 0, 0);
    return Clock.schedule(this, midnight, resetNumberSent, null);
  }

  /**
   * Increment the discarded message count, set the last discarded message cause and write the info
   * and possible exception throwable to the log with log level of SEVERE.
   */
  public void addDiscarded(String message)
  {
    addDiscarded(message, null);
  }

  /**
   * Increment the discarded message count, set the last discarded message cause and write the info
   * and possible exception throwable to the log with log level of SEVERE.
   */
  public void addDiscarded(Exception e)
  {
    addDiscarded(null, e);
  }

  /**
   * Increment the discarded message count, set the last discarded message cause and write the info
   * and possible exception throwable to the log with log level of SEVERE.
   */
  public void addDiscarded(String message, Exception e)
  {
    addDiscarded(message, e, 1, true);
  }

  /**
   * Increment the discarded message count by amount and set the last discarded message cause.
   * If logError is true write the info and possible exception throwable to the log
   * with log level of SEVERE, otherwise with log level of FINE (if FINE logging is enabled).
   */
  public void addDiscarded(String message, Exception e, int amount, boolean logError)
  {
    // The amount may be 0 (a requeued send failure), which still updates lastDiscard and
    // lastDiscardCause. The cause text is "message: exception: cause", with each part present only
    // when given.
    setNumberDiscarded(getNumberDiscarded() + amount);
    setLastDiscard(BAbsTime.now());

    StringBuilder b = new StringBuilder();
    if ((message != null) && (!message.isEmpty()))
    {
      b.append(message);
    }
    if (((message != null) && (!message.isEmpty())) && (e != null))
    {
      b.append(": ");
    }
    if (e != null)
    {
      b.append(getExceptionMessage(e));
    }
    if ((e != null) && (e.getCause() != null))
    {
      b.append(": ").append(getExceptionMessage(e.getCause()));
    }
    setLastDiscardCause(b.toString());

    if (logError)
    {
      BEmailService.log.log(Level.SEVERE, b.toString(), e);
    }
    else if (BEmailService.log.isLoggable(Level.FINE))
    {
      BEmailService.log.log(Level.FINE, b.toString(), e);
    }
  }

  // getMessage may return null, and StringBuilder.append writes that as the text "null".
  private static String getExceptionMessage(Throwable throwable)
  {
    // for lexicalized error messages, return the default text. If no error message, return null.
    return (throwable instanceof Localizable) ? ((Localizable) throwable).toString(null) : throwable.getMessage();
  }

  @Override
  public Type getTargetEmailAuthenticatorType()
  {
    return BIOutgoingAccountClientAuthenticator.TYPE;
  }

  // Matches exactly the shape the template below produces, with hex digits of either case in
  // 8-4-4-4-12 groups.
  private static final Pattern PROTECTED_STATION_HOME_PATH_PATTERN =
      Pattern.compile("file:\\^\\^email/\\p{XDigit}{8}-(\\p{XDigit}{4}-){3}\\p{XDigit}{12}");
  private static final BOrd PROTECTED_STATION_HOME_PERSISTENCE_DIRECTORY_TEMPLATE = BOrd.make("file:^^email/$(uuid)");

  // Null until fwStarted runs the directory migration.
  private BOrd effectivePersistenceDirectory;

  /**
   * This filter ignores anything that is not a regular file, as it is not qualified to be a persisted email.
   */
  private static final DirectoryStream.Filter<Path> FILES_ONLY_FILTER = path -> path.toFile().isFile();

  /**
   * Queue and a Set of the files that were not deleted so they can be deleted later.
   */
  private final Queue q = new Queue();
  // Files whose deletion failed. pollUndeletables retries them, and dequeueDisk skips sending
  // them.
  private final Set<File> undeletableFiles = new HashSet<>();

  /**
   * The watchdog that resets the daily limit
   */
  private Clock.Ticket ticket;

  private static final Lexicon LEX = Lexicon.make("email");
}
