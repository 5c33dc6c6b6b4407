// Stand-in for the host framework: the types an agent type serves.
package javax.baja.nre.annotations;

public @interface AgentOn
{
  String[] types();
}
