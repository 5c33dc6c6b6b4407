/*
 * Frozen enum with two entries, unreadEmail and allEmail, each carrying a count beside its
 * ordinal. make looks an entry up by ordinal or by tag through the enum's range, and
 * getEmailReadCount returns the carried count.
 */
package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BEmailRead enum has either UNREADEMAIL or ALLEMAIL for the status of the message.
 */
@NiagaraType
public final class BEmailRead
  extends BFrozenEnum
{
  /**
   * These are the counts carried by the entries, not their ordinals: unreadEmail holds UNREADEMAIL
   * and allEmail holds ALLEMAIL.
   */
  public static final int UNREADEMAIL = 100;
  public static final int ALLEMAIL    = 0;
 
  private int emailCount = 0;
  
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////
  public static final  BEmailRead  unreadEmail  = new BEmailRead(UNREADEMAIL, 101);
  public static final  BEmailRead  allEmail     = new BEmailRead(ALLEMAIL, 102);
  
  public static final  BEmailRead  DEFAULT     = unreadEmail;
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailRead.class);

  
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static BEmailRead make(int ordinal)
  {
    // Looks up by ordinal, so make(101) gives unreadEmail (count 100) and make(102) gives allEmail
    // (count 0).
    return (BEmailRead) unreadEmail.getRange().get(ordinal, false);
  }

  public static BEmailRead make(String emailRead)
  {
    return (BEmailRead) unreadEmail.getRange().get(emailRead);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BEmailRead(int emailcount, int ordinal)
  {
    super(ordinal);
    // The count is kept apart from the ordinal passed to BFrozenEnum.
    emailCount = emailcount;
  }
  
  public int getEmailReadCount()
  {
    return emailCount;
  }
}
