/*
 * Wraps one mutable String, so every holder of an instance sees its updates.
 */
package com.norraren.livePano3D.full;

class StringRef {
	public String value;
}
