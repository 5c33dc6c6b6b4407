/*
 * Gives each test a fresh station holding an email service, plus helpers that start a GreenMail
 * server and add outgoing or incoming accounts aimed at localhost. Tests call startMail before the
 * account helpers so that a port is known. Teardown stops the station and, when one was started,
 * the mail server.
 */
package javax.baja.email;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A station with an email service, and a GreenMail server on free ports, for each test.
 */
abstract class EmailTestBase
{
  protected final BStation station = new BStation();
  protected final BEmailService service = new BEmailService();
  protected GreenMail mail;

  @BeforeEach
  void addService()
  {
    station.getServices().add("EmailService", service);
  }

  @AfterEach
  void stopAll()
  {
    station.stop();
    // mail stays null in tests that never start a server.
    if (mail != null) mail.stop();
  }

  protected GreenMail startMail(ServerSetup... setups)
  {
    // dynamicPort replaces the fixed ports of the given setups with free ones, so tests don't
    // depend on particular ports being open.
    mail = new GreenMail(ServerSetup.dynamicPort(setups));
    mail.start();
    return mail;
  }

  protected BOutgoingAccount outgoing(int port)
  {
    BOutgoingAccount account = new BOutgoingAccount();
    account.setHostname("localhost");
    account.setPort(port);
    account.setReplyTo(BEmailAddress.make("station@localhost"));
    service.add(null, account);
    return account;
  }

  protected BIncomingAccount incoming(BStore store, int port)
  {
    BIncomingAccount account = new BIncomingAccount();
    account.setHostname("localhost");
    account.setPort(port);
    account.setStore(store);
    service.add(null, account);
    return account;
  }
}
