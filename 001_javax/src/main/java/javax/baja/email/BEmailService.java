package javax.baja.email;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's email service. Its email accounts live under it; the send action hands an email
 * to its outgoing account.
 */
@NiagaraType
@NiagaraAction(
  name = "send",
  parameterType = "BEmail",
  defaultValue = "new BEmail()"
)
public class BEmailService
  extends BAbstractService
{
//////////////////////////////////////////////////////////////
// Action "send"
//////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code send} action.
   * @see #send(BEmail parameter)
   */
  public static final Action send = newAction(0, new BEmail(), null);

  /**
   * Invoke the {@code send} action.
   * @see #send
   */
  public void send(BEmail parameter) { invoke(send, parameter, null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailService.class);

/* ------------------------------------------------------------
 * ------------ ACTIONS --------------------
 * ------------------------------------------------------------ */

  /**
   * Hands the email to the send action of the first outgoing account under this service.
   */
  public void doSend(BEmail email, Context cx)
  {
    BOutgoingAccount[] accounts = getChildren(BOutgoingAccount.class);
    if (accounts.length == 0) throw new IllegalStateException("The email service has no outgoing account");
    accounts[0].invoke(BOutgoingAccount.send, email, cx);
  }

/* ------------------------------------------------------------
 * ------------ STATUS --------------------
 * ------------------------------------------------------------ */

  @Override
  public void started() throws Exception
  {
    super.started();
    updateAccounts();
  }

  @Override
  public void changed(Property property, Context cx)
  {
    super.changed(property, cx);
    if (isRunning() && property == status) updateAccounts();
  }

  /**
   * The running accounts take the service's status into their own.
   */
  private void updateAccounts()
  {
    for (BEmailAccount account : getChildren(BEmailAccount.class))
    {
      if (account.isRunning()) account.updateStatus();
    }
  }

  public static final Logger log = Logger.getLogger("email");

  /**
   * The number of failed sends after which an email is discarded.
   */
  public static final Integer MAX_NUMBER_OF_RETRIES_BEFORE_DISCARD = 3;
}
