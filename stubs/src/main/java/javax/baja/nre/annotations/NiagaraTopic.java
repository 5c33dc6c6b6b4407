// Stand-in for the host framework: declares a topic slot (read by the host's slot generator).
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NiagaraTopic
{
  String name();
  String eventType() default "";
}
