package belviza.Utils;

import java.util.Arrays;
import java.util.List;

public class IOUtils {

	/**
	 * Removes every white space character: "Start Of Code-Block : ca001" gives
	 * "StartOfCode-Block:ca001".
	 */
	public static String stripSpaces(String text) {
		return text.replaceAll("\\s", "");
	}

	/**
	 * The lines of the text in order, without their line breaks.
	 */
	public static List<String> getLinesFromString(String text) {
		return Arrays.asList(text.split("\\r?\\n"));
	}
}
