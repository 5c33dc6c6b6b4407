// Stand-in for the host framework: an exception whose message is a module's lexicon text.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException
  extends BajaRuntimeException
  implements Localizable
{
  public LocalizableRuntimeException(String module, String key)
  {
    this(module, key, null);
  }

  public LocalizableRuntimeException(String module, String key, Object[] args)
  {
    super(Lexicon.make(module).getText(key, args));
  }

  @Override
  public String toString(Context cx) { return getMessage(); }
}
