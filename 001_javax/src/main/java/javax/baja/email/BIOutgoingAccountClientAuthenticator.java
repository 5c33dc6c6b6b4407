package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used in conjunction with {@link BEmailClientAuthenticator} to indicate that an authenticator
 * can be used for outgoing email accounts.
 *
 */
@NiagaraType(
)
public interface BIOutgoingAccountClientAuthenticator
  extends BInterface
{
  /**
   * Type that the outgoing type config restricts authenticator choices to; implementers become
   * usable by outgoing accounts.
   */
  public static final Type TYPE = Sys.loadType(BIOutgoingAccountClientAuthenticator.class);
}
