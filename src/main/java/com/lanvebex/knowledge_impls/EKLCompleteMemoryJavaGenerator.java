/*
 * Runs a mapped EKL class tree directly in memory. interpret() takes the class definition from the
 * mapping and returns an evaluator bound to it; when the ADL_ODT_IN environment variable is set,
 * it first walks the same tree with a pretty-printing visitor. Both visitors are driven through
 * callAction, and each visit leaves exactly one entry on that visitor's own stack for the parent
 * to pop; statements leave null or a marker pair. The memory evaluator stores values as pairs of a
 * Kwe value and its tracking info, keeps named bindings in a map shared by the whole walk, and
 * resets both at the start and end of every evaluate call. The pretty printer puts rendered text
 * in each pair's second slot and a type name or marker in the first, and counts the functions,
 * methods and attributes it meets.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.EKLEngine.EKLCodeGenerator;
import com.lanvebex.EKLEngine.IEKLSyntaxTreeAction;
import com.lanvebex.EKLEngine.OperationArguments;
import com.lanvebex.EKLEngine.OperationEvaluator;
import com.lanvebex.EKLEngine.javagenerator.ArrayInvocation;
import com.lanvebex.EKLEngine.javagenerator.AttributeDefinition;
import com.lanvebex.EKLEngine.javagenerator.AttributeInvocation;
import com.lanvebex.EKLEngine.javagenerator.BlockDefinition;
import com.lanvebex.EKLEngine.javagenerator.CastInvocation;
import com.lanvebex.EKLEngine.javagenerator.ClassDefinition;
import com.lanvebex.EKLEngine.javagenerator.EKLSyntaxTreeActionCaller;
import com.lanvebex.EKLEngine.javagenerator.ExpressionInvocation;
import com.lanvebex.EKLEngine.javagenerator.ExpressionWithParametersInvocation;
import com.lanvebex.EKLEngine.javagenerator.FunctionInvocation;
import com.lanvebex.EKLEngine.javagenerator.GlobalConstantInvocation;
import com.lanvebex.EKLEngine.javagenerator.IdentifierDefinition;
import com.lanvebex.EKLEngine.javagenerator.IfThenElseInvocation;
import com.lanvebex.EKLEngine.javagenerator.JavaMethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.LoopInvocation;
import com.lanvebex.EKLEngine.javagenerator.MethodDefinition;
import com.lanvebex.EKLEngine.javagenerator.MethodInvocation;
import com.lanvebex.EKLEngine.javagenerator.VariableDefinition;
import com.lanvebex.EKLEngine.javagenerator.VariableInvocation;
import com.lanvebex.EKLEngine.lib.Mapping;
import com.lanvebex.knowledge_impls.KweUtils.Tuple;
import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Reuses the parent's context and mapping. Its main addition is interpret(), which gives the
 * mapped class tree to an in-memory evaluator.
 */
public class EKLCompleteMemoryJavaGenerator extends EKLCompleteJavaGenerator
{

  public EKLCompleteMemoryJavaGenerator(Object ctx, Mapping m) {
    super(ctx, m);
  }

  /**
   * Unquotes a string literal and declares it as a String constant. It drops the first and last
   * characters, then replaces each backslash-quote pair with a plain quote; other backslashes stay
   * as they are. Example: the six characters "x\"y" give the body x\"y and the constant x"y. A
   * bare pair of quotes gives an empty constant. Input shorter than two characters makes substring
   * throw.
   */
  public ExpressionInvocation makeExpressionConstantString2(String val) {
    // Succ = "Bonnnie \"to\" escape" ;
    // en entree la chaine val contient :
    // "Bonnnie \"to\" \escape"
    // en retour : .. appel declareConstant
    String vs = val.substring(1,val.length()-1) ;
    String from = "\\\"" ;
    String to = "\"" ;
    // Replace all "from" with "to"
    StringBuffer sb = new StringBuffer() ;
    int i = 0 ;
    int j = 0 ;
    // The loop copies the text up to each match and then writes the replacement. When no match is
    // left, it copies the tail and moves j to the end, so i = j + 2 passes the length and the loop
    // stops.
    while (i < vs.length()) {
      j = vs.indexOf(from,i) ;
      if (j==-1) {
        sb.append(vs.substring(i)) ;
        j = vs.length() ;
      } else {
        sb.append(vs.substring(i,j)) ;
        sb.append(to) ;
      }
      i = j + from.length() ;
    }
    return declareConstant("String", sb.toString()) ;
  }

  /**
   * Method-scoped constants get no special handling here. They go through declareConstant with the
   * same type, name and value.
   */
  protected VariableInvocation declareMethodConstant(String typ, String name, String val)
  {
    return(declareConstant(typ, name, val));
  }

  /**
   * A tree-walking interpreter. Every visit leaves exactly one entry on _values: a value pair for
   * expressions, null for statements. variableInvocation pushes the very pair stored in
   * _variables, so the assignment forms change the variable itself rather than a copy.
   */
  static class EKLMemoryEvaluator implements IEKLSyntaxTreeAction, OperationEvaluator{

    private Object _ctx = null;
    /**
     * The operand stack. Entries are value/tracking pairs, or null for statement results.
     */
    private Stack<KweUtils.Tuple.Pair<IKweValue, KweExecutionCheck.TrackingInfo>> _values = new Stack<>();
    /**
     * Constants, method arguments and local variables, keyed by name. The map is cleared before
     * and after each evaluate(OperationArguments) call.
     */
    private Map<String, KweUtils.Tuple.Pair<IKweValue, KweExecutionCheck.TrackingInfo>> _variables = new HashMap<>();
    /**
     * The raw arguments of the running operation. methodDefinition reads them by position; the
     * field is null outside evaluate.
     */
    private List _args = null;
    private ClassDefinition _classDef = null;
    /**
     * The last line given to setCurrentLineNumber, or -1 if none has been given yet.
     */
    private int _curLine = -1;

    EKLMemoryEvaluator(Object ctx,  ClassDefinition clDef){
      _ctx = ctx;
      _classDef = clDef;
    }

    /**
     * Checks that the stack holds exactly two entries: the sentinel pushed by
     * evaluate(OperationArguments) and the null that classDefinition leaves.
     */
    public void evaluate() {
      // Attention, il doit y avoir deux elements seuls sur la pile
      if ((_values.size() !=  2))        throw new KweEvaluationError("Taille <> 2 = " + _values.size());
    }

    /**
     * Also passes the line to the shared error manager, so errors and evaluation traces can show
     * it.
     */
    public void setCurrentLineNumber(int lineNumber) {
      _curLine = lineNumber;
      KweErrorManager.getManager().kweSetCurrentLine(_curLine);
    }

    /**
     * Visits the method chained onto an expression when there is one. Nothing is pushed when there
     * is none.
     */
    public void appliedMethod(ExpressionInvocation ei) {
      ExpressionInvocation ai = ei.getMethodToApply();
      if (ai != null) {
        ai.callAction(this);
      }
    }
    /**
     * Evaluates the arguments left to right, popping each result into the list in order. For an
     * and/or node, the first argument that decides the outcome stops evaluation: false for "and",
     * true for the other operator. The remaining arguments are not visited, but the deciding pair
     * is repeated in their place, so the list still has one entry per argument. Example: and(a, b,
     * c) with a false gives [a, a, a], and b and c never run.
     */
    public List parameters(ExpressionWithParametersInvocation ei) {
      List res = new ArrayList();
      List eList = ei.getParameters();
      if (eList != null) {
        EKLSyntaxTreeActionCaller tmp = null;
        Iterator eResIt = eList.iterator();
        KweUtils.Tuple.Pair ret = null;
        boolean isLazyAnd=false;
        FunctionInvocationAndOr fctAndOr = null;
        if (ei instanceof FunctionInvocationAndOr){
          fctAndOr = (FunctionInvocationAndOr)ei;
          // Any signature name other than "and" is handled as "or".
          isLazyAnd = fctAndOr.getSignature().fctName.equals("and");
        }
        while (eResIt.hasNext()) {
          // On recupere un argument
          tmp = (EKLSyntaxTreeActionCaller) eResIt.next();
          if (ret==null){
            tmp.callAction(this);
            KweUtils.Tuple.Pair current = (KweUtils.Tuple.Pair)_values.pop();
            res.add(current);

            // booleanValue throws KweValueException for a non-boolean argument. The catch swallows
            // it, so that argument simply does not trigger a shortcut.
            if (fctAndOr != null){
              // on est dans un cas d'evaluation "shortcut" (and/or).
              try{
                // on regarde si le resultat est un boolean !!
                boolean currentResult = ((IKweValue)current.x1).booleanValue();
                // && binds tighter than ||, so this reads (and && false) || (or && true).
                if (isLazyAnd && !currentResult || !isLazyAnd && currentResult){
                  // Evaluation au plus court :
                  // ce resultat est repris pour les parametres restants.
                  ret=current;
                }
              }catch (KweValueException ex){
                // on n'est visiblement pas dans un cas d'evaluation booleenne.
                ex=null;
              }
            }
          }else{
            // A skipped argument reuses the deciding pair.
            res.add(ret);
          }
        }
      }
      return(res);
    }
    /**
     * Array invocations are not supported by this evaluator and raise a KweEvaluationError.
     */
    public void arrayInvocation(ArrayInvocation ai) {
      throw new KweEvaluationError("arrayInvocation");
    }
    /**
     * Evaluates a class constant. The initializer is cast to a VariableInvocation: its name holds
     * the literal text and its unit holds a unit symbol, if there is one.
     */
    public void attributeDefinition(AttributeDefinition ae) {
      IKweValue v = null;
      String tname = ae.getType().eklName;
      IKweType vtype = KweInterfacesServices.getKweDictionary().findType(_ctx, tname);
      IKweValue res = null;
      VariableInvocation tmp =  (VariableInvocation)ae.getInitializer();
      String vs = tmp.getName();
      String vu;
      // A null or empty literal falls to the else branch, which creates a value of the declared
      // type from null.
      if ((vs != null) && (!vs.equals(""))) {
        vu = tmp.getUnit();
        if (vu != null) {
          IKweUnit dw = KweInterfacesServices.getKweDictionary().findUnitBySymbol(_ctx, vu);
          IKweMagnitude mgn = dw.getMagnitude();
          // decodeReal returns an array whose slot 0 is a Boolean success flag and slot 1 the
          // Double value. The constant becomes a dimension in the unit's magnitude.
          Object[] val = dw.decodeReal(vs);
          if(!(Boolean)val[0])
            throw new KweEvaluationError("Unmanaged dimension value '" + vs + "'");
          res = KweInterfacesServices.getKweValueFactory()
                                     .createDimension(_ctx, mgn, (Double) val[1]);
        } else {
          // Without a unit, the literal is parsed by the declared type name. Integer and Real use
          // valueOf, so malformed text throws NumberFormatException. Any other type name raises an
          // error.
          if (tname.equals("Boolean")) {
            // Any capitalisation of "true" gives true. Every other text, such as "yes", gives
            // false.
            v = vtype.createNonNullValue(_ctx, vs.toUpperCase().equals("TRUE") ? Boolean.TRUE : Boolean.FALSE);
          } else  if (tname.equals("Integer")) {
            v = vtype.createNonNullValue(_ctx, Integer.valueOf(vs));
          } else if (tname.equals("Real")) {
            v = vtype.createNonNullValue(_ctx, Double.valueOf(vs));
          } else if (tname.equals("String")) {
            v = vtype.createNonNullValue(_ctx, vs);
          } else throw new KweEvaluationError("Unmanaged type '" +  tname + "'");
          res = v;
        }
      }else{
        // init a NULL :
        v = vtype.createNonNullValue(_ctx, null);
        res = v;
      }
      // Pushes null as the statement result, then binds the new value under the attribute's name.
      _values.push(null);
      _variables.put(ae.getName(), KweExecutionCheck.build(res));
    }
    public void attributeInvocation(AttributeInvocation ai) {
      throw new KweEvaluationError("attributeInvocation");
    }
    /**
     * Runs the statements in order and pops each result, so nested statements never pile up on the
     * stack. The block's own result is null.
     */
    public void blockDefinition(BlockDefinition be) {
      List eList = be.getCodeBlock();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        EKLSyntaxTreeActionCaller tmp = null;
        while (eResIt.hasNext()) {
          // On recupere une expression .
          tmp = (EKLSyntaxTreeActionCaller) eResIt.next();
          tmp.callAction(this);
          _values.pop();
        }
      }
      _values.push(null);
    }
    /**
     * Evaluates all constants first, so the code that follows can refer to them by name. Then it
     * runs only the methods named "evaluate"; the others are skipped. Each child's entry is
     * popped, and the class pushes a single null.
     */
    public void classDefinition(ClassDefinition ce) {
      List eList = ce.getConstants();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        AttributeDefinition tmp = null;
        while (eResIt.hasNext()) {
          // On recupere une expression .
          tmp = (AttributeDefinition) eResIt.next();
          ((EKLSyntaxTreeActionCaller) tmp).callAction(this);
          _values.pop();
        }
      }
      eList = ce.getMethods();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        MethodDefinition tmp = null;
        while (eResIt.hasNext()) {
          // On recupere une expression .
          tmp = (MethodDefinition) eResIt.next();
          // On ne traite que la methode evaluate et pas les autres.
          if (tmp.getName().equals("evaluate")){
            ((EKLSyntaxTreeActionCaller) tmp).callAction(this);
            _values.pop();
          }
        }
      }
      _values.push(null);
    }
    /**
     * Binds a global dictionary constant, found by its EKL name, under the definition's local
     * name. Evaluation stops if that EKL name is already a key in _variables, or if the dictionary
     * does not know it.
     */
    public void constantDefinition(EKLCodeGenerator.ConstantDefinition cte) {
      String klName = cte.getConstante().eklKteName;
      if (_variables.containsKey(klName))
          throw new KweEvaluationError("constantDefinition : twice");
      IKweValue v = KweInterfacesServices.getKweDictionary().findConstant(_ctx, klName);
      if (v == null)
          throw new KweEvaluationError("constantDefinition : unknown '" + klName + "'");
      _values.push(null);
      _variables.put(cte.getName(), KweExecutionCheck.build(v));
    }
    public void expressionInvocation(ExpressionInvocation ei) {
      throw new KweEvaluationError("expressionInvocation");
    }

    /**
     * eRes is the list built by parameters(). The argument types choose the overload in the
     * dictionary. The arguments are then checked against the signature, unwrapped into a value
     * array and run through KweExecutionStats, and the result pair is pushed.
     */
    public void functionInvocation(FunctionInvocation fi, List eRes) {
      int sz = 0;
      IKweType ltarget[] = null;
      if (eRes != null) {
        sz = eRes.size();
        // With zero arguments, both the type array and the value array are null rather than empty.
        ltarget = (sz == 0) ? null : new IKweType[sz];
        int i = 0;
        for (Iterator it = eRes.iterator(); it.hasNext();)
            ltarget[i++] = ((IKweValue) ((Tuple.Pair)it.next()).x1).getType();
      }
      IKweSignature sign = KweInterfacesServices.getKweDictionary().findFunction(_ctx, fi.getSignature().fctName, ltarget);
      if (sign  == null)
          throw new KweEvaluationError("functionInvocation : fct '" + fi.getSignature().fctName + "' not found");
      
      KweExecutionCheck.checkFunctionInvocation(_ctx, sign, eRes);
      IKweValue largs[] = null;
      if (eRes != null) {
        largs = (sz == 0) ? null : new IKweValue[sz];
        int j = 0;
        for (Iterator it = eRes.iterator(); it.hasNext();)
            largs[j++] = (IKweValue)((Tuple.Pair)it.next()).x1;
      }
      Tuple.Pair res = null;
      try {
        // A failure that is not already a KweEvaluationError is wrapped in one, with the function
        // name and the original cause.
        res = KweExecutionCheck.build(KweExecutionStats.functionInvocation(_ctx, sign, largs));
      } catch (Exception e) {
        KweEvaluationError kee =null;
        if (e instanceof KweEvaluationError ) kee = (KweEvaluationError)e;
        else kee = new KweEvaluationError("Generic evaluation error on '" + fi.getSignature().fctName + "' function", e);
        throw kee;
      }
      _values.push(res);
    }
    public void globalConstantInvocation(GlobalConstantInvocation gci) {
      throw new KweEvaluationError("globalConstantInvocation");
    }
    /**
     * methodDefinition depends on this to learn each parameter's name: it pops the pushed String
     * and calls asString.
     */
    public void identifierDefinition(IdentifierDefinition ie) {
      String name = ie.getName();
      IKweValue strVal = KweInterfacesServices.getKweValueFactory().createString(_ctx, name);
      _values.push(
          KweExecutionCheck.build(
              // When an identifier is push, this push a String on the stack
              // with the value if the name of the identifier
              strVal
          )
          );
    }
    /**
     * Evaluates the condition and pops it; a condition that is not boolean raises an error. The
     * chosen branch's entry stays on the stack as this node's result.
     */
    public void ifThenElseInvocation(IfThenElseInvocation ie) {
      EKLSyntaxTreeActionCaller tmpBlock;
      IKweValue testIf = null;
      tmpBlock = ((EKLSyntaxTreeActionCaller) ie.getCondition());
      tmpBlock.callAction(this);
      testIf = _values.pop().x1;
      boolean resCond = false;
      try { resCond = testIf.booleanValue(); } catch(Exception ex) {
        throw new KweEvaluationError("ifThenElseInvocation : 'if' error");
      }
      if (resCond) {
        tmpBlock = (EKLSyntaxTreeActionCaller) ie.getCodeBlock();
        tmpBlock.callAction(this);
      }
      else {
        tmpBlock = ie.getElseBlock();
        if (tmpBlock != null) {
          tmpBlock.callAction(this);
        }else{
          // With no else branch, a false condition still leaves one entry.
          _values.push(null);
        }
      }
    }
    /**
     * Handles every dotted form: attribute read, assignment, method call, attribute write, set
     * with cast, and inline cast. The receiver is popped from the top of the stack, where the
     * caller left it. Each branch ends by pushing targetPair. It holds the value read, returned or
     * cast, or null for the assignment forms.
     */
    public void javaMethodInvocation(JavaMethodInvocation jmi, List paramRes) {
      Tuple.Pair targetPair=null;
      // An inline cast has no receiver on the stack. It evaluates its own operand instead.
      if (!(jmi instanceof KweInlineCast)){
        targetPair = (Tuple.Pair)_values.pop();
        // A null entry here is a statement's result, not a value, so it cannot serve as a
        // receiver.
        if (targetPair == null)
          throw new KweEvaluationError("javaMethodInvocation : on null object");
      }
      IKweInstance inst = null;

      if (jmi instanceof MethodInvocationGet) {
        try{inst = ((IKweValue)targetPair.x1).instanceValue();} catch(Exception e) {e = null;}
        String attrName = ((MethodInvocationGet)jmi).getAttributeName();
        // Traces are written before and after the read while evaluation tracing is active. The
        // prefix looks like "[l. 12] " when a current line is known and is empty otherwise.
        int curLine = -1 ;
        // 'TRACES_EVAL' activated
        if (KweExpression.isEvalTraceActive()) {
          curLine = KweErrorManager.getManager().kweGetCurrentLine();
          KweDictionary.printTrace("CKE_EVAL_TRACES",
              _ctx,
              ">> {}{} ({})",
              (curLine == -1 ? "" : String.format("[l. %d] ", curLine)),
                  "." + ((MethodInvocationGet)jmi).getAttributeName(),
                  KweExpression.kweVal2StringDebug((IKweValue)targetPair.x1)
              );
        }
        // The read is checked first, then done through KweExecutionStats. Its result replaces the
        // receiver as this expression's value.
        KweExecutionCheck.checkGetValueForEKL(targetPair,_ctx, attrName);
        targetPair = KweExecutionCheck.build(
            KweExecutionStats.getValueForEKL((IKweValue)targetPair.x1, _ctx, attrName));
        if (KweExpression.isEvalTraceActive()) {
          curLine = KweErrorManager.getManager().kweGetCurrentLine();
          KweDictionary.printTrace("CKE_EVAL_TRACES",
              _ctx,
              "<< {}{} = {}",
              (curLine == -1 ? "" : String.format("[l. %d] ", curLine)),
                  "." + ((MethodInvocationGet)jmi).getAttributeName(),
                  (targetPair.x1 != null ? KweExpression.kweVal2StringDebug((IKweValue)targetPair.x1) : null)
              );
        }
      } else if (jmi instanceof MethodInvocationSet) {
        // The right side is parameter 0. It is evaluated only after the receiver has been popped,
        // so its own entry is the one popped next. valuateWithErrors then writes into the
        // receiver's value in place. When the receiver came from variableInvocation, this updates
        // the stored variable.
        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)((MethodInvocationSet)jmi).getParameters().get(0);
        tmpBlock.callAction(this);
        KweUtils.Tuple.Pair rightPair = (KweUtils.Tuple.Pair)_values.pop();
        ((IKweValue)targetPair.x1).valuateWithErrors((IKweValue)rightPair.x1);
        // postAssign receives the source pair and the target pair after the value has been copied.
        KweExecutionCheck.postAssign(rightPair, targetPair);
        int curLine = -1 ;
        // 'TRACES_EVAL' activated
        if (KweExpression.isEvalTraceActive()) {
          curLine = KweErrorManager.getManager().kweGetCurrentLine();
          KweDictionary.printTrace("CKE_EVAL_TRACES",
              _ctx,
              "   {}(assign) {} = {}",
              (curLine == -1 ? "" : String.format("[l. %d] ", curLine)),
                  KweExpression.kweVal2StringDebug((IKweValue)targetPair.x1),
                  KweExpression.kweVal2StringDebug((IKweValue)rightPair.x1)
              );
        }
        // An assignment yields null.
        targetPair = null;
      } else if (jmi instanceof MethodInvocationInvoke) {
        // Method call. The argument types select the method on the receiver's own type through
        // findMethod.
        int sz = 0;
        IKweType ltarget[] = null;
        if (paramRes != null) {
          sz = paramRes.size();
          ltarget = (sz == 0) ? null : new IKweType[sz];
          int i = 0;
          for (Iterator it = paramRes.iterator(); it.hasNext();) {
            ltarget[i++] = ((IKweValue) ((Tuple.Pair)it.next()).x1).getType();
          }
        }
        MethodInvocationInvoke jmii = (MethodInvocationInvoke)jmi;
        IKweSignature sign =
            ((KweTypeBase)((IKweValue)targetPair.x1).getType()).findMethod(_ctx, jmii.getMethodName(), ltarget);
        if (sign  == null)
          throw new KweEvaluationError("javaMethodInvocation : meth '" + jmii.getMethodName() + "' not found");
        
        KweExecutionCheck.checkMethodInvocation(_ctx, targetPair, sign, paramRes);

        // Recuperation des arguments.
        IKweValue largs[] = null;
        if (paramRes != null) {
          // The receiver goes in slot 0 and the arguments follow. x.m(a, b) gives [x, a, b]; with
          // no argument list the array is just [x].
          largs = new IKweValue[sz + 1];
          int j = 0;
          for (Iterator it = paramRes.iterator(); it.hasNext();) {
            largs[1 + j++] = ((IKweValue)((Tuple.Pair)it.next()).x1);
          }
        } else
          largs = new IKweValue[1];
        largs[0] = ((IKweValue)targetPair.x1);
        try{
          // Failures that are not KweEvaluationError are wrapped with the method name and the
          // original cause.
          targetPair = KweExecutionCheck.build(
                  KweExecutionStats.methodInvocation(_ctx, (IKweValue)targetPair.x1, sign, largs));
        }
        catch (Exception e) {
          KweEvaluationError kee =null;
          if (e instanceof KweEvaluationError ) kee = (KweEvaluationError)e;
          else kee = new KweEvaluationError("javaMethodInvocation : invoke error on '" + jmii.getMethodName() + "'", e);
          throw kee;
        }
      } else if (jmi instanceof MethodInvocationSetValue) {

        // Get accessor !
        try{inst = ((IKweValue)targetPair.x1).instanceValue();} catch(Exception e) {e = null;}
        // Attribute write. inst is the receiver's instance value; if instanceValue fails, the
        // catch leaves inst null, and that null is what reaches setValueForEKL. The right side is
        // evaluated after the receiver has been popped.
        MethodInvocationSetValue jmisv = (MethodInvocationSetValue)jmi;
        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)jmisv.getParameters().get(0);
        tmpBlock.callAction(this);
        KweUtils.Tuple.Pair rightPair = (KweUtils.Tuple.Pair)_values.pop();
        int curLine = -1 ;
        // 'TRACES_EVAL' activated
        if (KweExpression.isEvalTraceActive()) {
          curLine = KweErrorManager.getManager().kweGetCurrentLine();
          KweDictionary.printTrace("CKE_EVAL_TRACES",
              _ctx,
              "   {}{}[{}] := {}",
              (curLine == -1 ? "" : String.format("[l. %d] ", curLine)),
                  KweExpression.kweVal2StringDebug((IKweValue)targetPair.x1),
                  jmisv.getAttributeName(),
                  KweExpression.kweVal2StringDebug((IKweValue)rightPair.x1)
              );
        }
        // setValue
        KweExecutionCheck.checkSetValueForEKL(targetPair, _ctx, jmisv.getAttributeName());
        KweFeatureType.setValueForEKL(inst,_ctx, jmisv.getAttributeName(), (IKweValue)rightPair.x1);
        targetPair = null;
      } else if (jmi instanceof MethodInvocationSetWithCast) {
        // Construction  : set Specified = floor(...);
        // target : Specified ; left : floor (...)
        CastInvocation castedObj = (CastInvocation)((EKLSyntaxTreeActionCaller)jmi.getParameters().get(0));       
        // Parameter 0 is a CastInvocation. Only the expression inside it is evaluated.
        // valuateOrSetToNULL then copies the result into the receiver's value, which keeps its
        // existing type.
        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)castedObj.getExprToCast();
        tmpBlock.callAction(this);
        KweUtils.Tuple.Pair rightPair = (KweUtils.Tuple.Pair)_values.pop();
        ((IKweValue)targetPair.x1).valuateOrSetToNULL(((IKweValue)rightPair.x1));
        KweExecutionCheck.postAssign(rightPair, targetPair);
        targetPair = null;
      }
      else if (jmi instanceof KweInlineCast){
        // Construction  : exprToCAst.(Typename)
        // <=> (Typename)exprToCast
        KweInlineCast castedObj = (KweInlineCast)jmi;
        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)castedObj.getExprToCast();
        tmpBlock.callAction(this);
        Tuple.Pair rightPair = (Tuple.Pair)_values.pop();
        // The result defaults to the dictionary's "NULL" constant. That default stays when the
        // target type name is not found.
        targetPair = KweExecutionCheck.build((KweInterfacesServices.getKweDictionary()).findConstant(_ctx, "NULL"));
        IKweType x_tname = KweInterfacesServices.getKweDictionary().findType(_ctx, castedObj.getTypeToCastTo().eklName);
        // When the type exists, a fresh value of that type receives the operand through
        // valuateOrSetToNULL and becomes the result.
        if (x_tname != null) {
            // On a un type korrect he!
          targetPair = KweExecutionCheck.build(x_tname.createValue(_ctx,null));
          ((IKweValue)targetPair.x1).valuateOrSetToNULL(((IKweValue)rightPair.x1));
          KweExecutionCheck.postAssign(rightPair, targetPair);
        }
      } else {
        // Any other JavaMethodInvocation subtype raises an error.
        throw new KweEvaluationError("javaMethodInvocation : unsupported");
      }

      _values.push(targetPair);
    }
    /**
     * The loop variable must already be bound. The loop mutates the value stored in that binding
     * and pushes null when it finishes.
     */
    public void loopInvocation(LoopInvocation li) {
      EKLSyntaxTreeActionCaller condLoop, tmpBlock;

      String varName = li.getLoopVariable();
      if (!_variables.containsKey(varName))
          throw new KweEvaluationError("loopInvocation : loop var '" + varName + "' unknown");
      Tuple.Pair variable = (Tuple.Pair)_variables.get(varName);

      condLoop = (EKLSyntaxTreeActionCaller) li.getCondition();
      tmpBlock = (EKLSyntaxTreeActionCaller) li.getCodeBlock();
      // While form. The condition is re-evaluated before every pass.
      if (!li.getLoopType()) {
        // init holds a snapshot of the loop variable, taken before each condition test.
        IKweValue init = ((IKweValue)variable.x1).getType().createValue(_ctx, null);

        boolean resLoop = true;
        while (resLoop) {
          init.valuate((IKweValue)variable.x1);
          condLoop.callAction(this);
          Tuple.Pair testP = (Tuple.Pair)_values.pop();
          IKweValue testL = (IKweValue)testP.x1;
          try{ resLoop = testL.booleanValue(); } catch(Exception ex) {ex= null; throw new KweEvaluationError("loopInvocation : condition not boolean"); }
          if (!resLoop) break;
          tmpBlock.callAction(this);
          _values.pop();
          // The variable is increased by one only when it still compares with the snapshot, that
          // is, when the body did not change it. Example: i = 0, condition i < 3, a body that
          // leaves i alone: the body runs for 0, 1 and 2, and the loop stops at 3. A variable that
          // is not an integer makes setIntValue fail, which raises an error.
          if (((IKweValue)variable.x1).compare(init)){
            try{
              ((IKweValue)variable.x1).setIntValue(((IKweValue)variable.x1).intValue() + 1);
            } catch (Exception ex){
              throw new KweEvaluationError("loopInvocation : automatic incr failed");
            }
          }
        }
      }else{
        // Inside form. The condition is evaluated once as a list, and each element is copied into
        // the loop variable before the body runs.
        condLoop.callAction(this);
        Tuple.Pair testP = (Tuple.Pair)_values.pop();
        IKweValue testV = (IKweValue)testP.x1;
        List lst = KweInterfacesServices.fromListKweValueToList(_ctx, testV);

        for (Iterator it = lst.iterator(); it.hasNext();){
          IKweValue iter = (IKweValue)it.next();
          ((IKweValue)variable.x1).valuate(iter);
          // la valuation a-t-elle reellement ete faite
          KweExecutionCheck.postAssign(testP, variable);
          // postAssign is given the list's pair as the source of every element assignment.
          tmpBlock.callAction(this);
          _values.pop();
        }
      }

      _values.push(null);
    }

    /**
     * Binds parameters to _args by position, then runs the body and replaces its entry with a
     * single null. _args must have at least as many entries as there are parameters, or argIt.next
     * throws NoSuchElementException. An argument that is not an IKweValue binds nothing, so its
     * name keeps any earlier binding.
     */
    public void methodDefinition(MethodDefinition me) {
      List eList = me.getArguments();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        Iterator argIt = _args.iterator();
        while (eResIt.hasNext()) {
          IdentifierDefinition tmpId = (IdentifierDefinition) eResIt.next();
          tmpId.callAction(this);
          // The parameter's IdentifierDefinition pushes its own name as a String, which is read
          // back here.
          String name = _values.pop().x1.asString();
          Object tmpArg = argIt.next();
          if (tmpArg instanceof IKweValue)
            _variables.put(name, KweExecutionCheck.build((IKweValue) tmpArg));
        }
      }
      ((EKLSyntaxTreeActionCaller)me.getBlockDefinition()).callAction(this);
      _values.pop();
      _values.push(null);
    }
    public void methodInvocation(MethodInvocation mi, List eRes) {
      throw new KweEvaluationError("methodInvocation");
    }
    /**
     * Defines a local variable with a fresh pair, so it never shares storage with the variable it
     * was initialised from. Redefining a name replaces the earlier binding.
     */
    public void variableDefinition(VariableDefinition ve) {
      IKweValue v = null;
      String tname = ve.getType().eklName;

      IKweType vtype = KweInterfacesServices.getKweDictionary().findType(_ctx, tname);
      IKweValue init = null;
      // A Magnitude typed variable whose initializer is a plain variable copies that variable's
      // value directly, without visiting the initializer. The new value takes the source
      // variable's type, starts at 0.0 and is then overwritten.
      if (vtype.isaKindOf("Magnitude")&&(ve.getInitializer() instanceof VariableInvocation)){
        VariableInvocation vi = (VariableInvocation)ve.getInitializer();
        Tuple.Pair invokeValue = (Tuple.Pair)_variables.get(vi.getName());
        init = ((IKweValue)invokeValue.x1).getType().createNonNullValue(_ctx, new Double(0.0));
        init.valuate(((IKweValue)invokeValue.x1));
      }else{
        // Otherwise, a value of the declared type is created from null and, when there is an
        // initializer, filled from its result.
        init = vtype.createValue(_ctx, null);
        ExpressionInvocation ai = ve.getInitializer();
        if (ai != null) {
          ai.callAction(this);
          init.valuate(_values.pop().x1);
        }
      }
      _variables.put(ve.getName(), KweExecutionCheck.build(init));
      _values.push(null);
    }
    /**
     * Pushes the stored pair itself, not a copy, so any assignment that pops it changes the
     * variable. Unknown names raise an error.
     */
    public void variableInvocation(VariableInvocation vi) {
      String name = vi.getName();
      if (!_variables.containsKey(name))
          throw new KweEvaluationError("variableInvocation : '" + name + "' unknown");

      Tuple.Pair ttt= (Tuple.Pair)_variables.get(name);
      _values.push(ttt);
    }
    /**
     * Runs one operation. State is reset first, a sentinel pair is pushed and the operation's
     * arguments are recorded. classDefinition then runs inside KweExecutionStats.evaluate under
     * the operation's name. Everything is cleared afterwards, so no values carry over between
     * operations. Always returns null.
     */
    public Object evaluate(OperationArguments opArgs) throws Exception
    {
      _variables.clear();
      _values.clear();
      _values.push(Tuple.make(null, null));

      _args = opArgs.getArguments();
      KweExecutionStats.evaluate(_ctx, opArgs.getName(), () -> {
        int tmpLine = KweErrorManager.getManager().kweGetCurrentLine() ;
        // Evaluation proprement dite:
        classDefinition(_classDef);
        // The line saved before evaluation is put back only if one was set. A starting value of -1
        // leaves the last line reached during evaluation in place.
        if(tmpLine!=-1) KweErrorManager.getManager().kweSetCurrentLine(tmpLine) ;
        return null;
      });

      _variables.clear();
      _values.clear();
      _args = null;
      return(null);
    }
  }

  /**
   * Renders the tree as text and counts what it uses. Each pair holds an EKL type name, or a
   * marker such as "?Set?" for statements, and the rendered text. This is an inner class, so it
   * reads the outer generator's _ctx.
   */
  class EKLPrettyPrintEvaluator implements IEKLSyntaxTreeAction {
    private Stack<Tuple.Pair<String,String>> _values = new Stack<>();

    private Map<String, AtomicInteger> _fcts = new HashMap<>();
    /**
     * Counts one use of a signature under a text key. The count starts at 1 on the first use.
     */
    private void _updateFcts(IKweSignature s, boolean meth) {
      String k = "";
      if (meth) {
        // For a method, argument 0 is the receiver, so its type becomes the prefix and is left out
        // of the list. Example: m on Point with argument types (Point, Real) gives
        // "Point.m(Real)".
        k = s.getArgs()[0].getType().getName() + "." +
            s.getName() + "(" +
            Arrays.asList(s.getArgs()).stream().skip(1).map(a -> a.getType().getName())
            .collect(Collectors.joining(", ")) +
            ")"
            ;
      } else {
        // A function lists every argument type: f(Integer, Real) gives "f(Integer, Real)".
        k = s.getName() + "(" +
            Arrays.asList(s.getArgs()).stream().map(a -> a.getType().getName())
            .collect(Collectors.joining(", ")) +
            ")"
            ;
      }
      AtomicInteger n = _fcts.get(k);
      if (n == null) {
        n = new AtomicInteger();
        _fcts.put(k, n);
      }
      n.incrementAndGet();
    }
    private void _updateFct(IKweSignature s) {
      _updateFcts(s, false);
    }
    private void _updateMethod(IKweSignature s) {
      _updateFcts(s, true);
    }

    private Map<String, AtomicInteger> _attrs = new HashMap<>();
    /**
     * Keys are the declaring type and attribute joined by a dot, such as "Point.x", counted the
     * same way as signatures.
     */
    private void _updateAttr(IKweType t, IKweAttribute a) {
      String k = t.getName() + "." + a.getName();
      AtomicInteger n = _attrs.get(k);
      if (n == null) {
        n = new AtomicInteger();
        _attrs.put(k, n);
      }
      n.incrementAndGet();
    }

    /**
     * Indentation is one space per nesting level. incrDecalage and decrDecalage are called in
     * pairs around each block.
     */
    private StringBuffer _strDecalage = new StringBuffer();
    void incrDecalage() {
      _strDecalage.append(' ');
    }
    void decrDecalage() {
      _strDecalage.deleteCharAt(_strDecalage.length() - 1);
    }
    String getDecalage() {
      return(_strDecalage.toString());
    }

    private final IKweDictionary _dico;

    /**
     * The sentinel entry means that a complete class walk leaves two entries, which is what
     * print() checks.
     */
    EKLPrettyPrintEvaluator() {
      _values.push(Tuple.make("?Null?", new String("")));
      _dico = KweInterfacesServices.getKweDictionary();
    }
    public void print() {
      // Attention, il doit y avoir deux elements seuls sur la pile
      if ((_values.size() !=  2))        throw new RuntimeException("Taille <> 2 = " + _values.size());
    }
    /**
     * Joins the texts of the pairs with ", ": two arguments a and b give "a, b". A null list gives
     * an empty string.
     */
    private String fromListToString(List eRes) {
      StringBuffer res = new StringBuffer("");
      if (eRes != null) {
        Iterator eResIt = eRes.iterator();
        while (eResIt.hasNext()) {
          res.append(((Tuple.Pair)eResIt.next()).x2);
          if (eResIt.hasNext()) res.append(", ");
        }
      }
      return(res.toString());
    }
    public void appliedMethod(ExpressionInvocation ei) {
      ExpressionInvocation ai = ei.getMethodToApply();
      if (ai != null) {
        ai.callAction(this);
      }
    }
    /**
     * Unlike the memory evaluator, there is no shortcut: every argument is visited and rendered.
     */
    public List parameters(ExpressionWithParametersInvocation ei) {
      List res = new ArrayList();
      List eList = ei.getParameters();
      if (eList != null) {
        EKLSyntaxTreeActionCaller tmp = null;
        Iterator eResIt = eList.iterator();
        while (eResIt.hasNext()) {
          // On recupere un argument
          tmp = (EKLSyntaxTreeActionCaller) eResIt.next();
          // On le visite
          tmp.callAction(this);
          res.add(_values.pop());
        }
      }
      return(res);
    }
    public void arrayInvocation(ArrayInvocation ai) {
      throw new RuntimeException("arrayInvocation");
    }
    public void attributeDefinition(AttributeDefinition ae) {
      _values.push(Tuple.make("?AttributeDef?", "/* Attribute '" + ae.getName() + "' */"));
    }
    public void attributeInvocation(AttributeInvocation ai) {
      throw new RuntimeException("attributeInvocation");
    }
    /**
     * Renders each statement on its own line, indented one level deeper, between braces. The
     * closing brace is followed by the current indentation so the next text lines up. A null
     * statement list yields empty text.
     */
    public void blockDefinition(BlockDefinition be) {
      StringBuffer res = new StringBuffer();
      List eList = be.getCodeBlock();
      if (eList != null) {
        EKLSyntaxTreeActionCaller tmp = null;
        Iterator eResIt = null;
        // When a block's only statement is a non-empty block, that inner block is rendered in its
        // place and its entry stands for both. So { { x } } prints as a single braced block.
        if (eList.size() == 1) {
          if (eList.get(0) instanceof BlockDefinition) {
            BlockDefinition another = (BlockDefinition)eList.get(0);
            List UeList = another.getCodeBlock();
            if ((UeList != null) && (UeList.size() > 0)) {
              ((EKLSyntaxTreeActionCaller) another).callAction(this);
              return;
            }
          }
        }
        res.append("{\n");
        incrDecalage();
        eResIt = eList.iterator();
        while (eResIt.hasNext()) {
          // On recupere une expression .
          tmp = (EKLSyntaxTreeActionCaller) eResIt.next();
          // On la parcourt
          tmp.callAction(this);

          // Le block peut etre un if !
          Tuple.Pair varV = (Tuple.Pair)_values.pop();
          res.append(getDecalage()).append((String)varV.x2).append('\n');
        }
        decrDecalage();
        res.append(getDecalage()).append("}\n").append(getDecalage());
      }
      _values.push(Tuple.make("?Block?", res.toString()));
    }
    public void classDefinition(ClassDefinition ce) {
      StringBuffer res = new StringBuffer();
      List eList = ce.getConstants();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        AttributeDefinition tmp = null;
        while (eResIt.hasNext()) {
          // On recupere une expression .
          tmp = (AttributeDefinition) eResIt.next();
          ((EKLSyntaxTreeActionCaller) tmp).callAction(this);
          res.append(_values.pop().x2).append('\n');
        }
      }
      eList = ce.getMethods();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        MethodDefinition tmp = null;
        while (eResIt.hasNext()) {
          // On recupere une expression .
          tmp = (MethodDefinition) eResIt.next();
          // On ne traite que la methode evaluate et pas les autres.
          if (tmp.getName().equals("evaluate")){
            ((EKLSyntaxTreeActionCaller) tmp).callAction(this);
            res.append(_values.pop().x2).append('\n');
          }
        }
      }
      _values.push(Tuple.make("?ClassDef?", res.toString()));
    }
    public void constantDefinition(EKLCodeGenerator.ConstantDefinition cte) {
      _values.push(Tuple.make("?ConstDef?", "/* constante globale : '" + cte.getConstante().eklKteName + "' */"));
    }
    public void expressionInvocation(ExpressionInvocation ei) {
      throw new RuntimeException("expressionInvocation");
    }

    /**
     * Renders name(args) and pushes the resolved signature's return type name. A method called on
     * this result can then find its receiver's type.
     */
    public void functionInvocation(FunctionInvocation fi, List eRes) {
      StringBuffer res = new StringBuffer(fi.getSignature().fctName);
      res.append('(');
      res.append(fromListToString(eRes));
      res.append(')');
      IKweSignature sig = null;
      int i;
      {
        // The overload is looked up from the declared types of the call's parameters, cast to
        // IdentifierDefinition, not from the rendered argument texts.
        IKweType[] types = new IKweType[eRes.size()] ;
        IdentifierDefinition curParam ;
        String param_type ;
        for (i = 0; i < eRes.size(); i++) {
          curParam = (IdentifierDefinition)fi.getParameters().get(i) ;
          param_type = curParam.getType().eklName ;
          types[i] = _dico.findType(_ctx, param_type) ;
        }
        sig = _dico.findFunction(_ctx, fi.getSignature().fctName, types);
      }
      _updateFct(sig);
      _values.push(Tuple.make(sig.getReturnType().getName(), res.toString()));
    }
    public void globalConstantInvocation(GlobalConstantInvocation gci) {
      throw new RuntimeException("globalConstantInvocation");
    }
    public void identifierDefinition(IdentifierDefinition ie) {
      _values.push(Tuple.make(ie.getRealType().eklName, ie.getName()));
    }
    public void ifThenElseInvocation(IfThenElseInvocation ie) {
      StringBuffer res = new StringBuffer("if (");
      EKLSyntaxTreeActionCaller tmpBlock;
      tmpBlock = ((EKLSyntaxTreeActionCaller) ie.getCondition());
      tmpBlock.callAction(this);
      Tuple.Pair pNode = (Tuple.Pair)_values.pop();
      res.append(((String)pNode.x2));
      res.append(")\n").append(getDecalage());

      tmpBlock = (EKLSyntaxTreeActionCaller) ie.getCodeBlock();
      tmpBlock.callAction(this);
      pNode = (Tuple.Pair)_values.pop();
      res.append(((String)pNode.x2));

      tmpBlock = ie.getElseBlock();
      if (tmpBlock != null) {
          tmpBlock.callAction(this);
          pNode = (Tuple.Pair)_values.pop();
          res.append("else\n").append(getDecalage());
          res.append(((String)pNode.x2));
      }
      _values.push(Tuple.make("?If?", res.toString()));
    }
    public void javaMethodInvocation(JavaMethodInvocation jmi, List eRes) {
      Tuple.Pair pTarget = null;

      // Renders target.attr. It walks from the type named by the expression's real type up through
      // its father types and stops at the first type that declares the attribute. That attribute
      // is counted only when it has an attribute access.
      if (jmi instanceof MethodInvocationGet) {
        pTarget = (Tuple.Pair)_values.pop();
        StringBuffer afficheMI = new StringBuffer((String)pTarget.x2);
        afficheMI.append('.');
        MethodInvocationGet mig = (MethodInvocationGet)jmi;
        afficheMI.append(mig.getAttributeName());
        IKweType t = _dico.findType(_ctx, jmi.getRealType().eklName) ;
        String attr = mig.getAttributeName() ;
        while (t != null) {
          Map<String, IKweAttribute> attrs = t.getAttributes(false) ;
          if (attrs != null && attrs.containsKey(attr)) {
            IKweAttribute ka = attrs.get(attr) ;
            if (ka.getAttributeAccess() != null) {
              _updateAttr(t, ka);
            }
            break ;
          }
          t = t.getFatherType() ;
        }
        _values.push(Tuple.make(jmi.getRealType().eklName, afficheMI.toString()));
      } else if (jmi instanceof MethodInvocationSet) {
        pTarget = (Tuple.Pair)_values.pop();
        StringBuffer afficheMI = new StringBuffer((String)pTarget.x2);
        afficheMI.append(" = ");
        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)((MethodInvocationSet)jmi).getParameters().get(0);
        tmpBlock.callAction(this);
        pTarget = (Tuple.Pair)_values.pop();
        afficheMI.append((String)pTarget.x2);
        _values.push(Tuple.make("?Set?", afficheMI.toString()));
      } else if (jmi instanceof MethodInvocationInvoke) {
        pTarget = (Tuple.Pair)_values.pop();
        StringBuffer afficheMI = new StringBuffer((String)pTarget.x2);
        MethodInvocationInvoke jmii = (MethodInvocationInvoke)jmi;
        afficheMI.append('.');
        afficheMI.append(jmii.getMethodName());
        afficheMI.append('(');
        afficheMI.append(fromListToString(eRes));
        afficheMI.append(')');
        int i ;
        IKweType[] types = new IKweType[eRes.size()] ;
        IdentifierDefinition curParam ;
        String param_type ;
        // The receiver's type comes from the first slot of its pair. This is why expressions push
        // their type name there.
        IKweType tq = _dico.findType(_ctx, (String)pTarget.x1) ;
        for (i = 0; i < eRes.size(); i++) {
          curParam = (IdentifierDefinition)jmi.getParameters().get(i) ;
          param_type = curParam.getType().eklName ;
          types[i] = _dico.findType(_ctx, param_type) ;
        }
        IKweSignature sig = ((KweTypeBase)tq).findMethod(_ctx, jmii.getMethodName(), types);
        _updateMethod(sig);
        _values.push(Tuple.make(sig.getReturnType().getName(), afficheMI.toString()));
      } else if (jmi instanceof MethodInvocationSetValue) {
        pTarget = (Tuple.Pair)_values.pop();
        StringBuffer afficheMI = new StringBuffer((String)pTarget.x2);
        afficheMI.append('.');
        MethodInvocationSetValue mig = (MethodInvocationSetValue)jmi;
        afficheMI.append(mig.getAttributeName());
        afficheMI.append(" = ");

        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)((MethodInvocationSetValue)jmi).getParameters().get(0);
        tmpBlock.callAction(this);
        Tuple.Pair rightSet = (Tuple.Pair)_values.pop();
        afficheMI.append((String)rightSet.x2);
        _values.push(Tuple.make("?SetValue?", afficheMI.toString()));
      } else if (jmi instanceof MethodInvocationSetWithCast){
        // set Stringzz = floor("cc");
        CastInvocation castedObj = (CastInvocation)((EKLSyntaxTreeActionCaller)jmi.getParameters().get(0));
        pTarget = (Tuple.Pair)_values.pop();
        StringBuffer afficheMI = new StringBuffer("set ");
        afficheMI.append((String)pTarget.x2) ;
        afficheMI.append(" = ");

        EKLSyntaxTreeActionCaller tmpBlock = (EKLSyntaxTreeActionCaller)castedObj.getExprToCast();
        tmpBlock.callAction(this);
        Tuple.Pair rightSet = (Tuple.Pair)_values.pop();
        afficheMI.append((String)rightSet.x2);

        _values.push(Tuple.make("?SetCast?", afficheMI.toString()));

      } else if (jmi instanceof KweInlineCast){

        // Cas d'un *inline* Cast
        // :   expression: exprToCast.(typeToCastTo)
        // <=> (typeToCastTo) exprToCast
        // (5)(Real) .. (5)(Integer);
        StringBuffer afficheMI = new StringBuffer("((");
        // An inline cast renders as ((expr) : "Type"). The operand 5 cast to Real gives ((5) :
        // "Real"), typed as the cast's real type.
        IdentifierDefinition tmpId = (IdentifierDefinition)jmi.getParameters().get(0);
        tmpId.callAction(this);
        pTarget = (Tuple.Pair)_values.pop();
        afficheMI.append((String)pTarget.x2);
        afficheMI.append(") : \"");
        afficheMI.append(jmi.getRealType().eklName);
        afficheMI.append("\")");

        _values.push(Tuple.make(jmi.getRealType().eklName, afficheMI.toString()));

      } else{
        throw new RuntimeException("javaMethodInvocation");
      }
    }
    /**
     * Renders the condition and then the body, giving "for i while cond" or "for i inside list"
     * followed by the body on the next line.
     */
    public void loopInvocation(LoopInvocation li) {
      EKLSyntaxTreeActionCaller condLoop, tmpBlock;

      StringBuffer res = new StringBuffer();
      String varName = li.getLoopVariable();

      condLoop = (EKLSyntaxTreeActionCaller) li.getCondition();
      condLoop.callAction(this);
      Tuple.Pair testP = (Tuple.Pair)_values.pop();

      tmpBlock = (EKLSyntaxTreeActionCaller) li.getCodeBlock();
      tmpBlock.callAction(this);
      Tuple.Pair bp = (Tuple.Pair)_values.pop();

      if (!li.getLoopType()) {
        res.append("for " + varName + " while ");
        res.append(testP.x2);
        res.append('\n').append(getDecalage());
        res.append(bp.x2);
      }else{
        res.append("for " + varName + " inside ");
        res.append(testP.x2);
        res.append('\n').append(getDecalage());
        res.append(bp.x2);
      }

      _values.push(Tuple.make("?Loop?", res.toString()));
    }
    /**
     * Renders a header such as "#Prog evaluate(a, b)", then the body text on the next line.
     */
    public void methodDefinition(MethodDefinition me) {
      StringBuffer res = new StringBuffer("#Prog ");
      res.append(me.getName());
      res.append('(');
      List eList = me.getArguments();
      if (eList != null) {
        Iterator eResIt = eList.iterator();
        while (eResIt.hasNext()) {
          IdentifierDefinition tmpId = (IdentifierDefinition) eResIt.next();
          tmpId.callAction(this);
          Tuple.Pair nodeId = (Tuple.Pair)_values.pop();
          res.append(nodeId.x2);
          if (eResIt.hasNext()) res.append(", ");
        }
      }

      res.append(")\n").append(getDecalage());
      ((EKLSyntaxTreeActionCaller)me.getBlockDefinition()).callAction(this);
      Tuple.Pair bp = (Tuple.Pair)_values.pop();
      res.append(bp.x2);
      _values.push(Tuple.make("?MethodDef?", res.toString()));
    }
    public void methodInvocation(MethodInvocation mi, List eRes) {
      throw new RuntimeException("methodInvocation");
    }
    /**
     * Renders "let x = expr", or "let x (Type)" when there is no initializer.
     */
    public void variableDefinition(VariableDefinition ve) {
      StringBuffer res = new StringBuffer("let ");
      res.append(ve.getName());
      ExpressionInvocation ai = ve.getInitializer();
      if (ai != null) {
        ai.callAction(this);
        Tuple.Pair initPair = (Tuple.Pair)_values.pop();
        res.append(" = ");
        res.append((String)initPair.x2);
      }
      else {
        res.append(" (");
        res.append(ve.getType().eklName);
        res.append(')');
      }
      _values.push(Tuple.make("?VarDef?", res.toString()));
    }
    /**
     * A variable renders as its name, typed with its real EKL type.
     */
    public void variableInvocation(VariableInvocation vi) {
      _values.push(Tuple.make(vi.getRealType().eklName, vi.getName()));
    }
  }

  /**
   * Any value of ADL_ODT_IN, even an empty one, turns on the pretty-print pass. print() only
   * checks the stack size, and any failure in that pass is traced rather than thrown, so an
   * evaluator is still returned. Each call builds a new evaluator for the same class definition
   * and context.
   */
  public OperationEvaluator interpret() throws Exception
  {
    ClassDefinition cd = getMapping().getClassDefinition();
    if (System.getenv("ADL_ODT_IN") != null) {
      try {
        EKLPrettyPrintEvaluator pp = new EKLPrettyPrintEvaluator();
        ((EKLSyntaxTreeActionCaller) cd).callAction(pp);
        pp.print();
      } catch (Exception e) {
        KweDictionary.printTrace("CKE_EVAL_TRACES", _ctx, "Hum .. problem in pretty-printing ..");
      }
    }
    return(new EKLMemoryEvaluator(_ctx, cd));
  }
}
