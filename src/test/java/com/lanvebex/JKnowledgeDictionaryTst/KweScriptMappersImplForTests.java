/*
 * Two script mappers for tests. One looks up script bodies in a shared map filled by put; the
 * other reads a file as UTF-8. Each wraps its result in a KweScriptImpl that holds either a
 * volatile body or an error text, so a missing script comes back as a value rather than an
 * exception.
 */
package com.lanvebex.JKnowledgeDictionaryTst;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lanvebex.knowledge_impls.KweBodyVolatile;
import com.lanvebex.knowledge_impls.KweScriptImpl;
import com.lanvebex.knowledge_impls.KweScriptMappers;
import com.lanvebex.knowledge_impls.KweUtils;
import com.lanvebex.knowledge_itfs.IKweExecutionManager;

/**
 * The test script mappers KweConfiguration binds by name: "$Mem/name" gives a script put in memory
 * by a test, "$TestOnly/path" the content of a file.
 */
public class KweScriptMappersImplForTests {
	/**
	 * Concurrent, so tests on several threads can put and read scripts; a later put under the same
	 * name replaces the body.
	 */
	private static final Map<String, String> _scripts = new ConcurrentHashMap<>();

	public static void put(String name, String body) {
		_scripts.put(name, body);
	}

	public static class KweVolatileScriptMapper implements KweScriptMappers.Memory {
		@Override
		public IKweExecutionManager.IKweScript getScriptFromParameter(String opening, String name) {
			// A name never put gives null here, which becomes the left error value instead of a
			// body.
			String body = _scripts.get(name);
			return new KweScriptImpl(opening, prefix + name, body == null
					? KweUtils.Either.m.left("No script in memory: " + name)
					: KweUtils.Either.m.right(new KweBodyVolatile(name, body)));
		}
	}

	public static class KweFileScriptMapper implements KweScriptMappers.File {
		@Override
		public IKweExecutionManager.IKweScript getScriptFromParameter(String opening, String path) {
			// Any failure reading the file, such as a bad path or an IO error, becomes a left
			// error value rather than a thrown exception.
			try {
				String body = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
				return new KweScriptImpl(opening, prefix + path, KweUtils.Either.m.right(new KweBodyVolatile(path, body)));
			} catch (Exception e) {
				return new KweScriptImpl(opening, prefix + path, KweUtils.Either.m.left("No script file: " + path));
			}
		}
	}
}
