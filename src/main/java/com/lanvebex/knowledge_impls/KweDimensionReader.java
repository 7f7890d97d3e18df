/*
 * Loads dimensions and their units from the database in two steps that must run in order. DB_Read
 * runs one list query and walks its text output line by line, building a MagnitudeWithNamesDB per
 * dimension and a KweUnit per unit of each ranked dimension, and returns both lists in a Result.
 * AddMagnitudes then sorts the dimensions by declaration rank and turns each into a MagnitudeSpec
 * keyed by name, resolving aliases against dimensions already added and unit names against the
 * KweUnit list. When the UNIT_RAW_FILE or MAGNITUDE_RAW_FILE environment variables are set, the
 * units or dimensions are also written as text to that file.
 */
package com.lanvebex.knowledge_impls;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;

///////////////////////////////////////////////////////////////////////
// class KweDimensionReader
///////////////////////////////////////////////////////////////////////
class KweDimensionReader{

		/**
		 * Parse state for one dimension: besides the inherited fields it holds the storage unit
		 * name and the declaration rank. Only dimensions that get a rank are kept in the result.
		 */
		private static class MagnitudeWithNamesDB extends KweMagnitudeReader.MagnitudeSpecWithNames
		{
			/**
			 * Empty means no storage unit was declared, and the unit order is then left as read.
			 */
			String storageUnit = "";

			/**
			 * Filled from the DeclarationRank property; AddMagnitudes calls get() on it, which
			 * works because a dimension joins the result list only when its rank line is parsed.
			 */
			Optional<Integer> declarationRank=Optional.empty();
			@Override
			void print(BufferedWriter out)
			{
				// Writes one line per dimension. The first unit (the storage unit after
				// reordering) stays first and the others are sorted alphabetically, so two dumps
				// of the same data give the same line. A null writer writes nothing.
				if (out==null)
					return;
				StringBuffer str = new StringBuffer();
				str.append("Name=");
				str.append(this.tmp_name_);
				str.append(" Epsilon=");
				str.append(this.tmp_epsilon_);
				str.append(" Units=");
				if (this.tmp_units_ != null) {
					if (this.tmp_units_.length > 0) {
						str.append(this.tmp_units_[0].toString()).append(';');
					}
					List<String> other_symbols = new ArrayList<String>();
					for (int i = 1; i < this.tmp_units_.length; i++) {
						other_symbols.add(this.tmp_units_[i]);
					}
					Collections.sort(other_symbols);
					for (int i = 0; i < other_symbols.size(); i++) {
						str.append(other_symbols.get(i)).append(';');
					}
				}
				str.append(" MKS=");
				for(int i=0;i<tmp_mks_.length;i++)
				{
					str.append(tmp_mks_[i]);
					str.append(';');
				}
				str.append(" AliasOf=");
				str.append(this.tmp_alias_of_);
				str.append(" AvailabilityV5=");
				str.append(this.tmp_availabilityV5_);
				str.append(" AvailabilityV6=");
				str.append(this.tmp_availabilityV6_);
				str.append(" MksUnit=");
				str.append(this.tmp_db_mksUnitName_);
			    // Write errors are printed and not passed on.
			    try {out.write(str.toString()); out.newLine();out.flush();} catch (IOException e) {e.printStackTrace();}
			}
		}


		/**
		 * Scientific-notation format with up to thirteen fraction digits for the unit dump. The
		 * cast assumes the default number instance is a DecimalFormat.
		 */
		private static NumberFormat getDumpNumberFormat(){
			final NumberFormat nf = DecimalFormat.getNumberInstance();
			((DecimalFormat) nf).applyPattern("#.#############E0");
			return nf;
		}

		// AddMagnitude
		private static void addMagnitude(final MagnitudeWithNamesDB DB_magnitude,Map<String,KweMagnitudeReader.MagnitudeSpec> magnitudes,List<KweUnit> allUnits)
		throws Exception
		{
			// An alias needs its master already in the map, which is why AddMagnitudes sorts by
			// rank first: the master must have a lower rank. A missing master throws and the alias
			// is skipped.
			if (!DB_magnitude.tmp_alias_of_.equals(""))
			{
				KweMagnitudeReader.MagnitudeSpec master = magnitudes.get(DB_magnitude.tmp_alias_of_);
				if (master == null)
				{
					throw new Exception("Alias of magnitude not found: " + DB_magnitude.tmp_alias_of_);
				}
				magnitudes.put(DB_magnitude.tmp_name_, new KweMagnitudeReader.MagnitudeSpecAliasOf(DB_magnitude.tmp_name_, master));
				return;
			}

			// An explicit MKSUnit property wins; otherwise the first unit (the storage unit once
			// reordered) is used. mksUnit stays null when there is neither.
			KweUnitReader.UnitSpec mksUnit = null;
			if(DB_magnitude.tmp_db_mksUnitName_!=null && !DB_magnitude.tmp_db_mksUnitName_.equals("")){
				mksUnit=KweMagnitudeReader.findUnit(DB_magnitude.tmp_db_mksUnitName_,allUnits);
			}
			else if(DB_magnitude.tmp_units_!=null && DB_magnitude.tmp_units_.length>0)
			{
				mksUnit=KweMagnitudeReader.findUnit(DB_magnitude.tmp_units_[0],allUnits);
			}
			
			// Traite les unites : on ne prend que le symbole
			// Enregistre un MagnitudeSpec dans un HashMap<String,MagnitudeSpec> magnitudes
			KweUnitReader.UnitSpec units[] = null;
			// Every unit name must resolve in allUnits, or the whole dimension is rejected before
			// it reaches the map. Any alias of it then fails too.
			if (DB_magnitude.tmp_units_ != null)
			{
				units = new KweUnitReader.UnitSpec[DB_magnitude.tmp_units_.length];
				for (int i = 0; i < DB_magnitude.tmp_units_.length; i++)
				{
					units[i]=KweMagnitudeReader.findUnit(DB_magnitude.tmp_units_[i],allUnits);
					if (units[i] == null)
					{
						throw new Exception("Unit <" +DB_magnitude.tmp_units_[i]+">"+ " not found");
					}
				}
			}
			KweMagnitudeReader.MagnitudeSpecWithUnits mag=
				//first unit symbol is the storage unit
				new KweMagnitudeReader.MagnitudeSpecWithUnits(DB_magnitude.tmp_name_,units,DB_magnitude.tmp_mks_,DB_magnitude.tmp_epsilon_,DB_magnitude.tmp_availabilityV5_,DB_magnitude.tmp_availabilityV6_,mksUnit);
			magnitudes.put(mag.name, (KweMagnitudeReader.MagnitudeSpec) mag);
			// Each unit points back to the first dimension that claims it. A later dimension
			// listing the same unit does not overwrite that link.
			if (units!=null)
			{
				for(int i=0;i<units.length;++i)
				{
					if(units[i]!=null)
						if(units[i].mag==null)
							units[i].mag=mag;
				}
			}
		}

		///////////////////////////////////////////////////////////////////////
		// AddMagnitudeAndUnits
		///////////////////////////////////////////////////////////////////////
		private static void AddMagnitudeAndUnits(KweDictionary.KweTenant tenant, MagnitudeWithNamesDB magnitude,List<String> units_symbols,HashMap<String,KweUnitReader.UnitSpec> map_of_units,List<String> unitsFound, List<KweUnit> allUnits)
		{
			
			// pour tous les units du Magnitude
			String[] units_symbols_array=new String[units_symbols.size()];
			// Copies the collected symbols so the shared list can be cleared for the next
			// dimension.
			units_symbols_array=units_symbols.toArray(units_symbols_array);
			
			// Tri des unites avec 'storage unit' eventuelle en tete de liste
			String storageUnit = magnitude.storageUnit;
			// Swaps the storage unit into slot 0: units [m, mm, km] with storage unit "km" become
			// [km, mm, m]. If the storage unit is not listed, the order is unchanged.
			if (storageUnit != null && !storageUnit.equals(""))
			{
				for (int j = 0; j < units_symbols_array.length; j++)
				{
					if (storageUnit.equals(units_symbols_array[j]))
					{
						if (j > 0)
						{
							units_symbols_array[j] = units_symbols_array[0];
							units_symbols_array[0] = storageUnit;
						}
						break;
					}
				}
			}
			magnitude.tmp_units_=units_symbols_array; 
			
			// Ajoute les units ayant un rang de declaration
			if (magnitude.declarationRank.isPresent()){
				//ajout des units du magnitude ayant un rang de declaration
				map_of_units.entrySet().stream()
				.filter(elt->!unitsFound.contains(elt.getKey()))
				.forEach(unitEntry->{
					// unitsFound spans all dimensions, so a unit name seen in an earlier ranked
					// dimension is not added twice. Units of dimensions without a rank never reach
					// allUnits. The map's iteration order decides the order in which new units are
					// appended.
					KweUnitReader.UnitSpec unit = unitEntry.getValue();
					allUnits.add(new KweUnit(tenant, unit));
					unitsFound.add(unitEntry.getKey());
				});

			}

		}

		///////////////////////////////////////////////////////////////////////
		// DB_Read
		///////////////////////////////////////////////////////////////////////
		static Result  DB_Read(KweDictionary.KweTenant tenant, Object myContext)
		{
			// Both lists are filled as the text is parsed and returned together in a Result.
			List<MagnitudeWithNamesDB> theMagnitudes = new ArrayList<MagnitudeWithNamesDB>();
			List<KweUnit> theUnits = new ArrayList<KweUnit>();
			Context context = (Context)myContext; 
			try
			{
				MQLCommand mql = new MQLCommand();
				final StringBuilder  command = new StringBuilder();
				// $1 to $7 are filled from args, so the command lists each dimension with its
				// name, properties, units and each unit's label, offset and multiplier.
				command.append("list $1 select $2 $3 $4 $5 $6 $7");
				String args[] = new String[] { "dimension",
											   "name",
											   "property",
											   "unit",
											   "unit.label",
											   "unit.offset",
											   "unit.multiplier" };
				mql.executeCommand(context, command.toString(), args); 
				String result = mql.getResult();	

				// On boucle "dimension" a "dimension"
				// Un "dimension" a plus d'un "unit" et quelques autres infos (mks, storageUnit...)
				String delim = "|\n";
				// Each character in delim splits tokens, so both '|' and newlines end a token, and
				// empty tokens are dropped.
				StringTokenizer st = new StringTokenizer(result, delim);

				MagnitudeWithNamesDB theCurrentMagnitude = null;
				List<String> theUnitsSymbols=new ArrayList<String>();
				HashMap<String,KweUnitReader.UnitSpec> map_of_units= new HashMap<>();
				ArrayList<String> unitsFound = new ArrayList<String>();

				while (st.hasMoreTokens())
				{
					String line = st.nextToken();
					// Tabs become spaces and the ends are trimmed, so the "key = value" matches
					// below work on normalized text.
					line = line.replace('\t', ' ').trim();
					
					// dimension
					int index = line.indexOf("name = ");
					// A "name = " line starts a new dimension and flushes the previous one. A
					// leading "DSDim_" is stripped, so "DSDim_Length" becomes "Length". Clearing
					// the map drops only its entries, not the UnitSpec objects already wrapped in
					// KweUnit.
					if (index >= 0)
					{
						String name = line.substring(index + "name = ".length());
						if(name.startsWith("DSDim_"))
							name=name.substring("DSDim_".length());
						if (theCurrentMagnitude != null)
						{
							AddMagnitudeAndUnits(tenant,theCurrentMagnitude,theUnitsSymbols,map_of_units,unitsFound,theUnits);
						}
						theCurrentMagnitude = new MagnitudeWithNamesDB();
						theCurrentMagnitude.tmp_name_ = name;
						theUnitsSymbols.clear();
						map_of_units.clear();
						continue;
					}

					// Dimension epsilon
					index = line.indexOf("property = Epsilon value ");
					// Property lines are applied to the current dimension, so they must follow its
					// "name = " line.
					if (index >= 0)
					{
						double epsilon = 1e-9;
						// The default is always overwritten. A parse error fails the whole read.
						epsilon = Double.parseDouble(line.substring(index + "property = Epsilon value ".length()));
						theCurrentMagnitude.tmp_epsilon_ = epsilon;
						continue;
					}

					// MKS unit et storage unit
					index = line.indexOf("property = MKSUnit value ");
					if (index >= 0)
					{
						theCurrentMagnitude.tmp_db_mksUnitName_ = line.substring(index + "property = MKSUnit value ".length());
						continue;
					}
					index = line.indexOf("property = IPML.StorageUnit value ");
					if (index >= 0)
					{
						theCurrentMagnitude.storageUnit = line.substring(index + "property = IPML.StorageUnit value ".length());
						continue;
					}

					// Rang
					index = line.indexOf("property = IPML.DeclarationRank value ");

					if (index >= 0)
					{
						// The dimension is added to the result only here, so one without a
						// DeclarationRank line is dropped. A non-numeric rank makes the whole read
						// return null.
						int rank = Integer.parseInt(line.substring(index + "property = IPML.DeclarationRank value ".length()));
						theCurrentMagnitude.declarationRank = Optional.of(rank);
						theMagnitudes.add(theCurrentMagnitude);
						continue;
					}
					

					// Récupération des valeurs des puissances 
					int[] theMKSpowers =null;
					index = line.indexOf("property = MKSFactors value ");
					if (index >= 0)
					{
						// Ten slots, each filled from a one-letter key at its position in
						// "MKSATCOPRE": "M=1,K=1,S=-2" gives [1,1,-2,0,0,0,0,0,0,0]. Pairs that
						// are malformed, have a longer key or an unknown letter are skipped. A
						// value that does not parse fails the whole read.
						theMKSpowers = new int [10];
						String factors = line.substring(index + "property = MKSFactors value ".length());
						
						String[] introtab = factors.split(",");


						//puis une boucle for chaque element correspond aux elements de la bdd sous la forme cle=valeur
						for( String str : introtab ){
							String[] pairkeyval = str.split("=");
							if(pairkeyval.length!=2) continue;
							String key= pairkeyval[0].trim();
							if(key.length()!=1) continue;

							final int indexOfTheKey = "MKSATCOPRE".indexOf(key);
							if (indexOfTheKey!=-1)
							{
								int val =  Integer.parseInt(pairkeyval[1]);
								theMKSpowers[indexOfTheKey] = val;
							}
						}
						theCurrentMagnitude.tmp_mks_=theMKSpowers;
						continue;
					}

					// Les multiples unites
					index = line.indexOf("unit = "); 
					if (index >= 0)
					{
						// Records the unit name in order and a fresh UnitSpec for it; label,
						// offset and multiplier lines fill that spec later.
						String unit = line.substring(index + "unit = ".length());
						theUnitsSymbols.add(unit);
						KweUnitReader.UnitSpec u = new KweUnitReader.UnitSpec();
						u.name = unit;
						map_of_units.put(unit, u);
						continue;
					}
					// Ajout des informations sur les 'units'
					for (int jLoop = 0; jLoop < theUnitsSymbols.size(); jLoop++)
					{
						String unit = theUnitsSymbols.get(jLoop);
						String tmp = "unit[" + unit + "].label = ";
						index = line.indexOf(tmp);
						if (index >= 0)
						{
							String value = line.substring(index + tmp.length()).trim();

							if (value.equals(""))
								break;
							map_of_units.get(unit).symbol = value;
							break;
						}
						tmp = "unit[" + unit + "].offset = ";
						index = line.indexOf(tmp);
						if (index >= 0)
						{
							String value = line.substring(index + tmp.length());
							map_of_units.get(unit).offset = Double.parseDouble(value);
							break;
						}
						tmp = "unit[" + unit + "].multiplier = ";
						index = line.indexOf(tmp);
						if (index >= 0)
						{
							String value = line.substring(index + tmp.length());
							map_of_units.get(unit).factor = Double.parseDouble(value);
							break;
						}
					}
				}
				// Le dernier
				if (theCurrentMagnitude != null)
				{
					// The last dimension has no following "name = " line, so it is flushed here.
					AddMagnitudeAndUnits(tenant, theCurrentMagnitude, theUnitsSymbols, map_of_units,unitsFound,theUnits);
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Optional dump of every loaded unit to the file named by UNIT_RAW_FILE.
			String unit_operation_raw_file = System.getenv("UNIT_RAW_FILE");
			if(unit_operation_raw_file!=null && !unit_operation_raw_file.equals("")){
				File out_file = new File(unit_operation_raw_file);
				System.out.println("Units Output traces are located in : " + out_file.getAbsolutePath());


				NumberFormat nf = getDumpNumberFormat();
				try (
						FileWriter fw = new FileWriter(out_file);
						BufferedWriter out = new BufferedWriter(fw);
			    ) {
					
					// Sorts the result's own unit list by name in place, so the returned order
					// changes when the dump is on.
					Collections.sort(theUnits, (a,b)->a.getName().compareTo(b.getName()));
					
					theUnits.stream().forEach((unit)
							-> unit.getUnit().print(out,nf));
				}
				catch (IOException e) {e.printStackTrace();}
			}
			
			return new Result(theMagnitudes,theUnits);
		}
		
// AddMagnitudes
static Map<String,KweMagnitudeReader.MagnitudeSpec> AddMagnitudes(Object cx, Result result)
	{
		// Builds the name-to-spec map from a DB_Read result; a dimension that fails is printed and
		// skipped while the rest go on.
		Map<String,KweMagnitudeReader.MagnitudeSpec> res= new HashMap<>();
	    
	    // learn dimensions
	    //  Affichage console pour analyse des donnees sur la query

	    Collections.sort(result._magnitudesList, (a,b)->a.declarationRank.get()-b.declarationRank.get());
	
	    // The list is sorted in place by ascending rank first, so ranks 3, 1, 2 are processed as
	    // 1, 2, 3 and alias masters come before their aliases.
	    result._magnitudesList.stream().forEach((magnitude)->{
			try {
				addMagnitude(magnitude,res,result._unitsList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	    // Optional dump of the dimensions, in rank order, to the file named by MAGNITUDE_RAW_FILE.
	    String magnitude_operation_raw_file = System.getenv("MAGNITUDE_RAW_FILE");
		if(magnitude_operation_raw_file!=null && !magnitude_operation_raw_file.equals("")){
			File out_file = new File(magnitude_operation_raw_file);
			System.out.println("Dimension Output traces are located in : " + out_file.getAbsolutePath());

			try (
					FileWriter fw = new FileWriter(out_file);
					BufferedWriter out = new BufferedWriter(fw);
		        ) {
				
				result._magnitudesList.stream().forEach((magnitude)
						-> magnitude.print(out));
			}
			catch (IOException e) {e.printStackTrace();}
		}
		
		return res;
	}
/**
 * Carries DB_Read's two lists to AddMagnitudes. The dimension list is reachable only inside this
 * class; other code gets the units through unitsList.
 */
static class Result
{

	private List<MagnitudeWithNamesDB> _magnitudesList;
	private List<KweUnit> _unitsList;

	Result(List<MagnitudeWithNamesDB> magnitudesList,List<KweUnit> unitsList){
		_magnitudesList=magnitudesList;
		_unitsList=unitsList;
	}

	List<KweUnit> unitsList(){
		return _unitsList;
	}
	
}

}
