// Stand-in for the host framework: the body of a file: ord. ^x lies under the station home, ^^x
// under the protected station home, /x is absolute, anything else is under the working folder.
package javax.baja.file;

import javax.baja.naming.OrdQuery;

public final class FilePath
  implements OrdQuery
{
  public FilePath(String body) { this.body = body; }

  @Override
  public String getScheme() { return "file"; }

  @Override
  public String getBody() { return body; }

  private final String body;
}
