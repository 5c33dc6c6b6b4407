// Stand-in for the host framework: marks a method callable by remote procedure call.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NiagaraRpc
{
  String permissions();
  Transport[] transports();
}
