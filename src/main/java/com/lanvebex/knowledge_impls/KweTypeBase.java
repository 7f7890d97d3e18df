package com.lanvebex.knowledge_impls;

import java.lang.reflect.Method;
import java.util.Set;

import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanciationContext;

/**
 * Base of every type: kind tests along the father types, values made by the type's mInstantiate,
 * new objects made by its delegate, and method lookup by argument types.
 */
public abstract class KweTypeBase implements IKweType
	{
	protected KweTypeBase ()                                            { }

	public boolean isaKindOf (String typeName)
		{
		for (IKweType t = this; t != null; t = t.getFatherType())
			{
			if (t.getName().equals(typeName)) return true;
			}
		return false;
		}

	public boolean isaKindOf (IKweType type)
		{
		return type != null && (type == this || isaKindOf(type.getName()));
		}

	public IKweValue createValue (Object context, Object initialValue)
		{
		return createValueInternal(context, initialValue, true);
		}

	/**
	 * A feature kind without mInstantiate gets an instance with its attributes here.
	 */
	public IKweValue createNonNullValue (Object context, Object initialValue)
		{
		return createValueInternal(context, initialValue, false);
		}

	public IKweInstance createNewObject (Object context, IKweInstance father, String name, KweInstanciationContext ictx)
		{
		IKweDelegateInstanciation delegate = getNewObjectMethod(context);
		return delegate == null ? null : delegate.createNewObject(context, father, name, getName(), ictx);
		}

	/**
	 * Calls the type's mInstantiate, in its 3-argument form (context, type, value) or its
	 * 2-argument form (type, value). Null when the type has none or the call fails.
	 */
	protected IKweValue createValueInternal (Object context, Object v, boolean add)
		{
		Method m = getInstantiateMethod();
		if (m == null) return null;
		try
			{
			return (IKweValue) (m.getParameterCount() == 3 ? m.invoke(null, context, this, v) : m.invoke(null, this, v));
			}
		catch (Exception e)
			{
			KweDictionary.printDicoStackTrace(e);
			}
		return null;
		}

	protected abstract Method getInstantiateMethod ();

	protected IKweDelegateInstanciation getNewObjectMethod (Object context)
		{
		return null;
		}

	public abstract Class<?> getJavaClass ();

	public abstract String[] getAcceptedCasts ();

	public abstract boolean addMethod (IKweSignature method);

	public boolean isExtension ()
		{
		return false;
		}

	/**
	 * Finds the method of that name whose arguments accept the given types. Slot 0 of a method's
	 * arguments is the receiver, so argument i is matched against slot i+1.
	 */
	public IKweSignature findMethod (Object context, String name, IKweType[] argTypes)
		{
		Set<IKweSignature> signs = getMethods(true).get(name);
		int nbArgs = argTypes == null ? 0 : argTypes.length;
		if (signs != null) for (IKweSignature sign : signs)
			{
			IKweSignatureArg[] args = sign.getArgs();
			int nbSignArgs = args == null ? 0 : args.length - 1;
			boolean varArgs = sign.isVarArgs();
			int rank = sign.getRankOfOptionalArguments();
			int lastIdx = varArgs ? nbSignArgs - 1 : nbSignArgs;
			boolean countOk = varArgs ? nbArgs >= nbSignArgs - 2
				: rank > 0 ? nbArgs >= rank - 2 && nbArgs <= nbSignArgs : nbArgs == nbSignArgs;
			int i = 0;
			while (countOk && i < nbArgs && argTypes[i] != null && argTypes[i].isaKindOf(args[Math.min(i + 1, lastIdx)].getType())) i++;
			if (countOk && i == nbArgs) return sign;
			}
		// A type whose getMethods leaves out its fathers' methods (a magnitude) finds them through its father.
		IKweType father = getFatherType();
		return father instanceof KweTypeBase ? ((KweTypeBase) father).findMethod(context, name, argTypes) : null;
		}

	public KweTenantTypeBuilder getTypeBuilderIfAny (String tenantIdName)
		{
		return null;
		}
	} // -- Fin KweTypeBase
