// Stand-in for the host framework: an object with a status.
package javax.baja.status;

public interface BIStatus
{
}
