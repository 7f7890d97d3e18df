/*
 * Turns a Java class into a knowledge type by reading its public static declaration fields by
 * reflection: EKL_TYPENAME, EKL_FATHER_TYPENAME, EKL_CASTS, EKL_ATTRIBUTES, EKL_METHODS,
 * EKL_NEW_OBJECT, plus a public mInstantiate method. Each getter reads the field again on every
 * call, and a missing field gives a fallback value ("error", null or an empty map) rather than an
 * exception. Attribute and method rows are wrapped in inner classes that resolve type names
 * through the dictionary when a context is given, otherwise through the tenant. Methods added at
 * runtime live in a separate map laid over the declared ones, and with all set the parent's
 * entries are merged beneath the local ones.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweAttributeAccess;
import com.lanvebex.knowledge_itfs.IKweDelegateInstanciation;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KweTypeClass extends KweTypeBase2 implements IKweType
	{
	private final KweDictionary.KweTenant _tenant;
	private final Class<?> _cl;
	/**
	 * Null until the first addMethod; it and its sets may be immutable singletons, so addMethod
	 * copies before it writes.
	 */
	private Map<String,Set<IKweSignature>> _dynamicMethods; // Methodes administrees dynamiquemment

	//
	KweTypeClass (final KweDictionary.KweTenant tenant, final Class<?> cl, final IKweType fatherType)
		{
		_tenant = tenant;
		_cl = cl;
		}

	@Override
	public String getName ()
		{
		try
			{
			return (String) _cl.getDeclaredField("EKL_TYPENAME").get(null);
			}
		catch (final Throwable e)
			{
			//TODO Tracer l'exception
			}
		return("error");
		}

	@Override
	public IKweType getFatherType ()
		{
		return getFatherType(null);
		} // Fin de getFatherType

	/**
	 * Reads EKL_FATHER_TYPENAME first; any failure, including one thrown by the lookup itself,
	 * falls back to the EKL_TYPENAME of the Java superclass. Returns null when the class extends
	 * Object directly or neither field resolves.
	 */
	IKweType getFatherType (final Object context)
		{
		String fatherTypeName = "";
		try
			{
			fatherTypeName = (String) _cl.getDeclaredField("EKL_FATHER_TYPENAME").get(null);
			if (context != null)
				{
				// With a context the dictionary resolves the name; without one the tenant's
				// no-fail lookup is used, as in the inner classes below.
				return KweInterfacesServices.getKweDictionary().findType(context, fatherTypeName);
				} // Fin de si contexte disponible
			return _tenant.findTypeNoFail(fatherTypeName);
			}
		catch (final Throwable e)
			{
			final Class<?> superClass = _cl.getSuperclass ();
			if (superClass == null) return null;

			if( superClass.equals(Object.class) ) return null;

			try
				{
				fatherTypeName = (String) superClass.getDeclaredField("EKL_TYPENAME").get(null);
				if (context != null)
					{
					return KweInterfacesServices.getKweDictionary().findType(context, fatherTypeName);
					} // Fin de si contexte disponible
				return _tenant.findTypeNoFail(fatherTypeName);
				}
			catch (final Throwable e1)
				{
				//TODO
				}
			}
		return null;

		} // Fin de getFatherType

	@Override
	public String[] getAcceptedCasts ()
		{
		String[] retVal = null;

		try
			{
			// For KweStringType this gives {"Enumere"}; a class without the field gives null, not
			// an empty array.
			retVal = (String[]) _cl.getDeclaredField("EKL_CASTS").get(null);
			}
		catch (final Exception e)
			{
			}

		return retVal;
		} // Fin de getAcceptedCasts

	/**
	 * Prefers the three-argument (context, type, value) form, as KweStringType declares, then the
	 * two-argument form; getMethod sees only public methods, inherited ones included.
	 */
	@Override
	protected Method getInstantiateMethod ()
		{
		Method retVal = null;

		// Dev Logique si 3 args mInstantiate marche pas, on essaye avec 2 args
		try
			{
			retVal = _cl.getMethod("mInstantiate", Object.class, IKweType.class, Object.class);
			}
		catch (final Exception e)
			{
			// exception si pas de 3 args, retourne simple null
			}

		if( retVal == null )
			{
			// Cherche mInstantiate a 2 args
			try
				{
				retVal = _cl.getMethod("mInstantiate", IKweType.class, Object.class);
				}
			catch (final Exception e)
				{
				// exception si pas de 2 args, retourne simple null
				}

			}

		return retVal;

		} // Fin de getInstantiateMethod

	/**
	 * EKL_NEW_OBJECT holds a class name, loaded with this class's loader and built through its
	 * no-argument constructor, so each call returns a new delegate. Any failure, including a cast
	 * failure, gives null.
	 */
	protected IKweDelegateInstanciation getNewObjectMethod (final Object context)
		{
		IKweDelegateInstanciation retVal = null;

		try
			{
			final String clName = (String) _cl.getDeclaredField("EKL_NEW_OBJECT").get(null);
			final ClassLoader cl = KweTypeClass.class.getClassLoader();
			retVal = (IKweDelegateInstanciation) cl.loadClass (clName).getDeclaredConstructor().newInstance();
			}
		catch (final Exception e)
			{
			}

		return( retVal );
		} // -- Fin de getNewObjectMethod

	@Override
	public Class<?> getJavaClass ()
		{
		return _cl;
		}
	class KweAttributeClass implements IKweAttribute
		{
		/**
		 * One EKL_ATTRIBUTES row: index 0 is the name, 1 the type name, and an optional 2 the
		 * class name of the attribute access.
		 */
		private final Object[] _f;
		//
		KweAttributeClass (Object[] f)
			{
			_f = f;
			}
		public String getName ()
			{
			return (String)_f[0];
			}
		public String getNLSName (Object context)
			{
			return null;
			}
		public IKweType getType ()
			{
			return getType (null);
			}
		IKweType getType (Object context)
			{
			if (context != null) return KweInterfacesServices.getKweDictionary().findType(context, (String)_f[1]);
			return _tenant.findTypeNoFail((String)_f[1]);
			}
		public IKweAttributeAccess getAttributeAccess ()
			{
			IKweAttributeAccess a = null;
			// Only rows with a third element get an access object; a new instance is built per
			// call, and load or construction failures give null.
			if (_f.length >= 3)
				{
				try
					{
					ClassLoader cl = KweTypeBase.class.getClassLoader();
					a = (IKweAttributeAccess) cl.loadClass((String)_f[2]).getDeclaredConstructor().newInstance();
					}
				catch (Exception e) { }
				}
			return a;
			}
		public boolean isDynamic ()
			{
			return false;
			}
		public IKweValue getDefaultValue (final Object context)
			{
			return null; //TODO
			}
		public boolean hasDefaultValue (final Object context)
			{
			return true;
			}
		}

	public Map<String,IKweAttribute> getAttributes (boolean all)
		{
		return getAttributes(null,all);
		}
	/**
	 * Declared rows are keyed by name, so a duplicate name keeps the last row. The type looked up
	 * with the context is discarded; the call is there for the lookup it performs.
	 */
	Map<String,IKweAttribute> getAttributes (final Object context, boolean all)
		{
		Map<String,IKweAttribute> result=new HashMap<String,IKweAttribute>();
		Object[][] r=null;
		try
			{
			r = (Object[][]) _cl.getDeclaredField("EKL_ATTRIBUTES").get(null);
			for (int i=0; i<r.length; i++)
				{
				KweAttributeClass a = new KweAttributeClass(r[i]);
				if (context!=null) a.getType(context); // get type from proxy
				result.put((String)r[i][0], a);
				}
			}
		catch (Throwable ex)
			{
			//TODO Tracer l'exception
			}
		// The parent's map, fetched without a context, receives the local entries, so a local
		// attribute hides a parent attribute of the same name. This writes into the map the parent
		// returned.
		if (all)
			{
			IKweType father=getFatherType();
			if (father!=null)
				{
				Map<String,IKweAttribute> r2=father.getAttributes(all);
				r2.putAll(result);
				result=r2;
				}
			}
		return result;
		}
	//
	class KweMethodClass extends KweSignatureBase implements IKweSignature
		{
		/**
		 * One EKL_METHODS row: 0 the implementing class name, 1 the method name, 2 the argument
		 * rows {name, mode, type, optional "OptionalArg"}, 3 the return type name.
		 */
		private final Object[] _f;
		//
		public KweMethodClass (Object[] f)
			{
			_f = f;
			}
		public String getName ()
			{
			return (String)_f[1];
			}
		public IKweSignatureArg[] getArgs ()
			{
			return getArgs(null);
			}
		/**
		 * Prepends an implicit "this" argument typed by the enclosing type, so the array is one
		 * longer than declared; Extract's two declared arguments give three entries, which is why
		 * its executeInternal reads beginPos from args[1].
		 */
		IKweSignatureArg[] getArgs (final Object context)
			{
			final Object[][] a = (Object[][])_f[2];
			final IKweSignatureArg[] result = new IKweSignatureArg[a.length+1];
			result[0] = new KweSignatureArg("this", "In", KweTypeClass.this);
			for (int i=1; i<a.length+1; i++)
				{
				IKweType argType;
				if (context != null)
					{
					argType = KweInterfacesServices.getKweDictionary().findType(context, (String)a[i-1][2]);
					}
				else
					argType = _tenant.findTypeNoFail((String)a[i-1][2]);

				result[i] = new KweSignatureArg((String)a[i-1][0], (String)a[i-1][1],argType);
				} // Fin de boucles de positionnement des arguments
			return result;
			}
		public boolean isVarArgs ()
			{
			Object[][] a = (Object[][])_f[2];
			return a != null && a.length > 0 && (String)a[a.length - 1][2] == "...";
			}
		public IKweType getReturnType ()
			{
			return getReturnType (null);
			}
		IKweType getReturnType (Object context)
			{
			if (context != null) return KweInterfacesServices.getKweDictionary().findType(context, (String)_f[3]);
			return _tenant.findTypeNoFail((String)_f[3]);
			}
		public IKweSignatureMethod getMethod ()
			{
			IKweSignatureMethod a=null;
			// The class name comes from Class.getName(), so nested classes use the '$' binary form
			// that Class.forName accepts; a new instance is made on each call, and failures print
			// a trace and return null.
			try { a = (IKweSignatureMethod) Class.forName((String)_f[0]).getDeclaredConstructor().newInstance(); }
			catch (Throwable ex) { ex.printStackTrace(); }
			return a;
			}

		@Override
		public void setRankOfOptionalArguments(int rank)
			{
			// Rank is derived from the declaration, nothing to store
			}

		/**
		 * Gives the 1-based position among declared arguments, ignoring the implicit "this", of
		 * the first row marked "OptionalArg", or 0 if none. For Search (substring, startPos marked
		 * optional, reverseSearch) the result is 2.
		 */
		@Override
		public int getRankOfOptionalArguments()
			{
			final Object[][] a = (Object[][]) _f[2];

			int m = a.length;
			int result = 0; // 0 = no optional arg

			for (int i = 0; i < m; i++) {
				final Object[] arg = a[i];

				if (result == 0 && arg != null && arg.length >= 4)
					{
						if (arg[3] instanceof String && ((String)arg[3]).equals("OptionalArg"))
							{
								result = i+1; // rank 0 null / rank 1 first element of array
								}
					} // -- Fin de si assez de longueur
			} // -- Fin de boucle sur les arguments
			return result;
			} // -- Fin de getRankOfOptionalArguments
		@Override
		public KweCloudUtils.CloudDeclaration getCloudDeclaration()
			{
			return null;
			}

		}
	public Map<String,Set<IKweSignature>> getMethods (boolean all)
		{
		return getMethods(null,all);
		}
	/**
	 * Rows sharing a name are grouped into one set so overloads share a key. Dynamic methods then
	 * replace whole entries by name, so a dynamic set hides the declared overloads of that name
	 * instead of joining them; parent entries are merged beneath as in getAttributes.
	 */
	Map<String,Set<IKweSignature>> getMethods (final Object context, boolean all)
		{
		Map<String,Set<IKweSignature>> result=new HashMap<String,Set<IKweSignature>>();
		Object[][] r=null;
		try
			{
			r = (Object[][]) _cl.getDeclaredField("EKL_METHODS").get(null);
			for (int i=0; i<r.length; i++)
				{
				Set<IKweSignature> s=null;
				if (!result.containsKey((String)r[i][1]))
					{
					s=new HashSet<IKweSignature>();
					result.put((String)r[i][1], s);
					}
				else
					{
					s=result.get((String)r[i][1]);
					}

				KweMethodClass kmc=new KweMethodClass(r[i]);
				if (context!=null) { kmc.getArgs(context); kmc.getReturnType(context); } // get type from proxy
				s.add(kmc);
				}
			}
		catch (Throwable ex)
			{
			//TODO Tracer l'exception
			}
		// _dynamicMethods
		if (_dynamicMethods!=null)
			{
			result.putAll(_dynamicMethods);
			}
		// all methods
		if (all)
			{
			IKweType father=getFatherType();
			if (father!=null)
				{
				Map<String,Set<IKweSignature>> r2=father.getMethods(all);
				r2.putAll(result);
				result=r2;
				}
			}
		return result;
		}
	/**
	 * A method counts as a duplicate when its toString() equals that of an existing signature
	 * under the same name; duplicates return false and skip the listener.
	 */
	@Override
	public boolean addMethod(IKweSignature method)
		{
		Set<IKweSignature> s=null;
		// get local table of methods 

		if (_dynamicMethods==null)
			{
			_dynamicMethods=new HashMap<String,Set<IKweSignature>>();
			}
		// get current list of overloaded methods
		if (_dynamicMethods.containsKey(method.getName()))
			{
			s=_dynamicMethods.get(method.getName());
			// switch to overloaded methods
			String s1=method.toString();
			boolean found=false;
			for (IKweSignature k : s)
				{
				//TODO: should use getCompatibility
				if (k.toString().equals(s1))
					{
					found=true;
					break;
					}
				} // Fin de for on cherche si on trouve un autre match
			if (!found)
				{
				// The stored set may be an immutable Collections.singleton, so a new HashSet is
				// built and put back in place of it.
				Set<IKweSignature> s2=new HashSet<IKweSignature>(s);
				s2.add(method);
				// A map holding one name may be an immutable singletonMap, so it is rebuilt rather
				// than written to.
				if (_dynamicMethods.size()==1)
					{
					_dynamicMethods=Collections.singletonMap(method.getName(), s2);
					}
				else
					{
					_dynamicMethods.put(method.getName(), s2);
					}
				}
			else return false; // duplicate method
			}
		else
			{
			// The first signature for a name is stored as an immutable singleton; the map starts
			// as a singletonMap and becomes a HashMap once a second name arrives.
			s=Collections.singleton(method);
			if (_dynamicMethods.size()==0)
				_dynamicMethods=Collections.singletonMap(method.getName(), s);
			else
				{
				if (_dynamicMethods.size()==1) _dynamicMethods=new HashMap<String,Set<IKweSignature>>(_dynamicMethods);
				_dynamicMethods.put(method.getName(), s);
			}
			} // on n'as pas de signatures prealables de cette methode

		((KweDictionary)(KweInterfacesServices.getKweDictionary()))._observableListener.methodAdded(this,method);
		return true;
		} // Fin de addMethod

	} // -- Fin de KweTypeClass
