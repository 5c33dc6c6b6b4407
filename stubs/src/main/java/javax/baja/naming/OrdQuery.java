// Stand-in for the host framework: one scheme:body query of an ord.
package javax.baja.naming;

public interface OrdQuery
{
  String getScheme();

  String getBody();
}
