/*
 * Enforces per-thread rules on which functions, methods and attributes an evaluation may call,
 * read or modify, with different rules for precommit, init and compute runs. The run* entry points
 * put one check object in a ThreadLocal for the outermost call and clear it when that call ends.
 * Nested run* calls reuse the outer check. build pairs each value with a TrackingInfo that
 * classifies its object against the active check. The check* methods then compare that class with
 * the cloud declaration of a function, method or attribute, and throw KweEvaluationError when the
 * combination is not allowed. When no check is installed, every check returns at once.
 */
package com.lanvebex.knowledge_impls;

import com.lanvebex.knowledge_itfs.IKweAttribute;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class KweExecutionCheck {

    /**
     * Holds the check of the outermost run* call on the current thread; null means nothing is
     * checked.
     */
    private static ThreadLocal<KweExecutionCheck> check_execution = new ThreadLocal<>();

    private enum Type {
        Precommit, Init, Compute
    }

    private final Type _typ;
    private final String _eventObjectId;
    /**
     * Ids of the other objects, with null instances dropped; matching is by id, so different
     * instance objects with the same id count as the same object.
     */
    private final Set<String> _objectIdsInSameTransaction;
    /**
     * True when an instance's id is in the set, or when the caller's extra predicate accepts it
     * (only runPrecommit passes one).
     */
    private final Predicate<IKweInstance> _objInSameTransaction;

    /**
     * eventObject and otherObjects must be non-null, since getId and stream are called on them at
     * once; null entries inside otherObjects are allowed and ignored.
     */
    private KweExecutionCheck(Type typ, IKweInstance eventObject, List<IKweInstance> otherObjects, Predicate<IKweInstance> assumedInTransactionObjects) {
        _typ = typ;
        _eventObjectId = eventObject.getId();
        _objectIdsInSameTransaction = otherObjects.stream().filter(i -> i != null).map(i -> i.getId()).collect(Collectors.toSet());

        Predicate<IKweInstance> o = i -> _objectIdsInSameTransaction.contains(i.getId());
        if (null == assumedInTransactionObjects) {
            _objInSameTransaction = o;
        } else {
            // The id test runs first, so the extra predicate is consulted only for ids not in the
            // set.
            _objInSameTransaction = o.or(assumedInTransactionObjects);
        }
    }

    /**
     * Only a call that finds no active check creates one. A nested call keeps the outer check's
     * type and objects and ignores its own arguments, so for example a runInit inside runPrecommit
     * is still checked with Precommit rules.
     */
    public static <T> T runPrecommit(Object ownerInCaseOfException, IKweInstance eventObject, List<IKweInstance> anyOtherObjectsInSameTransaction, KweUtils.SupplierWithExc<T> runnable, Predicate<IKweInstance> assumedInTransactionObjectTester) throws Exception {
        boolean topOfStack = false;
        KweExecutionCheck check = check_execution.get();
        if (check == null) {
            topOfStack = true;
            check = new KweExecutionCheck(Type.Precommit, eventObject, anyOtherObjectsInSameTransaction, assumedInTransactionObjectTester);
            check_execution.set(check);

            if (KweExpression.isEvalTraceActive()) {
                KweDictionary.printTrace("CKE_EVAL_TRACES", ownerInCaseOfException, "Event object id: {}, same transaction object ids: {}", check._eventObjectId, check._objectIdsInSameTransaction == null ? check._objectIdsInSameTransaction : KweUtils.toString(check._objectIdsInSameTransaction.stream(), 5));
            }
        }
        T val = null;
        try {
            val = runnable.get();
            return val;
        } finally {
            // Only the call that installed the check removes it, so an exception from a nested run
            // leaves the outer check in place until the outer call unwinds.
            if (topOfStack) {
                check_execution.set(null);
            }
        }
    }

    public static <T> T runInit(Object ownerInCaseOfException, IKweInstance eventObject, KweUtils.SupplierWithExc<T> runnable) throws Exception {
        boolean topOfStack = false;
        KweExecutionCheck check = check_execution.get();
        if (check == null) {
            topOfStack = true;
            // With no other objects, only the event object is classed as Event, and every other
            // database object with an id is OutTransaction.
            check = new KweExecutionCheck(Type.Init, eventObject, Collections.emptyList(), null);
            check_execution.set(check);
            if (KweExpression.isEvalTraceActive()) {
                KweDictionary.printTrace("CKE_EVAL_TRACES", ownerInCaseOfException, "Event object id: {}, other object ids: {}", check._eventObjectId, check._objectIdsInSameTransaction == null ? check._objectIdsInSameTransaction : KweUtils.toString(check._objectIdsInSameTransaction.stream(), 5));
            }
        }
        T val = null;
        try {
            val = runnable.get();
            return val;
        } finally {
            if (topOfStack) {
                check_execution.set(null);
            }
        }
    }

    /**
     * Same as runInit, except that the objects behind the given values are classed as
     * in-transaction.
     */
    public static <T> T runInitForUX(Object ownerInCaseOfException, IKweInstance eventObject, KweUtils.SupplierWithExc<T> runnable, List<IKweValue> instances) throws Exception {
        boolean topOfStack = false;
        KweExecutionCheck check = check_execution.get();
        if (check == null) {
            topOfStack = true;
            AtomicReference<Exception> exHolder = new AtomicReference<>(null);
            // The lambda cannot throw the checked exception from instanceValue, so it stores the
            // exception and maps to null; if several fail, the last one stored is reported.
            List<IKweInstance> otherObjects = instances.stream().map(v -> {try { return v.instanceValue();}catch(Exception ex) {exHolder.set(ex);return null;}}).collect(Collectors.toList());
            if (exHolder.get() != null) {
                // Thrown before the ThreadLocal is set and before the try block, so there is
                // nothing to clear.
                throw new Exception("Invalid other object for runInitForUX", exHolder.get());
            }
            check = new KweExecutionCheck(Type.Init, eventObject, otherObjects, null);
            check_execution.set(check);
            if (KweExpression.isEvalTraceActive()) {
                KweDictionary.printTrace("CKE_EVAL_TRACES", ownerInCaseOfException, "Event object id: {}, other object ids: {}", check._eventObjectId, check._objectIdsInSameTransaction == null ? check._objectIdsInSameTransaction : KweUtils.toString(check._objectIdsInSameTransaction.stream(), 5));
            }
        }
        T val = null;
        try {
            val = runnable.get();
            return val;
        } finally {
            if (topOfStack) {
                check_execution.set(null);
            }
        }
    }

    /**
     * Installs a Compute check, whose rules in _checkInvocationForArgAndDecl and the attribute
     * checks are the strictest: no non-constant reads and no modification of database objects.
     */
    public static <T> T runCompute(Object ownerInCaseOfException, IKweInstance eventObject, KweUtils.SupplierWithExc<T> runnable, List<IKweValue> instances) throws Exception {
        boolean topOfStack = false;
        KweExecutionCheck check = check_execution.get();
        if (check == null) {
            topOfStack = true;
            AtomicReference<Exception> exHolder = new AtomicReference<>(null);
            List<IKweInstance> otherObjects = instances.stream().map(v -> {try { return v.instanceValue();}catch(Exception ex) {exHolder.set(ex);return null;}}).collect(Collectors.toList());
            if (exHolder.get() != null) {
                throw new Exception("Invalid other object for runCompute", exHolder.get());
            }
            check = new KweExecutionCheck(Type.Compute, eventObject, otherObjects, null);
            check_execution.set(check);
            if (KweExpression.isEvalTraceActive()) {
                KweDictionary.printTrace("CKE_EVAL_TRACES", ownerInCaseOfException, "Event object id: {}, other object ids: {}", check._eventObjectId, check._objectIdsInSameTransaction == null ? check._objectIdsInSameTransaction : KweUtils.toString(check._objectIdsInSameTransaction.stream(), 5));
            }
        }
        T val = null;
        try {
            val = runnable.get();
            return val;
        } finally {
            if (topOfStack) {
                check_execution.set(null);
            }
        }
    }

    public enum ObjectCategory {
        Event, InTransaction, OutTransaction
    }

    /**
     * Inner class, so each instance reads the event id and transaction predicate of the check that
     * built it. Objects whose type is not a kind of DatabaseObjectType count as Event and pass
     * every category test. A database object with a null id stays OutTransaction, and any
     * exception while classifying also leaves the default.
     */
    class TrackingInfo {
        ObjectCategory cat = ObjectCategory.OutTransaction;

        TrackingInfo(IKweValue v) {
            try {
                IKweInstance inst = v.instanceValue();
                if (!inst.getType().isaKindOf("DatabaseObjectType")) {
                    cat = ObjectCategory.Event;
                    return;
                }
                String id = inst.getId();
                if (id == null) {
                    return;
                }
                if (id.equals(_eventObjectId)) {
                    cat = ObjectCategory.Event;
                    return;
                }
                if (_objInSameTransaction.test(inst)) {
                    cat = ObjectCategory.InTransaction;
                }
            } catch (Exception e) {
                ;
            }
        }

        @Override
        public String toString() {
            return "cat = " + cat;
        }

    }

    /**
     * Without an active check, the tracking half is null; the check methods return before reading
     * it in that case.
     */
    public static KweUtils.Tuple.Pair<IKweValue, TrackingInfo> build(IKweValue v) {
        KweExecutionCheck check = check_execution.get();
        if (check != null) {
            return KweUtils.Tuple.make(v, check.new TrackingInfo(v));
        } else {
            return KweUtils.Tuple.make(v, (TrackingInfo) null);
        }
    }

    /**
     * Permission table for one argument: the active check's type picks the rules, and the
     * argument's declaration is compared with its category. Under Precommit, LocalCPU and
     * ConstantRead always pass, NonConstantRead needs Event, and Modify needs Event or
     * InTransaction. Under Init, all reads pass and Modify needs Event. Under Compute, LocalCPU
     * passes and ConstantRead needs Event or InTransaction. Callers must have confirmed that a
     * check is active.
     */
    private static boolean _checkInvocationForArgAndDecl(KweCloudUtils.C decl, TrackingInfo trinfo) throws KweEvaluationError {
        switch (check_execution.get()._typ) {
            case Precommit:
                switch (decl) {
                    case LocalCPU:
                    case ConstantRead:
                        return true;
                    case NonConstantRead:
                        return (trinfo.cat == ObjectCategory.Event);
                    case Modify:
                        return (trinfo.cat == ObjectCategory.Event) || (trinfo.cat == ObjectCategory.InTransaction);
                    case Forbidden:
                        return false;
                }
                break;
            case Init:
                switch (decl) {
                    case LocalCPU:
                    case ConstantRead:
                    case NonConstantRead:
                        return true;
                    case Modify:
                        return (trinfo.cat == ObjectCategory.Event);
                    case Forbidden:
                        return false;
                }
            case Compute:
                switch (decl) {
                    case LocalCPU:
                        return true;
                    case ConstantRead:
                        return (trinfo.cat == ObjectCategory.Event) || (trinfo.cat == ObjectCategory.InTransaction);
                    case NonConstantRead:
                        return false;
                    case Modify:
                        return false;
                    case Forbidden:
                        return false;
                }
        }
        return false;
    }

    /**
     * These are MessageFormat patterns, so the doubled single quotes below print as single quotes
     * around type.attribute.
     */
    public static final String MSG_UNDECLARED_FUNCTION_USE = "Unauthorized cloud use of undeclared function: {0}";
    public static final String MSG_FORBIDDEN_FUNCTION_USE = "Unauthorized cloud use of forbidden function: {0}";
    public static final String MSG_UNAUTHORIZED_FUNCTION_CALL = "Unauthorized function call: function={0}, #arg={1}, arg decl={2}, arg status={3}, arg value= {4}";
    public static final String MSG_UNDECLARED_METHOD_USE = "Unauthorized cloud use of undeclared method: {0}";
    public static final String MSG_FORBIDDEN_METHOD_USE = "Unauthorized cloud use of forbidden method: {0}";
    public static final String MSG_UNAUTHORIZED_METHOD_CALL = "Unauthorized method call: function={0}, #arg={1}, arg decl={2}, arg status={3}, arg value= {4}";
    public static final String MSG_UNDECLARED_COMPUTED_ATTRIBUTE_USE = "Unauthorized (undeclared) computed attribute access: ''{0}.{1}''";
    public static final String MSG_UNAUTHORIZED_COMPUTED_ATTRIBUTE_ACCESS = "Unauthorized navigating computed attribute access: ''{0}.{1}''";
    public static final String MSG_UNAUTHORIZED_ATTRIBUTE_ACCESS = "Unauthorized out-of-scope attribute access: ''{0}.{1}''";
    public static final String MSG_UNAUTHORIZED_ATTRIBUTE_MODIFICATION = "Unauthorized out-of-scope attribute modification: ''{0}.{1}''";
    public static final String MSG_READONLY_ATTRIBUTE_MODIFICATION = "Unauthorized read-only attribute modification: ''{0}.{1}''";

    /**
     * True only for a value whose instance type is a kind of DatabaseObjectType; a value that
     * fails to convert counts as non-database and its argument goes unchecked.
     */
    static boolean _isPLMObject(KweUtils.Tuple.Pair<IKweValue, TrackingInfo> o) {
        try {
            IKweInstance inst = o.x1.instanceValue();
            if (!inst.getType().isaKindOf("DatabaseObjectType")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Skips when there is no check, when the signature is not a KweSignatureBase, or when there
     * are no arguments. Otherwise, a missing declaration or Forbidden visibility fails even if no
     * argument is a database object. Each actual argument is paired with the declared argument at
     * the same index. Extra actual arguments reuse the last declaration: with 3 declared and 5
     * passed, arguments 4 and 5 are checked against declaration index 2.
     */
    static void checkFunctionInvocation(Object ownerInCaseOfException, IKweSignature s, List<KweUtils.Tuple.Pair<IKweValue, TrackingInfo>> values) throws KweEvaluationError {
        if ((check_execution.get() == null) || !(s instanceof KweSignatureBase) || values == null || values.isEmpty()) {
            return;
        }
        KweCloudUtils.CloudDeclaration cloudDecl = ((KweSignatureBase) s).getCloudDeclaration();
        if (cloudDecl == null) {
            throw new KweEvaluationError(MessageFormat.format(MSG_UNDECLARED_FUNCTION_USE, s));
        }
        switch (cloudDecl.visibility) {
            case Forbidden:
                throw new KweEvaluationError(MessageFormat.format(MSG_FORBIDDEN_FUNCTION_USE, s));
        }
        int arg_index_in_decl = 0;
        int arg_index_in_execution = 0;
        while (arg_index_in_execution < values.size()) {
            if (arg_index_in_decl >= cloudDecl.arguments.length) {
                arg_index_in_decl = cloudDecl.arguments.length - 1;
            }
            KweUtils.Tuple.Pair<IKweValue, TrackingInfo> dataPair = values.get(arg_index_in_execution);
            // Only database objects are checked against the declaration; other values pass
            // whatever it says.
            if (!_isPLMObject(dataPair)) {
                ;
            } else {
                KweCloudUtils.C arg_cloud_decl = cloudDecl.arguments[arg_index_in_decl];
                if (!_checkInvocationForArgAndDecl(arg_cloud_decl, dataPair.x2)) {
                    // The reported argument number is 1-based.
                    throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_FUNCTION_CALL, s, arg_index_in_execution + 1, arg_cloud_decl, dataPair.x2.cat, KweExpression.kweVal2StringDebug(dataPair.x1)));
                }
            }
            arg_index_in_execution++;
            arg_index_in_decl++;
        }
    }

    /**
     * Declaration index 0 describes the receiver o, and actual arguments start at declaration
     * index 1. The receiver is checked even when there are no arguments, and it is reported as
     * argument 0. Example: with declarations [Modify, ConstantRead], the receiver needs Modify
     * rights and every actual argument is checked as ConstantRead, because the index is clamped to
     * 1.
     */
    static void checkMethodInvocation(Object ownerInCaseOfException, KweUtils.Tuple.Pair<IKweValue, TrackingInfo> o, IKweSignature b, List<KweUtils.Tuple.Pair<IKweValue, TrackingInfo>> values) throws KweEvaluationError {
        if ((check_execution.get() == null) || !(b instanceof KweSignatureBase)) {
            return;
        }

        KweCloudUtils.CloudDeclaration cloudDecl = ((KweSignatureBase) b).getCloudDeclaration();
        if (cloudDecl == null) {
            throw new KweEvaluationError(MessageFormat.format(MSG_UNDECLARED_METHOD_USE, b));
        }
        switch (cloudDecl.visibility) {
            case Forbidden:
                throw new KweEvaluationError(MessageFormat.format(MSG_FORBIDDEN_METHOD_USE, b));
        }
        if (_isPLMObject(o)) {
            KweCloudUtils.C arg_cloud_decl = cloudDecl.arguments[0];
            if (!_checkInvocationForArgAndDecl(arg_cloud_decl, o.x2)) {
                throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_METHOD_CALL, b, 0, arg_cloud_decl, o.x2.cat, KweExpression.kweVal2StringDebug(o.x1)));
            }
        }
        if (values == null || values.isEmpty()) {
            return;
        }
        int arg_index_in_decl = 1;
        int arg_index_in_execution = 0;
        while (arg_index_in_execution < values.size()) {
            if (arg_index_in_decl >= cloudDecl.arguments.length) {
                arg_index_in_decl = cloudDecl.arguments.length - 1;
            }
            KweUtils.Tuple.Pair<IKweValue, TrackingInfo> dataPair = values.get(arg_index_in_execution);
            if (!_isPLMObject(dataPair)) {
                ;
            } else {
                KweCloudUtils.C arg_cloud_decl = cloudDecl.arguments[arg_index_in_decl];
                if (!_checkInvocationForArgAndDecl(arg_cloud_decl, dataPair.x2)) {
                    throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_METHOD_CALL, b, arg_index_in_execution + 1, arg_cloud_decl, dataPair.x2.cat, KweExpression.kweVal2StringDebug(dataPair.x1)));
                }
            }
            arg_index_in_execution++;
            arg_index_in_decl++;
        }
    }

    /**
     * Wraps a raw instance through build, so it gets a TrackingInfo from the current check, then
     * applies the pair-based check.
     */
    static void checkGetValueForEKL(IKweInstance parentInstance, Object ownerInCaseOfException, String attrName) throws KweEvaluationError {
        if (check_execution.get() == null) {
            return;
        }
        KweUtils.Tuple.Pair<IKweValue, TrackingInfo> parent = build(KweInterfacesServices.getKweValueFactory().createValueFromInstance(ownerInCaseOfException, parentInstance));
        checkGetValueForEKL(parent, ownerInCaseOfException, attrName);
    }

    /**
     * Null and non-database parents are skipped. The parent's type hierarchy is walked upward to
     * the first type that declares attrName, and only that attribute is judged. If no type
     * declares it, the read is allowed.
     */
    static void checkGetValueForEKL(KweUtils.Tuple.Pair<IKweValue, TrackingInfo> parent, Object ownerInCaseOfException, String attrName) throws KweEvaluationError {
        if ((check_execution.get() == null) || (parent.x1 == null) || parent.x1.isNull() || !_isPLMObject(parent)) {
            return;
        }
        // Under Precommit, the event object may read any attribute, including computed ones.
        if ((check_execution.get()._typ == Type.Precommit) && (parent.x2.cat == ObjectCategory.Event)) {
            return;
        }

        IKweType t = parent.x1.getType();
        while (t != null) {
            Map<String, IKweAttribute> m = t.getAttributes(false);
            if (m != null && m.containsKey(attrName)) {
                IKweAttribute attr = m.get(attrName);
                // Only computed attributes (those with an attribute access) need a cloud
                // declaration. Forbidden always fails. NonConstantRead fails under Init and
                // Compute, and under Precommit it fails unless the parent is InTransaction.
                // ConstantRead under Compute needs an Event or InTransaction parent.
                if (attr.getAttributeAccess() != null) {
                    KweCloudUtils.C attr_decl = ((KweAttribute) attr).getCloudDeclaration();
                    if (attr_decl == null) {
                        throw new KweEvaluationError(MessageFormat.format(MSG_UNDECLARED_COMPUTED_ATTRIBUTE_USE, t.getName(), attrName));
                    }
                    if (KweCloudUtils.C.Forbidden == attr_decl) {
                        throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_COMPUTED_ATTRIBUTE_ACCESS, t.getName(), attrName));
                    }
                    if ((check_execution.get()._typ == Type.Precommit) && (KweCloudUtils.C.NonConstantRead == attr_decl) && (parent.x2.cat != ObjectCategory.InTransaction)) {
                        throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_COMPUTED_ATTRIBUTE_ACCESS, t.getName(), attrName));
                    }
                    if ((check_execution.get()._typ == Type.Init) && (KweCloudUtils.C.NonConstantRead == attr_decl)) {
                        throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_COMPUTED_ATTRIBUTE_ACCESS, t.getName(), attrName));
                    }
                    if ((check_execution.get()._typ == Type.Compute) && (KweCloudUtils.C.NonConstantRead == attr_decl)) {
                        throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_COMPUTED_ATTRIBUTE_ACCESS, t.getName(), attrName));
                    }
                    if ((check_execution.get()._typ == Type.Compute) && (KweCloudUtils.C.ConstantRead == attr_decl) && (parent.x2.cat != ObjectCategory.InTransaction) && (parent.x2.cat != ObjectCategory.Event)) {
                        throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_COMPUTED_ATTRIBUTE_ACCESS, t.getName(), attrName));
                    }
                }
                // Applies to stored and computed attributes alike: a Compute run may read nothing
                // from an out-of-transaction database object.
                if ((check_execution.get()._typ == Type.Compute) && (parent.x2.cat == ObjectCategory.OutTransaction)) {
                    throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_ATTRIBUTE_ACCESS, t.getName(), attrName));
                }
                return;
            }
            t = t.getFatherType();
        }
        return;
    }

    /**
     * Unlike reads, writes are not skipped for non-database values; those are classed as Event, so
     * they pass the first test. An OutTransaction parent always fails. Under Compute, any write to
     * a database object fails. A read-only attribute fails in every mode.
     */
    static void checkSetValueForEKL(KweUtils.Tuple.Pair<IKweValue, TrackingInfo> parent, Object ownerInCaseOfException, String attrName) throws KweEvaluationError {
        if ((check_execution.get() == null) || parent.x1 == null || parent.x1.isNull()) {
            return;
        }
        // Evaluated only when an error is raised, to name the type that declares the attribute; if
        // no type does, the message shows "?".
        Supplier<IKweType> errorCaseIdType = () -> {
            IKweType x = parent.x1.getType();
            while (x != null) {
                Map<String, IKweAttribute> m = x.getAttributes(false);
                if (m != null && m.containsKey(attrName)) {
                    return x;
                }
                x = x.getFatherType();
            }
            return x;
        };

        if ((parent.x2.cat == ObjectCategory.OutTransaction) || (check_execution.get()._typ == Type.Compute && _isPLMObject(parent))) {
            IKweType t = errorCaseIdType.get();
            throw new KweEvaluationError(MessageFormat.format(MSG_UNAUTHORIZED_ATTRIBUTE_MODIFICATION, t == null ? "?" : t.getName(), attrName));
        }
        IKweAttribute a = null;
        try {
            // If the attribute cannot be resolved, it is treated as absent and the read-only test
            // is skipped.
            a = KweInstanceAdapter.getKweAttributeFromInstanceAndAttributeName(parent.x1.instanceValue(), attrName);
        } catch (Exception e) {
            a = null;
        }
        if ((a != null) && a.isReadOnly()) {
            IKweType t = errorCaseIdType.get();
            throw new KweEvaluationError(MessageFormat.format(MSG_READONLY_ATTRIBUTE_MODIFICATION, t == null ? "?" : t.getName(), attrName));
        }
    }

    /**
     * Lets a value obtained from a parent take on the parent's category, overwriting the one its
     * TrackingInfo computed. For example, an object reached through the event object becomes
     * Event, and so passes NonConstantRead arguments under Precommit. With an active check,
     * output.x2 comes from build and is non-null.
     */
    public static void postAssign(KweUtils.Tuple.Pair<IKweValue, TrackingInfo> parent, KweUtils.Tuple.Pair<IKweValue, TrackingInfo> output) {
        if (check_execution.get() == null || parent == null || output == null) {
            return;
        }
        output.x2.cat = parent.x2.cat;
    }

}
