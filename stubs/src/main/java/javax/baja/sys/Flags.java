// Stand-in for the host framework: slot flags, kept per component instance.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 1;
  public static final int TRANSIENT = 2;
  public static final int HIDDEN = 4;
  /** An action with this flag is invoked through post. */
  public static final int ASYNC = 16;
  public static final int USER_DEFINED_1 = 0x10000000;
  public static final int USER_DEFINED_2 = 0x20000000;

  public static boolean isUserDefined1(BComplex c, Slot slot) { return (c.getFlags(slot) & USER_DEFINED_1) != 0; }

  public static boolean isUserDefined2(BComplex c, Slot slot) { return (c.getFlags(slot) & USER_DEFINED_2) != 0; }

  public static void add(BComplex c, Slot slot, Context cx, int[] flags)
  {
    int f = c.getFlags(slot);
    for (int flag : flags) f |= flag;
    c.setFlags(slot, f, cx);
  }

  private Flags() {}
}
