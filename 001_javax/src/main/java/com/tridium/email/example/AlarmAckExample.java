package com.tridium.email.example;

import com.tridium.email.alarm.BEmailAlarmAcknowledger;

import java.util.Properties;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.email.BEmailService;
import javax.baja.email.BIncomingAccount;
import javax.baja.email.BStore;
import javax.baja.security.BPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BUuid;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Does the station's part for acknowledging alarms by reply: an alarm service with one open alarm
 * of the alarm class Fire, a user service with the user ann (email ann@localhost, admin write on
 * Fire), an email service with an incoming account built from the settings email.host, email.port,
 * email.user, email.password and email.store (pop3 or imap), and an email alarm acknowledger linked
 * to the account's received topic; started. Then it sends ann's reply to the account's mailbox
 * (email.user@email.host) over SMTP on email.smtpPort, with the alarm's uuid where the argument
 * says (inReplyTo, subject or body), and prints the alarm before and after the account's poll.
 */
public final class AlarmAckExample
{
  public static void main(String[] args) throws Exception
  {
    String host = System.getProperty("email.host", "localhost");
    String user = System.getProperty("email.user", "user");
    String where = args.length > 0 ? args[0] : "inReplyTo";

    BAlarmService alarms = new BAlarmService();
    alarms.add("Fire", new BAlarmClass());
    BAlarmRecord alarm = new BAlarmRecord(BUuid.make(), "Fire");
    try (AlarmDbConnection conn = alarms.getAlarmDb().getDbConnection(null))
    {
      conn.append(alarm);
    }
    BUser ann = new BUser();
    ann.setEmail("ann@localhost");
    ann.setPermissions("Fire=rwRW");
    BUserService users = new BUserService();
    users.add("ann", ann);

    BIncomingAccount account = new BIncomingAccount();
    account.setHostname(host);
    account.setPort(Integer.getInteger("email.port", 3110));
    account.setStore((BStore)BStore.pop3.getRange().get(System.getProperty("email.store", "pop3")));
    account.setAccount(user);
    account.setPassword(BPassword.make(System.getProperty("email.password", "secret"), null));
    account.setPollrate(BRelTime.makeSeconds(1));
    BEmailService service = new BEmailService();
    service.add("incoming", account);
    BEmailAlarmAcknowledger acknowledger = new BEmailAlarmAcknowledger();
    account.link(BIncomingAccount.received, acknowledger, BEmailAlarmAcknowledger.received);

    BStation station = new BStation();
    station.getServices().add("AlarmService", alarms);
    station.getServices().add("UserService", users);
    station.getServices().add("EmailService", service);
    station.add("EmailAlarmAcknowledger", acknowledger);
    station.start();
    System.out.println("before: " + state(alarm));

    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", System.getProperty("email.smtpPort", "3025"));
    MimeMessage reply = new MimeMessage(Session.getInstance(props));
    reply.setFrom(new InternetAddress("ann@localhost"));
    reply.setRecipient(Message.RecipientType.TO, new InternetAddress(user + "@" + host));
    reply.setSubject("Re: Alarm" + (where.equals("subject") ? " " + alarm.getUuid() : ""));
    reply.setText("Seen, on my way." + (where.equals("body") ? " " + alarm.getUuid() : ""));
    if (where.equals("inReplyTo")) reply.setHeader("In-Reply-To", "<alarm." + alarm.getUuid() + "@station>");
    Transport.send(reply);
    System.out.println("sent reply from ann@localhost, uuid in " + where);

    for (int i = 0; i < 100 && !alarm.isAcknowledged() && acknowledger.getLastFailure().isNull(); i++) Thread.sleep(100);
    System.out.println("after: " + state(alarm));
    System.out.println("acknowledger: messagesToday=" + acknowledger.getTotalMessagesReceivedToday()
      + " lastFailureCause='" + acknowledger.getLastFailureCause() + "'");
    System.exit(0);
  }

  private static String state(BAlarmRecord alarm)
  {
    return "alarm " + alarm.getUuid() + " class=" + alarm.getAlarmClass() + " acknowledged="
      + alarm.isAcknowledged() + " ackTime=" + alarm.getAckTime() + " user='" + alarm.getUser() + "'";
  }
}
