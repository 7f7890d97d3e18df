package com.lanvebex.knowledge_impls;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.Adler32;

/**
 * Defines the checksum which eases the detection of differences within files
 *
 */
public class KweCheckSum
{
   /**
    * Calculates the checksum for a given file and returns if it matches with
    * the two given values
    *
    * @param iFile target to get its checksum
    * @param iExpectedSize expected size of iFile
    * @param iExpectedCRC expected checksum of iFile
    * @return true iff iFile is complying with the two given parameters
    */
   public static boolean checkSum(File iFile, long iExpectedSize, long iExpectedCRC)
   {
      long checksum;
      long length;
      byte[] inData;
 
      // Any failure while reading returns false before size or checksum are compared.
      length = iFile.length();
      inData = new byte[(int)length];
      try (FileInputStream in = new FileInputStream(iFile))
      {
         in.read(inData);
      }
      catch(Exception iExp)
      {
         iExp.printStackTrace();
         return false;
      }
      // An empty file gives an Adler32 value of 1, so an expected checksum of 0 never matches.
      Adler32 adler = new Adler32();
      adler.update(inData, 0, inData.length);
      checksum = adler.getValue();

      // Both checks run and both mismatches are printed, instead of stopping at the first one.
      boolean result = true;
      if (length != iExpectedSize)
      {
         System.out.println("ERROR: length=" + length + " expected=" + iExpectedSize);
         result = false;
      }
      if (checksum != iExpectedCRC)
      {
         System.out.println("ERROR: checksum=" + checksum + " expected=" + iExpectedCRC);
         result = false;
      }

      return result;
   }
}
