// Stand-in for the host framework: an immutable byte array value.
package javax.baja.sys;

import java.util.Base64;

public final class BBlob
  extends BSimple
{
  public static BBlob make(byte[] bytes) { return new BBlob(bytes.clone()); }

  private BBlob(byte[] bytes) { this.bytes = bytes; }

  public byte[] copyBytes() { return bytes.clone(); }

  @Override
  public String encodeToString() { return Base64.getEncoder().encodeToString(bytes); }

  @Override
  public BSimple decodeFromString(String s) { return new BBlob(Base64.getDecoder().decode(s)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBlob.class);

  private final byte[] bytes;
}
