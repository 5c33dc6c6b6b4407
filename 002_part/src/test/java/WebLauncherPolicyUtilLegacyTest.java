/*
 * Checks that a module's declared permission groups reach the installed NiagaraPolicy on the
 * legacy path of initPolicy. This holds whether the jar is queued before initPolicy or loaded
 * after it. held() collects the groups the policy holds for a jar's canonical code source, keyed
 * by type, for comparison with declared().
 */
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;

import java.io.File;
import java.net.SocketPermission;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.security.Policy;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (surefire reuseForks=false) on a framework without the newer policy API
 * (the stand-in's setting stubs.policy.legacy), so initPolicy takes its legacy path.
 */
class WebLauncherPolicyUtilLegacyTest
{
  /**
   * A path relative to the working directory the tests run in.
   */
  static final File SAMPLE = new File("target/002_part-1.0-sample.jar");

  @BeforeAll
  static void initPolicyOnOlderFramework()
  {
    // Set before initPolicy, which chooses its path when called.
    System.setProperty("stubs.policy.legacy", "true");
    WebLauncherPolicyUtil.loadModulePermissions(SAMPLE);
    WebLauncherPolicyUtil.initPolicy();
  }

  @Test
  void moduleQueuedBeforeInitIsGrantedItsDeclaredGroups() throws Exception
  {
    assertNotNull(System.getSecurityManager());
    assertEquals(declared(), held(SAMPLE));
  }

  @Test
  void moduleLoadedAfterInitIsGrantedAtOnce() throws Exception
  {
    File copy = File.createTempFile("module", ".jar");
    Files.copy(SAMPLE.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The copy has its own canonical path, so before loading it the policy holds no groups for it.
    assertTrue(held(copy).isEmpty());
    WebLauncherPolicyUtil.loadModulePermissions(copy);
    assertEquals(declared(), held(copy));
  }

  /** What src/sample declares: its Java permissions and its manifest's groups. */
  private static Map<String, Set<Permission>> declared()
  {
    return Map.of(
      "JAVA", Set.of(new PropertyPermission("user.home", "read"), new RuntimePermission("getenv.PATH")),
      "NETWORK", Set.of(new SocketPermission("localhost:8080", "connect")),
      "SYSTEM_INFO", Set.of(new PropertyPermission("os.name", "read")));
  }

  private static Map<String, Set<Permission>> held(File jar) throws Exception
  {
    NiagaraPolicy policy = (NiagaraPolicy)Policy.getPolicy();
    Map<String, Set<Permission>> held = new HashMap<>();
    for (NiagaraPermissionGroup group : policy.getPermissionGroups(NiagaraPolicyUtil.canonicalizeCodeSource(jar.getCanonicalPath())))
    {
      // assertNull fails if two groups share a type.
      assertNull(held.put(group.getType(), group.getImpliedPermissions()));
      // Only the JAVA group is expected to come from WebLauncherModulePermissionGroup; the others
      // are other group types.
      assertEquals(group.getType().equals("JAVA"), group instanceof WebLauncherModulePermissionGroup);
    }
    return held;
  }
}
