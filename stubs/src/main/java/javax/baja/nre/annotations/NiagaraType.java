// Stand-in for the host framework: marks a framework type (read by the host's slot generator).
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraType
{
  AgentOn agent() default @AgentOn(types = {});
}
