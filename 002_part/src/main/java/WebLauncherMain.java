import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;

import java.io.File;
import java.nio.file.Paths;
import java.security.Policy;

/**
 * The launcher's part: loads the permissions of the module jars given, initializes the policy,
 * then prints the security manager and the groups the policy holds for the launcher's ext/nre.jar
 * and for each module jar.
 */
class WebLauncherMain
{
  public static void main(String[] args) throws Exception
  {
    for (String arg : args) WebLauncherPolicyUtil.loadModulePermissions(new File(arg));
    WebLauncherPolicyUtil.initPolicy();
    System.out.println("Security manager: " + System.getSecurityManager());
    NiagaraPolicy policy = (NiagaraPolicy)Policy.getPolicy();
    print(policy, NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(System.getProperty("user.dir"), "ext", "nre.jar")));
    for (String arg : args) print(policy, NiagaraPolicyUtil.canonicalizeCodeSource(new File(arg).getCanonicalPath()));
  }

  private static void print(NiagaraPolicy policy, String codeSource)
  {
    System.out.println(codeSource);
    for (NiagaraPermissionGroup group : policy.getPermissionGroups(codeSource))
    {
      System.out.println("  " + group.getType() + " " + group.getImpliedPermissions());
    }
  }
}
