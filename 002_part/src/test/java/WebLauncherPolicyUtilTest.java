/*
 * Checks that initPolicy installs a security manager and a Niagara policy that grants the
 * ext/nre.jar code source under the working directory one ALL permission group, that code keeps
 * running under that manager, and that a second call changes nothing. A second test checks that
 * loadModulePermissions, called after initPolicy, adds no permission group for a sample jar's
 * canonical path.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (surefire reuseForks=false): the framework has the newer policy API. */
class WebLauncherPolicyUtilTest
{
  @Test
  void initPolicyInstallsManagerAndPolicyGrantingBinExtAll() throws Exception
  {
    WebLauncherPolicyUtil.initPolicy();
    SecurityManager sm = System.getSecurityManager();
    assertNotNull(sm);
    NiagaraPolicy policy = (NiagaraPolicy)Policy.getPolicy();
    // The policy keys its groups by canonicalized code source, so the lookup path is canonicalized
    // the same way.
    String nre = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(System.getProperty("user.dir"), "ext", "nre.jar"));
    Set<NiagaraPermissionGroup> groups = policy.getPermissionGroups(nre);
    assertEquals("ALL", groups.iterator().next().getType());
    // The domain has no certificates, permissions or class loader, so implies can only answer from
    // the policy's grant for that code source.
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(Paths.get(nre).toUri().toURL(), (Certificate[])null), null, null, null);
    assertTrue(policy.implies(domain, new AllPermission()));
    // Code goes on running under the manager.
    Files.delete(Files.createTempFile("policy", ".tmp"));

    WebLauncherPolicyUtil.initPolicy();
    assertSame(sm, System.getSecurityManager());
    assertSame(policy, Policy.getPolicy());
    // The same set object and still one group show that the second initPolicy neither rebuilt the
    // grant nor added to it.
    assertSame(groups, policy.getPermissionGroups(nre));
    assertEquals(1, groups.size());
  }

  @Test
  void loadModulePermissionsAfterInitOutsideLegacyDoesNothing() throws Exception
  {
    WebLauncherPolicyUtil.initPolicy();
    // The jar is resolved against the working directory, in the build's target folder.
    File jar = new File("target/002_part-1.0-sample.jar");
    WebLauncherPolicyUtil.loadModulePermissions(jar);
    NiagaraPolicy policy = (NiagaraPolicy)Policy.getPolicy();
    assertTrue(policy.getPermissionGroups(NiagaraPolicyUtil.canonicalizeCodeSource(jar.getCanonicalPath())).isEmpty());
  }
}
