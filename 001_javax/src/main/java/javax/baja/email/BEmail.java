package javax.baja.email;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BEmail object has a from/to/cc/bcc address, date(time of arrival), subject, body and attachments.
 * 
 * Email can be sent using the send action, which hands it to the BEmailService.send action.
 *
 */
@NiagaraType
@NiagaraProperties(
{
  // Each entry here has a matching slot, getter and setter in the generated section below, and
  // both must list the same names, types and defaults.
  @NiagaraProperty(
    name ="from",
    type ="BEmailAddress",
    defaultValue = "BEmailAddress.DEFAULT"
  ),
  @NiagaraProperty(
    name ="to",
    type ="BEmailAddressList",
    defaultValue = "BEmailAddressList.DEFAULT"
  ),
  @NiagaraProperty(
    name ="cc",
    type ="BEmailAddressList",
    defaultValue = "BEmailAddressList.DEFAULT"
  ),
  @NiagaraProperty(
    name ="bcc",
    type ="BEmailAddressList",
    defaultValue = "BEmailAddressList.DEFAULT"
  ),
  @NiagaraProperty(
    name ="date",
    type ="BAbsTime",
    defaultValue = "BAbsTime.DEFAULT"
  ),
  @NiagaraProperty(
    name = "subject",
    type = "String",
    defaultValue = "new String()"
  ),
  @NiagaraProperty(
    name = "body",
    type = "BEmailPart",
    defaultValue = "new BTextPart()"
  ),
  @NiagaraProperty(
    name = "attachments",
    type = "BEmailPartList",
    defaultValue = "new BEmailPartList()"
  ),
  @NiagaraProperty(
    name = "headers",
    type = "BEmailHeaderList",
    defaultValue = "new BEmailHeaderList()"
  )
}
)
@NiagaraAction(
  name ="send"
)
public class BEmail extends BComponent
{
  // Leaves every property at its slot default: an empty subject, a new text body, and empty
  // attachment and header lists.
  public BEmail()
  {
  }
 
  ////////////////////////////////////////////////////////////////
  // Convenience Constructors
  ////////////////////////////////////////////////////////////////
     
  /**
   * Constructor adds the given string to the To addresses
   */
  public BEmail(String to, String subject, String body)
  {
    // The single string goes through BEmailAddressList.make, so that method's parsing decides what
    // ends up in To. All three convenience constructors leave from, cc, bcc and date at their
    // defaults.
    setTo(BEmailAddressList.make(to));
    setSubject(subject);
    // The body string is always wrapped as a plain text part. Call setBody afterwards for any
    // other kind of part.
    setBody(new BTextPart(body));
  }

  /**
   * Constructor adds BEmailAddress object to To adresses
   */
  public BEmail(BEmailAddress to, String subject, String body)
  {
    setTo(BEmailAddressList.make(to));
    setSubject(subject);
    setBody(new BTextPart(body));
  }

  /**
   * Constructor adds BEmailAddressList adresses to To adresses
   */
  public BEmail(BEmailAddressList to, String subject, String body)
  {
    setTo(to);
    setSubject(subject);
    setBody(new BTextPart(body));
  }
  
  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /**
   * Invoke the {@code send} action.
   * @see #send
   */
  public void send() { invoke(send, null, null); }
  
  // Runs when the send action is invoked. It hands this email to the station's BEmailService by
  // calling that service's send action directly through doInvoke, passing the caller's context
  // along.
  public void doSend(Context cx)
  {
    BEmailService service = (BEmailService)Sys.getService(BEmailService.TYPE);
    service.doInvoke(BEmailService.send, this, cx);  
  }


  /////////////////////// RetryProcess fields/methods

  /**
   * Get the number of time we've attempted to send this email
   */
  int getNumberOfRetries()
  {
    // Package-private, so only the retry logic in this package reads or bumps the count.
    return numberOfRetries;
  }

  /**
   * Increment the numberOfRetries field.
   */
  void incrementNumberOfRetries()
  {
    // This is a plain field increment, not a property set, so no change event fires.
    numberOfRetries++;
  }

  /**
   * Variable used to store the # of times we've attempted to send this
   * email.
   */
  private int numberOfRetries;
  
  /* ------------------------------------------------------------
   * AUTO GENERATED CODE BELOW...DO NOT MODIFY OR REMOVE THIS COMMENT
   * ------------------------------------------------------------ */

//////////////////////////////////////////////////////////////
// Property "from"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code from} property.
   * @see #getFrom
   * @see #setFrom
   */
  public static final Property from = newProperty(0, BEmailAddress.DEFAULT, null);

  /**
   * Get the {@code from} property.
   * @see #from
   */
  public BEmailAddress getFrom() { return (BEmailAddress)get(from); }

  /**
   * Set the {@code from} property.
   * @see #from
   */
  public void setFrom(BEmailAddress v) { set(from, v, null); }

//////////////////////////////////////////////////////////////
// Property "to"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code to} property.
   * @see #getTo
   * @see #setTo
   */
  public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);

  /**
   * Get the {@code to} property.
   * @see #to
   */
  public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }

  /**
   * Set the {@code to} property.
   * @see #to
   */
  public void setTo(BEmailAddressList v) { set(to, v, null); }

//////////////////////////////////////////////////////////////
// Property "cc"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code cc} property.
   * @see #getCc
   * @see #setCc
   */
  public static final Property cc = newProperty(0, BEmailAddressList.DEFAULT, null);

  /**
   * Get the {@code cc} property.
   * @see #cc
   */
  public BEmailAddressList getCc() { return (BEmailAddressList)get(cc); }

  /**
   * Set the {@code cc} property.
   * @see #cc
   */
  public void setCc(BEmailAddressList v) { set(cc, v, null); }

//////////////////////////////////////////////////////////////
// Property "bcc"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code bcc} property.
   * @see #getBcc
   * @see #setBcc
   */
  public static final Property bcc = newProperty(0, BEmailAddressList.DEFAULT, null);

  /**
   * Get the {@code bcc} property.
   * @see #bcc
   */
  public BEmailAddressList getBcc() { return (BEmailAddressList)get(bcc); }

  /**
   * Set the {@code bcc} property.
   * @see #bcc
   */
  public void setBcc(BEmailAddressList v) { set(bcc, v, null); }

//////////////////////////////////////////////////////////////
// Property "date"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code date} property.
   * @see #getDate
   * @see #setDate
   */
  public static final Property date = newProperty(0, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code date} property.
   * @see #date
   */
  public BAbsTime getDate() { return (BAbsTime)get(date); }

  /**
   * Set the {@code date} property.
   * @see #date
   */
  public void setDate(BAbsTime v) { set(date, v, null); }

//////////////////////////////////////////////////////////////
// Property "subject"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code subject} property.
   * @see #getSubject
   * @see #setSubject
   */
  public static final Property subject = newProperty(0, new String(), null);

  /**
   * Get the {@code subject} property.
   * @see #subject
   */
  public String getSubject() { return getString(subject); }

  /**
   * Set the {@code subject} property.
   * @see #subject
   */
  public void setSubject(String v) { setString(subject, v, null); }

//////////////////////////////////////////////////////////////
// Property "body"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code body} property.
   * @see #getBody
   * @see #setBody
   */
  public static final Property body = newProperty(0, new BTextPart(), null);

  /**
   * Get the {@code body} property.
   * @see #body
   */
  public BEmailPart getBody() { return (BEmailPart)get(body); }

  /**
   * Set the {@code body} property.
   * @see #body
   */
  public void setBody(BEmailPart v) { set(body, v, null); }

//////////////////////////////////////////////////////////////
// Property "attachments"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code attachments} property.
   * @see #getAttachments
   * @see #setAttachments
   */
  public static final Property attachments = newProperty(0, new BEmailPartList(), null);

  /**
   * Get the {@code attachments} property.
   * @see #attachments
   */
  public BEmailPartList getAttachments() { return (BEmailPartList)get(attachments); }

  /**
   * Set the {@code attachments} property.
   * @see #attachments
   */
  public void setAttachments(BEmailPartList v) { set(attachments, v, null); }

//////////////////////////////////////////////////////////////
// Property "headers"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code headers} property.
   * @see #getHeaders
   * @see #setHeaders
   */
  public static final Property headers = newProperty(0, new BEmailHeaderList(), null);

  /**
   * Get the {@code headers} property.
   * @see #headers
   */
  public BEmailHeaderList getHeaders() { return (BEmailHeaderList)get(headers); }

  /**
   * Set the {@code headers} property.
   * @see #headers
   */
  public void setHeaders(BEmailHeaderList v) { set(headers, v, null); }

//////////////////////////////////////////////////////////////
// Action "send"
//////////////////////////////////////////////////////////////
 
  /**
   * Slot for the {@code send} action.
   * @see #send()
   */
  public static final Action send = newAction(0, null);

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmail.class);

}
