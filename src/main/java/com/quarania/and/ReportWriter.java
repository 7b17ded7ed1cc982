/*
 * Declares an output sink for a textual report: plain text, key/value pairs, titles, sections,
 * notes, warnings and errors, plus several wide record and trade rows that carry strings, counts,
 * double amounts and single-character markers, and a flush call.
 */
package com.quarania.and;

public interface ReportWriter {
	
	public void flush();
	
	public void writeText( final String value );
	
	public void writeKeyValue( final String key, final String value );
	
	/**
	 * Takes three colour strings, then counts paired with double amounts, and finally one enabled
	 * flag.
	 */
	public void writeStatistics( final String currency, final String profitColor, final String lossColor, final String balanceColor, final int totalColumns, final int totalRows, final double totalValue, final int winColumn, final double winValue, final int lossColumn, final double lossValue, final int maxColumns, final double maxValue, final boolean enabled );
	
	/**
	 * One row: a value, number, label and style, then eleven double values, a column count and a
	 * rows string.
	 */
	public void writeRecord( final String value, final int number, final String label, final String style, final double balance, final double equity, final double report, final double currency, final double margin, final double value1, final double value2, final double value3, final double value4, final double value5, final double value6, final int columns, final String rows );
	
	/**
	 * The two writeTrade overloads differ only in the trailing int columns argument.
	 */
	public void writeTrade( final String value, final int number, final String label, final double balance, final double equity, final boolean col1, final char markerChar );
	
	public void writeTrade( final String value, final int number, final String label, final double balance, final double equity, final boolean col1, final char markerChar, final int columns );
	
	/**
	 * The widest row call, with 25 arguments that mix strings, counts, amounts, two chars and a
	 * final flag.
	 */
	public void writeFullTrade( final String col1, final int col2, final String marker, final int totalColumns, final String maxRows, final double currency, final double margin, final double winValue, final double lossValue, final int winColumn, final String winRows, final double winValue1, final double winValue2, final int lossColumn, final int shortColumn, final int longColumn, final int maxColumns, final String alertMessage, final char markerChar, final char col3, final String value, final double value1, final double value2, final double value3, final boolean flag );
	
	public void writeDetailedTrade( final String value, final int number, final String label, final int columns, final String rows, final double currency, final double margin, final double winValue, final double lossValue, final int winColumn, final char marker, final String message, final int totalColumns, final String col2, final char markerChar, final String col3, final double value1, final double value2, final boolean flag );
	
	/**
	 * Six double amounts followed by three boolean flags.
	 */
	public void writeSummary( final double currency, final double margin, final double winValue, final double lossValue, final double shortValue, final double shortMax, final boolean longValue, final boolean shortMax2, final boolean flag );
	
	public void writeTitle(final String title);
	
	public void writeSection(final String section);
	
	public void writeNote(final String note);
	
	public void writeWarning(final String warning);
	
	public void writeError(final String error);
	
}
