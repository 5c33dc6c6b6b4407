// Stand-in for the host framework: the station's file system. The station home is the setting
// (system property) niagara.station.home, default station/home; the protected station home is
// niagara.station.protectedHome, default station/protected; both under the working folder.
package javax.baja.file;

import java.io.File;
import java.io.IOException;

import javax.baja.sys.Context;

public final class BFileSystem
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem() {}

  public File pathToLocalFile(FilePath path)
  {
    String body = path.getBody();
    if (body.startsWith("^^")) return new File(protectedHome(), body.substring(2));
    if (body.startsWith("^")) return new File(stationHome(), body.substring(1));
    return new File(body);
  }

  public FilePath localFileToPath(File file)
  {
    String path = file.getAbsolutePath();
    String prot = protectedHome().getAbsolutePath() + File.separator;
    String home = stationHome().getAbsolutePath() + File.separator;
    if (path.startsWith(prot)) return new FilePath("^^" + path.substring(prot.length()));
    if (path.startsWith(home)) return new FilePath("^" + path.substring(home.length()));
    return new FilePath(path);
  }

  public void makeDir(FilePath path, Context cx) throws IOException
  {
    File dir = pathToLocalFile(path);
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not make the folder " + dir);
  }

  public void delete(FilePath path, Context cx) throws IOException
  {
    File file = pathToLocalFile(path);
    if (!file.delete()) throw new IOException("Could not delete " + file);
  }

  private static File stationHome() { return new File(System.getProperty("niagara.station.home", "station/home")); }

  private static File protectedHome() { return new File(System.getProperty("niagara.station.protectedHome", "station/protected")); }
}
