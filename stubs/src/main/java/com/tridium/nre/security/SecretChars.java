// Stand-in for the host framework: secret characters that are wiped when closed.
package com.tridium.nre.security;

import java.util.Arrays;

public final class SecretChars
  implements AutoCloseable
{
  public SecretChars(char[] chars) { this.chars = chars; }

  public char[] get() { return chars; }

  @Override
  public void close() { Arrays.fill(chars, '\0'); }

  private final char[] chars;
}
