// Stand-in for the host framework: what approves host exemptions.
package javax.baja.nre.security;

public interface ExemptionApprover
{
}
