import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

/**
 * The Java permissions that a module jar declares in META-INF/permissions.txt, one a line: the
 * permission's class, its name and, where it takes them, its actions, separated by spaces.
 */
class WebLauncherModulePermissionGroup
  implements NiagaraPermissionGroup
{
  WebLauncherModulePermissionGroup(File moduleFile)
  {
    this.moduleFile = moduleFile;
  }

  void parsePermissions() throws Exception
  {
    try (ModuleFile jar = new ModuleFile(moduleFile))
    {
      ModuleEntry entry = jar.getJarEntry("META-INF/permissions.txt");
      if (entry == null) return;
      BufferedReader in = new BufferedReader(new InputStreamReader(entry.getInputStream(), StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        String[] words = line.trim().split("\\s+", 3);
        if (!words[0].isEmpty()) permissions.add(permission(words[0], words[1], words.length > 2 ? words[2] : null));
      }
    }
  }

  /**
   * @return a permission of the named class, made from its name and, unless null, its actions
   */
  static Permission permission(String className, String name, String actions) throws Exception
  {
    Class<? extends Permission> c = Class.forName(className).asSubclass(Permission.class);
    if (actions == null) return c.getConstructor(String.class).newInstance(name);
    return c.getConstructor(String.class, String.class).newInstance(name, actions);
  }

  @Override
  public String getType()
  {
    return "JAVA";
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  private final File moduleFile;
  private final Set<Permission> permissions = new HashSet<>();
}
