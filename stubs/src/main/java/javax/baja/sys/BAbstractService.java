// Stand-in for the host framework: the base of station services, with the service status
// (disabled, fault, fatal fault) that the host keeps for them.
package javax.baja.sys;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;

public abstract class BAbstractService
  extends BComponent
  implements BIStatus
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractService.class);

  public boolean isDisabled() { return getStatus().isDisabled(); }

  public boolean isFault() { return getStatus().isFault(); }

  public boolean isFatalFault() { return fatal; }

  /** Puts the service in fault with the given cause; a fatal fault stays until configOk. */
  public void configFail(String cause, boolean fatal)
  {
    this.fatal = fatal;
    setString(faultCause, cause, null);
    updateServiceStatus();
  }

  public void configOk()
  {
    fatal = false;
    setString(faultCause, "", null);
    updateServiceStatus();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == enabled) updateServiceStatus();
  }

  private void updateServiceStatus()
  {
    int bits = (getEnabled() ? 0 : BStatus.DISABLED) | (getFaultCause().isEmpty() ? 0 : BStatus.FAULT);
    if (bits != getStatus().getBits()) setStatus(BStatus.make(bits));
  }

  private volatile boolean fatal;
}
