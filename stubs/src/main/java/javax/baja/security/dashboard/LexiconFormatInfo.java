// Stand-in for the host framework: a lexicon key of a type's module with its format arguments.
package javax.baja.security.dashboard;

import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class LexiconFormatInfo
{
  public static LexiconFormatInfo make(Type type, String key, Object... args)
  {
    return new LexiconFormatInfo(type.getModuleName(), key, args);
  }

  private LexiconFormatInfo(String module, String key, Object[] args)
  {
    this.module = module;
    this.key = key;
    this.args = args;
  }

  public String getKey() { return key; }

  public Object[] getArgs() { return args; }

  public String format(Context cx) { return Lexicon.make(module).getText(key, args.length == 0 ? null : args); }

  private final String module;
  private final String key;
  private final Object[] args;
}
