/*
 * Checks that KweCheckSum.checkSum accepts a file only when both its byte length and its Adler-32
 * value match, and refuses a file that cannot be read.
 */
package com.lanvebex.knowledge_impls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KweCheckSumTest
{
	@Test
	void checkSumTellsSizeAndAdler32(@TempDir Path dir) throws Exception
	{
		byte[] data = "knowledge".getBytes(StandardCharsets.UTF_8);
		File file = Files.write(dir.resolve("f.bin"), data).toFile();
		Adler32 adler = new Adler32();
		adler.update(data);
		// The expected values come from the same bytes, so this call must pass; the next two calls
		// change the size or the checksum by one and must fail.
		assertTrue(KweCheckSum.checkSum(file, data.length, adler.getValue()));
		assertFalse(KweCheckSum.checkSum(file, data.length + 1, adler.getValue()));
		assertFalse(KweCheckSum.checkSum(file, data.length, adler.getValue() + 1));
		// A file that cannot be read is refused, even against an empty file's size and Adler-32.
		assertFalse(KweCheckSum.checkSum(dir.resolve("missing.bin").toFile(), 0, new Adler32().getValue()));
	}
}
