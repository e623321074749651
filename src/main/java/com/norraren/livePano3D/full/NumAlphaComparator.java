package com.norraren.livePano3D.full;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name so that runs of digits compare as numbers ("pano2" before "pano10") and the
 * rest compares as text.
 */
class NumAlphaComparator implements Comparator<File> {

	public int compare(File a, File b) {
		String s = a.getName(), t = b.getName();
		int i = 0, j = 0;
		while (i < s.length() && j < t.length()) {
			int ei = runEnd(s, i), ej = runEnd(t, j);
			String x = s.substring(i, ei), y = t.substring(j, ej);
			int result;
			if (Character.isDigit(s.charAt(i)) && Character.isDigit(t.charAt(j))) {
				// leading zeros aside, the longer run of digits is the larger number
				String nx = x.replaceFirst("^0+(?=.)", ""), ny = y.replaceFirst("^0+(?=.)", "");
				result = nx.length() != ny.length() ? nx.length() - ny.length() : nx.compareTo(ny);
			} else {
				result = x.compareTo(y);
			}
			if (result != 0)
				return result;
			i = ei;
			j = ej;
		}
		return (s.length() - i) - (t.length() - j);
	}

	// end of the run of digits, or of other characters, that starts at from
	private static int runEnd(String s, int from) {
		boolean digits = Character.isDigit(s.charAt(from));
		int end = from + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits)
			end++;
		return end;
	}
}
