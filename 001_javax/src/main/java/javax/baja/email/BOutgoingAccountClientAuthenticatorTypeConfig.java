/*
 * Limits an email authenticator type config to types implementing
 * BIOutgoingAccountClientAuthenticator by returning that interface's TypeInfo from getTargetType.
 */
package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The type of an object that can be a BIOutgoingAccountClientAuthenticator.
 */
@NiagaraType
public class BOutgoingAccountClientAuthenticatorTypeConfig
    extends BEmailAuthenticatorTypeConfig
{
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BOutgoingAccountClientAuthenticatorTypeConfig.class);

    @Override public TypeInfo getTargetType() {
        return BIOutgoingAccountClientAuthenticator.TYPE.getTypeInfo();
    }
}
