/*
 * Polls a POP3 or IMAP mailbox, turns selected messages into BEmail objects fired on the received
 * topic, then flags each handled message per the delivery policy. poll gets a session from the
 * platform handler and connects through an authenticator made from the emailAuthenticator config.
 * It then opens INBOX read-write and picks messages by emailToRead and deliveryPolicy. It walks
 * them under a per-message and a per-poll size budget. migrateDeprecatedAuthProperties copies a
 * non-empty account and password into a basic authenticator, once, recorded by a flag on
 * emailAuthenticator.
 */
package javax.baja.email;

import com.tridium.email.BBasicEmailClientAuthenticator;
import com.tridium.email.EmailUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

/**
 * BIncomingAccount models an email account to use with a POP3
 * or IMAP mail store.
 *
 */
@NiagaraType
@NiagaraProperties({
  // Both size limits are in kilobytes with a minimum of 1; port defaults to 110, the standard POP3
  // port, to match the default pop3 store.
  @NiagaraProperty(
    name = "port",
    type = "int",
    defaultValue = "110",
    facets = @Facet("BFacets.make(BFacets.MIN, BInteger.make(-1))"),
    override = true
  ),
  @NiagaraProperty(
    name = "emailAuthenticator",
    type = "BEmailAuthenticatorTypeConfig",
    defaultValue = "new BIncomingAccountClientAuthenticatorTypeConfig()",
    flags = Flags.HIDDEN,
    facets = @Facet("BFacets.make(BFacets.SECURITY, BBoolean.TRUE)"),
    override = true
  ),
  @NiagaraProperty(
    name = "store",
    type = "BStore",
    defaultValue = "BStore.pop3"
  ),
  @NiagaraProperty(
    name = "deliveryPolicy",
    type = "BDeliveryPolicy",
    defaultValue = "BDeliveryPolicy.delete"
  ),
  @NiagaraProperty(
    name = "emailToRead",
    type = "BEmailRead",
    defaultValue = "BEmailRead.unreadEmail"
  ),
  @NiagaraProperty(
    name = "incomingEmailSizeLimit",
    type = "int",
    defaultValue = "25000",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "BUnit.make(\"kilobyte\", \"KB\", BDimension.NULL)"),
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "BInteger.MAX")
    }
  ),
  @NiagaraProperty(
    name = "sizeLimitPerPoll",
    type = "int",
    defaultValue = "25000",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "BUnit.make(\"kilobyte\", \"KB\", BDimension.NULL)"),
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "BInteger.MAX")
    }
  ),
  @NiagaraProperty(
    name = "ignoreAttachments",
    type = "boolean",
    defaultValue = "BBoolean.FALSE"
  )
})
@NiagaraTopic(
  name = "received",
  eventType = "BEmail"
)
public class BIncomingAccount
  extends BEmailAccount
{
  // Overrides the inherited port so an account starts on 110; the facet makes -1 the lowest
  // allowed value.
  public static final Property port = newProperty(0, 110, BFacets.make(BFacets.MIN, BInteger.make(-1)));

  /**
   * Email Authenticator used for remote server authentication.
   */
  public static final Property emailAuthenticator = newProperty(Flags.HIDDEN, new BIncomingAccountClientAuthenticatorTypeConfig(),
      BFacets.make(BFacets.SECURITY, BBoolean.TRUE));

  /**
   * The mail store protocol used to retrieve messages.
   */
  public static final Property store = newProperty(0, BStore.pop3, null);
  public BStore getStore() { return (BStore) get(store); }
  public void setStore(BStore v) { set(store, v, null); }

  /**
   * A delivery policy that indicates whether a message
   * should be deleted, marked as read, or marked as unread after
   * the incoming account has been polled.
   */
  public static final Property deliveryPolicy = newProperty(0, BDeliveryPolicy.delete, null);
  public BDeliveryPolicy getDeliveryPolicy() { return (BDeliveryPolicy) get(deliveryPolicy); }
  public void setDeliveryPolicy(BDeliveryPolicy v) { set(deliveryPolicy, v, null); }

  /**
   * Indicates whether all emails should be read or only
   * unread emails.
   */
  public static final Property emailToRead = newProperty(0, BEmailRead.unreadEmail, null);
  public BEmailRead getEmailToRead() { return (BEmailRead) get(emailToRead); }
  public void setEmailToRead(BEmailRead v) { set(emailToRead, v, null); }

  /**
   * The maximum incoming email size that can be read.
   * If an incoming email exceeds this size, it will be ignored and handled
   * per the delivery policy.
   */
  public static final Property incomingEmailSizeLimit = newProperty(0, 25000,
      BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, BUnit.make("kilobyte", "KB", BDimension.NULL)),
      BFacets.make(BFacets.MIN, 1)), BFacets.make(BFacets.MAX, BInteger.MAX)));
  public int getIncomingEmailSizeLimit() { return getInt(incomingEmailSizeLimit); }
  public void setIncomingEmailSizeLimit(int v) { setInt(incomingEmailSizeLimit, v, null); }

  /**
   * The maximum total size of the emails read per poll of the
   * incoming email account. Emails beyond this limit are left
   * to be read on a later poll.
   */
  public static final Property sizeLimitPerPoll = newProperty(0, 25000,
      BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, BUnit.make("kilobyte", "KB", BDimension.NULL)),
      BFacets.make(BFacets.MIN, 1)), BFacets.make(BFacets.MAX, BInteger.MAX)));
  public int getSizeLimitPerPoll() { return getInt(sizeLimitPerPoll); }
  public void setSizeLimitPerPoll(int v) { setInt(sizeLimitPerPoll, v, null); }

  /**
   * Defaults to `false'. When `true', incoming emails do not include
   * attachments.
   */
  public static final Property ignoreAttachments = newProperty(0, BBoolean.FALSE, null);
  public boolean getIgnoreAttachments() { return getBoolean(ignoreAttachments); }
  public void setIgnoreAttachments(boolean v) { setBoolean(ignoreAttachments, v, null); }

  /**
   * Fired when an email message has been received.
   */
  public static final Topic received = newTopic(0, null);
  public void fireReceived(BEmail v) { fire(received, v, null); }


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIncomingAccount.class);

  ////////////////////////////////////////////////////////////////
  // Icon
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("inbox.png");

  // Runs the inherited migration last, after this class has had its chance to build an incoming
  // authenticator from the legacy fields.
  @Override
  final void migrateDeprecatedAuthProperties()
  {
    // Assigned only in the non-empty account branch.
    BEmailAuthenticatorTypeConfig authenticatorTypeConfig;
    // USER_DEFINED_2 on emailAuthenticator records that migration already ran, so a later call
    // leaves an authenticator edited since then untouched.
    if(Flags.isUserDefined2(this, emailAuthenticator)) // check if the migration has already been done
    {
      // Nothing to be done
    }
    else  // migrate the account & password fields into an authenticator
    {
      // With an empty account there is nothing to copy; the current authenticator is kept, but the
      // flag below is still set.
      if(!getAccount().isEmpty())
      {
        BBasicEmailClientAuthenticator authenticator = new BBasicEmailClientAuthenticator();
        authenticator.setAccount(getAccount());
        authenticator.setPassword(getPassword());
        authenticatorTypeConfig = new BIncomingAccountClientAuthenticatorTypeConfig();
        // The type spec is set before syncFrom so the config describes
        // BBasicEmailClientAuthenticator when the account and password are copied into it.
        authenticatorTypeConfig.setTypeSpec(authenticator.getType().getTypeSpec());
        authenticatorTypeConfig.syncFrom(authenticator);
        setEmailAuthenticator(authenticatorTypeConfig);
      }
      // Set whether or not anything was copied, so this migration happens at most once per
      // component.
      setFlags(emailAuthenticator, getFlags(emailAuthenticator) | Flags.USER_DEFINED_2);
    }
    super.migrateDeprecatedAuthProperties();
  }

  ////////////////////////////////////////////////////////////////
  // Poll
  ////////////////////////////////////////////////////////////////

  @Override
  public void poll()
    throws Exception
  {
    // connect to the POP3/IMAP mail store
    String storeType = store();
    // store() throws IllegalStateException for an unknown store ordinal before any session is
    // requested.
    Session session = mailPlatformHandler.getIncomingSession(this, storeType);
  
    Store messageStore = null;
    Folder inbox = null;
    try
    {
      // The connect on the next line goes through a fresh instance made from the
      // emailAuthenticator type config, which must be a BEmailClientAuthenticator.
      messageStore = session.getStore(storeType);
      ((BEmailClientAuthenticator)getEmailAuthenticator().make()).connectIncomingSession(messageStore, storeType);

      int noOfEmailToRead = 0;
      // get the folder containing messages
      inbox = getInbox(messageStore);
      // Read-write access is needed because the loop below changes SEEN and DELETED flags.
      inbox.open(Folder.READ_WRITE);
  
      // With an empty mailbox the folder is closed without expunge and nulled, so the finally
      // block closes only the store.
      if (inbox.getMessageCount() == 0)
      {
        inbox.close(false);
        inbox = null;
        return;
      }
      
      BEmailService.log.fine("BIncomingAccount just received " + inbox.getMessageCount() + " email(s).");
  
      // figure out which messages to get
      // if the policy is delete or mark as read and only unread emails
      // are wanted, get the unread messages only
      int emailCount = getEmailToRead().getEmailReadCount();
      Message[] messages=null;
      // Only unseen messages are fetched when the policy takes them out of the unseen set and only
      // unread mail is wanted. At most emailCount are handled, e.g. 12 unseen and a count of 10
      // handles the first 10 and leaves 2 unseen for a later poll.
      if (((getDeliveryPolicy() == BDeliveryPolicy.delete) || (getDeliveryPolicy() == BDeliveryPolicy.markAsRead))
        && (getEmailToRead() == BEmailRead.unreadEmail))
      {
        messages = inbox.search(new FlagTerm(new javax.mail.Flags(javax.mail.Flags.Flag.SEEN), false));
        noOfEmailToRead = messages.length <= emailCount ? messages.length : emailCount;
      }
      else
      {
        // Every message in the folder is handled here, with no emailCount cap.
        messages = inbox.getMessages();
        noOfEmailToRead = messages.length;
      }
      
      // get the message headers 
      FetchProfile fp = new FetchProfile();
      // Envelope, flags, size and the X-Mailer header are fetched in one batch for the whole
      // array, including messages beyond the cap, so the loop's getSize and getSubject calls use
      // prefetched data.
      fp.add(FetchProfile.Item.ENVELOPE);
      fp.add(FetchProfile.Item.FLAGS);
      fp.add(FetchProfile.Item.SIZE);
      fp.add("X-Mailer");
      inbox.fetch(messages, fp);
  

      long totalSize = 0;
      int numEmailsRead = 0;
      int numEmailsTooLarge = 0;
      // Kilobytes are converted as 1000 bytes in long arithmetic: the default 25000 gives
      // 25,000,000 bytes, and BInteger.MAX kilobytes would overflow an int product.
      long sizeLimitPerPollInBytes = getSizeLimitPerPoll() * 1000L;
      long emailSizeLimitInBytes = getIncomingEmailSizeLimit() * 1000L;

      for (int i = 0; i < noOfEmailToRead; i++)
      {
        Message m = messages[i];
        int messageSize = m.getSize();

        // An oversized message is not converted but still falls through to the flag update, so
        // under the delete policy it is removed unread.
        if(messageSize > emailSizeLimitInBytes) {
          LOG.info(String.format("Incoming email with subject '%s' exceeds size limit: %d > %d. "
              + "This email will be ignored and marked as read/unread/deleted per the account policy.",
              m.getSubject(), messageSize, emailSizeLimitInBytes));
          numEmailsTooLarge++;
        } else if((totalSize + messageSize) > sizeLimitPerPollInBytes) { //Poll limit would be exceeded
          if(LOG.isLoggable(Level.FINE)) {
            LOG.fine(String.format("Reading incoming email would exceed size limit per poll: %d > %d. "
              + "This email will be skipped but will re-attempted next poll",
              messageSize + totalSize, sizeLimitPerPollInBytes));
          }
          continue; //Leave the flags unchanged so the email is read on a later poll
        } else {
          // Counted before conversion, so a message whose conversion fails still uses budget and
          // counts as read.
          totalSize += messageSize;
          numEmailsRead++;

          // turn message into BEmail
          String subject = "?";
          try
          {
            subject = m.getSubject();
            BEmail mail;
            try {
              // Conversion runs under doPrivileged; the next catch unwraps
              // PrivilegedActionException so the outer catch logs the real cause.
              mail = AccessController.doPrivileged((PrivilegedExceptionAction<BEmail>) () -> EmailUtil.fromMessage(m, getIgnoreAttachments()));
            }catch(PrivilegedActionException e){
              throw e.getException();
            }

            // fire topic
            fireReceived(mail);
          }
          catch (Exception e)
          {
            // The failure is only logged; the message still gets its delivery-policy flag below,
            // so under delete it is removed.
            LOG.log(Level.SEVERE, "BIncomingAccount could not process message: " + subject, e);
          }
        }

        // if the delivery policy is delete, mark the message for deletion
        // otherwise mark it as read or unread
        if (getDeliveryPolicy() == BDeliveryPolicy.delete)
        {
          // DELETED only marks the message; removal happens when the folder is closed with expunge
          // true.
          m.setFlag(javax.mail.Flags.Flag.DELETED, true);
        }
        else if (getDeliveryPolicy() == BDeliveryPolicy.markAsRead)
        {
          m.setFlag(javax.mail.Flags.Flag.SEEN, true);
        }
        else if (getDeliveryPolicy() == BDeliveryPolicy.markAsUnread)
        {
          // markAsUnread clears SEEN even on messages that were already read before this poll.
          m.setFlag(javax.mail.Flags.Flag.SEEN, false);
        }
      }

      // Whatever was neither read nor rejected as too large was skipped by the per-poll budget.
      int numEmailsToReattempt = noOfEmailToRead - (numEmailsRead + numEmailsTooLarge);
      if(LOG.isLoggable(Level.FINE)) {
        StringBuilder logMessage = new StringBuilder("Read ")
          .append(numEmailsRead).append(" of ").append(noOfEmailToRead).append(" available emails.");

        if(numEmailsTooLarge > 0) {
          logMessage.append(" Ignored ").append(numEmailsTooLarge)
            .append(" email(s) that exceeded the max email size limit.");
        }

        if(numEmailsToReattempt > 0) {
          logMessage.append(" Skipped ").append(numEmailsToReattempt)
            .append(" email(s) after maximum read size per poll was reached"
              + ", which will be read on the next poll.");
        }
        LOG.fine(logMessage.toString());
      }else if(LOG.isLoggable((Level.INFO)) && numEmailsToReattempt > 0){
        LOG.info("Skipped " + numEmailsToReattempt + " emails after maximum read size per poll was reached. "
          + "These will be read on the next poll.");
      }

      // commit the updates (close with true means expunge flagged records)
      inbox.close(getDeliveryPolicy() == BDeliveryPolicy.delete);
      // Nulled after a normal close so the finally block does not close the folder a second time.
      inbox = null;
    }
    finally
    {
      // Reached with a non-null folder only after an exception; under delete it still expunges,
      // committing flags set before the failure.
      if (inbox != null) inbox.close(getDeliveryPolicy() == BDeliveryPolicy.delete);
      // The store is closed on every path once getStore has returned it.
      if (messageStore != null) messageStore.close();
    }
  }
 
  // Resolves INBOX beneath the store's default folder, throwing if either lookup returns null.
  private static Folder getInbox(Store store) throws Exception
  {
    Folder folder = store.getDefaultFolder();
    if (folder == null) throw new IllegalStateException("No default mail folder");
    folder = folder.getFolder("INBOX");
    if (folder == null) throw new IllegalStateException("No inbox folder.");
    return folder;
  }
  
  // Maps the BStore ordinal to the JavaMail protocol name: 0 gives pop3, 1 gives imap, and any
  // other ordinal throws.
  private String store()
  {
    switch(getStore().getOrdinal())
    {
      case 0: return "pop3";
      case 1: return "imap";
      default:
        throw new IllegalStateException();
    }
  }

  // Limits selectable authenticators to incoming ones, matching the target of the
  // emailAuthenticator default type config.
  @Override
  public Type getTargetEmailAuthenticatorType() {
    return BIIncomingAccountClientAuthenticator.TYPE;
  }

  ////////////////////////////////////////////////////////////////
  // Attribute
  ////////////////////////////////////////////////////////////////

  private static final Logger LOG = Logger.getLogger("email");
}
