package com.tridium.email.example;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;

/**
 * Does the station's part for sending: an email service with an outgoing account built from the
 * settings email.host, email.port, email.user and email.password (basic authentication when a
 * user is set; an OAuth 2.0 authenticator instead when email.oauth.metadata is set, see
 * OAuthSettings), email.ssl, email.startTls and email.tlsMinProtocol (TLS), email.from, and
 * email.persistent with email.persistenceDirectory (a queue kept on disk), started; then sends
 * the email given as arguments (to, subject, body; none sends nothing), waits for a poll and
 * prints the account's counters.
 */
public final class SendEmailExample
{
  public static void main(String[] args) throws Exception
  {
    BOutgoingAccount account = new BOutgoingAccount();
    account.setHostname(System.getProperty("email.host", "localhost"));
    account.setPort(Integer.getInteger("email.port", 3025));
    account.setPollrate(BRelTime.makeSeconds(1));
    account.setReplyTo(BEmailAddress.make(System.getProperty("email.from", "station@localhost")));
    account.setPersistent(Boolean.getBoolean("email.persistent"));
    account.setUseSsl(Boolean.getBoolean("email.ssl"));
    account.setUseStartTls(Boolean.getBoolean("email.startTls"));
    account.setTlsMinProtocol((BSslTlsEnum)BSslTlsEnum.tlsv1_2.getRange().get(System.getProperty("email.tlsMinProtocol", "tlsv1_2")));
    account.setPersistenceDirectory(BOrd.make(System.getProperty("email.persistenceDirectory", "file:^email")));
    String user = System.getProperty("email.user", "");
    if (!user.isEmpty())
    {
      account.setUseAuthentication(true);
      account.setAccount(user);
      account.setPassword(BPassword.make(System.getProperty("email.password", ""), null));
    }
    BEmailService service = new BEmailService();
    service.add("outgoing", account);
    BStation station = new BStation();
    station.getServices().add("EmailService", service);
    station.start();
    OAuthSettings.use(account);

    if (args.length == 3) new BEmail(args[0], args[1], args[2]).send();
    Thread.sleep(3000);
    System.out.println("queueSize: " + account.getQueueSize());
    System.out.println("numberSent: " + account.getNumberSent());
    System.out.println("numberDiscarded: " + account.getNumberDiscarded());
    System.out.println("lastDiscardCause: " + account.getLastDiscardCause());
    System.out.println("lastPollFailureCause: " + account.getLastPollFailureCause());
    System.exit(0);
  }
}
