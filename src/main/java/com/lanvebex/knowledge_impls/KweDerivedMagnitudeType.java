/*
 * Describes one magnitude (a physical dimension) whose name, MKS exponents, epsilon and unit names
 * come from an immutable MagnitudeSpec, while the unit objects themselves are resolved by name
 * through the owning tenant on each call. Values of this type are KweMagnitudeType instances
 * holding a double. The type exposes no attributes and no methods, rejects any added method, and
 * has no Java class or instantiate method. Its display name is read from a resource bundle loaded
 * by reflection, falling back to the plain name.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class KweDerivedMagnitudeType extends KweTypeBase2 implements IKweMagnitude, IKweType{

	public KweDerivedMagnitudeType(KweDictionary.KweTenant theTenant,KweMagnitudeReader.MagnitudeSpec thespecs)
	{
		_tenant=theTenant;
		_immutable_part=thespecs;
	}


	/**
	 * Only a Double argument sets the number; any other object, including null, gives a magnitude
	 * value of 0. The justInstanciate flag is not used.
	 */
	@Override
	protected IKweValue createValueInternal(Object context, Object value, boolean justInstanciate) {
		double theNumericValue=0;
		if (value instanceof Double)
			theNumericValue=(Double)value;
		
		IKweValue temp=null;
		temp= new KweMagnitudeType(context,this,theNumericValue);
		if(temp!=null)
			temp.getType();
		
		return temp;
	}

	@Override
	public String getName() {
		return _immutable_part.getName();
	}


	@Override
	public String getNLSName(Object context)
	{
		String NLSName = "";
		// The cast is outside the try, so a non-null context of another class throws here instead
		// of falling back to the plain name. The bundle key is the fixed prefix plus getName(), so
		// a magnitude named "Length" is looked up as "emxFramework.Dimension.DSDim_Length".
		Context contextData = (Context)context; 
		
		try
		{
			ClassLoader cl = this.getClass().getClassLoader();

			// The resource bundle class is loaded by reflection. Any failure, including a null
			// context, is printed and gives the plain name.
			Class<?> EnoviaResourceBundle = cl.loadClass("com.matrixone.apps.domain.util.EnoviaResourceBundle");


			Method getPropertyMethod = EnoviaResourceBundle.getMethod("getProperty", new Class<?>[]{Context.class, String.class, Locale.class, String.class});


			NLSName = (String)  getPropertyMethod.invoke(null, new Object[]{contextData, "emxFrameworkStringResource", contextData.getLocale(), ("emxFramework.Dimension.DSDim_" + getName())});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			NLSName = getName();
		}

		return NLSName;
	}

	/**
	 * Returns null when the spec has no unit specs; otherwise one entry per spec, in spec order,
	 * each holding whatever the tenant's findUnit returns for that unit's name.
	 */
	public IKweUnit[] getUnits() {
		
		IKweUnit[] ret=null;
		KweUnitReader.UnitSpec[] specs=_immutable_part.getUnitSpecs();
		if(specs!=null){
			ret= new IKweUnit[specs.length];
			for (int i=0;i<specs.length;++i)
			{
				IKweUnit unit=_tenant.findUnit(specs[i].name);
				ret[i]=unit;
			}
		}
		return ret;
		
	}

	public int[] getMKS() {
		return _immutable_part.getMKS();
	}

	@Override
	public double getEpsilon() {
		return _immutable_part.getEpsilon();
	}


	/**
	 * Expects the spec to carry an MKS unit spec, since its name is read without a null check.
	 */
	public IKweUnit getMKSUnit() {
		KweUnitReader.UnitSpec mks=_immutable_part.getMKSUnit();
		IKweUnit mksUnit=_tenant.findUnit(mks.name);
		return mksUnit;
	}

	/**
	 * The storage unit is the first unit spec; KweDimensionReader moves a declared storage unit to
	 * that position. Null when there is no unit.
	 */
	public IKweUnit getStorageUnit() {
		IKweUnit ret=null;
		
		if(_immutable_part.getUnitSpecs()!=null &&
		   _immutable_part.getUnitSpecs().length>0)
			ret=_tenant.findUnit(_immutable_part.getUnitSpecs()[0].name);
		return ret;
	}

	@Override
	public String[] getAcceptedCasts() {
		return null;
	}

	@Override
	public boolean addMethod(IKweSignature signature) {
		throw new RuntimeException("Method on magnitude is forbidden");		
	}

	@Override
	protected Method getInstantiateMethod() {
		return null;
	}

	protected IKweDelegateInstanciation getNewObjectMethod(Object context) {
		return null;
	}

	@Override
	public Class<?> getJavaClass() {
		return null;
	}
	
	/**
	 * The parent is found by the fixed name "Magnitude" in the same tenant, not stored.
	 */
	@Override
	public IKweType getFatherType() {
		return _tenant.findTypeNoFail("Magnitude");
	}

	/**
	 * A new empty map on every call, whatever allScope is; the same holds for getMethods below.
	 */
	@Override
	public Map<String, IKweAttribute> getAttributes(boolean allScope) {
		return new HashMap<String,IKweAttribute>();
	}

	@Override
	public Map<String, Set<IKweSignature>> getMethods(boolean allScope) {
		return new HashMap<String, Set<IKweSignature>>();
	}

	/**
	 * Tenant used to resolve units and the parent type by name.
	 */
	private final KweDictionary.KweTenant _tenant;
	/**
	 * Shared spec read by every getter; package-visible so other classes in this package can reach
	 * it.
	 */
	final KweMagnitudeReader.MagnitudeSpec _immutable_part;

}
