package com.tridium.email.example;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailService;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BStore;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Does the station's part for receiving over IMAP with an OAuth 2.0 authenticator: an email
 * service with an incoming IMAP account at the settings email.host and email.imapPort, its
 * authenticator from the OAuth settings (see OAuthSettings), started; polls it once and prints
 * each email received.
 */
public final class ReceiveOAuthExample
{
  /** Prints the emails linked to its received action. */
  public static final class BPrinter
    extends BComponent
  {
    public static final Action received = newAction(0, new BEmail(), null);
    public void doReceived(BEmail email)
    {
      System.out.println(email.getFrom().getAddress() + ": " + email.getSubject() + ": " + email.getBody().toString().trim());
    }
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPrinter.class);
  }

  public static void main(String[] args) throws Exception
  {
    BIncomingAccount account = new BIncomingAccount();
    account.setHostname(System.getProperty("email.host", "localhost"));
    account.setPort(Integer.getInteger("email.imapPort", 3143));
    account.setStore(BStore.imap);
    BEmailService service = new BEmailService();
    service.add("incoming", account);
    BStation station = new BStation();
    station.getServices().add("EmailService", service);
    BPrinter printer = new BPrinter();
    station.add("printer", printer);
    account.link(BIncomingAccount.received, printer, BPrinter.received);
    station.start();
    OAuthSettings.use(account);

    account.poll();
    System.exit(0);
  }
}
