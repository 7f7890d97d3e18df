/*
 * Describes a knowledge signature with a String input iStr, a Boolean output oBool and a void
 * return, whose JPO body is the text stored by setBody.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweSignatureArg;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

public class PLMCheckSignatureForODT extends KweSignatureWithJPO {

  private String _user_body;

  public PLMCheckSignatureForODT(String name) {
    super(
              name,
              new IKweSignatureArg[] {
                      new KweSignatureArg("iStr", "In", KweInterfacesServices.getKweDictionary().findType(null, "String")), 
                      new KweSignatureArg("oBool", "Out", KweInterfacesServices.getKweDictionary().findType(null, "Boolean")) 
                  },  
              KweInterfacesServices.getKweDictionary().findType(null, "VoidType")
           );
  } // end of PLMCheckSignatureForODT

  /**
   * getBody returns null until this is called.
   */
  public void setBody(String source) {
    _user_body = source;
  }

  @Override
  public String  getBody() {
      return _user_body;
  }

} // end of PLMCheckSignatureForODT
