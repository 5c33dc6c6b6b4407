/*
 * Builds JavaMail sessions from email account settings: one for incoming mail under a caller-given
 * protocol prefix, one for outgoing SMTP. Both methods follow the same path. The account's
 * authenticator first fills in its own properties, then host, port, socket factory and TLS
 * settings are added. Finally a Session is created with that authenticator's Authenticator. When
 * SSL or STARTTLS is on, both methods use the shared helper to turn the account's minimum TLS
 * protocol tag into the space-separated list for the ssl.protocols property.
 */
package com.tridium.email.se;

import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.email.MailPlatformHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.baja.email.BDeliveryPolicy;
import javax.baja.email.BEmailAccount;
import javax.baja.email.BEmailClientAuthenticator;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BOutgoingAccount;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.Sys;
import javax.mail.Authenticator;
import javax.mail.Session;
import javax.net.SocketFactory;

/**
 * MailPlatformHandler that builds JavaMail sessions for incoming and outgoing accounts.
 */
public final class MailPlatformHandlerSe
    extends MailPlatformHandler {

  @Override
  public Session getIncomingSession(BIncomingAccount acct, String type)
      throws Exception {

    // The authenticator writes into the properties before anything else, so any key it sets that
    // is also put below is replaced by the later value.
    BEmailClientAuthenticator emailClientAuthenticator = (BEmailClientAuthenticator) acct.getEmailAuthenticator().make();
    final Properties properties = new Properties();
    emailClientAuthenticator.setIncomingAuthenticationProperties(properties, type);

    if (acct.getDebug()) {
      properties.put("mail.debug", "true");
      System.err.println("*** type = " + type);
    }

    // Every key uses the protocol passed in as type; for example, type "imap" gives
    // "mail.imap.host".
    properties.put("mail." + type + ".host", acct.getHostname());
    properties.put("mail." + type + ".port", "" + acct.getPort());
    properties.put("mail." + type + ".socketFactory.port", "" + acct.getPort());
    // This default of "true" is replaced by "false" further down when SSL or STARTTLS is enabled.
    properties.put("mail." + type + ".socketFactory.fallback", "true");

    if (acct.getUseSsl() || acct.getUseStartTls()) {

      // If both flags are set, only ssl.enable is added here, because of the else-if.
      if (acct.getUseSsl()) {
        properties.put("mail." + type + ".ssl.enable", "true");
      }
      else if (acct.getUseStartTls()) {
        properties.put("mail." + type + ".starttls.enable", "true");
      }

      properties.put("mail." + type + ".socketFactory.fallback", "false");

      ICryptoManager mgr = CertManagerFactory.getInstance();
      // The same minimum protocol tag feeds both the socket factory and the ssl.protocols list.
      ClientTlsParameters clientTlsParms = new ClientTlsParameters(acct.getTlsMinProtocol().getTag());
      SocketFactory factory = mgr.getClientSocketFactory(clientTlsParms);
      properties.put("mail." + type + ".ssl.socketFactory", factory);
      properties.put("mail." + type + ".ssl.socketFactory.port", "" + acct.getPort());
      properties.put("mail." + type + ".ssl.protocols", getConfiguredTlsMinimumProtocolVersions(acct));
    }

    // Reset before quitting unless the delivery policy deletes messages
    if (type.equals("pop3")) {
      // A delivery policy of delete gives "false"; any other policy gives "true".
      properties.put("mail.pop3.rsetbeforequit", "" + (acct.getDeliveryPolicy() != BDeliveryPolicy.delete));
    }

    // The authenticator is fetched and the Session is created inside the privileged block.
    Session session = AccessController.doPrivileged(
        (PrivilegedAction<Session>) () -> Session.getInstance(properties, emailClientAuthenticator.getAuthenticator()));

    if (acct.getDebug()) {
      session.setDebug(true);
      session.setDebugOut(System.out);
    }

    return session;
  }

  @Override
  public Session getOutgoingSession(BOutgoingAccount acct) throws Exception {
    BEmailClientAuthenticator emailClientAuthenticator = (BEmailClientAuthenticator) acct.getEmailAuthenticator().make();
    // The millisecond value is cast to int and used for both the connect timeout and the read
    // timeout.
    int timeout = (int) acct.getConnectionTimeout().getMillis();
    String port = String.valueOf(acct.getPort());
    Properties props = new Properties();
    emailClientAuthenticator.setOutgoingAuthenticationProperties(props);

    if (acct.getDebug()) {
      props.put("mail.debug", "true");
    }

    // A mail.smtp.localhost system property wins when set; otherwise the station host name from
    // Sys is used.
    props.put("mail.smtp.localhost", AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("mail.smtp.localhost", Sys.getHostName())));
    props.put("mail.smtp.host", acct.getHostname());
    props.put("mail.smtp.port", port);
    props.put("mail.smtp.socketFactory.port", port);
    props.put("mail.smtp.socketFactory.fallback", "true");
    props.put("mail.smtp.connectiontimeout", String.valueOf(timeout));
    props.put("mail.smtp.timeout", String.valueOf(timeout));

    if (acct.getUseSsl() || acct.getUseStartTls()) {

      if (acct.getUseSsl()) {
        props.put("mail.smtp.ssl.enable", "true");
      }
      // Unlike the incoming path, both SSL and STARTTLS can be enabled together here.
      if (acct.getUseStartTls()) {
        props.put("mail.smtp.starttls.enable", "true");
      }
      props.put("mail.smtp.socketFactory.fallback", "false");

      ICryptoManager mgr = CertManagerFactory.getInstance();
      ClientTlsParameters clientTlsParms = new ClientTlsParameters(acct.getTlsMinProtocol().getTag());
      SocketFactory factory = mgr.getClientSocketFactory(clientTlsParms);
      props.put("mail.smtp.ssl.socketFactory", factory);
      props.put("mail.smtp.ssl.socketFactory.port", port);
      props.put("mail.smtp.ssl.protocols", getConfiguredTlsMinimumProtocolVersions(acct));
    }

    // Only the authenticator lookup runs privileged; the Session is created outside the block.
    Authenticator authenticator = AccessController.doPrivileged(
        (PrivilegedAction<Authenticator>) emailClientAuthenticator::getAuthenticator);
    Session session = Session.getInstance(props, authenticator);

    if (acct.getDebug()) {
      session.setDebug(true);
      session.setDebugOut(System.out);
    }
    return session;
  }

  private static String getConfiguredTlsMinimumProtocolVersions(BEmailAccount account) {
    // The protocol names mapped to the account's tag are joined with single spaces, so two names
    // become "first second".
    return String.join(" ", CryptoSupport.TYPE_LISTS.get(account.getTlsMinProtocol().getTag()));
  }
}
