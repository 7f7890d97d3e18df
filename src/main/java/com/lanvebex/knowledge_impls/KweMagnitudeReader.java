/*
 * Parses a text resource of magnitude definitions into a map from magnitude name to MagnitudeSpec.
 * A block starts with a line containing ':', which gives the name. Key=value lines fill a
 * MagnitudeSpecWithNames, and a blank line or end of input closes the block. addMagnitude then
 * resolves unit names against the supplied unit list into a MagnitudeSpecWithUnits, or wraps an
 * earlier magnitude in a MagnitudeSpecAliasOf, and links each unit back to its magnitude. When
 * MAGNITUDE_RAW_FILE is set, the raw specs are also sorted by name and written to that file.
 */
package com.lanvebex.knowledge_impls;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KweMagnitudeReader {
  
  /**
   * Common view over three representations. Each concrete form throws on the accessors it cannot
   * answer: the names form rejects getUnitSpecs and getMKSUnit, and the units form rejects
   * getUnitNames and getMKSUnitName. print calls getUnitNames and getMKSUnitName, so it only works
   * on the names form or an alias of it.
   */
  static abstract class MagnitudeSpec {
    abstract String getName();
    abstract KweUnitReader.UnitSpec[] getUnitSpecs();    
    abstract String[] getUnitNames();    
    abstract int[] getMKS();
    abstract double getEpsilon();
    abstract String getAliasOf();
    abstract String getAvailabilityV5();
    abstract String getAvailabilityV6();
    abstract KweUnitReader.UnitSpec getMKSUnit();
    abstract String getMKSUnitName();
    
    /**
     * Writes one line per spec, each unit name and each of the ten MKS exponents followed by ';'.
     * Example: units {m, mm} give "Units=m;mm;". A write error is printed and not passed on.
     */
    void print(BufferedWriter file) {
      if(file==null) return;
      StringBuffer buf = new StringBuffer("Name=");
      buf.append(getName()).append(" Epsilon=").append(getEpsilon())
         .append(" Units=");
      String[] units = getUnitNames();
      if(units!=null)
        for(int i=0; i<units.length; i++)
          buf.append(units[i].toString()).append(';');
      buf.append(" MKS=");
      for(int i=0; i<getMKS().length; i++)
        buf.append(getMKS()[i]).append(';');
      buf.append(" AliasOf=").append(getAliasOf())
         .append(" AvailabilityV5=").append(getAvailabilityV5())
         .append(" AvailabilityV6=").append(getAvailabilityV6())
         .append(" MksUnit=").append(getMKSUnitName());
      try {
      file.write(buf.toString());
      file.newLine();
      file.flush();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
    }
  }
  
  static class MagnitudeSpecWithNames extends MagnitudeSpec {
    String tmp_name_                  = "";
    String[] tmp_units_               = null;
    /**
     * Ten exponent slots filled by the keys M, K, S, A, T, C, O, P, R and E in that order. Slots
     * with no line stay 0.
     */
    int[]    tmp_mks_                 = new int[10];
    /**
     * 001.0e-9 equals 1.0e-9. It stays the default when there is no epsilon= line or its value
     * fails to evaluate.
     */
    double   tmp_epsilon_             = 001.0e-9;
    String   tmp_alias_of_            = "";
    String   tmp_availabilityV5_      = "";
    String   tmp_availabilityV6_      = "";
    String   tmp_db_mksUnitName_       = ""; 
    String getName()                 { return tmp_name_;     }

    @Override String[] getUnitNames()   { return tmp_units_;       }
    @Override KweUnitReader.UnitSpec[] getUnitSpecs() {
      throw new RuntimeException("getUnits forbidden");
    }

    @Override int[] getMKS()               { return tmp_mks_;       }
    @Override double getEpsilon()         { return tmp_epsilon_;   }
    @Override String getAliasOf()         { return tmp_alias_of_;  }
    @Override String getAvailabilityV5()  { return tmp_availabilityV5_; }
    @Override String getAvailabilityV6()  { return tmp_availabilityV6_; }
    @Override KweUnitReader.UnitSpec getMKSUnit() {
      throw new RuntimeException("getMKSUnit forbidden");
    }
    @Override String getMKSUnitName() {
      return tmp_db_mksUnitName_;
    }
  }
  
  static class MagnitudeSpecWithUnits extends MagnitudeSpec {
    final String name;          
    final KweUnitReader.UnitSpec[] units;           
    final int[]    mks;                
    final double   epsilon;           
    final String   availabilityV5;
    final String   availabilityV6;
    final KweUnitReader.UnitSpec mksUnit;
    
    /**
     * mks is kept by reference, so it is the same array the names spec filled. Example for the
     * epsilon rule: 1.0e-9 with a first unit factor of 0.001 gives 1.0e-12.
     */
    MagnitudeSpecWithUnits(String name, KweUnitReader.UnitSpec[] units, int[] mks, double epsilon, 
        String availabilityV5, String availabilityV6, KweUnitReader.UnitSpec mksUnitSpec) 
    {
      this.name = name;          
      this.units = units;
      this.mks = mks;
      // The epsilon is scaled by the first unit's factor only. Without a usable first unit it becomes
      // -1.
      if(units!=null && units.length>0 && units[0]!=null)
        this.epsilon = epsilon * units[0].factor;
      else this.epsilon = -1;
      this.availabilityV5 = availabilityV5;  
      this.availabilityV6 = availabilityV6;
      this.mksUnit = mksUnitSpec;
    }

    @Override String getName() {
      return name;
    }
    @Override KweUnitReader.UnitSpec[] getUnitSpecs() { return units; }
    @Override String[] getUnitNames() {
      throw new RuntimeException("getUnitNames forbidden");
    }
    @Override int[] getMKS() {
      return mks;
    }
    @Override double getEpsilon() {
      return epsilon;
    }
    @Override String getAliasOf() {
      return "";
    }
    @Override String getAvailabilityV5() {
      return availabilityV5;
    }
    @Override String getAvailabilityV6() {
      return availabilityV6;
    }
    @Override KweUnitReader.UnitSpec getMKSUnit() {
      return mksUnit;
    }
    @Override String getMKSUnitName() {
      throw new RuntimeException("getMKSUnitName forbidden");
    }
    
  }
  
  /**
   * Delegates everything except the name to base. getAliasOf reports base's name, and base may
   * itself be an alias.
   */
  static class MagnitudeSpecAliasOf extends MagnitudeSpec {
    final MagnitudeSpec base;
    final String name;
   
    MagnitudeSpecAliasOf(String name, MagnitudeSpec base) { 
     this.name = name; this.base = base;  
    }

    @Override String getName() {
      return name;
    }

    @Override String[] getUnitNames() {
      return base.getUnitNames();
    }
    @Override KweUnitReader.UnitSpec[] getUnitSpecs() {
      return base.getUnitSpecs();
    }

    @Override int[] getMKS() {
      return base.getMKS();
    }
    @Override double getEpsilon() {
      return base.getEpsilon();
    }
    @Override String getAliasOf() {
      return base.getName();
    }
    @Override String getAvailabilityV5() {
      return base.getAvailabilityV5();
    }
    @Override String getAvailabilityV6() {
      return base.getAvailabilityV6();
    }
    @Override KweUnitReader.UnitSpec getMKSUnit() {
      return base.getMKSUnit();
    }
    @Override String getMKSUnitName() {
      return base.getMKSUnitName();
    }
  }
 
  /**
   * Returns null if the stream cannot be opened. Any parse error is printed and stops reading. The
   * magnitudes completed before the bad line are still returned, and the trace file is still
   * written.
   */
  public static Map<String, MagnitudeSpec> read(URL url, List<KweUnit> listUnits)
  {
    BufferedReader data = null;
    try {
      data = new BufferedReader(new InputStreamReader(url.openStream()));
    }
    catch (Exception e) {
      return null;
    }
    
    /*  Initialisation traces  */
    List<MagnitudeSpec> listSpecs = null;
    File output_file = null;
    // A non-empty value turns on collecting the raw specs for the trace file.
    String outputPath = System.getenv("MAGNITUDE_RAW_FILE");
    if(outputPath!=null && !outputPath.equals(""))
      listSpecs = new ArrayList<MagnitudeSpec>();
    
    Map<String, MagnitudeSpec> result = new HashMap<String, KweMagnitudeReader.MagnitudeSpec>();
    
    MagnitudeSpecWithNames spec = null;
    List<String> ignoredUnits = Arrays.asList(KweUnitReader.UNSUPPORTED_UNITS);
    try {
      String line;
      while ( (line = data.readLine()) != null) {
        // Tabs become spaces and the line is trimmed, so indentation never affects which key
        // matches.
        line = line.replace('\t', ' ');
        line = line.trim();
        // Any line with a colon starts a new spec. The name is the line with colons turned into
        // spaces and trimmed, so "Length :" gives "Length". A block not closed by a blank line
        // before the next header is replaced and never added.
        int col = line.indexOf(':');
        if (col >= 0) {
          // La locutions est le premier mot
          spec = new MagnitudeSpecWithNames();
          spec.tmp_name_ = line.replace(':', ' ').trim();                                  
          continue;
        }
        if (line.startsWith("epsilon=")) {
          String str = line.substring("epsilon=".length());
          KweUnitReader.UnitSpec tmp = new KweUnitReader.UnitSpec();
          // Parsed with the known units. Only on success does the resulting factor replace the
          // epsilon.
          boolean b = KweUnitReader.evalNumber(str, tmp, listUnits);
          if(b) spec.tmp_epsilon_ = tmp.factor;
          continue;
        }
        if (line.startsWith("M=")) {
          // A non-integer value makes parseInt throw, which ends the whole parse.
          spec.tmp_mks_[0] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("K=")) {
          spec.tmp_mks_[1] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("S=")) {
          spec.tmp_mks_[2] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("A=")) {
          spec.tmp_mks_[3] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("T=")) {
          spec.tmp_mks_[4] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("C=")) {
          spec.tmp_mks_[5] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("O=")) {
          // candela
          spec.tmp_mks_[6] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("P=")) {
          // mole 
          spec.tmp_mks_[7] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("R=")) {
          // angle
          spec.tmp_mks_[8] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("E=")) {
          // contraintes
          spec.tmp_mks_[9] = Integer.parseInt(line.substring( 2));
          continue;
        }
        if (line.startsWith("units=")) {
          line = line.substring("units=".length());
          line = line.replace('[', ' ').replace(']', ' ');
          // Brackets are removed, the rest is split on commas, and each name is trimmed.
          // Unsupported unit names are dropped, so "[m, mm, x]", with x listed as unsupported,
          // gives {"m", "mm"}.
          String[] names = line.split(",");
          spec.tmp_units_ =   Arrays.asList(names)
                   .stream()
                   .map(x -> x.trim())
                   .filter(x -> !ignoredUnits.contains(x))
                   .toArray(String[]::new);
          continue;
        }
        if (line.startsWith("mksUnit=")) {
          line = line.substring("mksUnit=".length());
          spec.tmp_db_mksUnitName_ = line;
          continue;
        }
        if (line.startsWith("aliasOf=")) {
          line = line.substring("aliasOf=".length());
          spec.tmp_alias_of_ = line;
          continue;
        }
        if (line.startsWith("availabilityV5=")) {
          line = line.substring("availabilityV5=".length());
          spec.tmp_availabilityV5_ = line;
          continue;
        }
        if (line.startsWith("availabilityV6=")) {
          line = line.substring("availabilityV6=".length());
          spec.tmp_availabilityV6_ = line;
          continue;
        }
        
        // Fin de spécification de magnitude //
        if(line.length() == 0) {
          // A blank line closes the current block. Extra blank lines do nothing, because spec is
          // then null.
          if(spec==null)
            continue;
          if(listSpecs!=null) listSpecs.add(spec);
          addMagnitude(spec, result, listUnits);
          spec = null;
          continue;
        }
        // Any other line is rejected. The catch below stops parsing at that point.
        throw new Exception("Unknown magnitude: " + spec.tmp_name_ + " Line=" + line);
      }
      // A final block without a trailing blank line is still added.
      if(spec!=null) {
        if(listSpecs!=null) listSpecs.add(spec);
        addMagnitude(spec, result, listUnits);      
      } 
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        data.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    if(listSpecs!=null) {
      output_file = new File(outputPath);
      System.out.println("Output traces are located in : " + output_file.getAbsolutePath());
      try (FileWriter fw = new FileWriter(output_file);
           BufferedWriter outputTmp = new BufferedWriter(fw) ) {
           // Sorted by name so the trace file order does not depend on file order.
           listSpecs.sort((MagnitudeSpec m1, MagnitudeSpec m2) -> m1.getName().compareTo(m2.getName()));
           listSpecs.stream().forEach((x) -> x.print(outputTmp));
     } catch (IOException e) {
        e.printStackTrace();
     }
    }
    return result;
  }
  
  /**
   * Linear search returning the first unit whose name matches exactly, or null if none matches.
   */
  static KweUnitReader.UnitSpec findUnit(String unit, List<KweUnit> unitsList) {
    KweUnitReader.UnitSpec result = null;
    for (KweUnit u : unitsList)
      if (u.getName().equals(unit)) {
        result = u.getUnit();
        break;
      }
    return result;
  }

  /**
   * An alias is resolved through the map built so far, so its target must appear earlier in the
   * file. A same-name put replaces an earlier magnitude.
   */
  private static void addMagnitude(MagnitudeSpecWithNames spec, Map<String, MagnitudeSpec> result, List<KweUnit> listUnits)  throws Exception
  {
    if (!spec.tmp_alias_of_.equals("")) {
      MagnitudeSpec oldMagnitude = result.get(spec.tmp_alias_of_);
      if (oldMagnitude == null)
        throw new Exception("Alias of magnitude not found: " +  spec.tmp_alias_of_);
      result.put(spec.tmp_name_,  new MagnitudeSpecAliasOf( spec.tmp_name_,  oldMagnitude));
      return;
    }
    KweUnitReader.UnitSpec mksUnitSpec = null;
    // The explicit mksUnit name wins, otherwise the first unit is used. A failed lookup here
    // leaves null silently, unlike the unit list below.
    if(spec.tmp_db_mksUnitName_ != null && !spec.tmp_db_mksUnitName_.equals(""))
      mksUnitSpec = findUnit(spec.tmp_db_mksUnitName_, listUnits);    
    else if(spec.tmp_units_ !=null && spec.tmp_units_.length>0 )
      mksUnitSpec = findUnit(spec.tmp_units_[0], listUnits);    
    KweUnitReader.UnitSpec[] units = null;
    if (spec.tmp_units_ != null) {
      units = new KweUnitReader.UnitSpec[spec.tmp_units_.length];
      for(int i=0; i<spec.tmp_units_.length; i++) {
        units[i] = findUnit(spec.tmp_units_[i], listUnits);
        if (units[i] == null)
          throw new Exception("Unit <" + spec.tmp_units_[i] + "> not found");
      }
    }    
    MagnitudeSpecWithUnits magnitude = new MagnitudeSpecWithUnits(spec.tmp_name_, units, spec.tmp_mks_, 
        spec.tmp_epsilon_, spec.tmp_availabilityV5_, spec.tmp_availabilityV6_, mksUnitSpec);
    result.put(magnitude.name, magnitude);
    // A unit's mag is set only if still null, so a unit listed under several magnitudes belongs to
    // the first one added.
    if(units!=null)
      for(int i=0; i<units.length; i++) {
        if(units[i] != null && units[i].mag == null) 
          units[i].mag = magnitude;
      }
  }
}
