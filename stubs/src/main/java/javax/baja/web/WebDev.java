// Stand-in for the host framework: a named web development setting, off unless turned on
// (in code or by the system property webdev.<name>=true).
package javax.baja.web;

public final class WebDev
{
  public static WebDev get(String name) { return new WebDev(name); }

  private WebDev(String name) { this.name = name; }

  public boolean isEnabled() { return Boolean.getBoolean("webdev." + name); }

  public void setEnabled(boolean enabled) { System.setProperty("webdev." + name, String.valueOf(enabled)); }

  private final String name;
}
