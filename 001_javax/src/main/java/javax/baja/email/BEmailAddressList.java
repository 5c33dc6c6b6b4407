/*
 * Keeps an ordered array of BEmailAddress values as an immutable simple value. make parses
 * comma-separated text with InternetAddress.parse, and toString joins each address's text with a
 * comma and a space. The array is cloned on the way in and on the way out, so callers cannot
 * change a list.
 */
package javax.baja.email;

import java.util.Arrays;
import java.util.StringJoiner;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * An ordered list of email addresses.
 */
@NiagaraType
public final class BEmailAddressList
  extends BSimple
{
  public static final BEmailAddressList DEFAULT = new BEmailAddressList(new BEmailAddress[0]);

  /**
   * Parses a comma separated list, such as {@code ann@example.com, Bob <bob@example.com>}.
   */
  public static BEmailAddressList make(String list)
  {
    try
    {
      InternetAddress[] parsed = InternetAddress.parse(list);
      BEmailAddress[] addresses = new BEmailAddress[parsed.length];
      for (int i = 0; i < parsed.length; i++)
      {
        // A missing personal name becomes an empty string, which is the form BEmailAddress
        // expects.
        String personal = parsed[i].getPersonal();
        addresses[i] = BEmailAddress.make(parsed[i].getAddress(), personal == null ? "" : personal);
      }
      return make(addresses);
    }
    catch (AddressException e)
    {
      // Parse failures become an unchecked exception that carries the input text.
      throw new BajaRuntimeException("Invalid email address list: " + list, e);
    }
  }

  public static BEmailAddressList make(BEmailAddress address)
  {
    return make(new BEmailAddress[] { address });
  }

  public static BEmailAddressList make(BEmailAddress[] addresses)
  {
    // Cloned so later writes to the caller's array leave this value unchanged.
    return new BEmailAddressList(addresses.clone());
  }

  private BEmailAddressList(BEmailAddress[] addresses)
  {
    this.addresses = addresses;
  }

  public BEmailAddress[] getAddresses() { return addresses.clone(); }

  @Override
  public boolean equals(Object o)
  {
    // Equal only when both lists hold the same addresses in the same order.
    return o instanceof BEmailAddressList && Arrays.equals(((BEmailAddressList)o).addresses, addresses);
  }

  @Override
  public int hashCode() { return Arrays.hashCode(addresses); }

  @Override
  public String toString()
  {
    StringJoiner j = new StringJoiner(", ");
    for (BEmailAddress a : addresses) j.add(a.toString());
    return j.toString();
  }

  @Override
  public BSimple decodeFromString(String s)
  {
    // Empty text decodes to DEFAULT without parsing; any other text goes through make, which
    // throws if the text is invalid.
    return s.isEmpty() ? DEFAULT : make(s);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddressList.class);

  private final BEmailAddress[] addresses;
}
