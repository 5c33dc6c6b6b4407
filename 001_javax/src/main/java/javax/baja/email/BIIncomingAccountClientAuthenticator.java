package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Used in conjunction with {@link BEmailClientAuthenticator} to indicate that an authenticator
 * can be used for incoming email accounts.
 *
 */
@NiagaraType(
)
public interface BIIncomingAccountClientAuthenticator
  extends BInterface
{
  /**
   * Type that incoming accounts report as their target authenticator type; the incoming type
   * config restricts choices to it.
   */
  public static final Type TYPE = Sys.loadType(BIIncomingAccountClientAuthenticator.class);
}
