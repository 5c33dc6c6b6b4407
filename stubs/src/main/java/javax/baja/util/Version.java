// Stand-in for the host framework: a version number.
package javax.baja.util;

public final class Version
{
}
