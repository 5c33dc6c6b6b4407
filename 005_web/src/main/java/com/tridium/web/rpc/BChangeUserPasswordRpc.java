package com.tridium.web.rpc;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BChangeUserPasswordRpc
  extends BObject
{
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BChangeUserPasswordRpc.class);

  /**
   * An RPC failure whose message is handed back to the caller.
   */
  public static class JSONParseableException
    extends Exception
  {
    public JSONParseableException(String message)
    {
      super(message);
    }
  }
}
