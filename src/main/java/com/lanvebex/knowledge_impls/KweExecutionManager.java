/*
 * Runs deployed business-logic scripts against instances and reports each outcome as a Status that
 * holds a numeric code and a message. Each entry point first checks its arguments and splits the
 * caller's security context through _computePandO. It then builds a RuleContext instance holding
 * role, organization, project and user, and evaluates the script inside an errorManager
 * kweTry/kweEndTry bracket so that evaluation errors can be collected afterwards. execute checks a
 * caller-given script over a list of event objects; the init, compute and UX-init paths look up a
 * deployed script for the object's type, and the last two write results back into the caller's
 * parameter map; hasOpening only tells whether such a script exists. Codes used: -5 not an
 * opening, -4 environment, lookup or parameter-conflict failure, -3 bad argument, -2 script cannot
 * be evaluated, -1 evaluation failure, 0 success, 1 script answered false or no script deployed.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweExecutionManager;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweOpeningSet;
import com.lanvebex.knowledge_itfs.IKweSetupDataXMLParser;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.Pair;

/**
 * The class has no fields, so a manager carries no data from one call to the next, and a fresh one
 * per getManager call behaves the same as a shared one.
 */
public class KweExecutionManager implements IKweExecutionManager {

    /*
     * Public API
     */
    /**
     * Create an instance of IKweExecutionManager. A null token raises an
     * exception "Unauthorized use".
     * 
     * @param token Access token
     * @return An instance of IKweExecutionManager
     */
    public static IKweExecutionManager getManager(KweInterfacesServices.Token token) {
        // Only a null token is refused; any non-null token yields a new manager.
        if (token == null) {
            throw new RuntimeException("Unauthorized use");
        }
        return new KweExecutionManager();
    }

    /*
     * Interface implementation
     */
    /* see interface doc */
    @Override
    public IKweExecutionManager.IKweScript getScriptFromParameter(String userValue, String technicalValue) {
        // Delegates to a new KweScriptMapper on every call; no checks of its own are made on the
        // two values.
        return new KweScriptMapper().getScriptFromParameter(userValue, technicalValue);
    }

    /**
     * Build the status and log traces of the use of the execution manager.
     */
    private IKweExecutionManager.Status buildReturn(int rCode, String message) {
        // Every status this class returns is created here, including early argument failures and
        // those built inside _computePandO, so each one is also written to the CKE_CUSTO_TRACES
        // trace channel with the status as the single format argument.
        final KweExecutionManagerStatus r = new KweExecutionManagerStatus(rCode, message);
        KweBRServicesAdapter.printBusinessRulesTrace(
            KweBRServicesAdapter.CKE_CUSTO_TRACES,
            "Execution manager: {}",
            new Object[] { r }
        );
        return r;
    }

    /**
     * Split the security context of the given context into role, organization
     * and project, and add the user.
     */
    private KweUtils.Either<IKweExecutionManager.Status, KweUtils.Tuple.Quadruple<String, String, String, String>> _computePandO(
        Context ctx
    ) {
        // The Either holds either a ready failure status on the left or the four strings on the
        // right; callers return the left side unchanged. A null context gives -3 and any malformed
        // role string gives -4.
        if (ctx == null) {
            return KweUtils.Either.m.left(buildReturn(-3, "no context"));
        }

        String D = ctx.getRole();
        if ((D == null) || D.isEmpty()) {
            return KweUtils.Either.m.left(buildReturn(-4, "no security context"));
        }
        // A leading "ctx::" prefix is stripped before parsing, so "ctx::Leader.Org.Proj" and
        // "Leader.Org.Proj" give the same parts.
        if (D.startsWith("ctx::")) {
            D = D.substring(5);
        }
        // Expected form: role.organization.project
        int firstDot = D.indexOf(".");
        // firstDot is -1 when there is no dot and 0 when the string starts with one; both would
        // leave an empty role and are refused.
        if (firstDot <= 0) {
            return KweUtils.Either.m.left(buildReturn(-4, "invalid security context (role)"));
        }
        String P = D.substring(0, firstDot);
        int lastDot = D.lastIndexOf(".");
        // Role ends at the first dot and project starts after the last one, so any dots in between
        // stay in the organization. Trace "Leader.Org.Proj": firstDot 6, lastDot 10, role
        // "Leader", organization "Org", project "Proj". "R.A.B.P" gives organization "A.B". "R.P"
        // with one dot and "R..P" with an empty organization fail this test, while "R.O." passes
        // with an empty project.
        if (lastDot <= firstDot + 1) {
            return KweUtils.Either.m.left(buildReturn(-4, "invalid security context (organization)"));
        }
        String O = D.substring(firstDot + 1, lastDot);
        String project = D.substring(lastDot + 1, D.length());
        // The user is read from the context itself, not from the role string, and is not checked
        // for null or empty.
        String userID = ctx.getUser();
        
        return KweUtils.Either.m.right(KweUtils.Tuple.make(P, O, project, userID));
    }

    /* see interface doc */
    public IKweExecutionManager.Status execute(Object dms,
            List<IKweInstance> lrI, List<IKweInstance> lrStable, IKweExecutionManager.IKweScript s,
            Map<String, Object> m, Predicate<IKweInstance> srcFilter) {
        
        // dms must be a matrix Context; null or any other object gives -3. lrI and lrStable must
        // be non-null but may be empty, and a null m simply means no macros.
        if (!(dms instanceof Context)) {
            return buildReturn(-3, "no context");
        }
        if (s == null) {
            return buildReturn(-3, "no script argument");
        }
        if (lrI == null) {
            return buildReturn(-3, "no event objects list");
        }
        if (lrStable == null) {
            return buildReturn(-3, "no same-transaction objects list");
        }

        // Get value factory
        final KweErrorManager errorManager = KweErrorManager.getManager();
        final IKweValueFactory iVF = KweInterfacesServices.getKweValueFactory();

        // RuleContext type
        final IKweType tCtx = KweInterfacesServices.getKweDictionary().findType(dms, "RuleContext");
        // Without the RuleContext type no context value can be built, so the call stops with -4
        // before any macro is read.
        if (tCtx == null) {
            return buildReturn(-4, "no RuleContext type");
        }
        // mm holds the macros as a three-way union: a String becomes _1, an IKweInstance _2, and a
        // list of instance pairs _3, stored as the ordered key list plus a map from key id to
        // value. The same map is later handed to every RuleContext as its Macros attribute.
        final Map<String, KweUtils.Union3<String, IKweInstance, KweUtils.Tuple.Pair<List<IKweInstance>, Map<String, IKweInstance>>>> mm = new HashMap<>();
        if (m != null) {
            // A macro that fits none of the three forms, including a null value, ends the call
            // with -3 before the script is even loaded, and no later macro is examined.
            for (Map.Entry<String, Object> e : m.entrySet()) {
                final Object v = e.getValue();
                if (v instanceof String) {
                    mm.put(e.getKey(), KweUtils.Union3.m._1((String) v));
                } else if (v instanceof IKweInstance) {
                    mm.put(e.getKey(), KweUtils.Union3.m._2((IKweInstance) v));
                } else if (v instanceof List<?>) {
                    // Split the pairs into a key list and a key id to value map
                    try {
                        @SuppressWarnings("unchecked")
                        final List<Pair<IKweInstance, IKweInstance>> l = (List<Pair<IKweInstance, IKweInstance>>) v;
                        final List<IKweInstance> lKeys = new ArrayList<>();
                        final Map<String, IKweInstance> mValues = new HashMap<>();
                        for (Pair<IKweInstance, IKweInstance> kv : l) {
                            final IKweInstance kIn = kv.getKey();
                            final IKweInstance vIn = kv.getValue();
                            // A pair with a null side is refused with -3. An empty list is
                            // accepted and gives an empty key list and an empty map.
                            if ((kIn == null) || (vIn == null)) {
                                return buildReturn(-3, "unsupported macro: " + e.getKey() + " pair: " + kv);
                            }

                            lKeys.add(kIn);
                            // Two keys sharing one id both stay in lKeys, but mValues keeps only
                            // the later value for that id.
                            mValues.put(kIn.getId(), vIn);
                        }
                        mm.put(e.getKey(), KweUtils.Union3.m._3(KweUtils.Tuple.make(lKeys, mValues)));
                    } catch (ClassCastException ex) {
                        return buildReturn(-3, "unsupported macro: " + e.getKey() + " invalid list: " + e.getValue());
                    }
                } else {
                    return buildReturn(-3, "unsupported macro: " + e.getKey() + " value: " + e.getValue());
                }
            }
        }
        // Context
        final Context ctx = (Context) dms;

        // Environment
        final KweUtils.Either<Status, KweUtils.Tuple.Quadruple<String, String, String, String>> ePO = _computePandO(ctx);
        // A malformed security context is reported only after all macros have been validated, with
        // the status _computePandO already built.
        if (!ePO.isRight()) {
            return ePO.left().get();
        }
        final String P = ePO.right().get().x1;
        final String O = ePO.right().get().x2;
        final String project = ePO.right().get().x3;
        final String userID = ePO.right().get().x4;

        int rCode = 0;
        String message = null;

        // Script implementation
        final KweUtils.Either<String, KweExpression> eExpression = ((KweScriptImpl) s).expr(ctx);

        // The cast on the line above means any script object that is not a KweScriptImpl throws
        // ClassCastException out of execute, since no try covers it. A left result from expr is
        // its failure text and gives -2.
        if (!eExpression.isRight()) {
            return buildReturn(-2, eExpression.left().get());
        }
        final KweExpression expression = eExpression.right().get();

        // Load dynamic interfaces library
        KweInterfacesServices.getKweDictionary().loadLibrary(dms, "BehaviorServerCustomization");

        // The library is loaded before this check, so canBeEvaluated and every later evaluation
        // see it. tryAndSearchNoExc returns a pair: x1 tells whether canBeEvaluated passed and x2
        // lists the errors it recorded.
        final KweUtils.Tuple.Pair<Boolean, List<KweError>> ret = errorManager.tryAndSearchNoExc(
            () -> expression.canBeEvaluated(dms)
        );

        // A script that cannot be evaluated gives -2 once for the whole list, before any object is
        // run, quoting the first recorded error when there is one.
        if (!ret.x1) {
            //message: extract the first error
            List<? extends KweError> error = ret.x2;
            if ((error != null) && !error.isEmpty()) {
                message = ret.x2.get(0).getMessage();
            }
            return buildReturn(-2, "non runnable script '" + s.id() + "': " + message);

        } else {
            //run for each object of lrI
            for (IKweInstance i : lrI) {
                // Null entries in lrI are skipped and leave the result unchanged; if lrI is empty
                // or holds only nulls the loop never runs and execute returns 0 with a null
                // message.
                if (i == null) {
                    continue;
                }

                //Copy lrStable and lrI without i
                final List<IKweInstance> instancesL = new ArrayList<>(lrStable);
                instancesL.addAll(lrI);
                instancesL.remove(i);

                // Each object gets its own error bracket, closed in the finally below even when
                // the run throws, so every kweTry is matched by a kweEndTry.
                errorManager.kweTry();

                try {
                    // rCode is preset to -1 so that a failed context set-up, which leaves ctxI
                    // null and skips the run, still counts as an error and ends the loop with the
                    // message "Unable to initialize BL context".
                    rCode = -1;

                    // Create RuleContext value
                    // We need a non null value in order to set attributes
                    final IKweValue ctxV = tCtx.createNonNullValue(dms, null);
                    IKweInstance ctxI = null;
                    try {
                        ctxI = ctxV.instanceValue();
                        // Name and Message start empty and Severity at 1. SecurityContext is
                        // rebuilt from the three parts, so a "ctx::" prefix on the role is not
                        // carried over.
                        ctxI.setValue(dms, "Name", iVF.createString(dms, ""));
                        ctxI.setValue(dms, "Role", iVF.createString(dms, P));
                        ctxI.setValue(dms, "Organization", iVF.createString(dms, O));
                        ctxI.setValue(dms, "Project", iVF.createString(dms, project));
                        ctxI.setValue(dms, "SecurityContext", iVF.createString(dms, P + "." + O + "." + project));
                        ctxI.setValue(dms, "UserID", iVF.createString(dms, userID));
                        ctxI.setValue(dms, "Message", iVF.createString(dms, ""));
                        ctxI.setValue(dms, "Severity", iVF.createInteger(dms, 1));
                        // Only execute sets Macros; the single mm map built above goes to the
                        // context of every object in the loop.
                        ctxI.setValue(dms, "Macros", new KweMacrosType(dms, mm));
                    } catch (KweValueException ex) {
                        message = "Unable to initialize BL context";
                        ctxI = null;
                    }
                    if (ctxI != null) {
                        // Run and collect
                        final IKweValue retV = KweInterfacesServices.getKweValueFactory().createBoolean(dms, true);

                        // Run
                        final IKweInstance _i = i;
                        // The lambda needs an effectively final copy of the loop variable, hence
                        // _i. runPrecommit receives the object, the other objects and srcFilter
                        // together with the script call.
                        KweExecutionCheck.runPrecommit(dms, _i, instancesL, 
                        () -> {
                            // Run script
                            expression.evaluate(dms, new IKweValue[] { iVF.createValueFromInstance(dms, _i), ctxV, retV });

                            // Done
                            return null;
                        }, srcFilter);

                        // Collect new errors
                        final List<KweEvaluationError> evalErrors = errorManager.search(
                            KweEvaluationError.class, KweErrorManager.ESeverityQuery.All
                        ).stream().filter(
                            e -> (e.getSeverity() == KweError.ESeverity.Error)
                        ).collect(Collectors.toList());
                        // Only errors of severity Error count, so warnings found by the search
                        // leave the object passing; the first counted error's text becomes the
                        // message.
                        boolean error = false;
                        if ((evalErrors != null) && !evalErrors.isEmpty()) {
                            error = true;
                            //message: extract the first error
                            message = evalErrors.get(0).getMessage();
                        }
                        // An evaluation error overrides the flag: -1 on error, otherwise 0 when
                        // retV is still true and 1 when the script left it false.
                        if (error) {
                            rCode = -1;
                        } else {
                            if (retV.booleanValue()) {
                                rCode = 0;
                            } else {
                                rCode = 1;
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Any exception from context creation, the run or the error search is printed
                    // and turns into -1, keeping whatever message an earlier step set, which may
                    // be null.
                    ex.printStackTrace();
                    rCode = -1;

                } finally {
                    errorManager.kweEndTry();
                }
                
                // Stop at the first error/validation's message
                if (rCode != 0) {
                    // Trace lrI [a, b, c] where b's script leaves the flag false: a gives 0, b
                    // gives 1 and the loop stops, so c is never evaluated and the status is 1.
                    break;
                }
            }
        }
        // Return
        return buildReturn(rCode, message);
    }
    
    /* see interface doc */
    public IKweExecutionManager.Status executeInit(Object dms, IKweInstance ki) {
        // The logger bracket opens with the fixed label "init_create" and no parameter map, and
        // the finally closes it even when _executeInit throws or returns early.
        KweLogger.startInitOrComputeRun(dms, "init_create", ki, null);
        try {
            return _executeInit(dms, ki);
        } finally {
            KweLogger.endInitOrComputeRun(dms);
        }
    }
    /**
     * Unlike execute, the script is not supplied by the caller but looked up in the deployed
     * runtime for the object's type, and there is no true/false outcome: a run ends in 0 or -1.
     */
    private IKweExecutionManager.Status _executeInit(Object dms, IKweInstance ki) {
        // Check context
        if (!(dms instanceof Context)) {
            return buildReturn(-3, "no context");
        }

        // Check instance parameter
        if (ki == null) {
            return buildReturn(-3, "no event object");
        }

        // Type
        final IKweType  type = ki.getType();
        if (type == null) {
            return buildReturn(-3, "event object without type");
        }

        // RuleContext type
        final IKweType tCtx = KweInterfacesServices.getKweDictionary().findType(dms, "RuleContext");
        if (tCtx == null) {
            return buildReturn(-4, "no RuleContext type");
        }

        // Context
        final Context ctx = (Context) dms;

        // Environment
        final KweUtils.Either<Status, KweUtils.Tuple.Quadruple<String, String, String, String>> ePO = _computePandO(ctx);
        if (!ePO.isRight()) {
            return ePO.left().get();
        }
        final String P = ePO.right().get().x1;
        final String O = ePO.right().get().x2;
        final String project = ePO.right().get().x3;
        final String userID = ePO.right().get().x4;

        int rCode = 0;
        String message = null;

        // Script retrieval
        final KweUtils.Either<String, Optional<KweBodyPersistence>> eScript = KweExportImport.getDeployRuntime(
            KweExportImport.getDeploy().persistency()
        ).getInitScript(ctx, type);

        // A left lookup result means the lookup failed and gives -4 with its text; an empty
        // Optional means no init script is deployed for this type, which counts as success with
        // code 0 and nothing run.
        if (!eScript.isRight()) {
            rCode = -4;
            message = eScript.left().get();

        } else if (!eScript.right().get().isPresent()) {
            rCode = 0;

        } else {
            // Get value factory
            final IKweValueFactory iVF = KweInterfacesServices.getKweValueFactory();
            final KweErrorManager errorManager = KweErrorManager.getManager();
            // From here the bracket is open; the finally below closes it on every path, including
            // the -2 return inside the try.
            errorManager.kweTry();

            try {
                // Load dynamic interfaces library
                KweInterfacesServices.getKweDictionary().loadLibrary(dms, "BehaviorServerCustomization");

                // Script implementation
                final KweExpression expression = KweConfiguration.get(KweExpressionFactory.class).create(eScript.right().get().get());
                final KweUtils.Tuple.Pair<Boolean, List<KweError>> ret = errorManager.tryAndSearchNoExc(
                    () -> expression.canBeEvaluated(ctx)
                );

                if (!ret.x1) {
                    //extract the first error
                    List<? extends KweError> error = ret.x2;
                    if ((error != null) && !error.isEmpty()) {
                        final KweError e = ret.x2.get(0);
                        // The -2 message names the deployed script by getExprName and quotes the
                        // first recorded error.
                        return buildReturn(-2,
                            "non runnable script '" + eScript.right().get().get().getExprName() + "': " + e.getMessage()
                        );
                    }
                }

                // Create RuleContext value
                // We need a non null value in order to set attributes
                final IKweValue ctxV = tCtx.createNonNullValue(dms, null);
                IKweInstance ctxI = null;
                try {
                    ctxI = ctxV.instanceValue();
                    // No Macros attribute is set here, and the script receives only the instance
                    // and the context, with no result flag.
                    ctxI.setValue(dms, "Name", iVF.createString(dms, ""));
                    ctxI.setValue(dms, "Role", iVF.createString(dms, P));
                    ctxI.setValue(dms, "Organization", iVF.createString(dms, O));
                    ctxI.setValue(dms, "Project", iVF.createString(dms, project));
                    ctxI.setValue(dms, "SecurityContext", iVF.createString(dms, P + "." + O + "." + project));
                    ctxI.setValue(dms, "UserID", iVF.createString(dms, userID));
                    ctxI.setValue(dms, "Message", iVF.createString(dms, ""));
                    ctxI.setValue(dms, "Severity", iVF.createInteger(dms, 1));

                } catch (KweValueException ex) {
                    message = "Unable to initialize BL context";
                    ctxI = null;
                }

                // runInit wraps the evaluation for this instance and, unlike the compute and UX
                // paths, receives no list of other objects.
                if (ctxI != null) {
                    // Run
                    KweExecutionCheck.runInit(dms, ki, () -> {
                        // Run script
                        expression.evaluate(dms, new IKweValue[] { iVF.createValueFromInstance(dms, ki), ctxV });

                        // Done
                        return null;
                    });
                    // Collect new errors
                    final List<KweEvaluationError> evalErrors = errorManager.search(
                        KweEvaluationError.class, KweErrorManager.ESeverityQuery.All
                    ).stream().filter(
                        e -> (e.getSeverity() == KweError.ESeverity.Error)
                    ).collect(Collectors.toList());
                    boolean error = false;
                    if ((evalErrors != null) && !evalErrors.isEmpty()) {
                        error = true;
                        //extract the first error
                        message = evalErrors.get(0).getMessage();
                    }
                    // Success here is simply the absence of Error-severity evaluation errors.
                    if (error) {
                        rCode = -1;
                    } else {
                        rCode = 0;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                rCode = -1;

            } finally {
                errorManager.kweEndTry();
            }
        }
        // Return
        return buildReturn(rCode, message);
    }

    /* see interface doc */
    public IKweExecutionManager.Status executeCompute(Object dms, String opening,
            IKweInstance ki, Map<String, IKweValue> m, List<IKweValue> lrStable) {
        // Here the logger bracket receives the opening name and the parameter map, and it is
        // closed in the finally whatever _executeCompute does.
        KweLogger.startInitOrComputeRun(dms, opening, ki, m);
        try {
            return _executeCompute(dms, opening, ki, m, lrStable);
        } finally {
            KweLogger.endInitOrComputeRun(dms);
        }
    }
    /**
     * m carries both inputs and outputs: each entry becomes a dynamic attribute of the RuleContext
     * before the run and, on success, is replaced with the value the script left in that
     * attribute.
     */
    private IKweExecutionManager.Status _executeCompute(Object dms, String opening,
            IKweInstance ki, Map<String, IKweValue> m, List<IKweValue> lrStable) {
        // Check context
        if (!(dms instanceof Context)) {
            return buildReturn(-3, "no context");
        }

        // Check instance parameter
        if (ki == null) {
            return buildReturn(-3, "no event object");
        }

        final IKweType  type = ki.getType();
        if (type == null) {
            return buildReturn(-3, "event object without type");
        }

        // Check parameters
        if (m == null) {
            return buildReturn(-3, "no parameters or empty parameters");
        }
        if (m.isEmpty()) {
            int markerC = 0;
            // Empty parameters are accepted only when called from I3DXComputationOpening.invokeScriptForUX
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // With the usual frame layout, index 0 is Thread.getStackTrace, 1 this method and 2
            // executeCompute, so index 3 is the caller of executeCompute. A call arriving by any
            // other route, or a trace shorter than four frames, leaves markerC at 0 and gives -3.
            if ((stackTrace != null) && (stackTrace.length >= 4)) {
                final StackTraceElement stackCall = stackTrace[3];
                if (stackCall.getClassName().equals("com.lanvebex.i3dx.kwe.I3DXComputationOpening")
                    && stackCall.getMethodName().equals("invokeScriptForUX")) {
                    markerC = 1;
                }
            }
            if (markerC == 0) {
                return buildReturn(-3, "no parameters or empty parameters");
            }
        }

        // lrStable may be empty but not null; it is handed to runCompute.
        if (lrStable == null) {
            return buildReturn(-3, "no other objects");
        }

        final IKweType tCtx = KweInterfacesServices.getKweDictionary().findType(dms, "RuleContext");
        if (tCtx == null) {
            return buildReturn(-4, "no RuleContext type");
        }

        // No parameter name may match an attribute listed by getAttributes(true), since every
        // parameter is set on the same context instance as Role, UserID and the rest. All clashes
        // are gathered first, so a map holding both Role and UserID reports both in one -4
        // message.
        final Map<String, ?> tCtxAttrsMap = tCtx.getAttributes(true);
        final Set<String> conflictingParameters = new HashSet<>();
        for (String n : m.keySet()) {
            if (tCtxAttrsMap.containsKey(n)) {
                conflictingParameters.add(n);
            }
        }
        if (!conflictingParameters.isEmpty()) {
            return buildReturn(-4, "conflicting parameters: " + conflictingParameters);
        }

        // Context
        final Context ctx = (Context) dms;

        // Environment
        final KweUtils.Either<Status, KweUtils.Tuple.Quadruple<String, String, String, String>> ePO = _computePandO(ctx);
        if (!ePO.isRight()) {
            return ePO.left().get();
        }
        final String P = ePO.right().get().x1;
        final String O = ePO.right().get().x2;
        final String project = ePO.right().get().x3;
        final String userID = ePO.right().get().x4;

        int rCode = 0;
        String message = null;

        // Script retrieval
        final KweUtils.Either<String, Optional<KweBodyPersistence>> eScript = KweExportImport.getDeployRuntime(
            KweExportImport.getDeploy().persistency()
        ).getComputeScript(ctx, opening, type);

        // Lookup by opening and type: a failed lookup gives -4 with its text, no deployed compute
        // script gives 0 with m left as given, and otherwise the script runs.
        if (!eScript.isRight()) {
            rCode = -4;
            message = eScript.left().get();
        } else if (!eScript.right().get().isPresent()) {
            rCode = 0;
        } else {
            // Get value factory
            final IKweValueFactory iVF = KweInterfacesServices.getKweValueFactory();
            final KweErrorManager errorManager = KweErrorManager.getManager();
            errorManager.kweTry();

            try {
                // Load dynamic interfaces library
                KweInterfacesServices.getKweDictionary().loadLibrary(dms, "BehaviorServerCustomization");

                // Script implementation
                final KweExpression expression = KweConfiguration.get(KweExpressionFactory.class).create(eScript.right().get().get());
                final KweUtils.Tuple.Pair<Boolean, List<KweError>> ret = errorManager.tryAndSearchNoExc(
                    () -> expression.canBeEvaluated(ctx)
                );

                if (!ret.x1) {
                    //extract the first error
                    List<? extends KweError> error = ret.x2;
                    if ((error != null) && !error.isEmpty()) {
                        final KweError e = ret.x2.get(0);
                        return buildReturn(-2,
                            "non runnable script '" + eScript.right().get().get().getExprName() + "': " + e.getMessage()
                        );
                    }
                }

                // Create RuleContext value
                // We need a non null value in order to set attributes
                final IKweValue ctxV = tCtx.createNonNullValue(dms, null);
                IKweInstance ctxI = null;
                try {
                    ctxI = ctxV.instanceValue();
                    ctxI.setValue(dms, "Name", iVF.createString(dms, ""));
                    ctxI.setValue(dms, "Role", iVF.createString(dms, P));
                    ctxI.setValue(dms, "Organization", iVF.createString(dms, O));
                    ctxI.setValue(dms, "Project", iVF.createString(dms, project));
                    ctxI.setValue(dms, "SecurityContext", iVF.createString(dms, P + "." + O + "." + project));
                    ctxI.setValue(dms, "UserID", iVF.createString(dms, userID));
                    ctxI.setValue(dms, "Message", iVF.createString(dms, ""));
                    ctxI.setValue(dms, "Severity", iVF.createInteger(dms, 1));
                    // Each parameter first declares an attribute typed after its value, then sets
                    // it. If ctxI is not an IKweDynamicAttributes the cast throws, and a null
                    // value in m fails on getType; both reach the outer catch and give -1.
                    for (Map.Entry<String, IKweValue> e : m.entrySet()) {
                        ((IKweDynamicAttributes) ctxI).addAttribute(e.getKey(), e.getValue().getType());
                        ctxI.setValue(dms, e.getKey(), e.getValue());
                    }
                } catch (KweValueException ex) {
                    message = "Unable to initialize BL context";
                    ctxI = null;
                }

                // runCompute receives lrStable next to the instance and the evaluation.
                if (ctxI != null) {
                    // Run
                    KweExecutionCheck.runCompute(dms, ki, () -> {
                        // Run script
                        expression.evaluate(dms, new IKweValue[] { iVF.createValueFromInstance(dms, ki), ctxV });

                        // Done
                        return null;
                    }, lrStable);

                    // Collect new errors
                    final List<KweEvaluationError> evalErrors = errorManager.search(
                        KweEvaluationError.class, KweErrorManager.ESeverityQuery.All
                    ).stream().filter(
                        e -> (e.getSeverity() == KweError.ESeverity.Error)
                    ).collect(Collectors.toList());
                    boolean error = false;
                    if ((evalErrors != null) && !evalErrors.isEmpty()) {
                        error = true;
                        //extract the first error
                        message = evalErrors.get(0).getMessage();
                    }
                    if (error) {
                        rCode = -1;
                    } else {
                        // On success every key of m is overwritten with the context attribute of
                        // that name as it stands after the run; keys come from a copy, so m is
                        // never written while its own key view is being walked. On error m keeps
                        // its input values.
                        for (String k : new HashSet<>(m.keySet())) {
                            m.put(k, ctxI.getValue(dms, k));
                        }
                        rCode = 0;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                rCode = -1;

            } finally {
                errorManager.kweEndTry();
            }
        }
        // Return
        return buildReturn(rCode, message);
    }

    /* see interface doc */
    public IKweExecutionManager.Status executeInitForUX(Object dms, String opening,
            IKweInstance ki, Map<String, IKweValue> m, List<IKweValue> lrStable) {
        KweLogger.startInitOrComputeRun(dms, opening, ki, m);
        try {
            return _executeInitForUX(dms, opening, ki, m, lrStable);
        } finally {
            KweLogger.endInitOrComputeRun(dms);
        }
    }
    /**
     * Same flow as _executeCompute with three differences: an empty parameter map is accepted from
     * any caller, the script comes from getInitForUXScript, and the run goes through runInitForUX.
     */
    private IKweExecutionManager.Status _executeInitForUX(Object dms, String opening,
            IKweInstance ki, Map<String, IKweValue> m, List<IKweValue> lrStable) {
        // Check context
        if (!(dms instanceof Context)) {
            return buildReturn(-3, "no context");
        }

        // Check instance parameter
        if (ki == null) {
            return buildReturn(-3, "no event object");
        }

        final IKweType  type = ki.getType();
        if (type == null) {
            return buildReturn(-3, "event object without type");
        }

        // Check parameters
        if (m == null) {
            return buildReturn(-3, "no parameters");
        }

        if (lrStable == null) {
            return buildReturn(-3, "no other objects");
        }

        final IKweType tCtx = KweInterfacesServices.getKweDictionary().findType(dms, "RuleContext");
        if (tCtx == null) {
            return buildReturn(-4, "no RuleContext type");
        }

        final Map<String, ?> tCtxAttrsMap = tCtx.getAttributes(true);
        final Set<String> conflictingParameters = new HashSet<>();
        for (String n : m.keySet()) {
            if (tCtxAttrsMap.containsKey(n)) {
                conflictingParameters.add(n);
            }
        }
        if (!conflictingParameters.isEmpty()) {
            return buildReturn(-4, "conflicting parameters: " + conflictingParameters);
        }

        // Context
        final Context ctx = (Context) dms;

        // Environment
        final KweUtils.Either<Status, KweUtils.Tuple.Quadruple<String, String, String, String>> ePO = _computePandO(ctx);
        if (!ePO.isRight()) {
            return ePO.left().get();
        }
        final String P = ePO.right().get().x1;
        final String O = ePO.right().get().x2;
        final String project = ePO.right().get().x3;
        final String userID = ePO.right().get().x4;

        int rCode = 0;
        String message = null;

        // Script retrieval
        final KweUtils.Either<String, Optional<KweBodyPersistence>> eScript = KweExportImport.getDeployRuntime(
            KweExportImport.getDeploy().persistency()
        ).getInitForUXScript(ctx, opening, type);

        // As in the compute path, no deployed UX init script gives 0 and leaves m untouched.
        if (!eScript.isRight()) {
            rCode = -4;
            message = eScript.left().get();

        } else if (!eScript.right().get().isPresent()) {
            rCode = 0;

        } else {
            // Get value factory
            final IKweValueFactory iVF = KweInterfacesServices.getKweValueFactory();
            final KweErrorManager errorManager = KweErrorManager.getManager();
            errorManager.kweTry();

            try {
                // Load dynamic interfaces library
                KweInterfacesServices.getKweDictionary().loadLibrary(dms, "BehaviorServerCustomization");

                // Script implementation
                final KweExpression expression = KweConfiguration.get(KweExpressionFactory.class).create(eScript.right().get().get());
                final KweUtils.Tuple.Pair<Boolean, List<KweError>> ret = errorManager.tryAndSearchNoExc(
                    () -> expression.canBeEvaluated(ctx)
                );

                if (!ret.x1) {
                    //extract the first error
                    List<? extends KweError> error = ret.x2;
                    if ((error != null) && !error.isEmpty()) {
                        final KweError e = ret.x2.get(0);
                        return buildReturn(-2,
                           "non runnable script '" + eScript.right().get().get().getExprName() + "': " + e.getMessage()
                        );
                    }
                }

                // Create RuleContext value
                // We need a non null value in order to set attributes
                final IKweValue ctxV = tCtx.createNonNullValue(dms, null);
                IKweInstance ctxI = null;
                try {
                    ctxI = ctxV.instanceValue();
                    ctxI.setValue(dms, "Name", iVF.createString(dms, ""));
                    ctxI.setValue(dms, "Role", iVF.createString(dms, P));
                    ctxI.setValue(dms, "Organization", iVF.createString(dms, O));
                    ctxI.setValue(dms, "Project", iVF.createString(dms, project));
                    ctxI.setValue(dms, "SecurityContext", iVF.createString(dms, P + "." + O + "." + project));
                    ctxI.setValue(dms, "UserID", iVF.createString(dms, userID));
                    ctxI.setValue(dms, "Message", iVF.createString(dms, ""));
                    ctxI.setValue(dms, "Severity", iVF.createInteger(dms, 1));
                    for (Map.Entry<String, IKweValue> e : m.entrySet()) {
                        ((IKweDynamicAttributes) ctxI).addAttribute(e.getKey(), e.getValue().getType());
                        ctxI.setValue(dms, e.getKey(), e.getValue());
                    }
                } catch (KweValueException ex) {
                    message = "Unable to initialize BL context";
                    ctxI = null;
                }

                if (ctxI != null) {
                    // Run
                    KweExecutionCheck.runInitForUX(dms, ki, () -> {
                        // Run script
                        expression.evaluate(dms, new IKweValue[] { iVF.createValueFromInstance(dms, ki), ctxV });

                        // Done
                        return null;
                    }, lrStable);

                    // Collect new errors
                    final List<KweEvaluationError> evalErrors = errorManager.search(
                        KweEvaluationError.class, KweErrorManager.ESeverityQuery.All
                    ).stream().filter(
                        e -> (e.getSeverity() == KweError.ESeverity.Error)
                    ).collect(Collectors.toList());
                    boolean error = false;
                    if ((evalErrors != null) && !evalErrors.isEmpty()) {
                        error = true;
                        //extract the first error
                        message = evalErrors.get(0).getMessage();
                    }
                    if (error) {
                        rCode = -1;
                    } else {
                        // Outputs are copied back into m only when the run found no Error-severity
                        // evaluation error.
                        for (String k : new HashSet<>(m.keySet())) {
                            m.put(k, ctxI.getValue(dms, k));
                        }
                        rCode = 0;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                rCode = -1;

            } finally {
                errorManager.kweEndTry();
            }
        }
        // Return
        return buildReturn(rCode, message);
    }


    /* see interface doc */
    public IKweExecutionManager.Status hasOpening(Object dms, String opening, IKweInstance ki) {
        // Check context
        if (!(dms instanceof Context)) {
            // The context and the instance are checked before its type is read; a null type from
            // the instance then reaches _hasOpening and gives -3 "no event type".
            return buildReturn(-3, "no context");
        }
        if (ki == null) {
            return buildReturn(-3, "no event object");
        }
        return _hasOpening(dms, opening, ki.getType());
    }

    /**
     * With a type given directly, a null type also reaches _hasOpening and gives -3.
     */
    @Override
    public IKweExecutionManager.Status hasOpening(Object dms, String opening, IKweType t) {
        // Check context
        if (!(dms instanceof Context)) {
            return buildReturn(-3, "no context");
        }
        return _hasOpening(dms, opening, t);
    }
    /**
     * Answers without running anything: the opening must be a known compute or UX-init opening,
     * and a script lookup then tells whether one is deployed for the type.
     */
    private IKweExecutionManager.Status _hasOpening(Object dms, String opening, IKweType type) {
        if (type == null) {
            return buildReturn(-3, "no event type");
        }

        // Context
        final Context ctx = (Context) dms;

        // Check that the opening is a compute or UX init opening
        final IKweSetupDataXMLParser bl = (IKweSetupDataXMLParser) KweInterfacesServices.getBRServicesWithCache();
        // The cached services object is cast to the setup-data parser to read the opening sets;
        // when it is null the answer is -4.
        if (bl == null) {
            return buildReturn(-4, "no BL manager");
        } else {
            final List<IKweOpeningSet> lSs = bl.getOpeningSets(ctx);
            // Only openings from sets accepted by KweBRServices.isPrecommitOpeningSet count, and
            // only ids starting with "compute_" or "ux_init_". A "compute_x" listed in such a set
            // passes; the same id in another set, or "init_create", gives -5. A null opening is
            // never contained, so it also gives -5 before startsWith is reached.
            final List<String> lopenings = lSs.stream().filter(
                oss -> KweBRServices.isPrecommitOpeningSet(oss.getId())
            ).flatMap(oss -> oss.getOpenings().stream())
            .map(op -> op.getId())
            .filter(id -> id.startsWith("compute_") || id.startsWith("ux_init_"))
            .collect(Collectors.toList());

            if (!lopenings.contains(opening)) {
                return buildReturn(-5, "not a compute or UX init opening");
            }
            //retrieve the scripts
            int rCode = 0;
            String message = null;
            final KweExportImport.Engine.DeployRuntime runtime = KweExportImport.getDeployRuntime(
                KweExportImport.getDeploy().persistency()
            );
            // The prefix picks the lookup: "ux_init_" ids use getInitForUXScript, and all others,
            // which by the filter above can only be "compute_" ids, use getComputeScript.
            final KweUtils.Either<String, Optional<KweBodyPersistence>> eScript = opening.startsWith("ux_init_")
                ? runtime.getInitForUXScript(ctx, opening, type)
                : runtime.getComputeScript(ctx, opening, type);

            // 0 when a script exists, 1 when none is deployed, and -4 with the lookup text when
            // the lookup itself fails. The lookup matches the opening's prefix.
            if (!eScript.isRight()) {
                rCode = -4;
                message = eScript.left().get();

            } else if (eScript.right().get().isPresent()) {
                rCode = 0;
            } else {
                rCode = 1;
            }
            // Return
            return buildReturn(rCode, message);
        }
    }
}
