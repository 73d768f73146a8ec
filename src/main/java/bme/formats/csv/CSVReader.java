/*
 * Reads a CSV file or stream into CSVTransactions, one entry per record. fromCSV joins lines while
 * double quotes stay unpaired, so quoted values may span lines. It detects the column separator
 * from the first record after stripping a byte order mark. It reports percent progress to a
 * handler if one was set via setHandler. The read overloads wrap fromCSV, log I/O errors as events
 * and return null on failure.
 */
package bme.formats.csv;

import android.content.Context;

import bme.activity.dialogs.ProgressDialogHandler;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.utils.math.BZMath;
import bme.utils.strings.BZStringsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CSVReader {
	
	/**
	 * Candidate separators; the first one, ';', is the default when the first record contains none
	 * of them.
	 */
	private static String AVAILABLE_SEPARATORS = ";,|/\\";
	private ProgressDialogHandler mProgressHandler;
	
	public CSVTransactions read(Context context, File file, String encoding, boolean strictCurrencies){
		CSVTransactions csvTransactions = null;

		try {
			final InputStream fin = new FileInputStream(file);
			try {
				// The file length in bytes is the progress total, while progress counts
				// characters, so the percentage is approximate for multi-byte encodings.
				csvTransactions = fromCSV(context, fin, encoding, strictCurrencies, file.length());
			}
			finally {
				fin.close();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			Event.write(context, e);
		} 
		catch (IOException e) {
			e.printStackTrace();
			Event.write(context, e);
		}
		return csvTransactions;
	}

	public CSVTransactions read(Context context, InputStream inputStream, String encoding, boolean strictCurrencies){
		CSVTransactions csvTransactions = null;
		try {
			// available() only estimates the remaining bytes and may be 0, which keeps progress at
			// 0 percent. fromCSV closes its reader, which also closes this stream.
			csvTransactions = fromCSV(context, inputStream, encoding, strictCurrencies, inputStream.available());
		} 
		catch (IOException e) {
			e.printStackTrace();
			Event.write(context, e);
		} 
		return csvTransactions;
	}

	/**
	 * For each candidate character, adds to Separators how many times it occurs in firstLine.
	 */
	private void countCharacters(final String firstLine, HashMap<String, Integer> Separators){
		for (int iChar = 0; iChar < firstLine.length(); iChar++){
			String sChar = firstLine.substring(iChar, iChar + 1);
			if (AVAILABLE_SEPARATORS.contains(sChar)) {
				// найдено потенциальное значение для разделителя в строке
				if (Separators.get(sChar) == null){
					Separators.put(sChar, 1);
				}
				else {
					Separators.put(sChar, Separators.get(sChar) + 1);
				}
			}
		}
		
	}
	private String detectSeparator(String firstLine) throws IOException {
		HashMap<String, Integer> Separators = new HashMap<String, Integer>();
		
		countCharacters(firstLine, Separators);

		// The strict greater-than keeps the first maximum met, so ties fall to HashMap iteration
		// order. For example, a;b;c,d gives ';'=2 and ','=1, so ';' wins.
		String resultSeparator = AVAILABLE_SEPARATORS.substring(0, 1);
		int maxNumber = 0;
		for (Map.Entry<String, Integer> entry: Separators.entrySet()) {
			if (entry.getValue() > maxNumber){
				maxNumber = entry.getValue();
				resultSeparator = entry.getKey();
			}
		}
		return resultSeparator;
	}

	private String removeBOM(String line) {
		String result = null;
		// Only lines longer than one character have a leading U+FEFF stripped.
		if (line.length() > 1) { 
			if (line.substring(0, 1).equals("\uFEFF")){
				result = line.substring(1);
			}
		}
		return (result == null ? line : result);
	}

	public CSVTransactions fromCSV(final Context context, final InputStream fin, String encoding, boolean strictCurrencies, long fileSizeToRead) throws IOException {
		CSVTransactions udlInfo = new CSVTransactions();

		// encoding must be a charset name Java knows; otherwise InputStreamReader throws
		// UnsupportedEncodingException, which is an IOException.
		BufferedReader breader = new BufferedReader(new InputStreamReader(fin, encoding));
				
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		
		SimpleMoneyParser moneyParser = new SimpleMoneyParser(dbHelper, strictCurrencies, false, false);
		SimpleDateParser dateParser = new SimpleDateParser();

		udlInfo.setMoneyParser(moneyParser);
		udlInfo.setDateParser(dateParser);
		
        // The handler's maximum is set to 100, so the values sent below are percentages.
        if (mProgressHandler != null){
            mProgressHandler.obtainMessage(ProgressDialogHandler.PROGRESS_MAX, (Integer)100).sendToTarget();        	
        }

		long currentSize = 0;
		String columnsSeparartor = null;
		
		String line = breader.readLine();
		while (line != null) {
			// считаем количество двойных кавычек в строке
			int quotesCount = BZStringsUtil.getSymbolsCount(line, '"');
			
			// пока кавычки непарные, дочитываем значения (на несколько строк)
			while (!BZMath.isEven(quotesCount)) { 
				String secondLine = breader.readLine();
				// At end of input, an unpaired quote ends the record as read so far.
				if (secondLine == null){
					break;
				}
				
				// Joined lines keep a CRLF between them. For example, 1;"abc has one quote and the
				// next line def";2 has another, so the total is 2 and the two lines form one
				// record.
				line = line.concat("\r\n").concat(secondLine);
				quotesCount = quotesCount + BZStringsUtil.getSymbolsCount(secondLine, '"');
			}

            if (mProgressHandler != null){
    			// Adds 2 per record for the line break that readLine drops; joined records already
    			// hold their inner CRLFs.
    			currentSize = currentSize + line.length() + 2;
    			// A fileSizeToRead of 0 or less reports 0 percent.
    			int percentRead = fileSizeToRead > 0 ? (int)(100 * currentSize / fileSizeToRead) : 0; 
            	mProgressHandler.obtainMessage(ProgressDialogHandler.PROGRESS_VAL, (Integer)percentRead).sendToTarget();        	
            }
			
			if (columnsSeparartor == null){ // определяем разделитель из первой строки набора данных
				String firstLine = removeBOM(line);
				columnsSeparartor = detectSeparator(firstLine);
				udlInfo.setColumnsSeparartor(columnsSeparartor);
				// The stripped line replaces the original, so the stored first record has no BOM.
				line = firstLine;
			}
			udlInfo.add(line);
			line = breader.readLine();
		}
		
		// Closing the reader also closes fin.
		breader.close();		
		
		return udlInfo;
	}

	public void setHandler(ProgressDialogHandler mProgressHandler) {
		this.mProgressHandler = mProgressHandler;
	}

		
	
}
