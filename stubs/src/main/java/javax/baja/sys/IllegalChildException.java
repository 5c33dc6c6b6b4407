// Stand-in for the host framework: a child refused by its parent.
package javax.baja.sys;

public class IllegalChildException
  extends LocalizableRuntimeException
{
  public IllegalChildException(String module, String key, Object[] args)
  {
    super(module, key, args);
  }
}
