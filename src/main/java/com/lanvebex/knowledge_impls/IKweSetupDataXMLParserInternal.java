/*
 * Adds to IKweSetupDataXMLParser a query for the unfiltered business rule opening sets, given one
 * untyped parameter.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;

import java.util.List;

public interface IKweSetupDataXMLParserInternal extends IKweSetupDataXMLParser {
    List<IKweOpeningSet> getUnfilteredBusinessRuleOpeningSets(Object paramObject);
}
