/*
 * Abstract base for sample compressors; a subclass maps one 16-bit sample to an int code.
 */
package com.drarano.framework.protocol.codec;

abstract class Compressor {

	protected abstract int compress(short inputSample);

}
