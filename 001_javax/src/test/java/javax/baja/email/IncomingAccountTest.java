package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.ArrayList;
import java.util.List;

import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

class IncomingAccountTest
  extends EmailTestBase
{
  /** Collects the emails linked to its received action. */
  public static class BInbox
    extends BComponent
  {
    public static final Action received = newAction(0, new BEmail(), null);
    public void doReceived(BEmail email) { emails.add(email); }
    final List<BEmail> emails = new ArrayList<>();
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BInbox.class);
  }

  private BInbox inbox;

  private BIncomingAccount incoming(BStore store, int port)
  {
    BIncomingAccount account = new BIncomingAccount();
    account.setHostname("localhost");
    account.setPort(port);
    account.setStore(store);
    account.setAccount("ann");
    account.setPassword(BPassword.make("secret", null));
    service.add("incoming", account);
    inbox = new BInbox();
    station.add("inbox", inbox);
    account.link(BIncomingAccount.received, inbox, BInbox.received);
    return account;
  }

  @Test
  void receivesOverPop3AndImap() throws Exception
  {
    startMail(ServerSetupTest.SMTP_POP3_IMAP);
    mail.setUser("ann@localhost", "ann", "secret");
    BIncomingAccount pop3 = incoming(BStore.pop3, mail.getPop3().getPort());
    station.start();
    GreenMailUtil.sendTextEmail("ann@localhost", "bob@localhost", "Hello", "Body text", mail.getSmtp().getServerSetup());
    pop3.poll();
    assertEquals(1, inbox.emails.size());
    assertEquals("Hello", inbox.emails.get(0).getSubject());
    assertEquals("Body text", inbox.emails.get(0).getBody().toString().trim());
    assertEquals("bob@localhost", inbox.emails.get(0).getFrom().getAddress());
  }
}
