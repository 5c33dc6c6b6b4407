package com.tridium.email.example;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailPart;
import javax.baja.email.BEmailService;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BStore;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Does the station's part for receiving: an email service with an incoming account built from the
 * settings email.store (pop3 or imap), email.host, email.port, email.user, email.password, and
 * email.ssl, email.startTls and email.tlsMinProtocol (TLS), or an OAuth 2.0 authenticator when
 * email.oauth.metadata is set (see OAuthSettings),
 * its received topic linked to a component that prints each email; started, it polls every
 * second for email.seconds seconds (default 3).
 */
public final class ReceiveEmailExample
{
  /**
   * Prints each email it receives.
   */
  public static final class BEmailPrinter
    extends BComponent
  {
    public static final Action received = newAction(0, new BEmail(), null);

    public void doReceived(BEmail email)
    {
      System.out.println("from: " + email.getFrom() + ", subject: " + email.getSubject());
      System.out.println("body: " + email.getBody());
      for (BEmailPart part : email.getAttachments().getParts())
      {
        System.out.println("attachment: " + part.getFileName() + " (" + part.getMimeType() + ")");
      }
    }

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEmailPrinter.class);
  }

  public static void main(String[] args) throws Exception
  {
    BIncomingAccount account = new BIncomingAccount();
    account.setStore((BStore)BStore.pop3.getRange().get(System.getProperty("email.store", "pop3")));
    account.setHostname(System.getProperty("email.host", "localhost"));
    account.setPort(Integer.getInteger("email.port", 3110));
    account.setAccount(System.getProperty("email.user", "user"));
    account.setPassword(BPassword.make(System.getProperty("email.password", ""), null));
    account.setPollrate(BRelTime.makeSeconds(1));
    account.setUseSsl(Boolean.getBoolean("email.ssl"));
    account.setUseStartTls(Boolean.getBoolean("email.startTls"));
    account.setTlsMinProtocol((BSslTlsEnum)BSslTlsEnum.tlsv1_2.getRange().get(System.getProperty("email.tlsMinProtocol", "tlsv1_2")));
    BEmailService service = new BEmailService();
    service.add("incoming", account);
    BStation station = new BStation();
    station.getServices().add("EmailService", service);
    BEmailPrinter printer = new BEmailPrinter();
    station.add("printer", printer);
    account.link(BIncomingAccount.received, printer, BEmailPrinter.received);
    station.start();
    OAuthSettings.use(account);

    Thread.sleep(1000L * Integer.getInteger("email.seconds", 3));
    System.out.println("lastPollSuccess: " + account.getLastPollSuccess() + ", lastPollFailureCause: " + account.getLastPollFailureCause());
    System.exit(0);
  }
}
