package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;

/**
 * Utility class for processing CSV data.
 */
public class CsvUtilities {
	protected static boolean verbose = false;

	/**
	 * Converts a string containing CSV data to a list of strings. Uses single quote.
	 * @param data a string containing CSV data.
	 * @return a list of the elements of the CSV data.
	 */
	@Nonnull
	public static List<String> csvDataAsListWithSingleQuote(final String data) {
		return csvDataAsList(data, true, ',', '\'', '\n');
	}

	/**
	 * Converts a string containing CSV data to a list of strings.
	 * @param data a string containing CSV data.
	 * @param separator the separator character (usually just , or tab)
	 * @return a list of the elements of the CSV data.
	 */
	public static List<String> csvDataAsListWithSingleQuote(final String data, final char separator) {
		return csvDataAsList(data, true, separator, '\'', '\n');
	}

	public static List<String> csvDataAsListWithSingleQuote(final String data, final char separator, final boolean removeQuotes) {
		return csvDataAsList(data, removeQuotes, separator, '\'', '\n');
	}

	/**
	 * Converts a string containing CSV data to a list of strings. Supports embedded line breaks within an element but only
	 * if the element is surrounded with the quote character. Trailing line breaks of the data are ignored.
	 * Removes the quoting and trailing line breaks from each element if removeQuotes=true.
	 * @param data a string containing CSV data.
	 * @param removeQuotes true to remove the quote characters from all fields, false to return the data unchanged.
	 * @param delimiter the field separator character (usually just , or tab)
	 * @param quote the quote character
	 * @param eol the end of line character
	 * @return a list of the elements (fields) of the CSV data, doesn't include delimiters.
	 */
	public static List<String> csvDataAsList(String data, final boolean removeQuotes, final char delimiter, final char quote, final char eol) {
		List<String> list = new ArrayList<>();
		data = StringUtils.stripEnd(data, "\n");
		final int dataLength = data.length();
		int listElementStartIndex = 0;
		int delimiterStartIndex = 0;

		while (listElementStartIndex < dataLength) {
			int delimiterIndex = data.indexOf(delimiter, delimiterStartIndex);
			if (delimiterIndex < 0) {
				delimiterIndex = dataLength;
			}

			int countQuotes = 0;
			int eolStartIndex = listElementStartIndex;
			boolean isEol = false;
			boolean fieldBeginsWithQuote = data.charAt(listElementStartIndex) == quote;
			if (!fieldBeginsWithQuote) {
				for (int i = (listElementStartIndex + 1); data.charAt(i - 1) == ' ' && i < data.length(); i++) {
					fieldBeginsWithQuote = data.charAt(i) == quote;
				}
			}

			int eolIndex;
			while (eolStartIndex < dataLength) {
				eolIndex = data.indexOf(eol, eolStartIndex);
				if (eolIndex < 0) {
					eolIndex = dataLength;
				}
				if (eolIndex >= delimiterIndex) {
					if (fieldBeginsWithQuote) {
						countQuotes = delimiterIndex < dataLength ? getNumberOfQuotes(data, listElementStartIndex, delimiterIndex, quote) : 0;
					}
					break;
				} else {
					if (fieldBeginsWithQuote) {
						countQuotes = getNumberOfQuotes(data, listElementStartIndex, eolIndex, quote);
					}
					isEol = (countQuotes & 1) == 0;
					if (isEol) {
						delimiterIndex = eolIndex;
						break;
					}
					eolStartIndex = eolIndex + 1;
				}
			}

			if ((countQuotes & 1) == 0) {
				String value = data.substring(listElementStartIndex, delimiterIndex).trim();
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
					while (value.endsWith("\n")) {
						value = value.substring(0, value.length() - 1);
					}
				}

				if (isEol) {
					value += eol;
				}
				list.add(value);
				listElementStartIndex = delimiterIndex + 1;
				delimiterStartIndex = listElementStartIndex;
			} else {
				delimiterStartIndex = delimiterIndex + 1;
			}
		}

		return list;
	}

	public static List<String> csvDataAsListRegexDelimiter(final String data, final boolean removeQuotes, final String delimiterRegex, final char quote, final char eol) {
		List<String> list = new ArrayList<>();
		final int dataLength = data.length();
		int listElementStartIndex = 0;
		int delimiterStartIndex = 0;
		int delimiterEndIndex = 0;
		Pattern delimiterPattern = Pattern.compile(delimiterRegex);

		while (listElementStartIndex < dataLength) {
			Matcher matcher = delimiterPattern.matcher(data.substring(delimiterStartIndex));
			int delimiterIndex = matcher.find() ? delimiterStartIndex + matcher.start() : -1;
			if (delimiterIndex < 0) {
				delimiterIndex = dataLength;
				delimiterEndIndex = delimiterIndex;
			} else {
				delimiterEndIndex = delimiterStartIndex + (matcher.end() - 1);
			}

			int countQuotes = 0;
			int eolStartIndex = listElementStartIndex;
			boolean isEol = false;
			boolean fieldBeginsWithQuote = data.charAt(listElementStartIndex) == quote;
			if (!fieldBeginsWithQuote) {
				for (int i = (listElementStartIndex + 1); data.charAt(i - 1) == ' ' && i < data.length(); i++) {
					fieldBeginsWithQuote = data.charAt(i) == quote;
				}
			}

			int eolIndex;
			while (eolStartIndex < dataLength) {
				eolIndex = data.indexOf(eol, eolStartIndex);
				if (eolIndex < 0) {
					eolIndex = dataLength;
				}
				if (eolIndex >= delimiterIndex) {
					if (fieldBeginsWithQuote) {
						countQuotes = delimiterIndex < dataLength ? getNumberOfQuotes(data, listElementStartIndex, delimiterIndex, quote) : 0;
					}
					break;
				} else {
					if (fieldBeginsWithQuote) {
						countQuotes = getNumberOfQuotes(data, listElementStartIndex, eolIndex, quote);
					}
					isEol = (countQuotes & 1) == 0;
					if (isEol) {
						delimiterIndex = eolIndex;
						delimiterEndIndex = delimiterIndex;
						break;
					}
					eolStartIndex = eolIndex + 1;
				}
			}

			if ((countQuotes & 1) == 0) {
				String value = data.substring(listElementStartIndex, delimiterIndex).trim();
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
					while (value.endsWith("\n")) {
						value = value.substring(0, value.length() - 1);
					}
				}

				if (isEol) {
					value += eol;
				}
				list.add(value);
				listElementStartIndex = delimiterEndIndex + 1;
				delimiterStartIndex = listElementStartIndex;
			} else {
				delimiterStartIndex = delimiterEndIndex + 1;
			}
		}

		return list;
	}

	/**
	 * Returns the number of double-quote characters in the string starting at the first index
	 * through endIndex.
	 * @param data the string the search
	 * @param startIndex the index to begin at
	 * @param endIndex the index to end at
	 * @return the count of the number of double-quotes characters found
	 */
	protected static int getNumberOfDoubleQuotes(final String data, final int startIndex, final int endIndex) {
		return getNumberOfQuotes(data, startIndex, endIndex, '"');
	}

	protected static int getNumberOfQuotes(final String data, final int startIndex, final int endIndex, final char quote) {
		int countQuotes = 0;
		int quoteIndex = startIndex - 1;
		while (quoteIndex < endIndex) {
			quoteIndex = data.indexOf(quote, quoteIndex + 1);
			if (quoteIndex < 0 || quoteIndex > endIndex) {
				break;
			}
			countQuotes++;
		}

		return countQuotes;
	}

	/**
	 * Gets a single data element from a CSV list.
	 * @param data the data to extract the element from.
	 * @param quote the character to use for the quote character.
	 * @param eol the end of line character.
	 * @return Returns the data element. The trailing eol char will only be added if it was present in the input.
	 */
	public static String getCsvDataElement(final String data, final char quote, final char eol, final boolean removeQuotes) {
		boolean isEol = endsWithChar(data, eol);
		String stripped = data.trim();
		final int trimmedLength = stripped.length();
		if (removeQuotes) {
			stripped = CliUtils.stripQuotes(stripped, quote);
		}
		if (isEol) {
			stripped += eol;
		} else {
			int strippedLength = stripped.length();
			if (strippedLength != trimmedLength) {
				if (endsWithChar(stripped, eol)) {
					stripped = stripped.substring(0, strippedLength - 1) + " ";
				}
			}
		}

		return stripped;
	}

	/**
	 * Converts a string containing CSV data to a list of rows (which are also lists of strings).
	 * Only the first character of the delimiter is used.
	 * @param data a string containing CSV data.
	 * @param delimiter the delimiter for the CSV data.
	 * @param quote the quote character used in the CSV data.
	 * @param eol the end of line character that ends a row.
	 * @param removeQuotes true to return list with quote character removed, false to return list unchanged.
	 * @return Every item in the list is a row in the CSV data, with each row represented as a list of strings.
	 */
	public static List<List<String>> csvDataAsListOfRows(final String data, final String delimiter, final char quote, final char eol, final boolean removeQuotes) throws Exceptions.ClientException {
		List<String> values = csvDataAsList(data, false, delimiter.charAt(0), quote, '\n');
		return csvDataAsListOfRows(values, eol, quote, removeQuotes);
	}

	/**
	 * Converts a string containing CSV data to a list of rows (which are also lists of strings).
	 * Uses	comma delimiters and double quote. Removes quoting from elements.
	 * Example data:
	 *	col1,col2
	 *	val1,"This is a value,value"
	 * will be formatted to:
	 * 	[col1,col2]
	 * 	[val1,This is a value,value]
	 * @param data a string containing CSV data.
	 * @return Every item in the list is a row in the CSV data, with each row represented as a list of strings.
	 */
	public static List<List<String>> csvDataAsListOfRows(final String data) throws Exceptions.ClientException {
		return csvDataAsListOfRows(data, ',', '\n', '"', true);
	}

	/**
	 * Converts a string containing CSV data to a list of rows (which are also lists of strings).
	 * Example data:
	 *	col1,col2;
	 *	val1,"This is a value;value"
	 * will be formatted to:
	 * 	[col1,col2;]
	 * 	[val1,This is a value;value]
	 * @param data a string containing CSV data.
	 * @param delimiter the delimiter character for the CSV data.
	 * @param eol not used; rows always end at \n.
	 * @param quote the quote character used in the CSV data.
	 * @param removeQuotes true to return list with quote character removed, false to return list unchanged.
	 * @return Every item in the list is a row in the CSV data, with each row represented as a list of strings.
	 */
	public static List<List<String>> csvDataAsListOfRows(final String data, final char delimiter, final char eol, final char quote, final boolean removeQuotes) throws Exceptions.ClientException {
		List<String> values = csvDataAsList(data, false, delimiter, quote, '\n');
		return csvDataAsListOfRows(values, '\n', quote, removeQuotes);
	}

	/**
	 * Converts a string containing CSV data to a list of rows (which are also lists of strings).
	 * @param values the CSV values.
	 * @param eol the end of line character
	 * @param quote the quote character
	 * @param removeQuotes true to remove quotes from values
	 * @return Every item in the list is a row in the CSV data, with each row represented as a list of strings.
	 */
	public static List<List<String>> csvDataAsListOfRows(final List<String> values, final char eol, final char quote, final boolean removeQuotes) throws Exceptions.ClientException {
		final String eolString = String.valueOf(eol);
		List<List<String>> result = new ArrayList<>();
		List<String> list = new ArrayList<>();
		boolean addToRowList = true;
		for (String value : values) {
			if (addToRowList) {
				result.add(list);
				addToRowList = false;
			}
			if (value.endsWith(eolString)) {
				value = value.substring(0, value.length() - 1);
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
				}
				list.add(value);
				list = new ArrayList<>();
				addToRowList = true;
			} else {
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
				}
				list.add(value);
			}
		}

		return result;
	}

	/**
	 * Converts a list of rows to a list of maps. Each item in the list is a row
	 * that is represented as a map of values keyed on the column title which
	 * comes from the first (title) row.
	 *
	 * @param rowList the list of rows to convert
	 * @return Every item in the list is represented as a map.
	 */
	public static List<Map<String, String>> convertRowListToMapList(final List<List<String>> rowList) {
		List<Map<String, String>> mapList = new ArrayList<>();
		for (int i = 1; i < rowList.size(); i++) {
			Map<String, String> map = new LinkedHashMap<>();
			for (int j = 0; j < rowList.get(0).size(); j++) {
				if (j < rowList.get(i).size()) {
					map.put(rowList.get(0).get(j), rowList.get(i).get(j));
				}
			}
			mapList.add(map);
		}

		return mapList;
	}

	/**
	 * Only keeps certain columns of data.
	 * @param rows the list of rows to select for.
	 * @param selectColumns only these columns should be included in the output.
	 *                      Can be column names or numbers. Can also exclude columns by adding a "-" before the column name/number.
	 *                      Only one option (to include or exclude columns) is allowed, not both.
	 * @param parentClient if not null, then the column list is stored in the parent client. Only used when the rows
	 *                     contain column headers in the first row.
	 * @param append true to require columns to be specified by number rather than by name.
	 * @param dataIsQuoted value to indicate if the first row is quoted
	 * @return a new list of rows with only the specified columns.
	 * @throws Exceptions.ClientException if a column cannot be found.
	 */
	public static List<List<String>> selectColumns(final List<List<String>> rows, final String selectColumns, final AbstractClient parentClient, final boolean append, final boolean dataIsQuoted) throws Exceptions.ClientException {
		List<Integer> columnList = (parentClient != null) ? parentClient.getColumnSelectionList() : null;
		if (columnList == null) {
			columnList = getColumnIndexList(selectColumns, rows, append, dataIsQuoted);
			if (parentClient != null) {
				parentClient.setColumnSelectionList(columnList);
			}
		}

		List<List<String>> newRows = new ArrayList<>();
		if (columnList.size() > 0) {
			for (List<String> row : rows) {
				List<String> newRow = new ArrayList<>();
				for (Integer column : columnList) {
					if (column < row.size()) {
						newRow.add(row.get(column));
					} else {
						break;
					}
				}
				newRows.add(newRow);
			}
		}

		return newRows;
	}

	/**
	 * Returns rows of data where one of the columns matches a certain value.
	 * @param rows the list of rows to select for.
	 * @param append true to require columns to be specified by number rather than by name.
	 * @param selectMap the map for column names and values to match
	 * @param literal the value to indicate whether the values are to be interpreted literally (rather than as regex values)
	 * @param exact the value to indicate whether exact matches are required (all string must match exactly)
	 * @param negative true to return rows that don't match the criteria
	 * @return a new list of rows with only the rows where the value was found.
	 * @throws Exceptions.ClientException if a column cannot be found.
	 */
	public static List<List<String>> selectRows(final List<List<String>> rows, final boolean append, final Map<String, String> selectMap, final boolean literal, final boolean exact, final boolean negative) throws Exceptions.ClientException {
		List<List<String>> selectedRows = rows;
		if (selectedRows.size() > 0) {
			Map<String, Pattern> patternMap = new LinkedHashMap<>();
			for (String key : selectMap.keySet()) {
				patternMap.put(key, literal ? Pattern.compile(selectMap.get(key), Pattern.LITERAL) : Pattern.compile(selectMap.get(key)));
			}
			List<List<String>> newRows = new ArrayList<>();
			List<String> headerRow = selectedRows.get(0);
			boolean header = !append; // do not ignore the header row if "append" is specified
			boolean dataIsQuoted = selectedRows.get(0).get(0).startsWith("\"");

			for (List<String> row : selectedRows) {
				boolean include = true;
				if (!header) {
					for (String key : patternMap.keySet()) {
						int index = findColumnIndex(key, append, dataIsQuoted, headerRow);

						if (index < 0) {
							throw new Exceptions.ClientException("Column " + CliUtils.quoteString(key) + " not found in output list.");
						}
						String columnValue = CliUtils.stripQuotes(row.get(index), '"');

						Matcher matcher = patternMap.get(key).matcher(columnValue);
						boolean matches = exact && matcher.matches() || (!exact && matcher.find());
						if (matches) {
							if (negative) {
								include = false;
							}
						} else {
							if (!negative) {
								include = false;
							}
						}
						if (!include) {
							break;
						}
					}
				}
				if (include) {
					newRows.add(row);
				}
				header = false;
			}

			if (!append && newRows.size() == 1) {
				newRows.remove(0);
			}
			selectedRows = newRows;
		}

		return selectedRows;
	}

	/**
	 * Converts a list of rows to comma-separated lines of text.
	 * @param rows a list of lists of strings.
	 * @return a CSV formatted block of data.
	 */
	public static String rowsToString(final List<List<String>> rows) {
		StringBuilder builder = new StringBuilder();

		for (List<String> row : rows) {
			boolean first = true;
			for (String string : row) {
				if (!first) {
					builder.append(',');
				}
				first = false;
				builder.append(string);
			}
			builder.append('\n');
		}

		return builder.toString();
	}

	public static List<Integer> getColumnIndexList(final String selectColumns, final List<List<String>> rows, final boolean append, final boolean dataIsQuoted) throws Exceptions.ClientException {
		List<Integer> columnList = new ArrayList<>();
		if (rows.size() > 0) {
			List<String> columns = csvDataAsListWithSingleQuote(selectColumns);
			List<String> headerRow = rows.get(0);
			boolean doMinus = selectColumns.startsWith("-");
			if (doMinus) {
				// Add all the columns to be removed to the displayed list.
				// Then any columns that are specifically selected will be removed.
				for (int i = 0; i < headerRow.size(); i++) {
					columnList.add(i);
				}
			}
			for (String column : columns) {
				if (doMinus && column.startsWith("-")) {
					// Get the value using only column-selection information - leave out the minus sign.
					column = column.substring(1);
				}
				int index = findColumnIndex(column, append, dataIsQuoted, headerRow);

				if (index >= 0 && index < headerRow.size()) {
					if (doMinus) {
						columnList.remove((Integer) index);
					} else {
						columnList.add(index);
					}
				}
			}
		}

		return columnList;
	}

	public static int findColumnIndex(final String column, final boolean append, final boolean dataIsQuoted, final List<String> headerRow) throws Exceptions.ClientException {
		int index = -1;
		if (!CliUtils.isNumeric(column)) {
			if (append) {
				throw new Exceptions.ClientException("Columns must be specified by number when append is also specified. ACLI-185 has more details on this permanent restriction.");
			}
			final String compareColumn = dataIsQuoted ? CliUtils.quoteString(column, '\"', '\"') : column;
			for (int i = 0; i < headerRow.size(); i++) {
				if (headerRow.get(i).equalsIgnoreCase(compareColumn)) {
					index = i;
					break;
				}
			}
			if (index < 0) {
				for (int i = 0; i < headerRow.size(); i++) {
					if (headerRow.get(i).replaceAll("(\\r\\n)+", " ").replaceAll("[\\n\\r\\t]+", " ").equalsIgnoreCase(compareColumn)) {
						index = i;
						break;
					}
				}
			}
			if (index < 0) {
				for (int i = 0; i < headerRow.size(); i++) {
					if (headerRow.get(i).replaceAll(" ", "").equalsIgnoreCase(compareColumn)) {
						index = i;
						break;
					}
				}
			}
		} else {
			index = Integer.parseInt(column) - 1;
		}

		return index;
	}

	/**
	 * Converts a comma-separated string to a JSON array object.
	 * @param data the string to convert.
	 * @return the JSON array.
	 */
	public static JSONArray csvDataAsJsonArray(final String data) {
		JSONArray jsonArray = new JSONArray();
		List<String> list = csvDataAsListWithSingleQuote(data);
		for (String entry : list) {
			jsonArray.add(entry);
		}

		return jsonArray;
	}

	public static boolean endsWithChar(final String string, final char c) {
		return string != null && string.length() > 0 && string.charAt(string.length() - 1) == c;
	}

}
