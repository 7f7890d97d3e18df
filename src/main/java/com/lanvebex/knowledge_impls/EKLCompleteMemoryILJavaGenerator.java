/*
 * Compiles an EKL class's evaluate method into a flat list of IL instruction objects, serializes
 * that list to a compact byte form and rebuilds it, and runs or disassembles it with a small stack
 * machine. EKLTreeToIL walks the syntax tree as a visitor: each visit pushes one List<IL> onto its
 * _values stack and the parent node pops it, while _stackFrame and _constPool map names to slot
 * and pool indexes. getILcodes compiles once and links the instructions through next and pos, and
 * getBytecode and fromBytecodes use BytecodeEncodingDecoding for operands. runOrDisassemble starts
 * at the leading ILMethodDef and follows next links or a jump's label, keeping values in a
 * BytecodeCtx.
 */
package com.lanvebex.knowledge_impls;

import static com.lanvebex.knowledge_impls.EKLCompleteMemoryILJavaGenerator.BytecodeEncodingDecoding.*;
import static com.lanvebex.knowledge_impls.KweUtils.Try.m;
import static com.lanvebex.knowledge_impls.KweUtils.Tuple.make;

import com.lanvebex.EKLEngine.EKLCodeGenerator;
import com.lanvebex.EKLEngine.EKLParseException;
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
import com.lanvebex.knowledge_impls.KweUtils.Try;
import com.lanvebex.knowledge_impls.KweUtils.Tuple.Pair;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweSignature;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.IKweValueListener;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator that compiles EKL code to a basic intermediate language.
 *
 */

public class EKLCompleteMemoryILJavaGenerator extends EKLCompleteMemoryJavaGenerator {

	public EKLCompleteMemoryILJavaGenerator(Object ctx, Mapping mapping) {
		super(ctx, mapping);
	}

	/**
	 * Every put method returns the encoded bytes, or a flipped ByteBuffer ready to read. Every get
	 * method reads at pos and returns a pair of the number of bytes consumed and the decoded
	 * value, so callers advance their offset by the pair's first element.
	 */
	static public class BytecodeEncodingDecoding {
		/** 32 bit long integer (little endian encoding)
		 *
		 */
		public static byte[] putI0(int n) {
			// Byte 0 holds the lowest 8 bits, so 0x01020304 becomes 04 03 02 01.
			byte [] ta = new byte[]{
				(byte)((n)       & 0xFF),
				(byte)((n >>  8) & 0xFF),
				(byte)((n >> 16) & 0xFF),
				(byte)((n >> 24) & 0xFF)
			};
			return ta;
		}
		public static Pair<Integer, Integer> getI0(byte [] ta, int pos) {
			// Each byte is masked with 0xFF before shifting so that its sign bit does not spread
			// into higher bits; the pair reports 4 bytes consumed in every case.
			int n = 0;
			n += ((((int) ta[pos  ]) & 0xFF)      );
			n += ((((int) ta[pos+1]) & 0xFF) << 8 );
			n += ((((int) ta[pos+2]) & 0xFF) << 16);
			n += ((((int) ta[pos+3]) & 0xFF) << 24);
			return make(4, n);
		}

		/** Signed integer (sign bit, 6 bits, then 7 bits encoding)
		 *
		 */
		public static byte[] putI(int n) {
			// In the first byte, bit 7 is the sign, bit 6 says that more bytes follow and bits 0
			// to 5 hold the low 6 bits of the magnitude; each later byte carries 7 more bits, with
			// bit 7 as the continuation flag. For -100 the magnitude is 100, the low bits are 36
			// and the remainder is 1, so the bytes are 0xE4 (0x80+0x40+0x24) then 0x01.
			List<Byte> tag = new ArrayList<Byte>();
			int neg = n < 0 ? 0x80 : 0;
			int x = n < 0 ? -n : n;
			// The sign and the low 6 bits are combined and cast to one byte; the continuation bit
			// is added just below, once the remainder is known.
			byte b = (byte)(neg + (byte)(x & 0x3F));
			int  h = (x >> 6);
			if ( h > 0 ) {
				b += 0x40;
			}
			tag.add(b);
			// The remaining bits go out lowest group first, and only the last byte has bit 7
			// clear.
			while ( h > 0 ) {
				b = (byte)(0x7F & h);
				h = h >> 0x07;
				if ( h > 0 ) {
					b += (byte)0x80;
				}
				tag.add(b);
			}
			byte[] ta = new byte[tag.size()];
			for ( int i = 0; i < tag.size(); i++) {
				ta[i] = tag.get(i);
			}
			return ta;
		}
		/**
		 * Reverses putI: the first byte gives the lowest 6 bits, and byte p adds its 7 bits at
		 * shift 6+7*(p-1). For 0xE4 0x01 the sign and continuation bits are set, the value is 36 +
		 * (1<<6) = 100, it is negated to -100, and 2 bytes are reported consumed.
		 */
		public static Pair<Integer, Integer> getI(byte [] ta, int pos) {
			int p = 0;
			boolean neg   = (0xFF & ta[pos+p]) > 0x7F;
			// high becomes true on the byte that has no continuation bit, which ends the loop.
			boolean high  = (0xFF & ta[pos+p] & 0x40) == 0;
			Integer value = 0xFF & ta[pos+p] & 0x3F;
			while ( !high ) {
				p++;
				high   = (0xFF & ta[pos+p] & 0x80) == 0;
				value += (0xFF & ta[pos+p] & 0x7F)<<(6 + 7*(p-1));
			}
			// Counts the final byte, so p is the total length read.
			p++;
			if ( neg ) {
				value = -value;
			}
			return make(p, value);
		}
		
		/** Unsigned integer (7 bits encoding)
		 *
		 */
		public static byte[] putUI(int n) {
			// Zero still writes one 0x00 byte because the do-while body runs once. For example,
			// 300 gives 0xAC (low 7 bits 44 plus the continuation bit) then 0x02.
			if ( n < 0 ) {
				throw new RuntimeException("Negative integers not allowed");
			}
			List<Byte> tag = new ArrayList<Byte>();
			int x = n;
			byte b;
			do {
				b = (byte)(0x7F & x);
				x = x >> 0x07;
				if ( x > 0 ) {
					b += (byte)0x80;
				}
				tag.add(b);
			} while ( x > 0 );
			byte[] ta = new byte[tag.size()];
			for ( int i = 0; i < tag.size(); i++) {
				ta[i] = tag.get(i);
			}
			return ta;
		}
		/**
		 * Accumulates 7 bits per byte, lowest group first, up to and including the first byte with
		 * bit 7 clear; 0xAC 0x02 reads as 44 + (2<<7) = 300 with 2 bytes consumed.
		 */
		public static Pair<Integer, Integer> getUI(byte [] ta, int pos) {
			int p = 0;
			int value = 0;
			boolean high = true;
			do  {
				value += (0xFF & ta[pos+p] & 0x7F)<<(0 + 7*p);
				high   = (0xFF & ta[pos+p] & 0x80) == 0;
				p++;
			} while ( !high );
			return make(p, value);
		}

		/** Character 
		 * 
		 */
		public static byte [] putC(char c) {
			// Two bytes, low byte first, covering the whole 16-bit char range.
			byte [] tc = new byte[]{
				(byte)((c) & 0xFF),
				(byte)((c >>  8) & 0xFF)	
			};
			return tc;
		}
		public static Pair<Integer, Character> getC(byte [] ta, int pos) {
			char c = 0;
			// Rebuilds the char from the low byte plus 256 times the high byte.
			c += 1 * (0xFF & ta[pos+0]) + 0x100 * (0xFF & ta[pos+1]);
			return make(2, c);
		}

		/** String
		 */
		public static ByteBuffer putS(String s) {
			// Each char code is written as an unsigned varint and a single 0 byte ends the string.
			// A char code is at most 0xFFFF, which takes 3 varint bytes, so 4 bytes per char plus
			// the terminator always fit. "Ab" becomes 0x41 0x62 0x00.
			ByteBuffer buf = ByteBuffer.allocate(4*(s.length()+1));
			for ( int i = 0; i < s.length(); i++) {
				buf.put(putUI((int)(s.charAt(i))));
			}
			buf.put(putUI(0)); // end of string
			// flip() puts the buffer in read mode over just the bytes written, the state
			// joinFlippedBuffers expects.
			return buf.flip();
		}
		/**
		 * Reads varint codes until the 0 terminator; the consumed count includes the terminator,
		 * so "Ab" reports 3.
		 */
		public static Pair<Integer, String> getS(byte [] ta, int pos) {
			StringBuffer sb = new StringBuffer();
			int p = 0;
			
			do {
				Pair<Integer, Integer> c = getUI(ta, pos+p);
				p += c.x1;
				if ( c.x2 != 0 ) {
					sb.append((char)((int)(c.x2)));
				} else {
					break;
				}
			} while ( true );
			return make(p, sb.toString());
		}

		/** Boolean 
		 * 
		 */
		public static byte [] putB(boolean b) {
			return new byte[] {(b ? (byte)0x01 : (byte)0x00)};
		}
		public static Pair<Integer, Boolean> getB(byte [] ta, int pos) {
			// Only the exact byte 0x01 decodes as true; any other byte reads as false.
			boolean b = ta[pos] == 0x01 ? true : false;
			return make(1, b);
		}

		/** IKweValue
		 */
		public static ByteBuffer putKweValue(IKweValue value) {
			// Writes a tag opcode followed by a payload: BCONST with one boolean byte, SCONST with
			// a putS string, ICONST with a putI signed integer, or NULLCONST alone. The type
			// checks come before isNull, so a value whose type is Boolean, String or Integer is
			// encoded by its type.
			ByteBuffer buf = null;
			RuntimeException ex = null; 
			try {
				if ( value.getType().isaKindOf("Boolean") ) {
					buf = joinFlippedBuffers(opCodeBuffer(IL.IL_BCONST), ByteBuffer.wrap(putB(value.booleanValue()))) ;
				} else if ( value.getType().isaKindOf("String") ) {
					buf = joinFlippedBuffers(opCodeBuffer(IL.IL_SCONST), putS(value.stringValue()));
				} else if ( value.getType().isaKindOf("Integer") ) {
					buf = joinFlippedBuffers(opCodeBuffer(IL.IL_ICONST), ByteBuffer.wrap(putI(value.intValue())));
				} else if ( value.isNull() ) {
					buf = opCodeBuffer(IL.IL_NULLCONST);
				} else {
					EKLCompleteMemoryILJavaGenerator.log.error("*******************************************");
					EKLCompleteMemoryILJavaGenerator.log.error("Bytecode does not support values of type: {}", value.getType().getName());
					EKLCompleteMemoryILJavaGenerator.log.error("*******************************************");
					ex = new RuntimeException("Bytecode does not support values of type: " + value.getType().getName());
				}
			} catch (Exception e) {
				ex = new RuntimeException(e);
			}
			// Exceptions from the type checks or value getters arrive here wrapped in a
			// RuntimeException; the unsupported-type error is only stored inside the try, so it is
			// thrown here without a second wrapping.
			if ( ex != null ) {
				throw ex;
			}
			return buf;
		}
		/**
		 * Dispatches on the tag byte written by putKweValue; the consumed count includes the tag.
		 * NULL is not built by the factory but taken from the dictionary's NULL constant for ctx.
		 * An unknown tag returns 0 bytes consumed and a Try holding an "Unsupported kwe value"
		 * exception, so callers check isSuccess before advancing.
		 */
		public static Pair<Integer, Try<IKweValue>> getKweValue(Object ctx, IKweValueFactory factory, byte [] ta, int pos) {
			switch (ta[pos]) {
			case IL.IL_NULLCONST:
				
				IKweDictionary kd = KweInterfacesServices.getKweDictionary();
				return make(1, m.of(kd.getConstants(ctx).get("NULL") ) );
			case IL.IL_BCONST:
				{
					Pair<Integer, Boolean> value = getB(ta, pos+1);
					return make(1 + value.x1, m.of(factory.createBoolean(ctx, value.x2) ) );
				}
			case IL.IL_ICONST:
				{
					Pair<Integer, Integer> value = getI(ta, pos+1);
					return make(1 + value.x1, m.of( factory.createInteger(ctx, value.x2) ) );
				}
			case IL.IL_SCONST:
				{
					Pair<Integer, String> value = getS(ta, pos+1);
					return make(1 + value.x1, m.of( factory.createString(ctx, value.x2) ) );
				}
			default:
				break;
			}
			return make(0, m.of( () -> { throw new Exception("Unsupported kwe value"); } ));
		}

		/**
		 * Concatenates the remaining bytes of each buffer, which must already be flipped for
		 * reading. put(buf) moves each source buffer to its limit, so joining the same source a
		 * second time adds no bytes. The result is flipped, ready to be joined again.
		 */
		public static ByteBuffer joinFlippedBuffers(List<ByteBuffer> buffers) {
			int bufLen = 0;
			for ( ByteBuffer buf : buffers ) {
				bufLen += buf.remaining();
			}
			ByteBuffer tmp = ByteBuffer.allocate(bufLen);
			for ( ByteBuffer buf : buffers ) {
				tmp.put(buf);
			}
			return tmp.flip();
		}
		public static ByteBuffer joinFlippedBuffers(ByteBuffer ...buffers) {
			return joinFlippedBuffers(Arrays.asList(buffers));
		}
		/**
		 * A one-byte buffer, already flipped, holding just the opcode.
		 */
		public static ByteBuffer opCodeBuffer(byte opcode) {
			return ByteBuffer.allocate(1).put(opcode).flip();
		}
	}

	/**
	 * Compiles eagerly through getILcodes so that tree errors surface here as an EKLParseException
	 * rather than at the first evaluation; the compiler object itself is returned as the
	 * evaluator.
	 */
	@Override
	public OperationEvaluator interpret() throws Exception {
		ClassDefinition eklAst = this.getMapping().getClassDefinition();
		EKLTreeToIL compiler = new EKLTreeToIL(_ctx, eklAst);
		compiler.getILcodes();
		return compiler;
	}

	private static final Logger log = LoggerFactory.getLogger("EKLByteCode");

	/**
	 * Base of every instruction node. type holds one of the opcode constants below, which is also
	 * the first byte of the instruction in the byte form. next and pos are filled by
	 * EKLTreeToIL._updateIL: next links to the following instruction in list order, and pos is the
	 * instruction's index, used in trace output and as the key of the function signature cache.
	 */
	static public class IL {
		static public final byte IL_METHODDEF       = 1;

		static public final byte IL_JUMP            = 2;
		static public final byte IL_JUMP_IFTRUE     = 3;
		static public final byte IL_JUMP_IFFALSE    = 4;
		static public final byte IL_POP             = 5;
		static public final byte IL_NOP             = 6;
		static public final byte IL_DUP             = 7;

		static public final byte IL_LABEL           = 8;
		static public final byte IL_LINE            = 9;
		static public final byte IL_LETVAR          = 10;
		static public final byte IL_LETVAR_INIT     = 11;
		static public final byte IL_GETVAR          = 12;
		static public final byte IL_SETVAR          = 13;
		static public final byte IL_SETVAR_CAST     = 14;
		static public final byte IL_INLINE_CAST     = 15;
		static public final byte IL_GETATTR         = 16;
		static public final byte IL_SETATTR         = 17;
		static public final byte IL_LETCONST        = 18;
		static public final byte IL_GETCONST        = 19;
		static public final byte IL_NULLCONST       = 20;
		static public final byte IL_BCONST          = 21;
		static public final byte IL_ICONST          = 22;
		static public final byte IL_SCONST          = 23;


		static public final byte IL_METHODCALL      = 30;
		static public final byte IL_FUNCCALL        = 31;

		static public final byte IL_LETITERATOR     = 40;
		static public final byte IL_ITERATOR_HASENDED = 41;
		static public final byte IL_ITERATOR_NEXT   = 42;
		static public final byte IL_LETLISTENER     = 43;
		static public final byte IL_LISTENER_HASCHANGED = 44; // not used
		static public final byte IL_LISTENER_INCR_IFUNCHANGED = 45;
		
		final public byte type;
		/**
		 * Null for the last instruction; runOrDisassemble stops when it reaches a null.
		 */
		public IL    next;
		public int pos;

		protected IL(byte type) {
			this.type = type;
		}
	}

	/**
	 * A label is both a jump target and an instruction in the list. Jumps refer to the ILLabel
	 * object itself, and running a label only moves on to next. lbl is the number written in the
	 * byte form to pair jumps with their label.
	 */
	static public class ILLabel extends IL {
		final public int lbl;
		ILLabel(int lbl) {
			super(IL.IL_LABEL);
			this.lbl  = lbl;
		}
	}
	/**
	 * Must be the first instruction of a list. args holds (name, EKL type name) for each input,
	 * lConsts is the constant pool addressed by GETCONST indexes, frameSize is the number of
	 * variable slots (inputs first, then locals) and iterSize is the number of loop slots for
	 * iterators and listeners.
	 */
	static public class ILMethodDef extends IL {
		final public List<Pair<String,String>> args;
		final public List<Pair<String,IKweValue>> lConsts;
		final public int                          frameSize;
		final public int                          iterSize;
		ILMethodDef(List<Pair<String,String>> args, List<Pair<String,IKweValue>> lConsts, int frameSize, int iterSize) {
			super(IL.IL_METHODDEF);
			this.args      = args;
			this.lConsts   = lConsts;
			this.frameSize = frameSize;
			this.iterSize  = iterSize;
		}
	}
	/**
	 * Unconditional jump; the protected constructor lets ILJumpT and ILJumpF reuse the label field
	 * with their own opcode.
	 */
	static public class ILJump extends IL {
		final public ILLabel lbl;
		ILJump(ILLabel lbl) {
			this(IL.IL_JUMP, lbl);
		}
		protected ILJump(byte type, ILLabel lbl) {
			super(type);
			this.lbl  = lbl;
		}
	}
	/**
	 * Marks the EKL source line of the code that follows; running it updates the error manager's
	 * current line.
	 */
	static public class ILLine extends IL {
		final public int line;
		ILLine(int line) {
			super(IL.IL_LINE);
			this.line = line;
		}
	}

	static public class ILPop extends IL {
		ILPop() {
			super(IL.IL_POP);
		}
	}

	/**
	 * Copies the top value; the and/or chains in functionInvocation use it so that a conditional
	 * jump can consume the copy and leave the operand.
	 */
	static public class ILDup extends IL {
		ILDup() {
			super(IL.IL_DUP);
		}
	}

	/**
	 * Pops a boolean and jumps to the label when it is true.
	 */
	static public class ILJumpT extends ILJump {
		ILJumpT(ILLabel lbl) {
			super(IL.IL_JUMP_IFTRUE, lbl);
		}
	}

	/**
	 * Pops a boolean and jumps to the label when it is false.
	 */
	static public class ILJumpF extends ILJump {
		ILJumpF(ILLabel lbl) {
			super(IL.IL_JUMP_IFFALSE, lbl);
		}
	}

	/**
	 * Declares variable name in frame slot varPos with EKL type varType; at run time a new value
	 * of that type is stored in the slot.
	 */
	static public class ILLetVar extends IL {
		final public String name;
		final public int    varPos;
		final public String varType;
		ILLetVar(String name, int pos, String type) {
			this(IL.IL_LETVAR, name, pos, type);
		}
		protected ILLetVar(byte ilVar, String name, int pos, String type) {
			super(ilVar);
			this.name    = name;
			this.varPos  = pos;
			this.varType = type;
		}
	}
	/**
	 * Same as ILLetVar, but pops the initial value from the evaluation stack and assigns it to the
	 * new variable.
	 */
	static public class ILLetVarInit extends ILLetVar {
		ILLetVarInit(String name, int pos, String type) {
			super(IL.IL_LETVAR_INIT, name, pos, type);
		}
	}

	/**
	 * Pushes the value object held in frame slot varPos; because the object itself is pushed,
	 * SETVAR can assign into the variable through it.
	 */
	static public class ILGetVar extends IL {
		final public int varPos;
		ILGetVar(int pos) {
			super(IL.IL_GETVAR);
			this.varPos = pos;
		}
	}
	/**
	 * Pops a value, then the target that receives it through valuateWithErrors.
	 */
	static public class ILSetVar extends IL {
		ILSetVar() {
			super(IL.IL_SETVAR);
		}
	}
	/**
	 * Same as ILSetVar but assigns through valuateOrSetToNULL.
	 */
	static public class ILSetVarCast extends IL {
		ILSetVarCast() {
			super(IL.IL_SETVAR_CAST);
		}
	}
	/**
	 * Replaces the top value with a new value of type castType that is given the popped value
	 * through valuateOrSetToNULL.
	 */
	static public class ILInlineCast extends IL {
		final public String castType;
		ILInlineCast(String t) {
			super(IL.IL_INLINE_CAST);
			this.castType = t;
		}
	}
	/**
	 * Pops a feature value and pushes its attribute attrName.
	 */
	static public class ILGetAttr extends IL {
		final public String attrName;

		ILGetAttr(String attrName) {
			super(IL.IL_GETATTR);
			this.attrName = attrName;
		}

	}
	/**
	 * Pops a value, then a feature value, and sets that feature's attribute attrName.
	 */
	static public class ILSetAttr extends IL {
		final public String attrName;

		ILSetAttr(String attrName) {
			super(IL.IL_SETATTR);
			this.attrName = attrName;
		}

	}

	/**
	 * Pushes constant pool entry constPos.
	 */
	static public class ILGetConst extends IL {
		final public int constPos;
		ILGetConst(int pos) {
			super(IL.IL_GETCONST);
			this.constPos = pos;
		}
	}
	/**
	 * Calls function fctName with argTypes.length arguments taken from the stack; the declared
	 * type names select the function signature at run time.
	 */
	static public class ILFuncCall extends IL {
		final public String   fctName;
		final public String[] argTypes;
		ILFuncCall(String fct, String [] args) {
			super(IL.IL_FUNCCALL);
			this.fctName = fct;
			this.argTypes = args;
		}
	}
	/**
	 * Pops nArgs arguments and then the receiver, invokes methodName on the receiver and pushes a
	 * non-null result.
	 */
	static public class ILMethodCall extends IL {
		final public String methodName;
		final public int    nArgs;
		ILMethodCall(String methodName, int args) {
			super(IL.IL_METHODCALL);
			this.methodName = methodName;
			this.nArgs      = args;
		}
	}
	/**
	 * Pops a list value and starts iterator number nIter, which assigns each item in turn to the
	 * variable in frame slot varPos.
	 */
	static public class ILLetIterator extends IL {
		final public int nIter;
		final public int varPos;
		ILLetIterator(int nIter, int pos) {
			super(IL.IL_LETITERATOR);
			this.nIter  = nIter;
			this.varPos = pos;
		}
	}
	/**
	 * Jumps to lbl once iterator it has no more items.
	 */
	static public class ILIteratorHasEnded extends IL {
		final public ILLetIterator it;
		final public ILLabel       lbl;
		ILIteratorHasEnded(ILLetIterator it, ILLabel lbl) {
			super(IL.IL_ITERATOR_HASENDED);
			this.it      = it;
			this.lbl     = lbl;
		}

	}
	/**
	 * Assigns the next item of iterator it to its loop variable.
	 */
	static public class ILIteratorNext extends IL {
		final public ILLetIterator it;
		ILIteratorNext(ILLetIterator it) {
			super(IL.IL_ITERATOR_NEXT);
			this.it = it;
		}
	}
	/**
	 * Starts listener number nLst on the integer variable in slot varPos; listeners share their
	 * numbering and the runtime slot array with iterators.
	 */
	static public class ILLetListener extends IL {
		final public int nLst;
		final public int varPos;
		ILLetListener(int nLst, int pos) {
			super(IL.IL_LETLISTENER);
			this.nLst   = nLst;
			this.varPos = pos;
		}
	}
	/**
	 * Adds one to the listened variable unless it changed since the listener last reset.
	 */
	static public class ILListenerIncrIfNotChanged extends IL {
		final public ILLetListener lstr;
		ILListenerIncrIfNotChanged(ILLetListener lstr) {
			super(IL.IL_LISTENER_INCR_IFUNCHANGED);
			this.lstr = lstr;
		}
	}
	
	/** A class helping to build bytecodes for OperationEvaluator objects designed for EKL
	 */
	 static public class EKLTreeToIL implements IEKLSyntaxTreeAction, OperationEvaluator {

		/**
		 * Context passed to dictionary lookups while compiling; null for an instance rebuilt from
		 * bytecode.
		 */
		private Object           _ctx      ;
		private ClassDefinition  _classDef = null;
		/**
		 * Compiled instructions; null until getILcodes first succeeds, then returned on every
		 * later call.
		 */
		private List<IL>         _il = null;

		/**
		 * Last source line reported through setCurrentLineNumber, -1 before any. blockDefinition
		 * compares it before and after each statement, and compile errors report it.
		 */
		private int _curLine = -1;
		
		/**
		 * Label and iterator numbers are unique across the whole class; getILcodes restarts both
		 * counters at 0 for each compilation.
		 */
		private int _n_counter_label = 0;
		private int _n_counter_iterator = 0;

		/**
		 * Disassembly is logged at most once per instance, on the first evaluation made with debug
		 * logging on.
		 */
		private boolean _already_disassembled = false;

		public EKLTreeToIL(Object ctx, ClassDefinition cd) {
			this._ctx = ctx;
			this._classDef = cd;
		}

		/**
		 * Wraps instructions decoded from bytecode. Linking them here means getILcodes returns
		 * them without compiling, since _il is already set. The list must not be empty.
		 */
		public EKLTreeToIL(List<IL> il) {
			this._ctx = null;
			this._classDef = null;
			this._il = il;
			this._updateIL();
		}

		/** Stack of the generated IL fragments
		 */
		private Stack<List<IL>> _values = new Stack<List<IL>>();

		/**  Constant pool
		 * 
		 */
		private List<Pair<String, IKweValue>> _constPool = new ArrayList<Pair<String, IKweValue>>();

		/** List representing the stack frame of the method being generated
		 */
		private List<Pair<String, Object>> _stackFrame = new ArrayList<Pair<String, Object>>();

		/**
		 * Keeps the compiler's line and the error manager's line in step, so compile errors and
		 * blockDefinition's ILLine output use the same value.
		 */
		public void setCurrentLineNumber(int lineNbr) {
			this._curLine = lineNbr;
			KweErrorManager.getManager().kweSetCurrentLine(lineNbr);
		}

		/**
		 * Visits the method applied to the invocation, if there is one; this method pushes nothing
		 * itself, so whatever that visit pushes stands as the result.
		 */
		public void appliedMethod( 
			ExpressionInvocation invocation
		) {
			ExpressionInvocation methodToApply = invocation.getMethodToApply();
			if ( methodToApply != null ) {
				methodToApply.callAction(this);
			}
		}

		/**
		 * Visits each parameter in order and pops the code it pushed, returning one IL list per
		 * parameter rather than one joined list; a missing parameter list gives an empty result.
		 */
		public List parameters(	ExpressionWithParametersInvocation parametersInvocation ) { 
			List codes = new ArrayList<>();
			List params = parametersInvocation.getParameters();
			if ( params != null ) {
				EKLSyntaxTreeActionCaller ec = null;
				for ( Object o_ec : params ) {
					ec = (EKLSyntaxTreeActionCaller) o_ec;
					ec.callAction(this);
					List codeArg = _values.pop();
					codes.add(codeArg);
				}
			}
			return codes; 
		}
	
		/**
		 * Node kinds this compiler does not translate fail at once with a KweEvaluationError
		 * naming the node kind; getILcodes turns it into an EKLParseException.
		 */
		public void arrayInvocation(ArrayInvocation a) {
			throw new KweEvaluationError("arrayInvocation");
		}
	
		/**
		 * Turns a class constant into a pool entry named after the attribute and emits no code.
		 * The literal text is the initializer's name. Empty or null text gives a default non-null
		 * value of the type; with a unit, the text is decoded as a real in that unit and becomes a
		 * dimension value; otherwise it is parsed by the declared type, where Boolean is true only
		 * for TRUE in any case, and Integer or Real text that does not parse throws
		 * NumberFormatException.
		 */
		public void attributeDefinition(AttributeDefinition a) {
			String eklType = a.getType().eklName;
			IKweType t = KweInterfacesServices.getKweDictionary().findType(this._ctx, eklType);
			IKweValue v = null;
			VariableInvocation e = (VariableInvocation)(Object)a.getInitializer();
			String valAsString = e.getName();
			if ( valAsString == null || valAsString.equals("") ) {
				v = t.createNonNullValue(this._ctx,null);
			} else {
				if ( e.getUnit() != null ) {
					IKweUnit u = KweInterfacesServices.getKweDictionary().findUnitBySymbol(this._ctx, e.getUnit());
					IKweMagnitude m = u.getMagnitude();
					Object [] rd = u.decodeReal(valAsString);
					// decodeReal returns a success flag at index 0 and the real value at index 1.
					if ( !(boolean)rd[0] ) {
						throw new KweEvaluationError("Unmanaged dimension value '" + valAsString + "'");
					}
					v = KweInterfacesServices.getKweValueFactory().createDimension(this._ctx, m, (double)rd[1]);
				
				} else if ( eklType.equals("Boolean")) {
					v = t.createNonNullValue(this._ctx,(valAsString.toUpperCase().equals("TRUE") ? true : false));
				
				} else if ( eklType.equals("Integer")) {
					v = t.createNonNullValue(this._ctx,(Object)(Integer.valueOf(valAsString)));
				
				} else if ( eklType.equals("Real")) {
					v = t.createNonNullValue(this._ctx,(Object)(Double.valueOf(valAsString)));
					
				} else if ( eklType.equals("String")) {
					v = t.createNonNullValue(this._ctx,(Object)(valAsString));
				} else {
					throw new KweEvaluationError("Unmanaged type '" + eklType + "'");
				}
			}
			// An empty list keeps the visitor's one-push-per-visit rule even though no instruction
			// is produced.
			this._values.push(Collections.emptyList());
			this._constPool.add(make(a.getName(), v));
		}
	
		/**
		 * Attributes are read through javaMethodInvocation's GETATTR form; this node kind is
		 * refused.
		 */
		public void attributeInvocation(AttributeInvocation a) {
			throw new KweEvaluationError("attributeInvocation");
		}
	
		/**
		 * Compiles the statements in order and joins their code. When visiting a statement moved
		 * _curLine, an ILLine with the new line goes before that statement's code: if the line was
		 * 4 before a statement and 5 after it, LINE(5) precedes it, while a statement that leaves
		 * the line unchanged gets none.
		 */
		public void blockDefinition(BlockDefinition b) {
			List<List<IL>> code = new ArrayList<>();
			List codeBlock = b.getCodeBlock();
			if ( codeBlock != null ) {
				EKLSyntaxTreeActionCaller ec = null;
				for ( Object o_ec : codeBlock ){
					ec = (EKLSyntaxTreeActionCaller) o_ec;
					
					int currentLine = this._curLine;

					ec.callAction(this);

					List<IL> codeStatement = this._values.pop();
					if ( this._curLine != currentLine ) {
						code.add(Collections.singletonList(new ILLine(this._curLine)));
					}
					code.add(codeStatement);
				}
			}
			this._values.push(code.stream().flatMap(l -> l.stream()).collect(Collectors.toList()));
		}
	
		/**
		 * Constants are visited first so the pool is full before any method refers to them; they
		 * add no code, so the joined result starts with the ILMethodDef. Only methods named
		 * evaluate are compiled.
		 */
		public void classDefinition(ClassDefinition definition) {
			List<List<IL>> code = new ArrayList<List<IL>>();
			List l = definition.getConstants();
			if ( l != null ) {
				for ( AttributeDefinition ca : (List<AttributeDefinition>)l ) {
					EKLSyntaxTreeActionCaller ec = (EKLSyntaxTreeActionCaller)ca;
					ec.callAction(this);
					List codeConst = this._values.pop();
					code.add(codeConst);
				}
			}

			l = definition.getMethods();
			if ( l != null ) {
				for ( MethodDefinition md : (List<MethodDefinition>)l ) {
					if ( !md.getName().equals("evaluate")) {
						continue;
					}
					List<Pair<String,String>> __margs = new ArrayList<Pair<String,String>>();
					// the first argument is skipped
					int nargs = md.getArguments().size() - 1;
					// The frame is reset before the inputs are added, so inputs take slots 0 to
					// nargs-1 and locals follow them.
					this._stackFrame.clear();
					// Argument 1 of the definition maps to slot 0; each name goes into the frame
					// for lookups and each (name, type) pair into the method header.
					for ( int iarg = 0; iarg < nargs; iarg++ ) {
						MethodDefinition.IdentifierDefinitionWithMode id = (MethodDefinition.IdentifierDefinitionWithMode)(md.getArguments()).get(1+iarg);
						this._stackFrame.add(make(id.getName(), null));
						__margs.add(make(id.getName(),id.getType().eklName));
					}
					
					EKLSyntaxTreeActionCaller ec = (EKLSyntaxTreeActionCaller)md;
					ec.callAction(this);
					List methDef = this._values.pop();

					// The pool is copied because getILcodes clears _constPool after compiling, and
					// the header must keep its own entries.
					ArrayList cl = new ArrayList<Pair<String,IKweValue>>(_constPool);

					// The header is built after the body so that frameSize counts the locals
					// declared in it and iterSize counts its loops; it is added before the body so
					// it comes first in the list.
					code.add(Collections.singletonList((IL)new ILMethodDef(__margs, cl, _stackFrame.size(), _n_counter_iterator)));

					code.add(methDef);
				}
			}
			this._values.push(code.stream().flatMap(l_ -> l_.stream()).collect(Collectors.toList()));
		}
	
		/**
		 * Adds a dictionary constant to the pool under the definition's name and emits no code. It
		 * fails if the constant's EKL name is already a frame variable name, or if the dictionary
		 * does not know the constant for this context.
		 */
		public void constantDefinition(EKLCodeGenerator.ConstantDefinition c) {
			String eklKteName = c.getConstante().eklKteName;
			Optional<Pair<String, Object>> v = _stackFrame.stream().filter(x -> x.x1.equals(eklKteName)).findAny();
			if ( v.isPresent() ) {
				throw new KweEvaluationError("constantDefinition : twice");
			} else {
				IKweValue kte = KweInterfacesServices.getKweDictionary().findConstant(this._ctx, eklKteName);
				if ( kte == null ) {
					throw new KweEvaluationError("constantDefinition : unknown '" + eklKteName + "'");
				} 

				this._values.push(Collections.emptyList());
				this._constPool.add(make(c.getName(), kte));

			}
		}
	
		public void expressionInvocation(ExpressionInvocation e) {
			throw new KweEvaluationError("expressionInvocation");
		}
	
		/**
		 * For and/or, operands are chained so that evaluation stops early: each operand after the
		 * first is preceded by DUP, a conditional jump to one shared end label (JUMPF for and,
		 * JUMPT for or) and POP. For a and b this gives code(a) DUP JUMPF L POP code(b) L. If a is
		 * false the jump consumes the copy and leaves false on the stack; otherwise POP drops the
		 * true and b's result remains, so one boolean is left either way.
		 */
		@Override
		public void functionInvocation(FunctionInvocation f, List codes) {
			List<IL> code = new ArrayList<>();	
			if ( f instanceof FunctionInvocationAndOr ) {
				boolean isAndOp = false;
				if ( ((FunctionInvocationAndOr)f).getSignature().fctName.equals("and")) {
					isAndOp = true;
				}

				ILLabel clbl = new ILLabel(this._n_counter_label++);
				boolean firstOne = true;
				for ( Object oie : codes ) {
					List ie = (List)oie;
					List cbeg = new ArrayList<>();
					if ( !firstOne ) {
						cbeg.add(new ILDup());
						if ( isAndOp ) {
							cbeg.add(new ILJumpF(clbl));
						} else {
							cbeg.add(new ILJumpT(clbl));
						}
						cbeg.add(new ILPop());
						cbeg.addAll(ie);
					} else {
						cbeg.addAll(ie);
					}
					code.addAll(cbeg);				
					firstOne = false;
				}
				code.add(clbl);

			} else {

				// Other functions push their arguments in order and then call; the definition's
				// parameter type names go into the instruction to choose the signature at run
				// time.
				List<Object> arg_types = new ArrayList<Object>();
				if ( f.getParameters() != null ) {
					for ( IdentifierDefinition ie : (List<IdentifierDefinition>)f.getParameters() ) {
						arg_types.add(ie.getType().eklName);
					}
				}

				for ( Object oie : codes ) {
					List ie = (List)oie;
					code.addAll(ie);
				}
				String [] strl = arg_types.toArray(new String[0]);

				code.add(new ILFuncCall(f.getSignature().fctName, strl));
			}
			
			this._values.push(code);
		}
	
		public void globalConstantInvocation(GlobalConstantInvocation g) {
			throw new KweEvaluationError("globalConstantInvocation");
		}
	
		public void identifierDefinition(IdentifierDefinition i) {
			String name = i.getName();
			throw new KweEvaluationError("identifierDefinition");
		}
	
		/**
		 * Layout: condition, JUMPF else, then-block, JUMP end, else label, else-block if any, end
		 * label. With no else block the else label sits just before the end label, so a false
		 * condition only skips the then-block. Labels are numbered after the nested code is
		 * compiled, so inner constructs get lower numbers.
		 */
		public void ifThenElseInvocation(IfThenElseInvocation i) {
			EKLSyntaxTreeActionCaller condition = (EKLSyntaxTreeActionCaller)i.getCondition();
			condition.callAction(this);
			List conditionCode = this._values.pop();
			
			EKLSyntaxTreeActionCaller codeBlock = (EKLSyntaxTreeActionCaller)i.getCodeBlock();
			codeBlock.callAction(this);
			List thenCode = this._values.pop();

			List<IL> resultCode        = new ArrayList<>();

			ILLabel lbl_elseBlock      = new ILLabel(_n_counter_label++);
			ILLabel lbl_end            = new ILLabel(_n_counter_label++);

			ILJumpF  jf_elseBlock      = new ILJumpF(lbl_elseBlock);
			ILJump   j_end             = new ILJump(lbl_end);

			resultCode.addAll(conditionCode);
			resultCode.add(jf_elseBlock);
			resultCode.addAll(thenCode);
			resultCode.add(j_end);

			resultCode.add(lbl_elseBlock);
			EKLSyntaxTreeActionCaller elseBlock = i.getElseBlock();
			if ( elseBlock != null ) {
				EKLSyntaxTreeActionCaller ec = elseBlock;
				ec.callAction(this);
				List elseCode = this._values.pop();
				resultCode.addAll(elseCode);
			}
			resultCode.add(lbl_end);

			this._values.push(resultCode);
		}
	
		/**
		 * The receiver's code was pushed before this call and is popped first, so it stays apart
		 * from the argument code; inline casts have no receiver and skip the pop. Every form emits
		 * the receiver before its operands because the runtime pops operands first and the
		 * receiver last.
		 */
		@Override
		public void javaMethodInvocation(JavaMethodInvocation invocation, List codes) {
			List receiverCode = null; 
			if ( !(invocation instanceof EKLCompleteJavaGenerator.KweInlineCast) ) {
				receiverCode = this._values.pop(); // pop so as to exclude receiver from args!!
				if ( receiverCode == null ) {
					throw new KweEvaluationError("javaMethodInvocation : on null object");
				}
			}
			List<IL> resultCode = new ArrayList<>();
			if ( invocation instanceof MethodInvocationGet ) {
				MethodInvocationGet mig = (MethodInvocationGet)invocation;
				resultCode.addAll(receiverCode);
				resultCode.add(new ILGetAttr(mig.getAttributeName()));
			} else if ( invocation instanceof MethodInvocationSet ) {
				MethodInvocationSet mis = (MethodInvocationSet)invocation;
				// The set forms compile their single value parameter here rather than taking it
				// from codes; SETVAR then assigns that value into the receiver's value object.
				EKLSyntaxTreeActionCaller stac = (EKLSyntaxTreeActionCaller)mis.getParameters().get(0);
				stac.callAction(this);
				List inlineCode = this._values.pop();
				resultCode.addAll(receiverCode);
				resultCode.addAll(inlineCode);
				resultCode.add(new ILSetVar());

			} else if ( invocation instanceof MethodInvocationInvoke ) {
				// Arguments are flattened in order after the receiver; METHODCALL pops
				// codes.size() of them and then the receiver.
				List argsCode = new ArrayList<>();
				for ( Object o_arg_code : codes ) {
					argsCode.addAll((List)o_arg_code);
				}

				MethodInvocationInvoke miis = (MethodInvocationInvoke)invocation;
				resultCode.addAll(receiverCode);
				resultCode.addAll(argsCode);
				resultCode.add(new ILMethodCall(miis.getMethodName(), codes.size()));
			} else if ( invocation instanceof MethodInvocationSetValue ) {
				MethodInvocationSetValue misv = (MethodInvocationSetValue)invocation;
				EKLSyntaxTreeActionCaller stac = (EKLSyntaxTreeActionCaller)misv.getParameters().get(0);
				stac.callAction(this);
				List inlineCode = this._values.pop();
				resultCode.addAll(receiverCode);
				resultCode.addAll(inlineCode);
				resultCode.add(new ILSetAttr(misv.getAttributeName()));
		
			} else if ( invocation instanceof MethodInvocationSetWithCast ) {
				// Only the expression inside the cast is compiled, not the cast's target type, and
				// SETVAR_CAST assigns it through valuateOrSetToNULL.
				CastInvocation ci = (CastInvocation)invocation.getParameters().get(0);
				EKLSyntaxTreeActionCaller stac = (EKLSyntaxTreeActionCaller)ci.getExprToCast();
				stac.callAction(this);
				List inlineCode = this._values.pop();
				resultCode.addAll(receiverCode);
				resultCode.addAll(inlineCode);
				resultCode.add(new ILSetVarCast());
			} else if (invocation instanceof EKLCompleteJavaGenerator.KweInlineCast) {
				// An inline cast compiles just its expression and converts the result on the stack
				// to the named type.
				EKLCompleteJavaGenerator.KweInlineCast ici = (EKLCompleteJavaGenerator.KweInlineCast)(Object)invocation;
				ici.getExprToCast().callAction(this);
				List inlineCode = this._values.pop();
				String type = ((EKLCompleteJavaGenerator.KweInlineCast)(Object)invocation).getTypeToCastTo().eklName;
				resultCode.addAll(inlineCode);
				resultCode.add(new ILInlineCast(type));
			} else {
				throw new KweEvaluationError("javaMethodInvocation : unsupported");
			}
			this._values.push(resultCode);
		}
	
		/**
		 * Each loop takes the next loop slot number, shared by iterators and listeners, and two
		 * new labels: lcode ends the loop and ltest heads it.
		 */
		public void loopInvocation(LoopInvocation l) {
			List<IL> code = new ArrayList<>();
			ILLabel lcode  = new ILLabel(_n_counter_label++);
			ILLabel ltest  = new ILLabel(_n_counter_label++);

			EKLSyntaxTreeActionCaller condition = (EKLSyntaxTreeActionCaller)(Object)l.getCondition();
			condition.callAction(this);
			List conditionCode = this._values.pop();

			EKLSyntaxTreeActionCaller codeBlock = (EKLSyntaxTreeActionCaller)l.getCodeBlock();
			codeBlock.callAction(this);
			List loopCode = this._values.pop();

			// The loop variable's slot is found by name; if the name is not in the frame, pos ends
			// equal to the frame size.
			String loopVarName = l.getLoopVariable();
			int pos = 0;
			for (; pos < _stackFrame.size(); pos++ ) {
				if ( _stackFrame.get(pos).x1.equals(loopVarName) ) {
					break;
				}
			}
			// Loop type false is a condition loop: test label, condition, JUMPF to the end, body,
			// then the listener adds 1 to the loop variable unless the body changed it, and
			// control jumps back to the test. A counter at 3 left alone by the body becomes 4; one
			// set to 7 by the body stays 7.
			if ( l.getLoopType() == false) {
				ILLetListener llstr = new ILLetListener(_n_counter_iterator++, pos);
				code.add(llstr);
				code.add(ltest);
				code.addAll(conditionCode);
				code.add(new ILJumpF(lcode));
				code.addAll(loopCode);
				code.add(new ILListenerIncrIfNotChanged(llstr));
				code.add(new ILJump(ltest));
				code.add(lcode);
			} else {
				// Loop type true iterates a list: the condition code yields the list, LETITERATOR
				// consumes it once before the test label, and then each pass checks for the end,
				// assigns the next item and runs the body.
				ILLetIterator  lit  = new ILLetIterator(_n_counter_iterator++, pos);
				ILIteratorHasEnded lhas = new ILIteratorHasEnded(lit, lcode);
				code.addAll(conditionCode);
				code.add(lit);
				code.add(ltest);
				code.add(lhas);
				code.add(new ILIteratorNext(lit));
				code.addAll(loopCode);
				code.add(new ILJump(ltest));
				code.add(lcode);
			}
			this._values.push(code);
		}
	
		/**
		 * Only the body is compiled here; its block pushes the method's code, which
		 * classDefinition pops. The arguments were placed in the frame by classDefinition before
		 * this call.
		 */
		public void methodDefinition(MethodDefinition m){
			EKLSyntaxTreeActionCaller bd = (EKLSyntaxTreeActionCaller)m.getBlockDefinition();
			bd.callAction(this);
		}
	
		public void methodInvocation(MethodInvocation m, List args) {
			throw new KweEvaluationError("methodInvocation");
		}
	
		/**
		 * Uses the next frame slot for the variable and emits LETVAR, or the initializer's code
		 * followed by LETVAR_INIT. The name is added to the frame only after the initializer is
		 * compiled, so the initializer cannot resolve to the new variable.
		 */
		public void variableDefinition(VariableDefinition v) {
			List<IL> code    = new ArrayList<>();

			String eklType = v.getType().eklName;
			// For a magnitude initialized from a constant, the constant's actual type replaces the
			// declared one; get() throws NoSuchElementException if no pool entry has that name.
			if ( KweInterfacesServices.getKweDictionary().findType(this._ctx, eklType).isaKindOf("Magnitude") 
				&& v.getInitializer() instanceof VariableInvocation ) {
				// Special case for magnitudes initialized from a constant => derive the expected type
				VariableInvocation vi = (VariableInvocation)v.getInitializer();
				Pair<String, IKweValue> constValue = _constPool.stream().filter(x->vi.getName().equals(x.x1)).findAny().get();
				eklType = constValue.x2.getType().getName();	
			}
			ExpressionInvocation initExpr = v.getInitializer();
			if ( initExpr != null ) {
				initExpr.callAction(this);
				code.addAll(this._values.pop());
				ILLetVarInit  ilc     = new ILLetVarInit(v.getName(), this._stackFrame.size(), eklType);
				code.add(ilc);
			} else {
				ILLetVar  ilc = new ILLetVar(v.getName(), this._stackFrame.size(), eklType);
				code.add(ilc);
			}
			
			this._stackFrame.add(make(v.getName(), null));
			this._values.push(code);
		}
	
		/**
		 * Frame slots are searched before the constant pool, so a variable or input hides a
		 * constant of the same name; within each list the lowest matching index wins.
		 */
		public void variableInvocation(VariableInvocation v) {
			String name = v.getName();
			for ( int i = 0; i < this._stackFrame.size(); i++ ) {
				if ( _stackFrame.get(i).x1.equals(name) ) {
					this._values.push(Collections.singletonList(new ILGetVar(i)));
					return;
				}
			}
			
		
			for ( int i = 0; i < this._constPool.size(); i++ ) {
				if ( _constPool.get(i).x1.equals(name) ) {
					this._values.push(Collections.singletonList(new ILGetConst(i)));
					return;
				}
			}
		}

		/**
		 * Links each instruction to its successor and stores its index; the last instruction's
		 * next is left as it is, which is null for newly built nodes.
		 */
		private void _updateIL() {
			_il.get(0).pos = 0;
			for ( int i = 1; i < _il.size(); i++ ) {
				_il.get(i-1).next = _il.get(i);
				_il.get(i  ).pos = i;
				
			}
		}

		/**
		 * Compiles the class once and caches the result; later calls return the cached list. All
		 * compile state is reset first so label and iterator numbers start at 0.
		 */
		public List<IL> getILcodes() {
			if ( this._il == null ) {
				this._constPool.clear();
				this._stackFrame.clear();

				this._n_counter_iterator = 0;
				this._n_counter_label = 0;

				this._values.clear();
				// A placeholder list lies under the class's code on the stack; the class visit
				// pushes one list on top of it, which is popped next.
				this._values.push(new ArrayList<>());
				try {
					((EKLSyntaxTreeActionCaller) this._classDef).callAction(this);
					this._il = new ArrayList<IL>(_values.pop());
					_updateIL();

				} catch(Exception e) {
					e.printStackTrace();
					// Any failure, including a KweEvaluationError from a refused node kind,
					// becomes an EKLParseException at the last reported source line.
					throw new EKLParseException(e.getMessage(), true, this._curLine, -1);
				} finally {
					// Cleared in every case; the method header keeps its own copy of the constant
					// pool.
					this._constPool.clear();
					this._stackFrame.clear();
					this._values.clear();
				}
			}
			return this._il;
		}

		/**
		 * Writes each instruction as its opcode byte followed by its operands, using unsigned
		 * varints for counts, slots and label numbers and zero-terminated strings for names;
		 * fromBytecodes reads the same layout. NOP writes no bytes at all.
		 */
		public byte [] getBytecode() {
			List<IL> code = getILcodes();
			ByteBuffer buf = ByteBuffer.allocate(0).flip();
			for ( IL il : code ) {
				ByteBuffer tmp = null;

				switch (il.type) {
					case IL.IL_METHODDEF:
						ILMethodDef im = (ILMethodDef)il;
						// Header layout: frameSize, iterSize, argument count, each argument's name
						// and type, constant count, then each constant as an empty name string
						// followed by its tagged value. Constant names are not kept, so a decoded
						// pool has empty names.
						ByteBuffer argsBuf = ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(im.args.size()));
						for ( Pair<String,String> arg : im.args) {
							argsBuf = joinFlippedBuffers(argsBuf, putS(arg.x1), putS(arg.x2));
						}
						ByteBuffer constsBuf = ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(im.lConsts.size()));
						for ( Pair<String,IKweValue> kv : im.lConsts ) {
							IKweValue value = kv.x2;
							constsBuf = joinFlippedBuffers(constsBuf, putS(""), putKweValue(value) );
						}
						tmp = joinFlippedBuffers(opCodeBuffer(IL.IL_METHODDEF), 
												ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(im.frameSize)),
												ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(im.iterSize)),
												argsBuf,
												constsBuf);
						break;
					case IL.IL_JUMP         :
					case IL.IL_JUMP_IFTRUE  :
					case IL.IL_JUMP_IFFALSE :
						ILJump ij = (ILJump)il;
						// Jumps store the label number; fromBytecodes joins them to the label
						// instruction with the same number.
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ij.lbl.lbl)));
						break;
					case IL.IL_POP: 
					case IL.IL_DUP:
						tmp = opCodeBuffer(il.type);
						break;
					
					case IL.IL_NOP: 
						tmp = ByteBuffer.allocate(0).flip();
						break;
					case IL.IL_LABEL        :
						ILLabel il_lbl = (ILLabel)il;
						tmp = joinFlippedBuffers(opCodeBuffer(IL.IL_LABEL), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(il_lbl.lbl)));
						break;
					case IL.IL_LINE         :
						ILLine il_line = (ILLine) il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(il_line.line)));
						break;
					case IL.IL_LETVAR       :
					case IL.IL_LETVAR_INIT  :
							ILLetVar ilv = (ILLetVar)il;
							// Magnitude values have no byte encoding as constants, so an
							// initialized magnitude variable is refused here with an
							// EKLParseException.
							if ( il.type == IL.IL_LETVAR_INIT && KweInterfacesServices.getKweDictionary().findType(this._ctx, ilv.varType).isaKindOf("Magnitude") ) {
								log.error("******************************************");
								log.error("Bytecode does not support magnitude values");
								log.error("******************************************");
								throw new EKLParseException("Bytecode does not support magnitude values", true, this._curLine, -1);
							}
							// Layout after the opcode: name, slot, type name.
							tmp = joinFlippedBuffers(opCodeBuffer(il.type), putS(ilv.name), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilv.varPos)), putS(ilv.varType));
						break;
					case IL.IL_GETVAR       :
						ILGetVar ilgv = (ILGetVar)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilgv.varPos)));
						break;
					case IL.IL_SETVAR       :
						tmp = opCodeBuffer(il.type);
						break;
					case IL.IL_SETVAR_CAST  :
						tmp = opCodeBuffer(il.type);
						break;
					case IL.IL_INLINE_CAST  :
						ILInlineCast ici = (ILInlineCast)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), putS(ici.castType));
						break;
					case IL.IL_GETATTR      :
						ILGetAttr ga = (ILGetAttr)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), putS(ga.attrName));
						break;
					case IL.IL_SETATTR      :
						ILSetAttr sa = (ILSetAttr)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), putS(sa.attrName));
						break;
					case IL.IL_GETCONST     :
						ILGetConst ilgc = (ILGetConst)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilgc.constPos)));
						break;
					case IL.IL_METHODCALL   :
							ILMethodCall ilmc = (ILMethodCall)il;
							tmp = joinFlippedBuffers(opCodeBuffer(IL.IL_METHODCALL), putS(ilmc.methodName), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilmc.nArgs)));
							break;
					case IL.IL_FUNCCALL     :
							ILFuncCall ilfc = (ILFuncCall)il;
							// The argument count, then one string per argument type name.
							tmp = joinFlippedBuffers(opCodeBuffer(il.type), putS(ilfc.fctName), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilfc.argTypes.length)));
							for ( String arg : ilfc.argTypes) {
								tmp = joinFlippedBuffers(tmp, putS(arg));
							}
						break;
					case IL.IL_LETITERATOR  :
						ILLetIterator ilit = (ILLetIterator)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilit.nIter)), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilit.varPos)));
						break;
					case IL.IL_ITERATOR_HASENDED:
						ILIteratorHasEnded itsEnded = (ILIteratorHasEnded)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(itsEnded.it.nIter)) ,ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(itsEnded.lbl.lbl)));
						break;
					case IL.IL_ITERATOR_NEXT:
						ILIteratorNext itNext = (ILIteratorNext)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(itNext.it.nIter)));
						break;
					case IL.IL_LETLISTENER:
						ILLetListener ilstr = (ILLetListener)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilstr.nLst)), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilstr.varPos)));
						break;
					case IL.IL_LISTENER_INCR_IFUNCHANGED:
						ILListenerIncrIfNotChanged ilstrIncr =  (ILListenerIncrIfNotChanged)il;
						tmp = joinFlippedBuffers(opCodeBuffer(il.type), ByteBuffer.wrap(BytecodeEncodingDecoding.putUI(ilstrIncr.lstr.nLst)));
						break;
					default:
						EKLCompleteMemoryILJavaGenerator.log.error("No bytecode for IL type: " + il.type);
						throw new EKLParseException("No bytecode for IL type: " + il.type, true, this._curLine, -1);
				}
				// Each step copies the bytes so far into a new buffer with this instruction's
				// bytes appended.
				buf = joinFlippedBuffers(buf, tmp);

			}
			byte[] ba = new byte[buf.remaining()];
			buf.get(ba, 0, ba.length);
			// Reports the byte length on standard output, using _classDef for the class name.
			System.out.println("=== Bytecode = " + ba.length + " for " + _classDef.getClassName());
				
			return ba;
		}

		/**
		 * Returns the single ILLabel object for a number, creating it on first use, so a jump
		 * decoded before its label and the label instruction share one object, the one execution
		 * jumps to.
		 */
		private static ILLabel _getOrCreate(Map<Integer, ILLabel> labels, int lbl) {
			ILLabel il_lbl = labels.get(lbl);
			if (il_lbl == null) {
				il_lbl   = new ILLabel(lbl);
				labels.put(lbl, il_lbl);
			}
			return il_lbl;
		}

		/**
		 * Decodes bytes written by getBytecode back into instructions and wraps them in a linked
		 * EKLTreeToIL. Each case sets c to the bytes consumed, opcode included, and the new
		 * instruction. Iterator and listener references are resolved through maps filled when
		 * their LETITERATOR or LETLISTENER is read, so those must come first in byte order, as the
		 * compiler emits them.
		 */
		static public EKLTreeToIL fromBytecodes(Object ctx, byte[] code) throws Exception {
			IKweValueFactory factory = KweInterfacesServices.getKweValueFactory();
			List<IL> il = new ArrayList<>();
			Map<Integer, ILLabel> labels        = new HashMap<>();
			Map<Integer, ILLetIterator> iterators      = new HashMap<>();
			Map<Integer, ILLetListener> listeners      = new HashMap<>();
			int pos = 0;
			while ( pos < code.length ) {
				IL curIL = null;
				Pair<Integer, ?> c = null;
				switch (code[pos]) {
					case IL.IL_METHODDEF:
					{
						Pair<Integer,Integer> c_frameSize = getUI(code, pos+1);
						Pair<Integer,Integer> c_iterSize  = getUI(code, pos+1+c_frameSize.x1);
						// Offsets are chained: each field starts where the previous one ended.
						int fz = pos+1+c_frameSize.x1+c_iterSize.x1;
						Pair<Integer,Integer> c_argsize = getUI(code, fz);
						int offset = fz+c_argsize.x1;
						List<Pair<String,String>> args = new ArrayList<Pair<String,String>>();
						for (int i = 0; i < c_argsize.x2; i++) {
							Pair<Integer,String> c_argname = getS(code, offset);
							offset += c_argname.x1;
							Pair<Integer,String> c_argtype = getS(code, offset);
							offset += c_argtype.x1;
							args.add(make(c_argname.x2,c_argtype.x2));
						}
						Pair<Integer,Integer> c_kweconstsize = getUI(code, offset);
						offset += c_kweconstsize.x1;
						List<Pair<String, IKweValue>> kweconsts = new ArrayList<Pair<String, IKweValue>>();
						for (int i = 0; i < c_kweconstsize.x2; i++) {
							Pair<Integer,String> c_name = getS(code, offset);
							offset += c_name.x1;
							Pair<Integer, Try<IKweValue>> c_val = getKweValue(ctx, factory, code, offset);
							// A constant with an unknown tag stops decoding with its exception.
							if ( !c_val.x2.isSuccess() ) {
								throw c_val.x2.exc();
							}
							offset += c_val.x1;
							kweconsts.add(make(c_name.x2, c_val.x2.get()));
						}
						curIL = new ILMethodDef(args, kweconsts, c_frameSize.x2, c_iterSize.x2);
						// offset - pos is the header's total length.
						c = make(offset - pos, curIL);
					}
					break;
					case IL.IL_JUMP         :
					case IL.IL_JUMP_IFTRUE  :
					case IL.IL_JUMP_IFFALSE :
					{
						Pair<Integer,Integer>      c_lbl    = getUI(code, pos+1);
						ILLabel                    l        = _getOrCreate(labels, c_lbl.x2);
						// The three jump kinds share one operand layout; only the node class
						// differs.
						if ( IL.IL_JUMP == code[pos] ) {
							curIL = new ILJump(l);
							c = make(1 + c_lbl.x1, ((ILJump)curIL));
						} else if ( IL.IL_JUMP_IFTRUE == code[pos] ) {
							curIL = new ILJumpT(l);
							c = make(1 + c_lbl.x1, ((ILJumpT)curIL));
						} else {
							curIL = new ILJumpF(l);
							c = make(1 + c_lbl.x1, ((ILJumpF)curIL));
						}
					}
					break;
					case IL.IL_POP:
					case IL.IL_DUP:
						if ( IL.IL_DUP == code[pos] ) {
							curIL = new ILDup();
						} else {
							curIL = new ILPop();
						}
						c = make(1, curIL);
						break;
					case IL.IL_LABEL        :
					{
						Pair<Integer,Integer> lbl   = getUI(code, pos+1);
						ILLabel               l     = _getOrCreate(labels, lbl.x2);
						curIL = l;
						c = make(1 + lbl.x1, curIL);
					}
					break;
					case IL.IL_LINE         :
					{
						Pair<Integer,Integer> c_l = getUI(code, pos+1);
						curIL = new ILLine(c_l.x2);
						c = make(1 + c_l.x1, curIL);
					}
                    break;
					case IL.IL_LETVAR           : // drop through
					case IL.IL_LETVAR_INIT: {
						Pair<Integer,String> c_name = getS(code, pos+1);
						Pair<Integer,Integer> c_id  = getUI(code, pos+1+c_name.x1);
						Pair<Integer,String> c_type = getS(code, pos+1+c_name.x1+c_id.x1);
						int iPos = 1+c_name.x1+c_id.x1+c_type.x1;
						if ( code[pos] == IL.IL_LETVAR) {
							curIL = new ILLetVar(c_name.x2, c_id.x2, c_type.x2);
						} else {
							curIL = new ILLetVarInit(c_name.x2, c_id.x2, c_type.x2);
						}
						c = make(iPos, curIL);
					}
					break;
					case IL.IL_GETVAR       :
					{
						Pair<Integer,Integer> c_id = getUI(code, pos+1);
						curIL = new ILGetVar(c_id.x2);
						c = make(1 + c_id.x1, curIL);
					}
					break;
					case IL.IL_SETVAR       :
					{
						curIL = new ILSetVar();
						c = make(1, curIL);
					}
						break;
					case IL.IL_SETVAR_CAST  :
						curIL = new ILSetVarCast();
						c = make(1, curIL);
						break;
					case IL.IL_INLINE_CAST  :
					case IL.IL_GETATTR      : 
					case IL.IL_SETATTR      : {
						// The three string-operand opcodes share their decoding; c first holds the
						// string pair and is then replaced by the consumed length and the
						// instruction.
						c = getS(code, pos+1);
						if ( code[pos] == IL.IL_INLINE_CAST ) {
							curIL = new ILInlineCast((String)c.x2);
						} else if ( code[pos] == IL.IL_GETATTR ) {
							curIL = new ILGetAttr((String)c.x2);
						} else {
							curIL = new ILSetAttr((String)c.x2);
						}
						c = make(1 + ((Pair<Integer, String>)c).x1, curIL);
					}
					break;
					case IL.IL_GETCONST     :
					{
						Pair<Integer,Integer> c_id = getUI(code, pos+1);
						curIL = new ILGetConst(c_id.x2);
						c = make(1 + c_id.x1, curIL);
					}
					break;
					case IL.IL_METHODCALL   :
					{
						Pair<Integer,String> c_name = getS(code, pos+1);
						Pair<Integer,Integer> c_nArgs = getUI(code, pos+1+c_name.x1);
						curIL = new ILMethodCall(c_name.x2, c_nArgs.x2);
						c = make(1 + c_name.x1 + c_nArgs.x1, curIL);
					}
					break;
					case IL.IL_FUNCCALL     :
					{
						Pair<Integer,String> c_name = getS(code, pos+1);
						Pair<Integer,Integer> c_nArgs = getUI(code, pos+1+c_name.x1);
						List<String> args = new ArrayList<String>();
						int s = pos+1+c_name.x1+c_nArgs.x1;
						for ( int i = 0; i < c_nArgs.x2; i++ ) {
							Pair<Integer,String> arg = getS(code, s);
							s += arg.x1;
							args.add(arg.x2);
						}
						curIL = new ILFuncCall(c_name.x2, args.toArray(new String[]{}));
						// s ends after the last type string, so s - pos is the whole instruction
						// length.
						c = make(s - pos, curIL);
					}
					break;
					case IL.IL_LETITERATOR  :
					{
						Pair<Integer,Integer> c_nIter = getUI(code, pos+1);
						Pair<Integer,Integer> c_varPos = getUI(code, pos+1+c_nIter.x1);
						ILLetIterator lit = new ILLetIterator(c_nIter.x2, c_varPos.x2);
						// Recorded so that later ITERATOR_HASENDED and ITERATOR_NEXT with this
						// number refer to the same object.
						iterators.put(c_nIter.x2, lit);
						curIL = lit;
						c = make(1 + c_nIter.x1+c_varPos.x1, curIL);
					}
					break;
					case IL.IL_ITERATOR_HASENDED:
					{
						Pair<Integer,Integer> c_nIter = getUI(code, pos+1);
						Pair<Integer,Integer> c_lblPos = getUI(code, pos+1+c_nIter.x1);
						ILLetIterator lit = iterators.get(c_nIter.x2);
						ILLabel       lblEnd = _getOrCreate(labels, c_lblPos.x2);
						curIL = new ILIteratorHasEnded(lit, lblEnd);
						c = make(1 + c_nIter.x1+c_lblPos.x1, curIL);
					}
					break;
					case IL.IL_ITERATOR_NEXT:
					{
						Pair<Integer,Integer> c_nIter = getUI(code, pos+1);
						ILLetIterator lit = iterators.get(c_nIter.x2);
						curIL = new ILIteratorNext(lit);
						c = make(1 + c_nIter.x1, curIL);

					}
					break;
					case IL.IL_LETLISTENER:
					{
						Pair<Integer,Integer> c_nLst = getUI(code, pos+1);
						Pair<Integer,Integer> c_varPos = getUI(code, pos+1+c_nLst.x1);
						ILLetListener llstr = new ILLetListener(c_nLst.x2, c_varPos.x2);
						listeners.put(llstr.nLst, llstr);
						curIL = llstr;
						c = make(1 + c_nLst.x1+c_varPos.x1, curIL);
					}
					break;
					case IL.IL_LISTENER_INCR_IFUNCHANGED:
					{
						Pair<Integer,Integer> c_nIter = getUI(code, pos+1);
						ILLetListener llstr1 = listeners.get(c_nIter.x2);
						ILListenerIncrIfNotChanged llstr2 = new ILListenerIncrIfNotChanged(llstr1);
						curIL = llstr2;
						c = make(1 + c_nIter.x1, curIL);

					}
					break;
					default:
						EKLCompleteMemoryILJavaGenerator.log.error("Unhandled bytecode: " + code[pos]);
						throw new Exception("Unhandled bytecode: " + code[pos]);
				}
				// Moves past the decoded instruction and appends it in byte order.
				pos  += c.x1; il.add((IL)c.x2);
			}
			return new EKLTreeToIL(il);

		}

		/** Executes the method
		 *   
		 */
		@Override
		public Object evaluate( OperationArguments arguments ) throws Exception {
			// The first argument serves as the context for execution and the rest are the method
			// inputs, matched by position to the header's arguments. When it completes, the method
			// returns null.
			List<IL> il = getILcodes();
			// Disassembly runs the same interpreter in a mode without side effects, once per
			// instance and only with debug logging on.
			if ( !this._already_disassembled && EKLCompleteMemoryILJavaGenerator.log.isDebugEnabled() ) {
				this._already_disassembled = true;
				EKLCompleteMemoryILJavaGenerator.log.debug("****************************");
				EKLCompleteMemoryILJavaGenerator.log.debug("* Disassembling IL   BEGIN *");
				EKLCompleteMemoryILJavaGenerator.log.debug("****************************");
				runOrDisassemble(arguments.getArguments().get(0), il, arguments.getArguments().subList(1, arguments.getArguments().size()), true);
				EKLCompleteMemoryILJavaGenerator.log.debug("****************************");
				EKLCompleteMemoryILJavaGenerator.log.debug("* Disassembling IL   END   *");
				EKLCompleteMemoryILJavaGenerator.log.debug("****************************");
			}
			// The error manager's line is saved because LINE instructions overwrite it; it is put
			// back only after a successful run, and only if it had been set.
			int saveCurrentLine = KweErrorManager.getManager().kweGetCurrentLine();
			Try<Boolean> tb = runOrDisassemble(arguments.getArguments().get(0), il, arguments.getArguments().subList(1, arguments.getArguments().size()), false);
			if ( !tb.isSuccess() ) {
				throw tb.exc();
			}
			if ( saveCurrentLine != -1 ) {
				KweErrorManager.getManager().kweSetCurrentLine(saveCurrentLine);
			}
			return null;
		}


	} // End of class EKLTreeToIL

	/**
	 * Run state of one method call: constPool copied from the header, stackFrame of (name, value)
	 * pairs sized frameSize with inputs first, and evalStack for operands and results.
	 */
	static public class BytecodeCtx {
		/**  Constant pool
		 * 
		 */
		public List<Pair<String, IKweValue>> constPool = new ArrayList<Pair<String, IKweValue>>();

		/**  The stack frame of the method being evaluated
		 */
		public Pair<String, IKweValue>[] stackFrame = null;

		/** A dynamic stack for intermediate calculations
		 * 
		 */
		public Stack<IKweValue> evalStack = new Stack<IKweValue>();
	}

	


	/**
	 * Common type of the objects in the loop slot array, so that iterators and listeners can share
	 * one numbering.
	 */
	static public class ILLoopVar {
	}

	/**
	 * Assigns list items in turn to the loop variable's value object. The size is read once at
	 * construction, so items added to or removed from the list during the loop do not change the
	 * number of passes.
	 */
	static public class ILIterator extends ILLoopVar {
		private final IKweValue _loopVar;
		private final IKweList  _vList;
		private int           _listPos = 0;
		private int           _listSize = 0;

		ILIterator(IKweValue loopVar, IKweList vList) {
			this._loopVar = loopVar;
			this._vList   = vList;
			this._listPos = 0;
			this._listSize = vList.GetSize();
		}
		public boolean hasNext() {
			return _listPos < _listSize;
		}
		public void next() {
			// list items are 1-based
			IKweValue nextList = _vList.GetItem(_listPos+1);
			// The loop variable's object itself is updated, so code that reads its frame slot sees
			// each item.
			this._loopVar.valuate(nextList);
			_listPos++;
		}

		@Override
		public String toString() {
			return "it("+ _listPos + "/" + _listSize +")";
		}
	}

	/**
	 * Watches the loop variable of a condition loop to tell whether the body assigned it during a
	 * pass.
	 */
	static public class ILListener extends ILLoopVar implements IKweValueListener {
		private final IKweValue _vVal;
		private int _cur_value     = 0;
		private boolean _has_changed = false;
		ILListener(IKweValue vVal) {
			this._vVal = vVal;
			this._vVal.registerObserver((IKweValueListener)this);
			this.reset();
		}
		
		/**
		 * Records the current integer value as the reference and clears the change flag; a
		 * non-integer value only logs an error and keeps the previous reference.
		 */
		public void reset() {
			try {
			   this._cur_value = this._vVal.intValue();
			} catch(Exception e) {
                EKLCompleteMemoryILJavaGenerator.log.error("Listener on a non-integer value !!");
			}
			this._has_changed = false;
		}
		/**
		 * Adds 1 only when the body left the variable alone. reset runs last so that any change
		 * notice raised by this increment does not count as a body change on the next pass. With
		 * value 3 and no change, the variable becomes 4, and 4 is the new reference.
		 */
		public void incrValueIfNotChangedThenReset(Object ctx) throws Exception {
			if ( !this._has_changed ) {
				this._vVal.valuate(KweInterfacesServices.getKweValueFactory().createInteger(ctx, this._vVal.intValue() + 1));
			}
			this.reset();
		}
		/**
		 * Flags a change only when the integer value differs from the reference, so assigning the
		 * same number does not stop the increment; 0 is returned in every case.
		 */
		@Override
		public int valueChanged(IKweValue v) {
			try {
				int newValue = v.intValue();
				if ( newValue != this._cur_value ) {
					EKLCompleteMemoryILJavaGenerator.log.debug("Change {} -> {}", this._cur_value, this);
					this._cur_value = newValue;
					this._has_changed = true;
				}
			} catch(Exception e) {
				EKLCompleteMemoryILJavaGenerator.log.error("Listener on a non-integer value !!");
			} 

			return 0;
		}
		@Override
		public String toString() {
			return "Listener(kwe=" + System.identityHashCode(this._vVal) + ",value=" + this._cur_value + ")";
		}
	}

	/** Executes or disassembles the method
	 *   
	 */
	public static Try<Boolean> runOrDisassemble( 
		    Object                   ctx      ,
		    List<IL>                 il       , 
			List                     inputs   ,
			boolean                  disassemble
	) {
		// Each call gets a fresh context, so nothing carries over between runs.
		BytecodeCtx _c   = new BytecodeCtx();
		IKweDictionary kd = KweInterfacesServices.getKweDictionary();

		// Zero-pads pc numbers to the digit count of the list size: 250 instructions gives
		// floor(log10 250)+1 = 3, so "%03d".
		String fmt = "%0" + ((int)(Math.floor(Math.log10(il.size())))+1) + "d";

		int    pc0 = 0;
		// Failures are returned as a Try holding the exception rather than thrown; evaluate
		// rethrows them.
		if ( !( il.get(pc0) instanceof ILMethodDef ) ) { return m.of( () -> { throw new Exception("Not method definition"); }); }
		boolean traceEnabled = EKLCompleteMemoryILJavaGenerator.log.isDebugEnabled();

		ILMethodDef m_def = (ILMethodDef)il.get(pc0);
		int m_Argsize = m_def.args.size();
			
		// The input count must match the header's argument count exactly.
		if ( inputs.size() != m_Argsize) {
			return m.of( () -> { throw new Exception("Missing input(s)"); });
		}
		_c.stackFrame = new Pair[m_def.frameSize];
		// Iterators and listeners share this array, indexed by their loop number.
		ILLoopVar[] iterators = new ILLoopVar[m_def.iterSize];
		if ( traceEnabled ) {
			EKLCompleteMemoryILJavaGenerator.log.debug("Frame Size={}, Iterators Size={}, Const pool Size={}", m_def.frameSize, m_def.iterSize, m_def.lConsts.size());
		}
		_c.constPool.addAll(m_def.lConsts);

		// Each input must be a kind of its declared type, except null inputs, which are accepted
		// as they are; a Feature whose instance supports the declared type is also accepted.
		// Inputs fill slots 0 onward in order.
		for ( int i = 0; i < inputs.size(); i++ ) {
			IKweType eklType = kd.findType(ctx, m_def.args.get(i).x2);
			IKweValue actualType = (IKweValue) inputs.get(i);
			if ( actualType != null && !actualType.getType().isaKindOf(eklType) ) {
				Exception ex = new Exception("#" + i + " arg" + " (" + actualType.getType().getName() + ")" + " is not of type " + m_def.args.get(i).x2);
				if ( actualType.getType().isaKindOf("Feature") ) {
					// Special case of Features/Applications
					try {
						if ( actualType.instanceValue().isSupportingType(eklType) ) {
							ex= null;
						}
					} catch (Exception x) {
						// Nothing to do, ex remains != null;
					}
				}
				if ( ex != null ) {
					final Exception fex = ex;
					return m.of( () -> { throw fex; });
				}
			}
			_c.stackFrame[i] = make(m_def.args.get(i).x1, actualType);
		}
		// The signature text is used only in the debug log.
		String signature = "OP_METHODDEF(";
		List<Pair<String,String>> _margs = new ArrayList<Pair<String,String>>();
		for ( int iarg = 0; iarg < m_Argsize; iarg++ ) {
			String __nameArg = m_def.args.get(iarg).x1;
			String __typeArg = m_def.args.get(iarg).x2;
			_margs.add(make(__nameArg, __typeArg));
			if ( iarg != 0 ) {
				signature += ", ";
			}
			signature += "#" + iarg + ": " + __nameArg + "[" + __typeArg + "]";
		}
		signature += ")";

		EKLCompleteMemoryILJavaGenerator.log.debug("pc: {}, op: {}", String.format(fmt, m_def.pos), signature);
		for ( int i = 0; i < m_def.lConsts.size(); i++ ) {
			EKLCompleteMemoryILJavaGenerator.log.debug("  CONST(#{}), {} = {}", i, m_def.lConsts.get(i).x1, m_def.lConsts.get(i).x2);
		}

		// Function signatures found during this run, keyed by instruction pos, so a FUNCCALL
		// inside a loop is looked up once.
		List<Pair<Integer,IKweSignature>> sigCache = new ArrayList<Pair<Integer,IKweSignature>>();
		// Execution starts just after the header.
		IL pc = il.get(pc0).next;
		while ( pc != null ) {
			// Each pass builds a pair for the current instruction: a description for tracing, and
			// an action returning the next instruction (or null to go on with pc.next) plus an
			// error. The pair is rebuilt every time pc reaches the instruction, so values read
			// while building it, such as iterator slots, reflect the state at that moment.
			final IL fpc = pc;

			Pair<Supplier<String>,Supplier<Pair<Object,Exception>>> inst = null;
			switch ( pc.type ) {
				case IL.IL_JUMP         : {
					final ILJump jpc = (ILJump)fpc;
					inst = make(
						() -> {return "OP_JUMP(Lbl#" + jpc.lbl.lbl + ")";},
						() -> {
							Object          ret  = null;
							Exception       err  = null;
							// When disassembling, jumps are not taken, so each instruction is
							// listed once in list order.
							ret = fpc.next; 
							if ( !disassemble ) {
								ret = ((ILJump)fpc).lbl;
							}
							return make(ret, err);
						}
					);
				} 
				break;
				case IL.IL_JUMP_IFTRUE  :
				case IL.IL_JUMP_IFFALSE : {
					final ILJump jpc = (ILJump)fpc;
					inst = make(
						   () -> {return (IL.IL_JUMP_IFTRUE == fpc.type ? "OP_JUMP_IFTRUE" : "OP_JUMP_IFFALSE") + "(Lbl#" + jpc.lbl.lbl + ")";},
						   () -> {
							  Object          ret  = null;
							  Exception       err  = null;
							  ret = fpc.next;
							  if ( !disassemble ) {
								 // The condition is popped whichever way the jump goes; a
								 // non-boolean value fails in booleanValue and becomes the
								 // instruction's error.
								 if ( _c.evalStack.size() < 1 ) {
									err = new Exception("No value on stack");
								 } else {
									 try {
										boolean bb = _c.evalStack.pop().booleanValue();
										if ( (bb && IL.IL_JUMP_IFTRUE == fpc.type) || (!bb && IL.IL_JUMP_IFFALSE == fpc.type) ) {
											ret = ((ILJump)fpc).lbl;
										}
									 } catch (Exception ex) {
										err = new Exception("Not boolean value on stack", ex);
									 }
								 }
							  }
							  return make(ret, err);
						   }
					);
				}
				break;
				case IL.IL_POP:
					inst = make(
						() -> {return "OP_POP";},
						() -> {
							Object          ret  = null;
							Exception       err  = null;
							ret = fpc.next;
							if ( !disassemble ) {
								if ( _c.evalStack.size() < 1 ) {
									err = new Exception("Empty stack");
								} else {
									_c.evalStack.pop();
								}
							}
							return make(ret, err);
						}
					);
					break;
				case IL.IL_NOP: 
					inst = make(
						() -> {return "OP_NOP";},
						() -> {
							   Object          ret  = null;
							   Exception       err  = null;
							   ret = fpc.next; 
							   return make(ret, err);
						}
					);
					break;
				case IL.IL_DUP:
					inst = make(
						() -> {return "OP_DUP";},
						() -> {
							   Object          ret  = null;
							   Exception       err  = null;
							   ret = fpc.next;
							   if ( !disassemble ) {
								   if ( _c.evalStack.size() < 1 ) {
									   err = new Exception("Empty stack");
								   } else {
									   // The same value object is pushed twice.
									   _c.evalStack.push(_c.evalStack.peek());
								   }
							   }
							   return make(ret, err);
						}
					);
				break;
				case IL.IL_LABEL        : {
					final ILLabel llbl = (ILLabel)fpc;
					inst = make(
						   () -> {return "OP_LABEL(#" + llbl.lbl + ")";},
						   () -> {
							   Object          ret  = null;
							   Exception       err  = null;
							   ret = fpc.next; 
							   return make(ret, err);
						   }
						   );
				}
				break;
				case IL.IL_LINE         : {
					final ILLine ll = (ILLine)fpc;
					inst = make(
						   () -> {return "OP_LINE(" + ll.line + ")";},
						   () -> {
								   Object          ret  = null;
								   Exception       err  = null;
								   ret = fpc.next;
								   if ( !disassemble ) {
									   // Later errors are reported against this EKL source line.
									   KweErrorManager.getManager().kweSetCurrentLine(ll.line);
								   }
								   return make(ret, err);
						  }
					);
				}
				break;
				case IL.IL_LETVAR           : // fallthrough
				case IL.IL_LETVAR_INIT: {
					final ILLetVar lvar = (ILLetVar)fpc;
					final String   vRef = lvar.name;
					final int      vPos  = lvar.varPos;
					final String   vType = lvar.varType;
					inst = make(
						() -> {return (IL.IL_LETVAR == fpc.type ? "LETVAR" : "LETVAR_INIT") + "(#" + vPos + ": " + vRef + ", " + vType + ")";},
						() -> {
							  Object                        ret  = null;
							  IKweValue                      vVar = null;
							  Exception                      err  = null;
							  ret = fpc.next;
							  if ( !disassemble ) {
								  IKweValue initVal = null;
								  if ( IL.IL_LETVAR_INIT == fpc.type ) {
									  // LETVAR_INIT takes the initializer's value off the stack.
									  if ( _c.evalStack.size() < 1 ) {
										  err = new Exception("No value for initialization");
									  } else {
										  initVal = _c.evalStack.pop();
									  }
								}
								if ( err == null ) {
									IKweType t = KweInterfacesServices.getKweDictionary().findType(ctx, vType);
									if ( t == null ) {
										err = new Exception("Unknown type: " + vType);
									} else {
										// An initialized magnitude starts as a non-null 0.0 before
										// taking the initial value; other types start from
										// createValue with null.
										if ( t.isaKindOf("Magnitude") && initVal != null ) {
											vVar = t.createNonNullValue(ctx, 0.);
										} else {
											vVar = t.createValue(ctx, null);
										}
										if ( initVal != null ) {
											vVar.valuate(initVal);
										}
									}
								}
							  }
							  // The slot is written in disassembly too, with a null value, so
							  // later GETVAR descriptions can show the name.
							  _c.stackFrame[vPos] = make(vRef, vVar);
							  return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_GETVAR       : {
					final int      vPos  = ((ILGetVar)fpc).varPos;
					inst = make(
						() -> {return "GETVAR(#" + vPos + ": " + _c.stackFrame[vPos].x1 + ")";},
						() -> {
							  Object          ret  = null;
							  Exception       err  = null;
							  ret = fpc.next;
							  if ( !disassemble ) {
								  // Pushes the variable's value object itself, so a following
								  // SETVAR assigns into the variable.
								  _c.evalStack.push(_c.stackFrame[vPos].x2);
							  }
							  return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_SETVAR       :
					inst = make(
						() -> {return "SETVAR";},
						() -> {
								   Object          ret  = null;
								   Exception       err  = null;
								   ret = fpc.next; 
								   if ( !disassemble ) {
									   if ( _c.evalStack.size() < 1 ) {
										   err = new Exception("No variable/value to set");
									   } else if ( _c.evalStack.size() < 2 ) {
										   err = new Exception("No variable to set");
									   } else {
										   // The value is on top because the target's code was
										   // emitted first.
										   IKweValue vVal = _c.evalStack.pop();
										   IKweValue vVar = _c.evalStack.pop();
									       vVar.valuateWithErrors(vVal);
									   }
								   }
							   return make(ret, err);
						}
					);
				break;
				case IL.IL_SETVAR_CAST  :
					inst = make(
						() -> {return "SETVAR_CAST";},
						() -> {
								   Object          ret  = null;
								   Exception       err  = null;
								   ret = fpc.next; 
								   if ( !disassemble ) {
									   if ( _c.evalStack.size() < 1 ) {
										   err = new Exception("No variable/value to set");
									   } else if ( _c.evalStack.size() < 2 ) {
										   err = new Exception("No variable to set");
									   } else {
										   IKweValue vVal = _c.evalStack.pop();
										   IKweValue vVar = _c.evalStack.pop();
										   vVar.valuateOrSetToNULL(vVal);
									   }
								   }
							   return make(ret, err);
						}
					);
				break;
				case IL.IL_INLINE_CAST  : {
					final ILInlineCast ii = (ILInlineCast)fpc;
					inst = make(
						() -> {return "INLINE_CAST(" + ii.castType + ")";},
						() -> {
							  Object          ret  = null;
							  Exception       err  = null;
							  ret = fpc.next; 
							  if ( !disassemble ) { 
								  if ( _c.evalStack.size() < 1 ) {
									  err = new Exception("No value to cast");
								  } else {
									  IKweValue valToCast = _c.evalStack.pop();
									  KweInterfacesServices.getKweDictionary().findConstant(ctx, "NULL");
									  IKweType targetType = KweInterfacesServices.getKweDictionary().findType(ctx, ii.castType);
									  if ( targetType != null ) {
										  // The result is a new value of the target type, given
										  // the popped value through valuateOrSetToNULL.
										  IKweValue newValue = targetType.createValue(ctx, null);
										  newValue.valuateOrSetToNULL(valToCast);
										  _c.evalStack.push(newValue);
									  } else {
										  err = new Exception("Unknown casting type: " + ii.castType);
									  }
								  }
							  }
							  return make(ret, err);
						 }
					);
				}
				break;
				case IL.IL_GETATTR      : {
					final String        aName = ((ILGetAttr)fpc).attrName;
					inst = make(
						() -> {return "GETATTR(" + aName + ")";},
						() -> {
								  IKweValue          attrValue = null;
								  Object             ret   = null;
								  Exception          err   = null;
								  ret = fpc.next;
								  if ( !disassemble ) {
									  if ( _c.evalStack.size() < 1 ) {
										  err = new Exception("Not enough values");
									  } else {
										  IKweValue feature = _c.evalStack.pop();
										  try {
										  	// A null attribute value is reported as missing;
										  	// exceptions from the instance lookup become the
										  	// instruction's error.
										  	attrValue = feature.instanceValue().getValue(ctx, aName);
											if (attrValue != null) {
												_c.evalStack.push(attrValue);
											} else {
												err = new Exception("No attribute " + aName);
											}
										} catch (Exception ex) {
											err = ex;
										} 
									  }
								  } 
							  return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_SETATTR      : {
					final String        aName = ((ILSetAttr)fpc).attrName;
					inst = make(
						() -> {return "SETATTR(" + aName + ")";},
						() -> {
								  Object          ret  = null;
								  Exception       err  = null;
								  ret = fpc.next; 
								  if ( !disassemble ) {
									  if ( _c.evalStack.size() < 2 ) {
										  err = new Exception("Not enough values");
									  } else {
										  // Value on top, feature below it, matching the emitted
										  // order of receiver then value.
										  IKweValue vVal = _c.evalStack.pop();
										  IKweValue feature  = _c.evalStack.pop();
										  try {
											  KweFeatureType.setValueForEKL(feature.instanceValue(), ctx, aName, vVal);
										  } catch (Exception ex) {
											  err = ex;
										  } 
									  }
								  }
								  return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_GETCONST     : {
					final ILGetConst    ic = (ILGetConst)fpc;
					inst = make(
						() -> {return "GETCONST(#" + ic.constPos + ": " + _c.constPool.get(ic.constPos).x1 + ")";},
						() -> {
								  Object          ret  = null;
								  Exception       err  = null;
								  if ( !disassemble ) {
								     // The index comes from the compile-time pool order, which the
								     // header preserves.
								     _c.evalStack.push(_c.constPool.get(ic.constPos).x2);
								  } 
								  ret = fpc.next;
								  return make(ret, err);
						  }
					);
				}
				break;
				case IL.IL_METHODCALL   : {

					final String methodName = ((ILMethodCall)fpc).methodName;
					final int    nArgs      = ((ILMethodCall)fpc).nArgs;
					inst = make(
						() -> {return "METHODCALL(" + methodName + ": #args=" + nArgs + ")";},
						() -> {
								  Object          ret  = null;
								  Exception       err  = null;
								  ret = fpc.next; 
								  if ( !disassemble ) {
									  IKweValue []  args   = null;
									  IKweValue     obj    = null;
									  IKweValue     retObj = null;

									  // Needs the receiver plus nArgs values. Popping in reverse
									  // fills args in the order they were pushed, so args[0] is
									  // the first argument. A null result pushes nothing.
									  if ( _c.evalStack.size() < nArgs+1 ) {
										  err = new Exception("Not enough args");
									  } else {
										  args = new IKweValue[nArgs];
										  for ( int __ia = nArgs - 1; __ia >=0 ; __ia-- ) {
											  args[__ia] = _c.evalStack.pop();
										  }
										  obj  = _c.evalStack.pop();
										  try {
											  retObj = obj.invokeMethod(methodName, ctx, args);
											  if ( retObj != null ) {
												  _c.evalStack.push(retObj);
											  }
										 } catch (Exception ex) {
											  err = ex;
										 } 
									 }
								}
							  return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_FUNCCALL     : {
					final ILFuncCall    fc     = (ILFuncCall)fpc;
					final String        fcName = fc.fctName;
					final int           nArgs  = fc.argTypes.length;
					inst = make(
							() -> {return "FUNCCALL(" + fcName + ": args=" + Arrays.toString(((ILFuncCall)fpc).argTypes) + ")";},
							() -> {
									   Object          ret  = null;
									   Exception       err  = null;
									   ret = fpc.next;
									   if ( !disassemble ) {
										   IKweValue []  args   = null;
										   IKweValue     retObj = null;
										   IKweSignature sig    = null;

										   // A signature already cached for this pos skips the
										   // type lookup.
										   Optional<Pair<Integer,IKweSignature>> optSig = sigCache.stream().filter(x -> x.x1 == fpc.pos).findAny();
										   if ( !optSig.isPresent() ) {
											  IKweType margtypes[] = new IKweType[nArgs];
											  boolean untyped = false;
										      for ( int __i = 0; __i < nArgs; __i++ ) {
											     margtypes[__i] = kd.findType(ctx, fc.argTypes[__i]);
											     // An untyped argument takes its value's type, as in the interpreter,
											     // and that signature is not cached.
											     if ( Mapping.UNDEFINED_TYPE.equals(fc.argTypes[__i]) && _c.evalStack.size() >= nArgs ) {
												    // The untyped argument's type is read from the stack
												    // without popping: with nArgs 2 and a stack of 5,
												    // argument i sits at index 3 + i.
												    margtypes[__i] = _c.evalStack.get(_c.evalStack.size() - nArgs + __i).getType();
												    untyped = true;
											     }
										      }
											  sig = kd.findFunction(ctx, fcName, margtypes);
											  // A signature found through untyped arguments
											  // depends on the values' types, so it is not cached;
											  // a failed lookup with fixed types is cached as
											  // null.
											  if ( !untyped )
												  sigCache.add(make(fpc.pos, sig));
										   } else {
											  sig = optSig.get().x2;
										   }

										   // The signature is checked before the argument count.
										   if ( sig == null ) {
											   err = new Exception("Unknown function " + fcName + Arrays.toString(fc.argTypes));
										   } else if ( _c.evalStack.size() < nArgs ) {
											   err = new Exception("Not enough args");
										   } else {
											   args = new IKweValue[nArgs];
											   for ( int __ia = nArgs - 1; __ia >=0 ; __ia-- ) {
												   args[__ia] = _c.evalStack.pop();
											   }
											   try {
												   retObj = sig.invokeMethod(ctx, args);
												   if ( retObj != null ) {
													   _c.evalStack.push(retObj);
												   }
											   } catch (Exception ex) {
												   err = ex;
											  }
										   }
									   }
									   return make(ret, err);
							}
					);
				}
				break;
				case IL.IL_LETITERATOR  : {
					final int           varPos = ((ILLetIterator)fpc).varPos;
					final int           nIter  = ((ILLetIterator)fpc).nIter;
					inst = make(
						() -> {return "LETITERATOR(it#" + nIter + " -> #" + varPos + ")";},
						() -> {
								Object          ret  = null;
								Exception       err  = null;
								ret = fpc.next; 
								if ( !disassemble ) {
									if ( _c.evalStack.size() < 1 ) {
										err = new Exception("No value for iterator creation");
									} else {
										try {
											// The popped value's instance must be an IKweList; any
											// failure here is reported as no list for the
											// iterator.
											IKweList vList = (IKweList)_c.evalStack.pop().instanceValue();
											// Binds to the loop variable's value object in its
											// frame slot, which the iterator updates in place.
											iterators[nIter] = new ILIterator(_c.stackFrame[varPos].x2  ,vList);
										} catch(Exception e) {
											err = new Exception("No list for iterator (" + e.getMessage() + ")");
										} 
									}
								} else {
									_c.stackFrame[nIter] = make("", null);
								}
								return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_ITERATOR_HASENDED: {
					final ILIteratorHasEnded it      = ((ILIteratorHasEnded)fpc);
					final int                nIter   = it.it.nIter;
					// Read when pc reaches this instruction, after LETITERATOR has filled the
					// slot; in disassembly it may be null but is not used.
					final ILIterator         itDbg   = (ILIterator)(iterators[nIter]);
					inst = make(
							() -> {return "ITERATOR_HASENDED(#it" + nIter + " -> Lbl#" + it.lbl.lbl + ")";},
							() -> {
									  Object          ret  = null;
									  Exception       err  = null;
									  ret = fpc.next; 
									  if ( !disassemble ) {
										  // An exhausted iterator jumps to the end label;
										  // otherwise execution falls through to ITERATOR_NEXT.
										  if ( !itDbg.hasNext() ) {
											  ret = it.lbl;
										  }
									  }
									  return make(ret, err);
							}
					);
				}
				break;
				case IL.IL_ITERATOR_NEXT: {
					final ILIteratorNext    it      = ((ILIteratorNext)fpc);
					final int               nIter   = it.it.nIter;
					final ILIterator itDbg        = (ILIterator)(iterators[nIter]);
					inst = make(
							() -> {return "ITERATOR_NEXT(#it" + nIter + ")";},
							() -> {
									  Object          ret  = null;
									  Exception       err  = null;
									  ret = fpc.next; 
									  if ( !disassemble ) {
										  itDbg.next();
									  }
									  return make(ret, err);
							}
					);
				}
				break;
				case IL.IL_LETLISTENER: {
					final ILLetListener    lstr  = ((ILLetListener)fpc);
					final int              nLst  = lstr.nLst;
					final int              varPos = lstr.varPos;
					inst = make(
						() -> {return "LETLISTENER(#it" + nLst + " -> #" + varPos + ")";},
						() -> {
								  Object          ret  = null;
								  Exception       err  = null;
								  ret = fpc.next; 
								  if ( !disassemble ) {
									 // A new listener replaces the slot each time the loop starts,
									 // watching the loop variable's value object.
									 iterators[nLst] = new ILListener(_c.stackFrame[varPos].x2);
								  }
								  return make(ret, err);
						}
					);
				}
				break;
				case IL.IL_LISTENER_INCR_IFUNCHANGED   : 
				{
					final ILListenerIncrIfNotChanged lstrIncr   = ((ILListenerIncrIfNotChanged)fpc);
					final int                        nLst       = lstrIncr.lstr.nLst;
					inst = make(
						() -> {return "LISTENER_INCR(#it" + nLst + ")";},
						() -> {
								  Object          ret  = null;
								  Exception       err  = null;
								  ret = fpc.next; 
								  if ( !disassemble ) {
									  ILListener itDbg        = (ILListener)(iterators[lstrIncr.lstr.nLst]);
									  try {
										  // Runs at the end of each pass of a condition loop, just
										  // before the jump back to the test.
										  itDbg.incrValueIfNotChangedThenReset(ctx);
									  } catch (Exception e) {
										  err = e;
									  } 

								  }
								  return make(ret, err);
						}
					);
				}
				break;
				default:
					inst = make(
							   () -> {return "Default";},
							   () -> {
								   // An unknown instruction type stops execution with an error.
								   return make(null, new Exception("Unsupported IL type: " + fpc.type));
							   }
					);
			}
			

			// The stack is logged only when running, since disassembly leaves it empty.
			if ( traceEnabled ) {
				if ( disassemble ) {
					EKLCompleteMemoryILJavaGenerator.log.debug("pc: {}, op: {}", String.format(fmt, pc.pos),inst.x1.get());
				} else {
					EKLCompleteMemoryILJavaGenerator.log.debug("pc: {}, op: {}, stack: {}", 
												String.format(fmt, pc.pos),
												inst.x1.get(),
												_c.evalStack.toString()
					);
				}
			}

			// Runs the action; an error ends execution at once and is returned inside a Try.
			Pair<Object,Exception> rc = inst.x2.get();

			if ( rc.x2 != null ) {
				Exception ex = rc.x2;

				EKLCompleteMemoryILJavaGenerator.log.error("*****************");
				EKLCompleteMemoryILJavaGenerator.log.error("ERR[{}]", ex.getMessage());
				EKLCompleteMemoryILJavaGenerator.log.error("*****************");
				final Exception ff = ex;
				return m.of( () -> { throw ff; });
			}
			// A null next means continuing in list order; at the last instruction pc.next is null
			// as well, which ends the loop.
			if ( rc.x1 == null ) {
				pc = pc.next;
			} else {
				pc = (IL)(rc.x1);
			}
		}
		EKLCompleteMemoryILJavaGenerator.log.debug("Execution OK");
 		// Values left on the stack are only logged at debug level; the run still succeeds.
 		if ( _c.evalStack.size() > 0 ) {
			EKLCompleteMemoryILJavaGenerator.log.debug("*****************");
			EKLCompleteMemoryILJavaGenerator.log.debug("WARN[Evaluation stack should be empty (size = {})]", _c.evalStack.size() );
			EKLCompleteMemoryILJavaGenerator.log.debug("WARN[Evaluation stack = {}]", _c.evalStack.toString());
			EKLCompleteMemoryILJavaGenerator.log.debug("*****************");
		}
		return m.of(true);
	}

}
