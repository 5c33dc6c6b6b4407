package com.tridium.email;

import com.tridium.email.se.MailPlatformHandlerSe;

import javax.baja.email.BIncomingAccount;
import javax.baja.email.BOutgoingAccount;
import javax.mail.Session;

/**
 * MailPlatformHandler is responsible for abstracting all the platform-specific email handling functionality.
 * <p>
 * To obtain the MailPlatformHandler, simply call the getInstance method. This will lazy initialize
 * the MailPlatformHandler subclass.
 **/
public abstract class MailPlatformHandler
{
  /**
   * Lazy initialize the MailPlatformHandler. Will always return
   * a non-null MailPlatformHandler instance.
   */
  public static final MailPlatformHandler getInstance()
  {
    // Creation is not synchronized, and the handler is always a MailPlatformHandlerSe.
    if( instance == null)
    {
      instance = new MailPlatformHandlerSe();
    }

    return instance;
  }


  //////////////////////////////////////////////////////////////////////////
  // MailPlatformHandler
  //////////////////////////////////////////////////////////////////////////

  /**
   * Returns a mail session for the given incoming email account and store type (pop3 or imap).
   */
  public abstract Session getIncomingSession(BIncomingAccount account, String type) throws Exception;

  /**
   * Returns a mail session for the given outgoing email account.
   */
  public abstract Session getOutgoingSession(BOutgoingAccount account) throws Exception;

  /**
   * Only records that SSL support has been checked. In this class it never throws, and every call
   * after the first returns at once.
   */
  public void checkSslSupport() throws Exception
  {
    if( sslSupported) return;
    sslSupported = true;
  }

// ---------------------------------------------------------------------------
//   Fields
// ---------------------------------------------------------------------------

  private static MailPlatformHandler instance = null;
  private boolean sslSupported = false;
}
