// Stand-in for the host framework: an object with a text from a lexicon.
package javax.baja.sys;

public interface Localizable
{
  String toString(Context cx);
}
