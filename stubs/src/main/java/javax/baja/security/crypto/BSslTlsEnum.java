// Stand-in for the host framework: the minimum SSL/TLS protocol choices; tlsv1_2 (4) is the
// default and the older choices lie below it.
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSslTlsEnum
  extends BFrozenEnum
{
  public static final BSslTlsEnum sslv3 = new BSslTlsEnum(1);
  public static final BSslTlsEnum tlsv1 = new BSslTlsEnum(2);
  public static final BSslTlsEnum tlsv1_1 = new BSslTlsEnum(3);
  public static final BSslTlsEnum tlsv1_2 = new BSslTlsEnum(4);
  public static final BSslTlsEnum tlsv1_3 = new BSslTlsEnum(5);

  private BSslTlsEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);
}
