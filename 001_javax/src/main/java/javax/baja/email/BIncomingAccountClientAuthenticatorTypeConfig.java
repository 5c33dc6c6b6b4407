/*
 * Limits an email authenticator type config to types implementing
 * BIIncomingAccountClientAuthenticator by returning that interface's TypeInfo as the target type;
 * BIncomingAccount uses it as its emailAuthenticator default.
 */
package javax.baja.email;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The type of an object that can be a BIIncomingAccountClientAuthenticator.
 */
@NiagaraType
public class BIncomingAccountClientAuthenticatorTypeConfig
    extends BEmailAuthenticatorTypeConfig
{
    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    @Override
    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BIncomingAccountClientAuthenticatorTypeConfig.class);

    @Override public TypeInfo getTargetType() {
        return BIIncomingAccountClientAuthenticator.TYPE.getTypeInfo();
    }
}
