// Stand-in for the platform daemon's auth helpers: tells the daemon's authentication schemes apart.
package com.tridium.niagarad.util;

public final class DaemonAuthUtil
{
  /**
   * @return true when the /auth type names the file scheme (users kept in a file, no lockout)
   */
  public static boolean isFileScheme(String authType) { return "file".equalsIgnoreCase(authType); }
}
