/*
 * Resolves EKL types, functions and global constants against the Kwe dictionary on demand. Each
 * item is registered into the inherited Mapping tables the first time a lookup misses.
 * findMappingType and findMappingSignature try the inherited tables first, then turn dictionary
 * types and signatures into MappingType and MappingSignature entries. setSourceTimeStamp,
 * setSourceCheckSum and setReturnedType each add a generated method's source text to
 * _classDefinition, so that field, and _methodDefinition for setReturnedType, must be assigned
 * before they are called. The database Context given at construction is passed to each dictionary
 * query.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.javagenerator.ClassDefinition;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodDefinition;
import com.lanvebex.EKLEngine.javagenerator.MethodDefinition;
import com.lanvebex.EKLEngine.lib.Mapping;
import com.lanvebex.EKLEngine.loader.EKLLoader;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Context;

/**
 * Mapping that resolves EKL types, functions and constants from the Kwe dictionary
 */
public class KweWithJPOMapping extends Mapping    
{

    protected KweWithJPOMapping(Context ctx)
    {
        // Every dictionary lookup in this class passes this context, so its lifetime bounds the
        // mapping's usefulness.
        _ctx = ctx;
    }

    protected Context getContext()
    {
        return _ctx;
    }

    /**
     *  Defines the source file timestamp value.
     *  
     *  @param ts   The source file timestamp value.
     */
    public void setSourceTimeStamp(long ts)
    {
        // The value is written into generated source as a long literal. For example, ts 1234
        // yields a method body "return 1234L;". _classDefinition starts null, so calling this
        // before it is assigned throws NullPointerException.
        _sourceTimeStamp = ts;
        JavaMethodDefinition md = new JavaMethodDefinition(
                "getSourceTimeStamp",
                "public long getSourceTimeStamp() { return " + Long.toString(ts) + "L; }");
        _classDefinition.addMethod(md);
    }
    
    /**
     *  Defines the check sum value.
     *  
     *  @param cs   The checkSum value.
     */
    public void setSourceCheckSum(long cs)
    {
        // Same scheme as the timestamp: cs 42 yields "return 42L;" in a generated
        // getSourceCheckSum method.
        _sourceCheckSum = cs;
        JavaMethodDefinition md = new JavaMethodDefinition(
                "getSourceCheckSum",
                "public long getSourceCheckSum() { return " + Long.toString(cs) + "L; }");
        _classDefinition.addMethod(md);
    }
    
    
    protected void registerKweType(IKweType kweType)
    {
        // Signatures are grouped by name into sets, so overloads sharing a name are all kept under
        // one key.
        Map<String, Set<MappingSignature>> methods = new HashMap<String, Set<MappingSignature>>();
        Map tmpMethods = kweType.getMethods(false);
        if (tmpMethods != null)
        {
            Collection tmpColl = tmpMethods.values();
            if (tmpColl != null)
            {
                Iterator it = tmpColl.iterator();
                while(it.hasNext())
                {
                    Set tmpSig = (Set)it.next();
                    Iterator it2 = tmpSig.iterator();
                    while (it2.hasNext())
                    {
                        IKweSignature sign = (IKweSignature)it2.next();
                        IKweSignatureArg[] arguments = sign.getArgs();
                        // These arrays stay null, not empty, when a signature has no arguments;
                        // MappingSignature receives null in that case.
                        String[] argTypes = null;
                        String[] argModes = null;
                        if (arguments != null && arguments.length != 0)
                        {
                            argTypes = new String[arguments.length];
                            argModes = new String[arguments.length];
                            for (int i = 0; i < arguments.length; i++)
                            {
                                argTypes[i] = arguments[i].getType().getName();
                                argModes[i] = arguments[i].getMode();
                            }
                        }
                        int rkOptArg = sign.getRankOfOptionalArguments();
                        // A positive optional-argument rank is raised by one here, for example 2
                        // becomes 3, while 0 stays 0. findMappingSignature passes the rank to
                        // registerFunction without this adjustment.
                        if (rkOptArg > 0)
                        {
                            rkOptArg++;
                        }
                        MappingSignature maps = new MappingSignature(this, sign.getName(), argTypes, argModes, rkOptArg, sign.getReturnType().getName(), null, false);
                        if (! methods.containsKey(sign.getName())) methods.put(sign.getName(), new HashSet<MappingSignature>());
                        methods.get(sign.getName()).add(maps);
                    }
                }
            }
        }
        // Attributes are keyed by name; a later attribute with the same name replaces an earlier
        // one in this map.
        Map<String, MappingAttribute> attrName = new HashMap<String, MappingAttribute>();       
        Map tmpAtts = kweType.getAttributes(false);
        if (tmpAtts != null)
        {
            Iterator it3 = tmpAtts.values().iterator();
            while (it3.hasNext())
            {
                IKweAttribute attr = (IKweAttribute)it3.next();
                MappingAttribute ma = new MappingAttribute(this, attr.getName(), attr.getType().getName());
                attrName.put(attr.getName(), ma);
            }
        }
        // Accepted casts are only read from KweTypeBase instances; any other IKweType is
        // registered with null casts.
        String[] castStrings = null;
        if (kweType instanceof KweTypeBase)
        {
            castStrings = ((KweTypeBase) kweType).getAcceptedCasts();
        }
        // A type without a father is registered with a null parent name. Values of every such type
        // are represented by IKweValue and built through ConstructorInvocationForEKLType.
        registerType(kweType.getName(), attrName, kweType.getFatherType() != null ? kweType.getFatherType().getName() : null, castStrings, IKweValue.class, methods, ConstructorInvocationForEKLType.class);
    }

    protected void registerLibraries()
    {
        final IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();
        // Each dictionary constant is registered with its value's type name and a lookup
        // expression from EKLCompleteJavaGenerator, not the value itself, so generated code
        // fetches the constant at run time.
        Iterator it = kweDictionary.getConstants(_ctx).entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry ent = (Map.Entry)it.next();
            registerGlobalConstant((String)ent.getKey(), ((IKweValue)ent.getValue()).getType().getName(), EKLCompleteJavaGenerator.getFindConstantString((String)ent.getKey()));
        }
    }


    /**
     * The counter is static and shared by every GetUniqueKey call in the process; getAndIncrement
     * makes concurrent calls receive distinct numbers.
     */
    static AtomicInteger _cpt = new AtomicInteger(0);
    public static class KweSignatureMethod_GetUniqueKey extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException {
            // Appends the counter to the first argument: "K" with the counter at 0 gives "K0", and
            // the next call gives "K1".
            String idConstant = args[0].stringValue();
            KweStringType kkey = new  KweStringType(ctx, "" + idConstant + _cpt.getAndIncrement());
            return kkey;
        }
    }

    public static class KweSignatureMethod_STAutoNumber extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException { 
            // Joins the first argument's string and the second's integer with an underscore, for
            // example "ID" and 3 give "ID_3". A non-integer second argument makes intValue throw
            // KweValueException.
            String idConstant = args[0].stringValue();
            IKweValue siteArg = args[1];
            int ific = siteArg.intValue(); 
            KweStringType kkey = new  KweStringType(ctx, idConstant+"_"+ific);    
            return kkey;
        }
    }

    public static class KweSignatureMethod_STSiteNumber extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        protected IKweValue executeInternal(Object ctx, IKweValue[] args) {
            // Returns the same fixed string on every call and ignores its arguments.
            KweStringType ksite = new  KweStringType(ctx, "Site de test");    
            return ksite;
        };
    }

    public static class KweSignatureMethod_STStandardProject extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        protected IKweValue executeInternal(Object ctx, IKweValue[] args) {
            // Ignores its arguments and always answers the shared false constant.
            return KweBooleanType.EKL_FALSE;  
        };
    }
    
     public static class KweSignatureMethod_SetFolderNamingSpace extends KweSignatureMethodAdapter implements IKweSignatureMethod {
         protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException { 
             IKweValue siteArg = args[0];
             // Builds "Folder_" plus the first argument's integer, for example 5 gives "Folder_5".
             int ific = siteArg.intValue(); 
             KweStringType kkey = new  KweStringType(ctx, "Folder_"+ific);    
             return kkey;
         }
    }
    
    public static class KweSignatureMethod_GenerateUniqueFolderID extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        protected IKweValue executeInternal(Object ctx, IKweValue[] args) { 
            // Uses asString rather than stringValue, so any argument type is accepted; "A" gives
            // "FolderID_A".
            KweStringType kkey = new  KweStringType(ctx, "FolderID_"+args[0].asString());    
            return kkey;
        }
   }
   
    public static class KweSignatureMethod_GenerateUniqueSubFolderID extends KweSignatureMethodAdapter implements IKweSignatureMethod {
        protected IKweValue executeInternal(Object ctx, IKweValue[] args) throws KweEvaluationException { 
            IKweValue siteArg = args[1];
            int ific = siteArg.intValue(); 
            // Combines both arguments: "A" and 2 give "FolderID_A_2".
            KweStringType kkey = new  KweStringType(ctx, "FolderID_"+args[0].asString()+"_"+ific);    
            return kkey;
        }
   }
   
    
    /**
     * Finds the mapping type with the given name, registering it from the Kwe dictionary if needed
     * 
     * @param   typeName     The name of the type to find.
     * @param   bThrowException  If true, an unknown type raises an exception.
     * 
     * @return  The MappingType object if found; null otherwise.
     */
    @Override
    public MappingType findMappingType(String typeName, boolean bThrowException)
    {
        // The inherited lookup runs first and never throws; the exception choice is applied only
        // after the dictionary fallback below.
        MappingType resType = super.findMappingType(typeName, false);
        if (resType == null)
        {
            IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();
            IKweType kweType = kweDictionary.findType(_ctx, typeName);
            if (kweType != null)
            {
                // Registering the dictionary type fills the inherited tables, so the repeated
                // lookup below can now find it.
                registerKweType(kweType);
                resType = super.findMappingType(typeName, false);
            }
        }
        if (resType == null && bThrowException)
        {
            // Raised only when both the inherited tables and the dictionary miss and the caller
            // asked for an exception.
            throw new RuntimeException("Unknown type '" + typeName + "'");
        }
        return resType;
    }

    /**
     *  Finds a mapping signature for the given function name and argument type names.<BR>
     *  if the function is not already registered it is registered from the Kwe dictionary signatures.
     *  
     *  @param  functionName  Name of the function to find.
     *  @param  argTypeNames  Array of argument type names.
     *    
     *  @return  The found signature object if found; null otherwise.
     */
    @Override
    public Optional<MappingSignature> findMappingSignature(String functionName, String[] argTypeNames)
    {
        // Null, empty or already-registered names skip the dictionary scan and go straight to the
        // inherited lookup.
        if (functionName != null && ! "".equals(functionName) && ! _functions.containsKey(functionName))
        {
            if (argTypeNames != null && argTypeNames.length > 0)
            {
                for (String oneArg : argTypeNames)
                {
                    // Each argument type is resolved with throwing enabled, so an unknown argument
                    // type name aborts with a RuntimeException before any function lookup.
                    findMappingType(oneArg, true);
                }
            }
            // Checked again after the type lookups, so the dictionary scan below only runs if the
            // name is still absent.
            if (! _functions.containsKey(functionName))
            {
                IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();
                Collection colSignatures = kweDictionary.getSignatures(_ctx);
                Iterator it = colSignatures.iterator();
                while(it.hasNext())
                {
                    IKweSignature sign = (IKweSignature)it.next();
                    // Names match case-insensitively, but each match is registered under the
                    // signature's own spelling. Every overload that matches is registered, not
                    // only the first one.
                    if (sign != null && functionName.equalsIgnoreCase(sign.getName()))
                    {
                        IKweSignatureArg[] arguments = sign.getArgs();
                        String[] argTypes = null;
                        String[] argModes = null;
                        if (arguments != null && arguments.length != 0)
                        {
                            argTypes = new String[arguments.length];
                            argModes = new String[arguments.length];
                            for (int i = 0; i < arguments.length; i++)
                            {
                                argTypes[i] = arguments[i].getType().getName();
                                argModes[i] = arguments[i].getMode();
                            }
                        }
                        registerFunction(sign.getName(), argTypes, argModes, sign.getRankOfOptionalArguments(), sign.getReturnType().getName(), null);
                    }
                }
            }
        }

        // The inherited lookup chooses among the registered overloads using the actual argument
        // types.
        return super.findMappingSignature(functionName, argTypeNames);
    }
    

    /**
     *  Get the class definition associated to this mapper.
     *
     *  @return The ClassDefinition instance.
     */
    @Override
    public ClassDefinition getClassDefinition()
    {
        return _classDefinition;
    }

    /**
     *  Get the associated method definition.
     *
     *  @return The method definition.
     */
    public MethodDefinition getMethodDefinition()
    {
        return _methodDefinition;
    }

    /**
     *  Define the class name associated to this mapping.
     *
     *  @param  cls     The class name.
     */
    public void setClassName(String cls) {
        _classDefinition.setClassName(cls);
    }

    /**
     * set the comiler version
     * @param v compiler version
    */
    public void setVersion(int v) {
        _classDefinition.setCompilerVersion(v);
    }

    /**
     *  Get the associated loader.
     *
     *  @return the loader
     */
    public EKLLoader getLoader() {
        // No loader is provided by this mapping; callers receive null.
        return null;
    }

    /**
     *  Is a statement is valid to be compiled in the current mapping context?
     *
     *  @param  stat    The operation code to check.
     *  @return true: every statement is authorized.
     */
    public boolean isStatementAuthorized(int stat) {
        // No operation code is rejected, whatever stat holds.
        return true;
    }

    /**
     *  Specifies the name of the returned type
     *
     *  @param  retName     The name of the type.
     */
    @Override
    public void setReturnedType(String retName)
    {
        super.setReturnedType(retName);

        // ArgTypes
        StringBuffer strArgTypes = new StringBuffer("public static String[][] getKweArgTypes() { return new String[][] { ");
        // getMethodDefinition returns _methodDefinition, which must be assigned before this runs;
        // a null argument list is treated as zero arguments.
        List lstArgs = getMethodDefinition().getArguments();
        int nbArg = lstArgs != null ? lstArgs.size() : 0;
        for (int ind = 0; ind < nbArg; ind++)
        {
            MethodDefinition.IdentifierDefinitionWithMode def = (MethodDefinition.IdentifierDefinitionWithMode)lstArgs.get(ind);
            if (ind > 0) strArgTypes.append(", ");
            // Each argument becomes a triple of EKL type name, mode and name. One argument of type
            // T, mode M, name x produces the body "return new String[][] { new String[] {"T", "M",
            // "x" }}; }", and zero arguments produce an empty outer array.
            strArgTypes.append("new String[] {\"" + def.getType().eklName + "\", \"" + def.getMode() + "\", \"" + def.getName() + "\" }");
        }
        strArgTypes.append("}; }");
        JavaMethodDefinition justDoItMethodArg = new JavaMethodDefinition("getKweArgTypes", strArgTypes.toString());
        getClassDefinition().addMethod(justDoItMethodArg);
    }


    /** the ClassDefinition used */
    protected ClassDefinition   _classDefinition = null;

    /** the Method definition used */
    protected MethodDefinition  _methodDefinition = null;

    /**
     * -1 marks a value that has not been set through setSourceTimeStamp or setSourceCheckSum.
     */
    protected long              _sourceTimeStamp = -1;
    protected long              _sourceCheckSum = -1;

    /** the running context */
    private Context        _ctx = null;
}
