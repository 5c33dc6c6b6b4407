// Stand-in for the host framework: a universally unique id.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Decoding is not overridden, so decodeFromString throws, unlike the framework, which parses the
 * id's text.
 */
public final class BUuid
  extends BSimple
{
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  public static BUuid make(String s) { return new BUuid(UUID.fromString(s)); }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  @Override
  public boolean equals(Object o) { return o instanceof BUuid && ((BUuid)o).uuid.equals(uuid); }

  @Override
  public int hashCode() { return uuid.hashCode(); }

  @Override
  public String toString() { return uuid.toString(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;
}
