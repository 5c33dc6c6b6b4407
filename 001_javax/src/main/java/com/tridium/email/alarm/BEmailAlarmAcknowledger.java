package com.tridium.email.alarm;

import com.tridium.alarm.ack.BAlarmAcknowledger;

import java.io.IOException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailHeader;
import javax.baja.email.BTextPart;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Receives emails that represent alarm acknowledgements.
 *
 */
@NiagaraType
@NiagaraAction(
  name = "received",
  parameterType = "BEmail",
  defaultValue = "new BEmail()",
  flags = 24
)
public final class BEmailAlarmAcknowledger extends BAlarmAcknowledger {

  ////////////////////////////////////////////////////////////////
// Action "received"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>received</code> action.
   * @see #received(BEmail parameter)
   */
  public static final Action received = newAction(24,new BEmail(), null);

  /**
   * Invoke the <code>received</code> action on this component.
   * @param parameter The parameter value.
   */
  public void received(BEmail parameter) { invoke(received, parameter, null); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAlarmAcknowledger.class);

  ////////////////////////////////////////////////////////////////
// Action Overrides
////////////////////////////////////////////////////////////////
  @Override
  public BIcon getIcon() {
    return icon;
  }

  @Override
  public IFuture post(Action action, BValue arg, Context cx) {
    if (action == received) {
      post(new Invocation(this, action, arg, cx));
      return null;
    }
    else {
      return super.post(action, arg, cx);
    }
  }

  public void doReceived(BEmail email) {
    if (getStatus().isDisabled())
      return;

    if (log.isLoggable(Level.FINE)) {
      log.fine("Processing received email: " + email.getSubject());
    }

    incTotalMessagesReceivedToday();

    // Compile the patterns we will use to find the UUID.

    Pattern uuidPattern;
    Pattern replyToPattern;

    try {
      uuidPattern = Pattern.compile(uuidRegExp);
      replyToPattern = Pattern.compile(replyToRegExp);
    }
    catch (PatternSyntaxException pse) {
      doFail(pse.getMessage());
      return;
    }

    // We try to find the UUID in three places. First in the InReplyTo header
    // then in the subject then in the body. The first place the UUID is found
    // the processing stops.

    BEmailHeader[] replyToHeader = email.getHeaders().getHeader("In-Reply-To");

    Matcher uuidMatcher = uuidPattern.matcher(email.getSubject());
    Matcher replyMatcher = null;
    BUuid uuid;

    if (replyToHeader.length > 0) {
      replyMatcher = replyToPattern.matcher(replyToHeader[0].getValue());
    }

    if ((replyToHeader.length > 0) && replyMatcher.find()) {
      // We have a possible match from the message Id.

      uuid = BUuid.make(replyMatcher.group(2));

    }
    else if (uuidMatcher.find()) {

      // The UUID was found in the subject.

      uuid = BUuid.make(uuidMatcher.group(2));
    }
    else // If we get to this point, we need to search the body of the message.
      if ((email.getBody() instanceof BTextPart) &&
        uuidMatcher.reset(((BTextPart) email.getBody()).getText()).find()) {

        uuid = BUuid.make(uuidMatcher.group(2));
      }
      else {
        log.fine("Unable to find UUID in message content.");
        doFail("Unable to find UUID in message content.");
        return;
      }

    // Now that we have this extracted, we need to be able to read this from
    // the database and be able to get the user object from the email object.

    BAlarmService alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    BAlarmRecord record;

    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null)) {
      record = conn.getRecord(uuid);
    }
    catch (IOException ioe) {
      log.log(Level.SEVERE, "Unable to read alarm record.", ioe);
      doFail("Unable to read alarm record.");
      return;
    }

    if (record == null) {
      log.fine("Unable to find specified record in alarm database.");
      doFail("Unable to find specified record in alarm database.");
      return;
    }

    BAlarmClass alarmClass = alarmService.lookupAlarmClass(record.getAlarmClass());

    // Iterate through our users verifying the email. If we find the email
    // we expect, and it is enabled and has permissions on the alarm class
    // then we will acknowledge the record. For consistency, we fail
    // in all cases where we cannot acknowledge the record.

    BUser user = null;

    BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
    BUser[] users = userService.getChildren(BUser.class);

    for (int i = 0; i < users.length; ++i) {
      if (users[i].getEmail().equalsIgnoreCase(email.getFrom().getAddress())) {
        if (users[i].getEnabled()) {
          if (users[i].getPermissionsFor(alarmClass).hasAdminWrite()) {
            user = users[i];
          }
          else {
            if (log.isLoggable(Level.FINE)) {
              log.fine("User '" + users[i].getUsername() + "' does not have permissions for alarm class '" + alarmClass.getName() + "'.");
            }
            doFail("User '" + users[i].getUsername() + "' does not have permissions for alarm class '" + alarmClass.getName() + "'.");
            return;
          }
        }
        else {
          if (log.isLoggable(Level.FINE)) {
            log.fine("User '" + users[i].getUsername() + "' is disabled.");
          }
          doFail("User '" + users[i].getUsername() + "' is disabled.");
          return;
        }
        break;

      }
    }

    if (user == null) {
      log.fine("User not found for '" + email.getFrom().getAddress() + "'.");
      doFail("User not found for '" + email.getFrom().getAddress() + "'.");
      return;
    }
    else {
      if (log.isLoggable(Level.FINE)) {
        log.fine("Alarm acknowledged by user " + user.getUsername());
      }
    }

    // We are ready to acknowledge the record.

    ackAlarm(uuid, user.getUsername());
  }

  private static final String replyToRegExp = "(alarm\\.)([A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12})";
  private static final String uuidRegExp = "()([A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12})";

  private static final BIcon icon = BIcon.make(BIcon.std("email.png"), BIcon.std("badges/new.png"));
}
