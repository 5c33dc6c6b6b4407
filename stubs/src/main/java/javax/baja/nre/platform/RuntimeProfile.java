// Stand-in for the host framework: a runtime profile a module part is built for.
package javax.baja.nre.platform;

public enum RuntimeProfile
{
}
