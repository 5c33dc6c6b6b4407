/*
 * Tests that an alarm acknowledger marks an alarm record acknowledged when an email from a station
 * user quotes that record's UUID. Before each test, alarm class Fire gets one record in the alarm
 * database, user ann gets an email address and Fire permissions, and the acknowledger joins the
 * station. One test sends a real reply through GreenMail SMTP and POP3 and lets the incoming
 * account's received link deliver it. The other tests call doReceived directly, so their checks
 * run right after each call.
 */
package javax.baja.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.tridium.email.alarm.BEmailAlarmAcknowledger;

import jakarta.mail.internet.MimeMessage;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.security.BPassword;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailAlarmAcknowledgerTest
  extends EmailTestBase
{
  private final BAlarmService alarms = new BAlarmService();
  private final BUser ann = new BUser();
  private final BEmailAlarmAcknowledger ack = new BEmailAlarmAcknowledger();
  private final BAlarmRecord record = new BAlarmRecord(BUuid.make(), "Fire");

  @BeforeEach
  void addAlarmAndUser() throws Exception
  {
    alarms.add("Fire", new BAlarmClass());
    // try-with-resources closes the connection once the record is appended, so the record is
    // stored before the acknowledger searches the database.
    try (AlarmDbConnection c = alarms.getAlarmDb().getDbConnection(null))
    {
      c.append(record);
    }
    station.getServices().add("AlarmService", alarms);
    BUserService users = new BUserService();
    // The address is stored with capitals while replies come from ann@localhost, so the sender
    // lookup must match regardless of case for these tests to pass.
    ann.setEmail("Ann@Localhost");
    // The refusal test later drops the final W on Fire to show that this permission is needed.
    ann.setPermissions("Fire=rwRW");
    users.add("ann", ann);
    station.getServices().add("UserService", users);
    station.add("ack", ack);
  }

  @Test
  void replyFromTheUserAcknowledgesTheAlarm() throws Exception
  {
    startMail(ServerSetupTest.SMTP_POP3);
    mail.setUser("station@localhost", "station", "secret");
    BIncomingAccount account = incoming(BStore.pop3, mail.getPop3().getPort());
    account.setAccount("station");
    account.setPassword(BPassword.make("secret", null));
    account.link(BIncomingAccount.received, ack, BEmailAlarmAcknowledger.received);
    station.start();

    MimeMessage reply = GreenMailUtil.createTextEmail("station@localhost", "ann@localhost", "Re: Alarm",
      "Seen, on my way.", mail.getSmtp().getServerSetup());
    // Neither the subject nor the body holds the UUID here, so the acknowledger must find it in
    // the In-Reply-To header of the form <alarm.UUID@station>.
    reply.setHeader("In-Reply-To", "<alarm." + record.getUuid() + "@station>");
    GreenMailUtil.sendMimeMessage(reply);
    account.poll();
    // The received action runs after poll returns, so the test waits up to 100 times 50 ms, about
    // five seconds, for the acknowledgement.
    for (int i = 0; i < 100 && !record.isAcknowledged(); i++) Thread.sleep(50);

    assertTrue(record.isAcknowledged());
    assertEquals("ann", record.getUser());
    assertEquals(1, ack.getTotalMessagesReceivedToday());
  }

  @Test
  void findsTheUuidInTheSubjectOrTheBody() throws Exception
  {
    station.start();
    // The UUID follows other words in the subject, and in the second email it sits mid-body, so
    // the search scans text instead of matching whole fields.
    receive("ann@localhost", "Re: Alarm " + record.getUuid(), "ok");
    assertTrue(record.isAcknowledged());

    BAlarmRecord other = new BAlarmRecord(BUuid.make(), "Fire");
    try (AlarmDbConnection c = alarms.getAlarmDb().getDbConnection(null))
    {
      c.append(other);
    }
    receive("ann@localhost", "Re: Alarm", "Alarm " + other.getUuid() + " seen");
    assertTrue(other.isAcknowledged());
  }

  @Test
  void refusalsLeaveTheAlarmOpenAndSayWhy()
  {
    station.start();
    // A disabled acknowledger drops the email without counting it or stamping a failure, unlike
    // the enabled refusals below.
    ack.setEnabled(false);
    receive("ann@localhost", "Re: " + record.getUuid(), "");
    assertTrue(ack.getStatus().isDisabled());
    assertFalse(record.isAcknowledged());
    assertEquals(0, ack.getTotalMessagesReceivedToday());
    assertTrue(ack.getLastFailure().isNull());

    ack.setEnabled(true);
    refused("ann@localhost", "Re: Alarm", "Unable to find UUID in message content.");
    // A fresh UUID is well formed but matches no record, which gives a different cause than a
    // subject with no UUID at all.
    refused("ann@localhost", "Re: " + BUuid.make(), "Unable to find specified record in alarm database.");
    refused("bob@localhost", "Re: " + record.getUuid(), "User not found for 'bob@localhost'.");
    // Fire loses its final W while another class keeps rwRW, so the check uses the record's own
    // alarm class.
    ann.setPermissions("Fire=rwR,Other=rwRW");
    refused("ann@localhost", "Re: " + record.getUuid(), "User 'ann' does not have permissions for alarm class 'Fire'.");
    ann.setEnabled(false);
    refused("ann@localhost", "Re: " + record.getUuid(), "User 'ann' is disabled.");
    // Each of the five refusals made while enabled counts as received; the email seen while
    // disabled does not.
    assertEquals(5, ack.getTotalMessagesReceivedToday());
  }

  /**
   * Each refusal must leave the shared record unacknowledged, set exactly the given cause and
   * stamp a failure time.
   */
  private void refused(String from, String subject, String cause)
  {
    receive(from, subject, "");
    assertFalse(record.isAcknowledged());
    assertEquals(cause, ack.getLastFailureCause());
    assertFalse(ack.getLastFailure().isNull());
  }

  /** Hands the acknowledger an email as its posted invocation does, on this thread. */
  private void receive(String from, String subject, String body)
  {
    BEmail email = new BEmail("station@localhost", subject, body);
    email.setFrom(BEmailAddress.make(from));
    ack.doReceived(email);
  }
}
