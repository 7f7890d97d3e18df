package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweEnumType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Arrays;
import java.util.List;

/**
 * Type enumere.
 */
public class KweDerivedEnumereType extends KweType
                                   implements IKweEnumType {
    /** Les valeurs autorisees */
    private String _possible_value[] = null;

    /**
     * Contructeur d'enumere.
     * @param name le nom
     * @param value la liste des valeurs possibles (sous forme de tableau de chaines)
     */
    public KweDerivedEnumereType(String name, String value[])
    {
        // A null context is used for the dictionary lookup of the parent Enumere type.
        this(null,name,value);
    }

    /**
     * Contructeur d'enumere.
     * @param context un contexte applicatif
     * @param name le nom
     * @param value la liste des valeurs possibles (sous forme de tableau de chaines)
     */
    public KweDerivedEnumereType(Object context, String name, String value[])
    {
        super(name,
              KweInterfacesServices.getKweDictionary().findType(context, KweEnumereType.EKL_TYPENAME),
              null,
              null,
              null);
        // The array is kept as given, not copied. getPossibleValues returns it, and getValues
        // wraps it in a fixed-size list backed by the same array.
        _possible_value = value;
    }

    /**
     * Retourne la liste des valeurs possibles.
     * @return la liste des valeurs possibles
     */
    public String[] getPossibleValues()
    {
        return _possible_value;
    }

    @Override
    public List<String> getValues()
    {
        return Arrays.asList(getPossibleValues());
    }
    
    @Override
    protected IKweValue createValueInternal(Object context, Object value, boolean justInstanciate)
    {
        KweEnumereType enumere = new KweEnumereType(context,this);
        if (value instanceof String)
            enumere.valuate(new KweStringType(context,(String)value));
        else if (value instanceof Integer)
        {
            int index = ((Integer)value).intValue();
            // An out-of-range index falls back to the first value: index 5 with three values gives
            // value 0. An empty array throws ArrayIndexOutOfBoundsException in every non-String
            // case.
            if (index < 0 || index >= _possible_value.length)
                index = 0;
            enumere.valuate(new KweStringType(context,_possible_value[index]));
        }
        else
            enumere.valuate(new KweStringType(context,_possible_value[0]));
        return enumere;
    }
}
