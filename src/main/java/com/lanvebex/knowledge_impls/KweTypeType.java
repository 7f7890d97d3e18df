package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweTypeExtension;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

public class KweTypeType extends KweFeatureType {
	public static String EKL_TYPENAME="Type";
	public static String [][] EKL_ATTRIBUTES={
			{"UserName", "String"}
	};
	/**
	 * Each row gives the implementing class, the function name, its parameters as name, direction
	 * and type, and the return type.
	 */
	public static Object [][] EKL_FUNCTIONS={
			{ KweTypeType.KweTypeType_findType.class.getName(), "FindType",
				new Object [][]{{"typeName", "In", "String"}},
				"Type"}
	};

	/**
	 * Answers Name and UserName from the held type, then properties of a type extension, then the
	 * inherited attributes.
	 */
	public static class KweTypeType_Instance extends KweFeatureType.KweFeatureType_Instance {
		private IKweType _value;
		/**
		 * @return Returns the value.
		 */
		private IKweType getValue() {
			return this._value;
		}
		/**
		 * @param aEkl
		 * @param value the type held by this instance
		 */
		public KweTypeType_Instance(Object aEkl, IKweType value) {
			super(aEkl, KweInterfacesServices.getKweDictionary().findType(aEkl, "Type"));
			this._value = value;
		}
		@Override
		public IKweValue getValueInternal(Object aEkl,String attribute){
			// A null held type fails the instanceof test, so Name and UserName come back as an
			// empty string.
			if(attribute.equals("Name")){
				String name = "";
				if(getValue() instanceof IKweType){
					name = getValue().getName();
				}
				return new KweStringType(aEkl, name);
			}else if(attribute.equals("UserName")){
				String name = "";
				if(getValue() instanceof IKweType){
					name = getValue().getNLSName(aEkl);
				}
				return new KweStringType(aEkl, name);
			}else if (this.getValue() instanceof IKweTypeExtension){
				IKweValue res = ((IKweTypeExtension)this.getValue()).findPropertyByName(aEkl, attribute);
				if(res!=null){
					return res;
				}
			}
			return super.getValueInternal(aEkl, attribute);
		}
		@Override
		public boolean addAttribute(String attributeName, IKweType value){
			// Always refuses, so no attribute can be added to a type value.
			return(false);
		}
	}

	/**
	 * @param aEkl
	 * @param value the type held by this value
	 */
	private KweTypeType(Object aEkl, IKweType value) {
		super(aEkl, KweInterfacesServices.getKweDictionary().findType(aEkl, "Type"), new KweTypeType_Instance(aEkl,value));
	}
	/**
	 * @param instanceType
	 * @param instance
	 * @return a new value if instanceType is implemented by this class, null otherwise
	 */
	public static IKweValue mInstantiate(Object aEkl, IKweType instanceType, Object instance) {
		// Returns null when the type is not implemented by this class, leaving another class to
		// claim it.
		if (instanceType != null && instanceType instanceof KweTypeBase) {
			if (((KweTypeBase) instanceType).getJavaClass() == KweTypeType.class) {
				IKweType instanceTypeValue = null;
				if (instance instanceof IKweType) {
					instanceTypeValue = (IKweType) instance;
					return new KweTypeType(aEkl, instanceTypeValue);
				}
				// An instance that is not a type, including null, still yields a value, one
				// holding no type.
				return new KweTypeType(aEkl, null);
			}
		}
		return null;
	}
	public static class KweTypeType_findType extends KweSignatureMethodAdapter implements IKweSignatureMethod {
		/**
		 * Looks up the type whose name is given as first argument.
		 * @param args the type name
		 * @return the found type, or null if there is none
		 * @throws KweEvaluationException
		 */
		protected IKweValue executeInternal(Object executionSession, IKweValue[] args) throws KweEvaluationException {
			IKweValue res = null;
			// Needs at least one argument; an unknown name returns null rather than a value
			// wrapping null.
			IKweType type =  KweInterfacesServices.getKweDictionary().findType(executionSession, args[0].asString());
			if (type != null){
				res=new KweTypeType(executionSession, type);
			}
			return res;
		}
	}
	/**
	 * print less infos in trace and represent the instance value by string
	 */
	@Override
	protected String toStringLocalWhenNotNull(){
		return("<"+ this._value +">");
	}
}
