/*
 * Checks NumAlphaComparator's order on mixed names by sorting File objects and comparing their
 * names.
 */
package com.norraren.livePano3D.full;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NumAlphaComparatorTest {

	private static List<String> sorted(String... names) {
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) files[i] = new File("/pano", names[i]);
		Arrays.sort(files, new NumAlphaComparator());
		String[] result = new String[files.length];
		for (int i = 0; i < files.length; i++) result[i] = files[i].getName();
		return Arrays.asList(result);
	}

	@Test
	public void digitsCompareAsNumbersAndTheRestAsText() {
		// "a9" comes before "a010" because "9" has fewer digits than "10". "a010" comes before
		// "a10b" because, with its leading zero dropped, the digits match and it has no text left.
		// "b2" precedes "b2.jpg", which has text left over.
		assertEquals(Arrays.asList("a9", "a010", "a10b", "a100", "b2", "b2.jpg"),
				sorted("b2.jpg", "a100", "b2", "a10b", "a010", "a9"));
	}
}
