// Stand-in for the host framework: a module's jar file.
package com.tridium.util.jar;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ModuleFile
  implements AutoCloseable
{
  public ModuleFile(File file) throws IOException { jar = new JarFile(file); }

  /**
   * @return the entry, or null when the jar has none of that name
   */
  public ModuleEntry getJarEntry(String name)
  {
    JarEntry entry = jar.getJarEntry(name);
    return entry == null ? null : new ModuleEntry(jar, entry);
  }

  @Override
  public void close() throws IOException { jar.close(); }

  private final JarFile jar;
}
