// Stand-in for the host framework: an ord, a chain of scheme:body queries joined by '|'.
// file: queries are paths (see BFileSystem), station: resolves to the running station and slot:/a/b to a component by its slot path.
package javax.baja.naming;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.FilePath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd
  extends BSimple
{
  public static BOrd make(String ord) { return new BOrd(ord.trim()); }

  private BOrd(String ord) { this.ord = ord; }

  public OrdTarget resolve(BObject base, Context cx)
  {
    BObject target = base;
    for (String query : ord.split("\\|"))
    {
      int colon = query.indexOf(':');
      String scheme = query.substring(0, colon);
      String body = query.substring(colon + 1);
      if (scheme.equals("station"))
      {
        target = Sys.getStation();
        if (target == null) throw new BajaRuntimeException("No station is running: " + ord);
      }
      else if (scheme.equals("slot"))
      {
        target = resolveSlotPath(target, body);
      }
      else
      {
        throw new BajaRuntimeException("Unknown ord scheme " + scheme + ": " + ord);
      }
    }
    return new OrdTarget(target);
  }

  private BObject resolveSlotPath(BObject base, String path)
  {
    BObject target = base;
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      BObject child = (target instanceof BComplex) ? ((BComplex)target).get(name) : null;
      if (child == null) throw new BajaRuntimeException("Unresolved ord " + ord + " at " + name);
      target = child;
    }
    return target;
  }

  /**
   * The ord's queries; file: queries are FilePaths.
   */
  public OrdQuery[] parse()
  {
    String[] parts = ord.split("\\|");
    OrdQuery[] queries = new OrdQuery[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      String scheme = parts[i].substring(0, parts[i].indexOf(':')).trim();
      String body = parts[i].substring(parts[i].indexOf(':') + 1).trim();
      queries[i] = scheme.equals("file") ? new FilePath(body) : new OrdQuery()
      {
        @Override
        public String getScheme() { return scheme; }

        @Override
        public String getBody() { return body; }
      };
    }
    return queries;
  }

  public boolean hasVariables() { return ord.contains("$("); }

  /**
   * Replaces each $(name) with the value of the facet of that name.
   */
  public BOrd substitute(BFacets variables)
  {
    Matcher m = VARIABLE.matcher(ord);
    StringBuilder sb = new StringBuilder();
    while (m.find())
    {
      BObject value = variables.get(m.group(1));
      if (value == null) throw new BajaRuntimeException("No value for $(" + m.group(1) + ") in " + ord);
      m.appendReplacement(sb, Matcher.quoteReplacement(value.toString()));
    }
    m.appendTail(sb);
    return make(sb.toString());
  }

  /**
   * True when both ords hold the same queries, whatever the spaces around them.
   */
  public boolean equivalent(BOrd other)
  {
    return normalized().equals(other.normalized());
  }

  private String normalized()
  {
    StringBuilder sb = new StringBuilder();
    for (OrdQuery q : parse()) sb.append('|').append(q.getScheme()).append(':').append(q.getBody());
    return sb.toString();
  }

  /**
   * Station ords hold no host or session part, so they stay as they are.
   */
  public BOrd relativizeToSession() { return this; }

  @Override
  public String toString() { return ord; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private static final Pattern VARIABLE = Pattern.compile("\\$\\(([^)]*)\\)");
  private final String ord;
}
