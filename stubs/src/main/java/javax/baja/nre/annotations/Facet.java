// Stand-in for the host framework: a slot facet, as an expression or as a name and value.
package javax.baja.nre.annotations;

public @interface Facet
{
  String name() default "";
  String value();
}
