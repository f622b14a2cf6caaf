/*
 * Static string helpers: join concatenates each item's string form with a separator between items,
 * and split cuts a string into fixed-length chunks.
 */
package net.belnetec.androidsdk.common;

import java.util.Collection;

public class StringHelper
{
	// Returns the string of objects joined with the separator ('item1,item2,item3...').
	public static <T> String join(String separator, Collection<T> c)
	{
		final StringBuilder sb = new StringBuilder();

		boolean first = true;
		for (T item : c) {
			if (!first)
				sb.append(separator);
			sb.append(item);
			first = false;
		}

		return sb.toString();
	}

	// Returns the array of splitted strings.
	public static String[] split(String str, int length)
	{
		if (str == null)
			throw new IllegalArgumentException("str is null");

		if (length <= 0)
			throw new IllegalArgumentException("length=="+length);

		// The chunk count rounds up: length 10 in chunks of 4 gives 3 chunks of 4, 4 and 2, and an
		// empty string gives none.
		final int n = (int)Math.ceil((float)str.length() / length);
		final String[] result = new String[n];

		for (int i = 0; i < n; ++i) {
			final int offset = i * length;
			result[i] = str.substring(offset, Math.min(str.length() - offset, length) + offset);
		}

		return result;
	}
}
