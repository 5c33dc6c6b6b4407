/*
 * Tests the outgoing account: send queues an email, and the account's poll delivers it over SMTP,
 * either on its timer or when poll is called. Most tests use a GreenMail SMTP server; one uses a
 * small socket server that refuses one recipient. The checks cover moving basic authentication
 * into an authenticator config, MIME parts, recipients and headers, queue and daily limits with
 * their discard counts, and the midnight reset ticket. They also cover queueing while disabled,
 * retries, status and the poller lifecycle, SSL and StartTLS exclusion, allowed authenticator
 * types and building BEmailRead values. Two helpers read private fields by reflection.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.tridium.email.BBasicEmailClientAuthenticator;
import com.tridium.email.BNoAuthEmailClientAuthenticator;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.util.Lexicon;
import javax.mail.AuthenticationFailedException;

import org.junit.jupiter.api.Test;

class OutgoingAccountTest
  extends EmailTestBase
{
  /**
   * Holds the localized discard causes that the tests compare against.
   */
  private static final Lexicon LEX = Lexicon.make("email");

  private BOutgoingAccount smtpAccount()
  {
    return outgoing(startMail(ServerSetupTest.SMTP).getSmtp().getPort());
  }

  @Test
  void emailIsSentByTheAccountsPoll() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    account.setPollrate(BRelTime.makeSeconds(1));
    station.start();

    // Calling send on the email itself lands it in this account's queue, as the next check shows;
    // the one-second poll then delivers it.
    new BEmail("ann@localhost", "Boiler alarm", "The boiler is down.").send();
    assertEquals(1, account.getQueueSize());
    assertTrue(mail.waitForIncomingEmail(5000, 1));
    MimeMessage received = mail.getReceivedMessages()[0];
    assertEquals("Boiler alarm", received.getSubject());
    assertEquals("The boiler is down.", GreenMailUtil.getBody(received));
    // The sender is the account's reply-to address, and the regex strips any display name and
    // angle brackets.
    assertEquals("station@localhost", received.getFrom()[0].toString().replaceAll(".*<|>", ""));
    // The counters update after GreenMail already has the message, so the test waits briefly
    // before reading them.
    Thread.sleep(200);
    assertEquals(1, account.getNumberSent());
    assertEquals(0, account.getQueueSize());
  }

  @Test
  void basicAuthenticatorIsMigratedOnceAndTheServerChecksItsPassword() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    mail.setUser("ann@localhost", "ann", "secret");
    // These are account-level settings; at start they move into a basic authenticator, which
    // leaves account empty and useAuthentication false.
    account.setUseAuthentication(true);
    account.setAccount("ann");
    account.setPassword(BPassword.make("secret", null));
    station.start();

    assertEquals(BBasicEmailClientAuthenticator.TYPE, account.getEmailAuthenticator().getTypeSpec().getResolvedType());
    assertEquals("", account.getAccount());
    assertFalse(account.getUseAuthentication());
    // Once migrated, the old password slot is hidden and the authenticator config is visible.
    assertTrue((account.getFlags(BEmailAccount.password) & Flags.HIDDEN) != 0);
    assertTrue((account.getFlags(BEmailAccount.emailAuthenticator) & Flags.HIDDEN) == 0);
    // After a restart the basic authenticator is still in place, so migration doesn't run a second
    // time.
    account.stop();
    account.start();
    assertEquals(BBasicEmailClientAuthenticator.TYPE, account.getEmailAuthenticator().getTypeSpec().getResolvedType());

    account.send(new BEmail("ann@localhost", "a", "b"));
    account.poll();
    assertEquals(1, mail.getReceivedMessages().length);

    // A wrong password on the authenticator makes the poll throw, and the failed email stays
    // queued.
    account.getEmailAuthenticator().set("password", BPassword.make("wrong", null));
    account.send(new BEmail("ann@localhost", "c", "d"));
    assertThrows(AuthenticationFailedException.class, account::poll);
    assertEquals(1, account.getQueueSize());
  }

  @Test
  void partsRecipientsAndHeadersAreSent() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    station.start();
    BEmail email = new BEmail("ann@localhost", "Report", "See the attachments.");
    email.setCc(BEmailAddressList.make("bob@localhost"));
    email.setBcc(BEmailAddressList.make("Carl <carl@localhost>"));
    email.getAttachments().add(null, new BTextPart("notes.txt", "a note"));
    email.getAttachments().add(null, new BBlobPart("data.bin", BBlob.make(new byte[] { 1, 2, 3 })));
    email.getHeaders().addHeader("X-Site", "North");
    email.getHeaders().addHeader("Message-ID", "alarm.1234");
    account.send(email);
    account.poll();

    MimeMessage[] received = mail.getReceivedMessages();
    // GreenMail stores one copy per recipient, so To, Cc and Bcc give three messages, and the
    // delivered header omits Bcc.
    assertEquals(3, received.length);
    MimeMessage m = received[0];
    assertEquals("bob@localhost", m.getRecipients(RecipientType.CC)[0].toString());
    assertNull(m.getRecipients(RecipientType.BCC));
    assertEquals("North", m.getHeader("X-Site")[0]);
    // The given Message-ID is kept as a prefix inside angle brackets and extended after a dot.
    assertTrue(m.getMessageID().startsWith("<alarm.1234."));
    MimeMultipart parts = (MimeMultipart)m.getContent();
    // The body comes first, then the attachments in the order they were added.
    assertEquals(3, parts.getCount());
    assertEquals("See the attachments.", parts.getBodyPart(0).getContent());
    assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
    assertEquals("a note", parts.getBodyPart(1).getContent());
    assertEquals("data.bin", parts.getBodyPart(2).getFileName());
    assertEquals(3, parts.getBodyPart(2).getInputStream().readAllBytes().length);
  }

  @Test
  void queueLimitsDiscardAndCount() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    // With a maximum of 2, the third send is discarded at once and counted with the queueFull
    // cause.
    account.setMaxQueueSize(2);
    station.start();
    for (int i = 0; i < 3; i++) account.send(new BEmail("ann@localhost", "s" + i, "b"));
    assertEquals(2, account.getQueueSize());
    assertEquals(1, account.getNumberDiscarded());
    assertEquals(LEX.getText("email.outgoingAccount.discardEmail.queueFull"), account.getLastDiscardCause());
    assertFalse(account.getLastDiscard().isNull());

    // A daily limit of 1 lets the poll send one email and discard the other: sent 1, discarded 2,
    // queue empty.
    account.setMaxSendablePerDay(1);
    account.poll();
    assertEquals(1, account.getNumberSent());
    assertEquals(2, account.getNumberDiscarded());
    assertEquals(0, account.getQueueSize());
    assertEquals(LEX.getText("email.outgoingAccount.exceedsMaxSendablePerDay"), account.getLastDiscardCause());

    // s3 queues while the limit is 2. After the limit drops to 1, which the day's single send
    // already meets, sending s4 clears the queue. Both s3 and s4 count, raising discards from 2 to
    // 4 with the queueCleared cause.
    account.setMaxSendablePerDay(2);
    account.send(new BEmail("ann@localhost", "s3", "b"));
    account.setMaxSendablePerDay(1);
    account.send(new BEmail("ann@localhost", "s4", "b"));
    assertEquals(4, account.getNumberDiscarded());
    assertEquals(0, account.getQueueSize());
    assertEquals(LEX.getText("email.outgoingAccount.queueCleared"), account.getLastDiscardCause());

    // Resetting zeroes both the sent and the discarded counters.
    account.resetNumberSent();
    assertEquals(0, account.getNumberSent());
    assertEquals(0, account.getNumberDiscarded());
    account.send(new BEmail("ann@localhost", "s5", "b"));
    // Clearing the queue by hand counts the queued email as discarded; only the one email sent
    // earlier ever reached the server.
    account.clearQueue();
    assertEquals(1, account.getNumberDiscarded());
    assertEquals(0, account.getQueueSize());
    assertEquals(1, mail.getReceivedMessages().length);
  }

  @Test
  void resetOfNumberSentIsScheduledForMidnight() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    station.start();
    // After start, the reset ticket points at the next local midnight, and a manual reset
    // schedules that same time again.
    BAbsTime midnight = BAbsTime.now().nextDay().timeOfDay(0, 0, 0, 0);
    assertEquals(midnight.getMillis(), ticket(account).getTime().getMillis());
    account.resetNumberSent();
    assertEquals(midnight.getMillis(), ticket(account).getTime().getMillis());
  }

  private static Clock.Ticket ticket(BOutgoingAccount account) throws Exception
  {
    Field f = BOutgoingAccount.class.getDeclaredField("ticket");
    f.setAccessible(true);
    return (Clock.Ticket)f.get(account);
  }

  @Test
  void disabledAccountQueuesOnlyWhenAllowed() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    account.setEnabled(false);
    station.start();
    // A disabled account drops the email with the queueDisabled cause unless disabled queueing is
    // allowed.
    account.send(new BEmail("ann@localhost", "s", "b"));
    assertEquals(0, account.getQueueSize());
    assertEquals(LEX.getText("email.outgoingAccount.discardEmail.queueDisabled"), account.getLastDiscardCause());
    account.setAllowDisabledQueueing(true);
    account.send(new BEmail("ann@localhost", "s", "b"));
    assertEquals(1, account.getQueueSize());
  }

  @Test
  void failedSendIsRetriedThenDiscardedAndRefusedRecipientsAreDiscardedAtOnce() throws Exception
  {
    try (ServerSocket server = new ServerSocket(0))
    {
      // The server runs on a daemon thread so that a blocked accept can't keep the JVM running.
      Thread smtp = new Thread(() -> refuseNobody(server));
      smtp.setDaemon(true);
      smtp.start();
      BOutgoingAccount account = outgoing(server.getLocalPort());
      station.start();
      BEmail badType = new BEmail("ann@localhost", "s", "b");
      // This body's type, given as text, makes every attempt fail, so the email is retried up to
      // the limit and then discarded.
      badType.setBody(new BTextPart("", "b", "text"));
      account.send(badType);
      // The server answers 550 to this recipient, and the email is discarded without retries.
      account.send(new BEmail("nobody@localhost", "s", "b"));
      account.poll();
      assertEquals(2, account.getNumberDiscarded());
      assertEquals(0, account.getQueueSize());
      // The count of MAIL commands in this one poll is the retry limit plus two, showing that only
      // the bad-type email is retried.
      assertEquals(BEmailService.MAX_NUMBER_OF_RETRIES_BEFORE_DISCARD + 2, mailCommands);
      assertTrue(account.getLastDiscardCause().contains(LEX.getText("email.outgoingAccount.maxRetryLimitReached")));
    }
  }

  /**
   * volatile because the server thread writes it and the test thread reads it.
   */
  private volatile int mailCommands;

  /**
   * A minimal SMTP server that refuses the recipient nobody and takes the rest.
   */
  private void refuseNobody(ServerSocket server)
  {
    try (Socket s = server.accept();
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
         PrintWriter out = new PrintWriter(s.getOutputStream(), true))
    {
      out.print("220 test\r\n");
      out.flush();
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        // Upper-casing lets the checks match regardless of how the client cases its commands and
        // addresses.
        String command = line.toUpperCase();
        if (command.startsWith("MAIL")) mailCommands++;
        // Each client line gets one reply: 550 for any line naming NOBODY, 354 for DATA, 221 for
        // QUIT and 250 for everything else.
        out.print(command.contains("<NOBODY@") ? "550 refused\r\n" : command.startsWith("DATA") ? "354 go\r\n"
          : command.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
        out.flush();
      }
    }
    catch (Exception e)
    {
      // the account closed the connection
    }
  }

  @Test
  void statusFollowsEnabledAndServiceAndDrivesThePoller() throws Exception
  {
    BOutgoingAccount account = smtpAccount();
    station.start();
    // A running, enabled account has a poller. Disabling the account, faulting or disabling the
    // service, or stopping the station removes the poller, and undoing the change brings it back.
    assertNotNull(poller(account));
    account.setEnabled(false);
    assertTrue(account.getStatus().isDisabled());
    assertNull(poller(account));
    account.setEnabled(true);
    assertNotNull(poller(account));

    // configFail puts the service in fault, and the account's status follows it.
    service.configFail("no licence", false);
    assertTrue(account.getStatus().isFault());
    assertNull(poller(account));
    service.configOk();
    service.setEnabled(false);
    assertTrue(account.getStatus().isDisabled());
    service.setEnabled(true);
    assertNotNull(poller(account));
    station.stop();
    assertNull(poller(account));
    station.start();
    assertNotNull(poller(account));
  }

  private static Object poller(BEmailAccount account) throws Exception
  {
    // The field is declared on BEmailAccount, so the lookup uses that class and not the subclass.
    Field f = BEmailAccount.class.getDeclaredField("poller");
    f.setAccessible(true);
    return f.get(account);
  }

  @Test
  void sslAndStartTlsTurnEachOtherOff()
  {
    BOutgoingAccount account = smtpAccount();
    station.start();
    account.setUseSsl(true);
    // Turning either option on turns the other off, and turning SSL off leaves StartTLS off.
    account.setUseStartTls(true);
    assertFalse(account.getUseSsl());
    account.setUseSsl(true);
    assertFalse(account.getUseStartTls());
    account.setUseSsl(false);
    assertFalse(account.getUseStartTls());
  }

  @Test
  void authenticatorConfigTakesOnlyTheAccountsKinds()
  {
    BIncomingAccount incoming = new BIncomingAccount();
    service.add("incoming", incoming);
    BOutgoingAccount outgoing = smtpAccount();
    station.start();

    BEmailAuthenticatorTypeConfig config = incoming.getEmailAuthenticator();
    // The incoming config refuses the no-auth type and keeps basic, and a second config can't be
    // added; the outgoing config accepts both basic and no-auth.
    assertThrows(LocalizableRuntimeException.class, () -> config.setTypeSpec(BNoAuthEmailClientAuthenticator.TYPE.getTypeSpec()));
    assertEquals(BBasicEmailClientAuthenticator.TYPE, config.getTypeSpec().getResolvedType());
    assertThrows(IllegalChildException.class, () -> incoming.add("second", new BIncomingAccountClientAuthenticatorTypeConfig()));
    assertNull(incoming.getProperty("second"));
    outgoing.getEmailAuthenticator().setTypeSpec(BBasicEmailClientAuthenticator.TYPE.getTypeSpec());
    outgoing.getEmailAuthenticator().setTypeSpec(BNoAuthEmailClientAuthenticator.TYPE.getTypeSpec());
  }

  @Test
  void emailReadIsMadeByOrdinalOrTag()
  {
    // Values are built from ordinals 101 and 102 or from tag names, and unreadEmail reports a read
    // count of 100.
    assertEquals(BEmailRead.unreadEmail, BEmailRead.make(101));
    assertEquals(BEmailRead.allEmail, BEmailRead.make(102));
    assertEquals(BEmailRead.allEmail, BEmailRead.make("allEmail"));
    assertEquals(100, BEmailRead.make("unreadEmail").getEmailReadCount());
  }
}
