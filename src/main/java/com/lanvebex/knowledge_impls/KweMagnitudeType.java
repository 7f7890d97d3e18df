package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweType;

/**
 * Real value tied to a magnitude. Equality is within the magnitude's epsilon rather than exact.
 */
public class KweMagnitudeType extends KweRealType {
public static String  EKL_TYPENAME = "Magnitude";
public static String[] EKL_CASTS = { "Real" };
  private final IKweMagnitude _mag;

  public KweMagnitudeType(Object context, IKweMagnitude magnitude) { super(context);  _mag = magnitude;
  // The value's type is taken from the magnitude only when the magnitude is also an IKweType.
  if(_mag instanceof IKweType)  setType((IKweType)_mag);}
  public KweMagnitudeType(Object context, IKweMagnitude magnitude, double r) { super(context,r);  _mag = magnitude;  
  if(_mag instanceof IKweType)  setType((IKweType)_mag);}
  public IKweMagnitude getMagnitude() { return _mag; }
  
  // Les méthodes greaterThanLocal et equalsLocal suivantes sont un copier/coller de KweRealType.
  // Si soucis de maintenance avec KweRealType, s'occuper de réverifier ici le comportement
  @Override protected boolean greaterThanLocal(KweLiteralType other) {
    if(other == null) throw new RuntimeException("greaterThanLocal with a null comparable");
    if( !(other instanceof KweRealType))
      throw new RuntimeException(this.toString()+" not comparable with "+other);
    // Values within epsilon count as equal, so they are never greater.
    return !equals((Object)other)  && getRealValue() > ((KweRealType)other).getRealValue();
  }
  @Override protected boolean equalsLocal(KweObjectType other) {
    if(other instanceof KweRealType) {
      // test if the difference of both reals is less than the epsilon of this magnitude
      double epsilon = _mag.getEpsilon();
      // With epsilon 1e-9, 1.0 and 1.0000000005 are equal. Only this side's epsilon is used, so
      // swapping operands between magnitudes can change the result.
      return Math.abs(((Number)_value).doubleValue() - ((KweRealType)other).getRealValue()) < epsilon;
    }
    throw new RuntimeException(this.toString()+" not comparable with "+other.toString());
  }
  
}
