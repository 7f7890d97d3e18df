package com.lanvebex.EKLEngine.javagenerator;

import java.io.IOException;

/**
 * A tree node that can write itself as Java source.
 */
public interface Writable {
	void write(CodeWriter cw) throws IOException;
}
