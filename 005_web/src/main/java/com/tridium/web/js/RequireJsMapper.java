package com.tridium.web.js;

import com.tridium.nre.BiConsumerWithException;
import com.tridium.web.RequireJsUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.web.WebDev;

/**
 * This class maps module identifiers between the requirejs namespace and the path on disk.
 * <p>
 * Without an explicit mapping, a path is mapped to the module id nmodule/ followed by the path with its
 * module prefix and .js or .css extension removed.
 * <p>
 * The mapper supports both mapping requirejs ids to paths and reverse mapping of paths to requirejs identifiers.
 * <p>
 * You can support webdev by providing two paths for a module.  The minified module is used when webdev is off, and the
 * unminified module is used when webdev is turned on.  You can also map whole prefix paths, so for example axui/* points to
 * modules/axui/* in both directions.
 */
public class RequireJsMapper
{
  /**
   * Anchored at the end and case-insensitive, so only a trailing extension goes: "nmodule/a/b.JS"
   * becomes "nmodule/a/b".
   */
  private static final Pattern JS_CSS_PATTERN = Pattern.compile("\\.(js|css)$", Pattern.CASE_INSENSITIVE);

  public static class RequireJsMapperBuilder
  {
    public RequireJsMapperBuilder directMapping(String rjsId, String path)
    {
      // The function ignores its argument and always yields the fixed path.
      rjsToPathMap.put(rjsId, r -> path);
      // Reverse lookup hits only the exact path, compared after the module prefix is stripped.
      pathToRjsMap.put(path::equals, p -> rjsId);
      return this;
    }

    public RequireJsMapperBuilder prefixMapping(String rjsPrefix, String directory)
    {
      // For example, prefix "axui" with directory "modules/axui" turns id "axui/x" into
      // "modules/axui/x".
      rjsToPathMap.put(rjsPrefix, replacePrefix(rjsPrefix, directory));
      // Reverse direction: any path starting with the directory has that directory swapped back
      // for the id prefix.
      pathToRjsMap.put(startsWith(directory), replacePrefix(directory, rjsPrefix));
      return this;
    }

    /**
     * This maps the webdev module to a path.
     *
     * @param rjsId the webdev rjs module id
     * @param unminified the unminified path (used by webdev)
     * @param minified the minified path (used if webdev is off)
     * @param webdev the name of the webdev setting that decides which path is used
     */
    public RequireJsMapperBuilder webdevMapping(String rjsId, String unminified, String minified, String webdev)
    {
      // The webdev setting is read on every lookup, not at build time, so toggling it takes effect
      // without rebuilding the mapper.
      rjsToPathMap.put(rjsId, r -> WebDev.get(webdev).isEnabled() ? unminified : minified);
      // Both files map back to the same id, so either build of the module resolves to it.
      pathToRjsMap.put(minified::equals, p -> rjsId);
      pathToRjsMap.put(unminified::equals, p -> rjsId);
      return this;
    }

    public RequireJsMapper build()
    {
      return new RequireJsMapper(rjsToPathMap, pathToRjsMap);
    }

    /**
     * Re-registering an id replaces its earlier mapping; iteration order, and so eachPath order,
     * is unspecified.
     */
    private final Map<String, Function<String, String>> rjsToPathMap = new HashMap<>();
    /**
     * Insertion order matters: pathToRequireJsModuleId uses the first registered predicate that
     * matches.
     */
    private final Map<Function<String, Boolean>, Function<String, String>> pathToRjsMap = new LinkedHashMap<>();
  }

  public static RequireJsMapperBuilder builder()
  {
    return new RequireJsMapperBuilder();
  }

  protected RequireJsMapper(Map<String, Function<String, String>> rjsToPathMap,
                            Map<Function<String, Boolean>, Function<String, String>> pathToRjsMap)
  {
    this.rjsToPathMap = rjsToPathMap;
    this.pathToRjsMap = pathToRjsMap;
    // A key matches only as a whole id or when followed by "/", so "axui" matches "axui" and
    // "axui/a" but not "axuix". Keys are literal and tried longest first, so "axui/a" wins over "axui".
    this.mappedPathPrefix = Pattern.compile("^(" + rjsToPathMap.keySet().stream()
      .sorted(Comparator.comparingInt(String::length).reversed()).map(Pattern::quote)
      .collect(Collectors.joining("|")) + ")(/.*|$)");
  }

  /**
   * Call the consumer for each mapping so you can generate a requirejs.paths structure.
   */
  public <E extends Exception> void eachPath(BiConsumerWithException<String, String, E> consumer) throws E
  {
    for (Map.Entry<String, Function<String, String>> entry : rjsToPathMap.entrySet())
    {
      String rjsId = entry.getKey();
      // Each mapping is applied to its own key, so a prefix mapping yields its directory and a
      // webdev mapping yields the currently selected path.
      consumer.accept(rjsId, entry.getValue().apply(rjsId));
    }
  }

  /**
   * Determines the ID of a module via path, which is the reverse mapping from requireJsModuleIdToPath().
   * @param path the path of the module file, including its module prefix
   */
  public String pathToRequireJsModuleId(String path)
  {
    // strip the module prefix
    String withoutPrefix = stripModulePrefix(path);

    // find a mapping that matches
    final String rjsId = pathToRjsMap.entrySet().stream()
      .filter(entry -> entry.getKey().apply(withoutPrefix))
      .findFirst()
      .map(entry -> entry.getValue().apply(withoutPrefix))

      // if no direct mapping, assume it's nmodule/...
      .orElseGet(() -> "nmodule/" + withoutPrefix);

    // remove .js or .css
    return stripJsAndCssExtension(rjsId);
  }

  /**
   * Convert the requirejs id into a file reference.  Ids that start with a mapped prefix use that mapping;
   * otherwise the nmodule prefix is replaced by the module prefix.
   * @param requireJsModuleId a requirejs module id.
   * @param modulePrefix the prefix put in front of the resulting path.
   * @return the path of the module, ending in .js.
   */
  public String requireJsModuleIdToPath(String requireJsModuleId, String modulePrefix)
  {
    // first look for the directory mapping if configured
    Matcher mappedMatch = mappedPathPrefix.matcher(requireJsModuleId);
    // matches() requires the whole id to fit the pattern, not just a leading part.
    if (mappedMatch.matches())
    {
      String mappedPrefix = mappedMatch.group(1); // the actual mapping portion
      String rest = mappedMatch.group(2); // everything after the mapped portion

      // look up the mapping, and add the trailing bit
      String mapping = rjsToPathMap.get(mappedPrefix).apply(mappedPrefix);

      return modulePrefix + stripJsAndCssExtension(mapping + rest) + ".js";
    }

    // otherwise replace the nmodule prefix
    return RequireJsUtil.NMODULE_PATTERN
      .matcher(requireJsModuleId)
      .replaceFirst(modulePrefix) + ".js";
  }

  /**
   * This is a utility that strips the module prefix from a path.
   */
  public static String stripModulePrefix(String path)
  {
    // Only the first match is removed.
    return RequireJsUtil.MODULE_PREFIX_PATTERN
      .matcher(path)
      .replaceFirst("");
  }

  private static Function<String, String> replacePrefix(String prefix, String replacement)
  {
    // Both strings go through regex handling: the prefix as a pattern, the replacement with "$"
    // and "\" treated specially.
    final Pattern pattern = Pattern.compile("^" + prefix);
    return path -> pattern.matcher(path).replaceFirst(replacement);
  }

  private static Function<String, Boolean> startsWith(String prefix)
  {
    // Plain string comparison, no pattern matching.
    return path -> path.startsWith(prefix);
  }

  public static String stripJsAndCssExtension(String rjsId)
  {
    // The "$" anchor means at most one extension is removed: "a.js.js" becomes "a.js".
    return JS_CSS_PATTERN.matcher(rjsId).replaceAll("");
  }

  private final Pattern mappedPathPrefix;
  private final Map<String, Function<String, String>> rjsToPathMap;
  private final Map<Function<String, Boolean>, Function<String, String>> pathToRjsMap;
}
