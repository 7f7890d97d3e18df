/*
 * Reads unit definitions from a text resource into KweUnit objects for a tenant. In read, a line
 * containing ':' starts a new UnitSpec, and symbol=, factor=, formula= and offset= lines fill it
 * in. A blank line or the end of input adds it to the list, unless its name is in
 * UNSUPPORTED_UNITS. Factor expressions go through evalNumber, which splits at operators and hands
 * each single token to parseValue. Unit names resolve only against units already added, so a
 * formula can refer only to units defined earlier in the stream.
 */
package com.lanvebex.knowledge_impls;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class KweUnitReader {
	// Units that are skipped when reading, and whose evaluation errors are not reported
	static final String[] UNSUPPORTED_UNITS = {
			"ANGLE_PERCENT",
			"DEGMINSEC",
			"F_I_DEC",
			"F_I_F16",
			"F_I_F64",
			"HHMMSS"
	};
	
	/**
	 * Mutable spec filled while parsing; factor starts at 1.0 because evaluation multiplies into
	 * it rather than assigning it.
	 */
	static class UnitSpec {
		String name = "";
		String symbol = "";
		double factor = 1.0;
		double offset = 0.0;
		KweMagnitudeReader.MagnitudeSpec mag = null;
		
		void print(BufferedWriter output, NumberFormat nfmt) {
			if (output == null) {
				return;
			}
			StringBuffer buffer = new StringBuffer("Name=");
			buffer.append(name).append(" Symbol=").append(symbol).append(" Factor=").append(nfmt.format(factor)).append(" Offset=").append(nfmt.format(offset));
            try {
    			output.write(buffer.toString());
                output.newLine();
			    output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
		/**
		 * Dividing by the reciprocal gives (valueUoM - offset) * factor; e.g. factor 0.001 and
		 * offset 0 map 500 to 0.5, and KweUnit.value applies the inverse.
		 */
		public double convert(double valueUoM) {
			double f = 1 / factor;
			return (valueUoM - offset) / f;
		}
	}

	/**
	 * Linear scan that stops at the first unit with an equal name, skipping null entries; returns
	 * null when no name matches.
	 */
	private static KweUnit findByName(String name, Collection<KweUnit> units) {
		KweUnit retval = null;
		Iterator<KweUnit> it = units.iterator();
		while (it.hasNext() && retval == null) {
			retval = it.next();
			if (retval == null || ! retval.getName().equals(name)) {
				retval = null;
			} 
		}
		return retval;
	}

	/**
	 * Multiplies unit.factor by the token's value and returns true; on an unreadable token it
	 * returns false and leaves the factor untouched, which lets evalNumber retry the token as an
	 * expression. A unit name contributes only that unit's factor, not its offset.
	 */
	private static boolean parseValue(String s, UnitSpec unit, Collection<KweUnit> units) {
		BigDecimal bd = null;
		try {
			bd = new BigDecimal(s);
		} catch (NumberFormatException e) {
			/**
			 * Automatic substitution of the "Pi" and "c" 
			 * math constants in the Unit definition string.
			 */
			if (s.compareToIgnoreCase("Pi") == 0) {
				String piValue = Double.toString(Math.PI);
				bd = new BigDecimal(piValue);
			} else if (s.compareToIgnoreCase("c") == 0) {
				// Speed of light in m/s
				String speedOfLightValue = Double.toString(2.99792458E08);
				bd = new BigDecimal(speedOfLightValue);
			} else {
				// Search unit by name
				KweUnit unit2 = findByName(s, units);
				if (unit2 != null) {
					double value = unit2.getFactor();
					bd = new BigDecimal(value);
				}
			}
		}
		if (bd == null) {
			return false;
		}
		MathContext dec64 = MathContext.DECIMAL64;
		// The product is rounded to 16 significant digits (DECIMAL64) before being turned back
		// into a double.
		double value = Double.parseDouble(new BigDecimal(unit.factor).multiply(bd, dec64).toString());
		unit.factor = value;
		return true;
	}

	/**
	 * Multiplies the factor of unit by the value of v, which is a number, a constant,
	 * a known unit name, or an expression of these joined with '*' and '/'.
	 */
	static boolean evalNumber(String v, UnitSpec unit, Collection<KweUnit> units) {

		MathContext dec64 = MathContext.DECIMAL64;
        if (! parseValue(v, unit, units)) {
            // Splitting at the rightmost operator makes evaluation left-associative: "a/b*c"
            // splits at '*' into (a/b)*c, and "a*b/c" splits at '/'.
            int pos = v.lastIndexOf('/');
            int pos2 = v.lastIndexOf('*');
            if (pos == -1 && pos2 == -1) {
                return false;
            }
            boolean b = pos > pos2;
            int position = b ? pos : pos2;
            String right = v.substring(position + 1);
            String left = v.substring(0, position);
            // Fresh specs with factor 1.0 receive only the value of their own side, so unit.factor
            // is multiplied exactly once below.
            UnitSpec u1 = new UnitSpec();
            if (! parseValue(left, u1, units) && ! evalNumber(left, u1, units)) {
            	return false;
            }
            UnitSpec u2 = new UnitSpec();
            if (! parseValue(right, u2, units) && ! evalNumber(right, u2, units)) {
            	return false;
            }
            if (b) { // Divide
            	double dividend = u1.factor;
            	double divisor = u2.factor;
            	String result = null;
            	try {
                	// If BigDecimal division throws, the quotient is taken from plain double
                	// division instead.
                	result = new BigDecimal(dividend).divide(new BigDecimal(divisor), dec64).toString();
            	} catch(ArithmeticException ae) {
            		result = Double.toString(dividend / divisor);
            	}
            	BigDecimal bd = new BigDecimal(result);
                // The quotient multiplies the existing factor, so a factor= line accumulates onto
                // the current factor, while formula= resets it to 1.0 first.
                double value = Double.parseDouble(new BigDecimal(unit.factor).multiply(bd, dec64).toString());
                unit.factor = value;
            } else {	// Multiply
            	BigDecimal bd = new BigDecimal(u1.factor).multiply(new BigDecimal(u2.factor), dec64);
                double value = Double.parseDouble(new BigDecimal(unit.factor).multiply(bd, dec64).toString());
                unit.factor = value;
            }
        }
		return true;
	}

	public static NumberFormat getDumpNumberFormat() {
		NumberFormat nfmt = DecimalFormat.getNumberInstance();
		((DecimalFormat)nfmt).applyPattern("#.################E0");
		return nfmt;
	}
	
	public static List<KweUnit> read(KweDictionary.KweTenant tenant, URL url) {
		BufferedReader br = null;
		try {
			// An unopenable stream yields null rather than an empty list.
			br = new BufferedReader(new InputStreamReader(url.openStream()));
		} catch(Exception e) {
			// Stream cannot be opened, return null
			return null;
		}
		List<KweUnit> units = new ArrayList<>();
		UnitSpec unit = null;
		try {
			String s;
			List<String> unsupportedUnitList = Arrays.asList(UNSUPPORTED_UNITS);
			while ((s = br.readLine()) != null) {
				// Tabs become spaces and the line is trimmed so that indented keys still match the
				// prefix tests.
				s = s.replace('\t', ' ').trim();
				if (s.indexOf(':') >= 0) {
					unit = new UnitSpec();
					// Colons become spaces before trimming, so "METER:" names the unit "METER".
					unit.name = s.replace(':', ' ').trim();
				} else if (unit == null && (s.startsWith("symbol=") || s.startsWith("factor=") || s.startsWith("offset="))) {
					// Remaining lines of a dropped unit are skipped.
				} else if (s.startsWith("symbol=")) {
					// Single quotes become spaces and are trimmed away, so "'km'" gives the symbol
					// "km".
					unit.symbol = s.substring(7).replace('\'', ' ').trim();
					if (unit.symbol.equals(unit.name)) {
						unit.symbol = unit.name; // Avoid duplicate String!!
					}
				} else if (s.startsWith("factor=")) {
					// The result is ignored: a factor that cannot be evaluated leaves the factor
					// as it was, and the unit is still kept.
					evalNumber(s.substring(7), unit, units);
				} else if (s.startsWith("formula=")) {
					s = s.substring(8).trim();
					if (unit != null) {
						unit.factor = 1.0;
						// A failed formula drops the unit; the earlier branch then skips its
						// remaining lines until the next header.
						if (! evalNumber(s, unit, units)) {
							if(!unsupportedUnitList.contains(unit.name)) {
								System.out.println("******* ERROR: " + unit.name + " *******");
							}
							unit = null;
						}
					}
				} else if (s.startsWith("offset=")) {
					// An offset that is not a number throws, which ends reading through the outer
					// catch and keeps the units already added.
					unit.offset = Double.parseDouble(s.substring(7));
				} else if (s.length() == 0) {
					if (unit != null) {
						if(!unsupportedUnitList.contains(unit.name)) {
							units.add(new KweUnit(tenant, unit));
						}
					}
					unit = null;
				} else {
					// Any other non-empty line also ends reading; the outer catch prints the error
					// and keeps the units read so far.
					throw new Exception("Unknown unit: " + unit.name + " Line=" + s);
				}
			}
			// Commits a final unit that has no trailing blank line.
			if (unit != null && !unsupportedUnitList.contains(unit.name)) {
				units.add(new KweUnit(tenant, unit));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Add Trace by environment variable if present
		String unitRawFile = System.getenv("UNIT_RAW_FILE");
		if (unitRawFile != null && ! unitRawFile.equals("")) {
			NumberFormat nfmt = getDumpNumberFormat();
			File file = new File(unitRawFile);
			System.out.println("Output traces are located in : " + file.getAbsolutePath());
			try (FileWriter fw = new FileWriter(file);
				 BufferedWriter output = new BufferedWriter(fw)){
			    // Sorting is in place, so the returned list is also ordered by name whenever
			    // UNIT_RAW_FILE is set.
			    units.sort((unit1,unit2)->unit1.getName().compareTo(unit2.getName()));
				units.stream().forEach((u)->{u.getUnit().print(output, nfmt);});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return units;
	} 
}
