/*
 * Holds the type choice for an email account's authenticator and checks it. The constructor starts
 * the spec at the basic client authenticator. checkParentForRestrictedComponent admits it only
 * under a BEmailAccount that has no second such child. While running, it acts as its own property
 * validator: each proposed typeSpec is resolved to a Type and checked against the account's
 * getTargetEmailAuthenticatorType before the set takes effect.
 */
package javax.baja.email;

import com.tridium.email.BBasicEmailClientAuthenticator;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeConfig;
import javax.baja.util.BTypeSpec;

/**
 * Restricted {@link BTypeConfig} extension whose target type is
 * {@link com.tridium.email.BBasicEmailClientAuthenticator}. It only allows a
 * {@link BEmailAccount} parent and validates that the selected authenticator
 * type is supported by that account.
 * 
 */
@NiagaraType
public class BEmailAuthenticatorTypeConfig extends BTypeConfig
  implements BIRestrictedComponent, IPropertyValidator
{
  
  // ------------------------------------------------------------
  // BObject
  // ------------------------------------------------------------
  
  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType(BEmailAuthenticatorTypeConfig.class);

  
  // ------------------------------------------------------------
  // Constructor
  // ------------------------------------------------------------
  
  public BEmailAuthenticatorTypeConfig()
  {
    // Every new instance starts at DEFAULT_TYPE_SPEC, the basic client authenticator's spec, so
    // the config names an authenticator type before one is chosen.
    setTypeSpec(DEFAULT_TYPE_SPEC);
  }
  
  
  // ------------------------------------------------------------
  // Public Methods
  // ------------------------------------------------------------
  
  public TypeInfo getTargetType()
  {
    // The target is fixed at the basic client authenticator's TypeInfo, whatever typeSpec
    // currently holds.
    return BBasicEmailClientAuthenticator.TYPE.getTypeInfo();
  }
  
  @SuppressWarnings("unchecked")
  public void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Verify BEmailAccount
    if(!parent.getType().is(BEmailAccount.TYPE))
    {
      // Refuses any parent that is not a BEmailAccount or a subtype of it; both validateSet
      // methods cast the parent to BEmailAccount.
      throw new IllegalChildException(
        "baja", "IllegalChildException.parentAndChild", 
        new Object[] { getType(), parent.getType() });
    }
    
    // Verify no other BEmailAuthenticatorTypeConfig children
    SlotCursor<Property> cursor = parent.getProperties();
    // Visits each property of the parent that holds a BEmailAuthenticatorTypeConfig.
    while(cursor.next(BEmailAuthenticatorTypeConfig.class))
    {
      // Another config blocks this one only when this one is dynamic or not yet in a slot. For
      // example, adding a dynamic second config to an account that already holds the frozen
      // emailAuthenticator throws, while the check for the config in the frozen slot passes.
      if(cursor.get() != this &&
        (getPropertyInParent() == null || getPropertyInParent().isDynamic()))
      {
        throw new IllegalChildException(
          "baja", "DuplicateRestrictedComponentInParent",
          new Object[] { parent.getType(), getType() });
      }
    }
  }
  
  @Override
  public IPropertyValidator getPropertyValidator(Property[] properties, Context cx)
  {
    // While running, this object validates its own sets; before start, the inherited validator is
    // used, so values set while loading are not checked here.
    return isRunning() ? this : super.getPropertyValidator(properties, cx);
  }
  
  @Override
  public IPropertyValidator getPropertyValidator(Property property, Context cx)
  {
    return isRunning() ? this : super.getPropertyValidator(property, cx);
  }
  
  @Override
  public void validateSet(Validatable property, Context context)
  {
    // Do not apply restrictions while loading
    if(!isRunning())
    {
      return;
    }
    
    // Resolve authenticator type
    BTypeSpec authenticatorTypeSpec =
      (BTypeSpec)property.getProposedValue(this.typeSpec);
    // The value checked is the proposed typeSpec, not the current one, so a bad choice is refused
    // before it takes effect.
    Type authenticatorType = resolveAuthenticatorType(authenticatorTypeSpec);
    
    // Validate authenticator for account
    BEmailAccount emailAccount =
      (BEmailAccount)property.getExistingComplex().getParent();
    // The account is taken as the parent of the existing complex under validation.
    validateAuthenticatorTypeSpecForAccount(authenticatorType, emailAccount);
  }
  
  /**
   * Unlike the Validatable form, this one reads the new value directly and lets sets of any
   * property other than typeSpec pass unchecked.
   */
  @Override
  public void validateSet(BComplex container, Property property, BValue newValue, Context cx)
  {
    // Do not apply restrictions while loading
    if(!isRunning())
    {
      return;
    }
    
    // Validate assigning type spec
    if(property.equals(typeSpec))
    {
      // Resolve authenticator type
      BTypeSpec authenticatorTypeSpec = (BTypeSpec)newValue;
      Type authenticatorType = resolveAuthenticatorType(authenticatorTypeSpec);
      
      // Validate authenticator for account
      BEmailAccount emailAccount = (BEmailAccount)container.getParent();
      validateAuthenticatorTypeSpecForAccount(authenticatorType, emailAccount);
    }
  }
  
  
  // ------------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------------
  
  private static Type resolveAuthenticatorType(BTypeSpec authenticatorTypeSpec)
  {
    // Resolve type spec, rethrowing typeNotFound exception as a LRE
    Type authenticatorType = null;
    try
    {
      authenticatorType = authenticatorTypeSpec.getResolvedType();
    }
    catch(Exception typeNotFound)
    {
      // Any failure to resolve, such as a spec whose type cannot be found, surfaces as a
      // localizable error keyed invalidAuthenticatorTypeForStation instead of the raw exception.
      throw new LocalizableRuntimeException(
        "email", "email.error.invalidAuthenticatorTypeForStation");
    }
    return authenticatorType;
  }
  
  private static void validateAuthenticatorTypeSpecForAccount(
    Type authenticatorType, BEmailAccount emailAccount)
  {
    // Verify account supports authenticator
    Type authenticatorBaseType = emailAccount.getTargetEmailAuthenticatorType();
    // Subtypes pass: for an account whose target is BEmailClientAuthenticator, any type extending
    // it is accepted. Any other type throws, with the account type and the required base type as
    // message arguments.
    if(!authenticatorType.is(authenticatorBaseType))
    {
      throw new LocalizableRuntimeException(
        "email", "email.error.invalidAuthenticatorTypeForAccount",
        new Object[] { emailAccount.getType().toString(), authenticatorBaseType.toString() });
    }
  }


  // ------------------------------------------------------------
  // Private Fields
  // ------------------------------------------------------------

  private static final BTypeSpec DEFAULT_TYPE_SPEC = BBasicEmailClientAuthenticator.TYPE.getTypeSpec();
}
