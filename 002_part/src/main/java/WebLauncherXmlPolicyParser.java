import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.sys.module.ManagedModuleFile;

import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

import javax.baja.xml.XElem;

/**
 * Reads the permission groups that a module's META-INF/module.xml declares: each permission-group
 * element under the root, with its type and the permissions it implies, e.g.
 * <pre>
 * &lt;permission-group type="NETWORK"&gt;
 *   &lt;permission class="java.net.SocketPermission" name="localhost:8080" actions="connect"/&gt;
 * &lt;/permission-group&gt;
 * </pre>
 */
class WebLauncherXmlPolicyParser
{
  static Set<NiagaraPermissionGroup> parseNiagaraPermissionGroups(ManagedModuleFile moduleFile) throws Exception
  {
    Set<NiagaraPermissionGroup> groups = new HashSet<>();
    for (XElem group : moduleFile.getManifest().elems("permission-group"))
    {
      Set<Permission> permissions = new HashSet<>();
      for (XElem p : group.elems("permission"))
      {
        permissions.add(WebLauncherModulePermissionGroup.permission(p.get("class"), p.get("name"), p.get("actions")));
      }
      groups.add(new DeclaredGroup(group.get("type"), permissions));
    }
    return groups;
  }

  private static class DeclaredGroup
    implements NiagaraPermissionGroup
  {
    DeclaredGroup(String type, Set<Permission> permissions)
    {
      this.type = type;
      this.permissions = permissions;
    }

    @Override
    public String getType()
    {
      return type;
    }

    @Override
    public Set<Permission> getImpliedPermissions()
    {
      return permissions;
    }

    private final String type;
    private final Set<Permission> permissions;
  }
}
