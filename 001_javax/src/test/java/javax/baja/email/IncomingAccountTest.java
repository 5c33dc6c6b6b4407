/*
 * Tests how an incoming account fetches mail from GreenMail over POP3 and IMAP and hands each
 * message, as a BEmail, to the received action of a linked inbox component. Each test starts SMTP,
 * POP3 and IMAP servers with user ann and delivers mail by SMTP. It then calls poll and checks
 * both the inbox list and the count left in ann's server inbox. The checks cover delivery
 * policies, which mail is read, size limits, multipart handling and how a failing poll is
 * recorded.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.tridium.email.BNoAuthEmailClientAuthenticator;

import java.util.ArrayList;
import java.util.List;

import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IncomingAccountTest
  extends EmailTestBase
{
  /** Collects the emails linked to its received action. */
  public static class BInbox
    extends BComponent
  {
    /**
     * The action takes a BEmail argument, so the link from the account's received slot can pass
     * each fetched email.
     */
    public static final Action received = newAction(0, new BEmail(), null);
    public void doReceived(BEmail email) { emails.add(email); }
    /**
     * Filled in arrival order; tests read it by index, so the emails of each poll come after those
     * of earlier polls.
     */
    final List<BEmail> emails = new ArrayList<>();
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BInbox.class);
  }

  private final BInbox inbox = new BInbox();

  @BeforeEach
  void startServer()
  {
    startMail(ServerSetupTest.SMTP_POP3_IMAP);
    mail.setUser("ann@localhost", "ann", "secret");
    station.add("inbox", inbox);
  }

  private BIncomingAccount incoming(BStore store)
  {
    // The port follows the store, because the POP3 and IMAP servers listen on different ports.
    BIncomingAccount account = incoming(store, store == BStore.pop3 ? mail.getPop3().getPort() : mail.getImap().getPort());
    account.setAccount("ann");
    account.setPassword(BPassword.make("secret", null));
    account.link(BIncomingAccount.received, inbox, BInbox.received);
    return account;
  }

  private void deliver(String subject, String body)
  {
    GreenMailUtil.sendTextEmail("ann@localhost", "bob@localhost", subject, body, mail.getSmtp().getServerSetup());
  }

  private int messagesOnServer() throws Exception
  {
    // GreenMail keeps one mailbox that both POP3 and IMAP serve, so this count works whichever
    // store the account uses.
    return mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser("ann")).getMessageCount();
  }

  @Test
  void receivesOverPop3AndImap() throws Exception
  {
    BIncomingAccount pop3 = incoming(BStore.pop3);
    station.start();
    deliver("Hello", "Body text");
    pop3.poll();
    assertEquals(1, inbox.emails.size());
    BEmail email = inbox.emails.get(0);
    assertEquals("Hello", email.getSubject());
    assertEquals("Body text", email.getBody().toString().trim());
    assertEquals("bob@localhost", email.getFrom().getAddress());
    // Under the default delivery policy the fetched message is removed from the server.
    assertEquals(0, messagesOnServer());

    // The same account switches store and port between polls, and the next poll uses the new
    // settings.
    pop3.setStore(BStore.imap);
    pop3.setPort(mail.getImap().getPort());
    deliver("Over IMAP", "b");
    pop3.poll();
    assertEquals("Over IMAP", inbox.emails.get(1).getSubject());
    assertEquals(0, messagesOnServer());
  }

  @Test
  void noAuthAuthenticatorIsRefused()
  {
    BIncomingAccount account = incoming(BStore.imap);
    account.setAccount("");
    // With the account name cleared and the no-auth authenticator chosen, polling throws instead
    // of connecting.
    account.getEmailAuthenticator().setTypeSpec(BNoAuthEmailClientAuthenticator.TYPE.getTypeSpec());
    station.start();
    assertThrows(UnsupportedOperationException.class, account::poll);
  }

  @Test
  void deliveryPoliciesAndEmailToRead() throws Exception
  {
    BIncomingAccount account = incoming(BStore.imap);
    // markAsRead leaves the message on the server but flags it read, so the second poll, which
    // reads only unread mail by default, finds nothing: one email delivered and one left on the
    // server.
    account.setDeliveryPolicy(BDeliveryPolicy.markAsRead);
    station.start();
    deliver("one", "1");
    account.poll();
    account.poll();
    assertEquals(1, inbox.emails.size());
    assertEquals(1, messagesOnServer());

    // Reading all mail fetches the already read message again, adding a second copy.
    account.setEmailToRead(BEmailRead.allEmail);
    account.poll();
    assertEquals(2, inbox.emails.size());

    // markAsUnread leaves it unread, so this poll and the next both fetch it and bring the total
    // to four; that markAsRead poll flags it read, so the last poll gets nothing.
    account.setDeliveryPolicy(BDeliveryPolicy.markAsUnread);
    account.setEmailToRead(BEmailRead.unreadEmail);
    account.poll();
    account.setDeliveryPolicy(BDeliveryPolicy.markAsRead);
    account.poll();
    assertEquals(4, inbox.emails.size());
    account.poll();
    assertEquals(4, inbox.emails.size());
  }

  @Test
  void sizeLimits() throws Exception
  {
    BIncomingAccount account = incoming(BStore.imap);
    // The 3000-character email exceeds the per-email limit of 2, while each 1200-character email
    // fits it; together, first and second pass the per-poll limit of 3.
    account.setIncomingEmailSizeLimit(2);
    account.setSizeLimitPerPoll(3);
    station.start();
    deliver("big", "x".repeat(3000));
    deliver("first", "y".repeat(1200));
    deliver("second", "z".repeat(1200));
    account.poll();
    assertEquals(List.of("first"), subjects());
    // One message is left: big was removed without reaching the inbox, first was delivered, and
    // second waits for the next poll.
    assertEquals(1, messagesOnServer());
    account.poll();
    assertEquals(List.of("first", "second"), subjects());
    // The server ends empty even though big never reached the inbox.
    assertEquals(0, messagesOnServer());
  }

  private List<String> subjects()
  {
    List<String> subjects = new ArrayList<>();
    for (BEmail e : inbox.emails) subjects.add(e.getSubject());
    return subjects;
  }

  @Test
  void multipartEmailKeepsSupportedPartsUnlessAttachmentsAreIgnored() throws Exception
  {
    // The test sends through an outgoing account on the same GreenMail SMTP server, so the
    // multipart layout comes from the account's own encoding.
    BOutgoingAccount out = outgoing(mail.getSmtp().getPort());
    BIncomingAccount account = incoming(BStore.imap);
    station.start();
    BEmail email = new BEmail("ann@localhost", "Parts", "The body");
    email.getAttachments().add(null, new BTextPart("notes.txt", "a note"));
    email.getAttachments().add(null, new BBlobPart("data.bin", BBlob.make(new byte[] { 7, 8 })));
    BBlobPart unknown = new BBlobPart("x.unk", BBlob.make(new byte[] { 1 }));
    // An unrecognised MIME type marks this part as one the incoming side leaves out.
    unknown.set(BEmailPart.mimeType, BString.make("application/x-unknown"));
    email.getAttachments().add(null, unknown);
    out.send(email);
    // The email is sent twice, so the inbox gets two copies; the first is checked and later sent
    // again.
    out.send(email);
    out.poll();

    account.poll();
    assertEquals(2, inbox.emails.size());
    BEmail received = inbox.emails.get(0);
    assertEquals("The body", received.getBody().toString());
    BEmailPart[] parts = received.getAttachments().getParts();
    // Of three attachments, only the text and binary parts come back; the application/x-unknown
    // part is dropped.
    assertEquals(2, parts.length);
    assertEquals("notes.txt", parts[0].getFileName());
    assertEquals("a note", parts[0].toString());
    assertArrayEquals(new byte[] { 7, 8 }, ((BBlobPart)parts[1]).getBlob().copyBytes());

    // Sent again, an email read back carries its headers once and its parts intact.
    out.send(received);
    out.poll();
    account.poll();
    for (String name : new String[] { "From", "To", "Subject", "Date", "Content-Type" })
      assertEquals(1, inbox.emails.get(2).getHeaders().getHeader(name).length, name);
    assertEquals(2, inbox.emails.get(2).getAttachments().getParts().length);

    // Cleared so the next email lands at index 0.
    inbox.emails.clear();
    // With attachments ignored, the body still arrives but the parts list is empty.
    account.setIgnoreAttachments(true);
    out.send(email);
    out.poll();
    account.poll();
    assertEquals("The body", inbox.emails.get(0).getBody().toString());
    assertEquals(0, inbox.emails.get(0).getAttachments().getParts().length);
  }

  @Test
  void failedPollIsRecordedAndClearedByTheNextGoodPoll() throws Exception
  {
    BIncomingAccount account = incoming(BStore.imap);
    // A one-second poll rate lets the 1.5 and 1.2 second sleeps each cover at least one automatic
    // poll.
    account.setPollrate(BRelTime.makeSeconds(1));
    account.setPassword(BPassword.make("wrong", null));
    station.start();
    Thread.sleep(1500);
    assertTrue(account.getStatus().isDown());
    assertFalse(account.getLastPollFailure().isNull());
    assertTrue(account.getLastPollFailureCause().contains("AuthenticationFailedException"), account.getLastPollFailureCause());

    // The password is corrected on the authenticator, which the poll uses. The next automatic poll
    // then succeeds, lifts the down status and stamps a success time.
    account.getEmailAuthenticator().set("password", BPassword.make("secret", null));
    Thread.sleep(1200);
    assertFalse(account.getStatus().isDown());
    assertFalse(account.getLastPollSuccess().isNull());
  }
}
