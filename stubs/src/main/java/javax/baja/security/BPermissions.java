// Stand-in for the host framework: a set of permissions, written as letters: r/w operator
// read/write, R/W admin read/write.
package javax.baja.security;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissions
  extends BSimple
{
  public static final BPermissions none = new BPermissions("");

  public static BPermissions make(String letters) { return new BPermissions(letters); }

  private BPermissions(String letters) { this.letters = letters; }

  public boolean hasAdminWrite() { return letters.contains("W"); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissions.class);

  private final String letters;
}
