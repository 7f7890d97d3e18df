package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * This class is an adapter used to access to an IKweContext from an EKL JPO
 */
public class KweWithJPOServerAdapter
{
       
    /**
     * @return the context that used by the EKL JPO
     */
    protected Context getContext()
    {
    	// Default returns null. The lookup and creation methods below likewise return null, so
    	// callers get null rather than an exception.
    	return null;
    }
    /**
    * execute the optimized method
    * 
    * @param kweTypes Types list of the arguments
    * @param kweArguments List of the arguments
    */
    protected void evaluate(Class[] kweTypes, Object[] kweArguments) throws Exception
    {
    }
    
    /**
     * find a function with the type name
     * 
     * @param funcName function name
     * @param args arguments types
     * @return IKweSignature
     */
    protected IKweSignature findFunction(String funcName, IKweType[] args)
    {
    	return null;
    }
    
    
    /**
     *  Find a type via the type name.
     * 
     * @param typeName The name of the desired type
     * @return The found type object
     */
    protected IKweType findType(String typeName)
    {
    	return null;
    }
    
    
    /**
     * Create a value from a not null object (String, Integer, Double or IKweInstance)
     * @param typeName name of the type
     * @param obj object
     * @return An IKweValue containing the obj.
     */
    protected IKweValue findTypeAndCreateInternal(String typeName, Object obj)
    {
    	return null;
    }


    /**
     * Find the constant corresponding to the name kweConstantName
     * 
     * @param kweConstantName name of the constant (the name must be prefixed by the value context if it is mandatory)
     * @return IKweValue the value associated to the constant kweConstantName
    */
    protected IKweValue findConstant(String kweConstantName)
    {
    	return null;
    }
    
    /**
     * EQM cast the value by type
     * @param value
     * @param typeName name of the cast type
     * @return the value cast
     */
    protected IKweValue castValueForType(IKweValue value, String typeName)
    {
        return null;
    }

    
    /**
      * Set the current source line to help on debug
      * 
      * @param line   the current source line - 1
      */
     protected void setCurrentSourceLine(int line)
     {		
     	// By default the source line is ignored.
     	return;
     }
     
     /**
      * @param value a list value
      * @return null when not overridden
      */
     protected List fromListKweValueToListInternal(IKweValue value)
     {
    	 return null;
     }
     
     /**
      * Create a value for a dimensional type from a unit and a magnitude
      * @param unit name of the unit
      * @param magnitude magnitude of the unit
      * @return a value corresponding to unit and magnitude
      */
     protected IKweValue createDimensionFromMagnitudeInternal(String unit, double magnitude)
     {
         return null;
     }
     
     
    /**
     * The method returns the version of the EKL compiler
     *
     * @return the specified version number
     */
    public int getVersion() {
    // -1 is the default version when this method is not overridden.
    return -1;
    }
    
   /**
    * The method returns the source timestamp.
    *
    * @return the specified timestamp
    */
   
   public long getSourceTimeStamp() {
     // -1 here matches the unset timestamp and checksum defaults in KweWithJPOMapping.
     return -1;
   }
    
    /**
     * The method returns the source check sum if it exists.
     *
     * @return the specified check sum.
     */

    public long getSourceCheckSum() {
        return -1;
    }

    /**
     * The method returns both version and timestamp.
     *
     * @return the specified map.
     */
    public Map getVersionAndTS() {
        return null;
    }
    /**
     * (internal) no longer translated in JPO
     * @param operationArguments JPO argument list.
     * @throws Exception always
     */
    public HashMap evaluate(OperationArguments operationArguments)
               throws Exception {
    	// Always throws, so callers of this entry point must handle the exception.
    	throw new Exception("EKL scripts no longer translated as JPO");
               }
}
