/*
 * Holds an address and a personal name as an immutable simple value. Equality uses both strings,
 * and toString and decodeFromString convert to and from text through InternetAddress and
 * BEmailAddressList.
 */
package javax.baja.email;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.internet.InternetAddress;

/**
 * An email address with its personal name, such as {@code Ann Smith <ann@example.com>}.
 */
@NiagaraType
public final class BEmailAddress
  extends BSimple
{
  public static BEmailAddress make(String address, String personal)
  {
    return new BEmailAddress(address, personal);
  }

  public static BEmailAddress make(String address)
  {
    // Stores an empty personal name, which toString treats as no name at all.
    return new BEmailAddress(address, "");
  }

  public static final BEmailAddress DEFAULT = make("");

  private BEmailAddress(String address, String personal)
  {
    this.address = address;
    this.personal = personal;
  }

  public String getAddress() { return address; }

  public String getPersonal() { return personal; }

  @Override
  public boolean equals(Object o)
  {
    // Both strings are compared exactly, so one address paired with two different personal names
    // gives two unequal values.
    return o instanceof BEmailAddress && ((BEmailAddress)o).address.equals(address) && ((BEmailAddress)o).personal.equals(personal);
  }

  @Override
  public int hashCode() { return Objects.hash(address, personal); }

  @Override
  public String toString()
  {
    try
    {
      return personal.isEmpty() ? address : new InternetAddress(address, personal, "UTF-8").toUnicodeString();
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Decodes an address in the form of {@link #toString()}.
   */
  @Override
  public BSimple decodeFromString(String s)
  {
    BEmailAddress[] parsed = BEmailAddressList.make(s).getAddresses();
    // When parsing finds no address the result is DEFAULT; of several addresses only the first is
    // kept.
    return parsed.length == 0 ? DEFAULT : parsed[0];
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAddress.class);

  private final String address;
  private final String personal;
}
