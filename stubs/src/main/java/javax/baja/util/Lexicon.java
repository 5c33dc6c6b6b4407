// Stand-in for the host framework: a module's texts, read from the properties resource
// lexicon/<module>.properties.
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches a module's texts from one properties file with no language choice, unlike the framework's
 * localized lexicons.
 */
public final class Lexicon
{
  public static Lexicon make(String module)
  {
    return LEXICONS.computeIfAbsent(module, Lexicon::new);
  }

  private Lexicon(String module)
  {
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream("lexicon/" + module + ".properties"))
    {
      if (in != null) texts.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** A missing key gives the key itself. */
  public String getText(String key) { return texts.getProperty(key, key); }

  public String getText(String key, Object[] args)
  {
    return args == null ? getText(key) : MessageFormat.format(getText(key), args);
  }

  private static final Map<String, Lexicon> LEXICONS = new ConcurrentHashMap<>();
  private final Properties texts = new Properties();
}
