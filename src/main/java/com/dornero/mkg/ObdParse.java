/*
 * Turns the text an OBD-II adapter sends back into decoded results and hands them to an ObdUpdates
 * listener. parseInput must run first: it strips prompt and search noise, sorts the lines, and
 * splits them into typed tokens (via getToken) stored in parsedTokens. parseInterpret then reads
 * that list. It drops status replies, confirms connection commands by an OK token, and otherwise
 * picks the 11-bit CAN, 29-bit CAN or J1850 decoder from the first tokens. Those decoders walk the
 * list line by line and pass each line to the one-, two- or four-byte mode 01 decoders. Frames
 * split over several lines first have their continuation headers collapsed in place and are then
 * decoded as a mode 09 VIN. Helpers return the index of the next line, or -1 on a mismatch, and
 * each decoded result goes to the listener with the time given to parseInput.
 */
package com.dornero.mkg;

import android.util.Log;

import com.dornero.mkgintervallibrary.ObdResult;
import com.dornero.mkgintervallibrary.ObdResultPids;
import com.dornero.mkgintervallibrary.ObdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObdParse {
    	
		/**
		 * Runtime class name, used as the log tag for every Log.i call below.
		 */
		private final String TAG = this.getClass().getName();
		
		/**
		 * Exact, case-sensitive keyword table; getToken consults it only after its prefix and
		 * hex-pattern tests fail. "FULL" maps to WARNING, and both line-break characters map to
		 * NL.
		 */
		Map<String,ObdParseTokenList> parseMap = new HashMap<String,ObdParseTokenList>() {
			// The double-brace initializer makes an anonymous subclass of the serializable
			// HashMap, so it declares its own serialVersionUID.
			private static final long serialVersionUID = -933984732127314151L;
		{
			put("<DATA"			, ObdParseTokenList.LTDATA);
			put("<RX"			, ObdParseTokenList.LTRX);
			put("?"				, ObdParseTokenList.HUH);
			put("ACT"			, ObdParseTokenList.ACT);
			put("ALERT" 		, ObdParseTokenList.ALERT);
			put("AT"			, ObdParseTokenList.AT);
			put("BUFFER"		, ObdParseTokenList.BUFFER);
			put("BUS" 			, ObdParseTokenList.BUS);
			put("BUSY" 			, ObdParseTokenList.BUSY);
			put("CAN" 			, ObdParseTokenList.CAN);
			put("CONNECT"		, ObdParseTokenList.CONNECT);
			put("DATA"			, ObdParseTokenList.DATA);
			put("ERROR" 		, ObdParseTokenList.ERROR);
			put("FB" 			, ObdParseTokenList.FB);
			put("FULL"			, ObdParseTokenList.WARNING);
			put("LP"			, ObdParseTokenList.LP);
			put("LV"			, ObdParseTokenList.LV);
			put("NO"			, ObdParseTokenList.NO);
			put("OK"			, ObdParseTokenList.OK);
			put("RESET"			, ObdParseTokenList.RESET);
			put("STOPPED"		, ObdParseTokenList.STOPPED);
			put("TO" 			, ObdParseTokenList.TO);
			put("UNABLE" 		, ObdParseTokenList.UNABLE);
			put("\n" 			, ObdParseTokenList.NL);
			put("\r"			, ObdParseTokenList.NL);
			put(">" 			, ObdParseTokenList.GT);
		}};
		
    /*
     * ObdParseToken - container for parse token
     * Holds type, string of input and cooked value
     */
    class ObdParseToken {
		/**
		 * input keeps the raw text. value is an Integer for hex, error-code and sequence tokens
		 * and a String otherwise. getToken sets both for every token, which the debug loop in
		 * parseInterpret relies on when it calls toString on each value.
		 */
		private String input = null;
		private Object value = null;
		
    	/**
    	 * The kind decides how decoders read value: they cast value to Integer only after checking
    	 * for BYTE or ADDRESS.
    	 */
    	private ObdParseTokenList token;
    	
       ObdParseToken(ObdParseTokenList tokenType) {
    		token = tokenType;
    	}
    	
       ObdParseTokenList getToken() {
    		return token;
    	}
    	
       void setValue ( Object newValue ) {
    		value = newValue;
    	}
    	
       Object getValue () {
    		return value;
    	}
    	
     void setInput ( String text ) {
    	 input = text;
     }

     String getInput() {
    	 return input;
     }
    }
    
    /*
     * List of possible parse tokens
     */
    enum ObdParseTokenList 
    {
    	ACT,
    	/**
    	 * Three hex digits starting with 7, the 11-bit CAN header; "7E8" gives the value 0x7E8 =
    	 * 2024.
    	 */
    	ADDRESS,
    	ALERT,
    	AT,
    	BUFFER,
    	BUS,
    	BUSY,
    	/**
    	 * Exactly two hex digits, value 0 to 255.
    	 */
    	BYTE,
    	CAN,
    	CONNECT,
    	DATA,
    	ERROR,
    	ERRORW_CODE, // ERR94 == 0x94
    	FB,
    	GT,
    	HUH,
    	LP,
    	LTDATA,
    	LTRX,
    	LV,
    	NL,
    	NO,
    	OK,
    	/**
    	 * Any text that no other rule in getToken matches; value holds that text.
    	 */
    	PARSEERROR,
    	RESET,
    	/**
    	 * Any token that begins with the word, whatever follows it.
    	 */
    	SEARCHING,
    	/**
    	 * One decimal digit followed by a colon, such as "1:", with the digit as value.
    	 */
    	SEQNO,
    	/**
    	 * Three hex digits not starting with 7, such as "014", which gives 20.
    	 */
    	SIZE,
    	STOPPED,
    	TO,
    	UNABLE,
    	WARNING, // FULL warning of receiving buffer full
    }
    
    int position = 0;
    
    /**
     * Built fresh by each parseInput call. parseInterpret and its helpers read it and the collapse
     * helpers remove entries in place. It is null until parseInput has run, so parseInterpret
     * needs a prior parseInput.
     */
    private List<ObdParseToken> parsedTokens = null;
    
    /**
     * Reset to ERROR for each input and replaced by some decoders. The listener receives results
     * directly, not through this field.
     */
    private ObdResult obdResult = null;
    /**
     * Set by parseInput; every decoded result and the format error from parseInterpret are pushed
     * to it.
     */
    private ObdUpdates obdUpdate = null;
    /**
     * Time stamp passed along with every result reported for the current input.
     */
    private long inputTime = 0;
    
    /**
     * Only tokenizes: nothing is decoded or reported here. A reply such as "41 0D 32\r\n>" ends up
     * as the tokens BYTE 0x41, BYTE 0x0D, BYTE 0x32 and NL.
     */
    void parseInput (
    		String parseInput, 
    		long time, 
    		ObdUpdates updates) {
    	
    	inputTime = time;
    	obdUpdate = updates;
    	
    	/*
    	 * TOKENIZE
    	 */
    	// this is error until proven otherwise
    	obdResult = new ObdResult(ObdResultPids.ERROR);
    	
    	/*
    	 * Obliterate "SEARCHING" if present (ELM327)
    	 */
    	parseInput = parseInput.replaceFirst("SEARCHING...(\n|\r)", "");
    	/*
    	 * Obliterate trailing "> " if present. A single CR-LF should remain.
    	 */
    	parseInput = parseInput.replaceAll("(\r|\n)*> *$", "\n");
    	// Splits on single CR or LF characters, so a CR-LF pair leaves an empty string between the
    	// two lines. Java drops trailing empty strings but keeps inner ones, and the sort then
    	// moves them to the front.
    	String tokens[] = parseInput.split("(\n|\r)");
    	
    	/*
    	 * Multi-line input may arrive unordered, so sort the lines to re-order them
		 */
    	Arrays.sort(tokens);
    	// The sort is lexicographic. J1850 VIN rows like "48 6B 10 49 02 02 ..." therefore land
    	// after "48 6B 10 49 02 01 ...", because their header text is identical up to the row
    	// byte.
    	String reassembled = "";
    	for (String t : tokens) {
    		// Every line, empty ones included, is rejoined with a single LF, so any CR characters
    		// are already gone at this point.
    		reassembled = reassembled + t + "\n";
    		Log.i(TAG,"token: " + t);
    	}
    	
    	parseInput = reassembled;
    	
    	// Make space-separated tokens
		parseInput = parseInput.replace("\n", " \n ");
		parseInput = parseInput.replace("\r", " \r ");
		// Padding LF with spaces before splitting on runs of spaces makes each line end its own
		// "\n" token. That token becomes NL, which every decoder checks to find line boundaries.
		tokens = parseInput.split(" +");
		
		parsedTokens = new ArrayList<ObdParseToken>();
		
		for ( int i = 0; i < tokens.length; i++ ) {
			
			// The token order matches the text order of the sorted lines, so decoders can address
			// fields by fixed offsets from a line start.
			parsedTokens.add(getToken(tokens[i]));
		}
    }
    
    /**
     * Returns true only when a reply in the expected shape was decoded; expected mainly selects
     * the connection path. It works on the parsedTokens left by the last parseInput, and may
     * shorten that list through the collapse helpers.
     */
    boolean parseInterpret(ObdResult expected) {
    	
    	int base = 0;
    	String strDebug = "";
    	
    	Log.i(TAG,"interpret expected: " + expected.getResultPid().getDescription());
    	strDebug = "interpret():";
    	for ( ObdParseToken t : parsedTokens ) {
    		// Debug dump of every token as kind/raw text: value.
    		strDebug = strDebug + t.getToken().name() + "/" + t.getInput() + ": " + t.getValue().toString() + " ";
    	}
    	Log.i(TAG,strDebug);
    	
    	
    	 // First check for some return messages, and ignore if possible.
		if (parsedTokens.get(base).getToken() == ObdParseTokenList.SEARCHING &&
				parsedTokens.get(base+1).getToken() == ObdParseTokenList.NL) {
			// A leftover SEARCHING line is skipped by moving base past the word and its NL, so
			// every later check starts at the first real line.
			base += 2;
			Log.i(TAG,"skipping SEARCHING");
		}
		
		// status and error messages end the interpretation
		switch (parsedTokens.get(base).getToken()) {
		// If the first token is one of these status kinds, there is no data; the method returns
		// false without notifying the listener. Kinds not listed, such as OK, ERROR, BYTE or
		// ADDRESS, fall through to the checks below.
		case ACT:
			return (false);
			
		case BUFFER:
			return (false);
		case BUS:
			return (false);
		case CAN:
			return (false);
			
		case DATA:
			return (false);
			
		case ERRORW_CODE:
			return (false);
			
		case FB:
			return (false);
			
		case LP:
			return (false);
		case LTDATA:
			return (false);
		case LTRX:
			return (false);
		case LV:
			return (false);
		case NO:
			return (false);
		case STOPPED:
			return (false);
			
		case UNABLE:
			return (false);
			
		default:
			break;
		}
		
		
		/*
		 * ATZ, warm reset
		 */
		if (expected.getResultPid().getType() == ObdType.CONN) {
			// For connection commands, an OK token anywhere counts as success; getToken also turns
			// any token beginning with "ELM" into OK. The listener then receives expected itself
			// rather than a decoded value. Without a listener, or without OK, the result is false.
			Log.i(TAG,"Looking for OK in parsedTokens");
			for ( ObdParseToken p : parsedTokens ) {
				if (p.getToken().equals(ObdParseTokenList.OK) && obdUpdate != null) {
					obdUpdate.updateObdResult(expected, inputTime);
					return(true);
				}
			}
			return (false);
		}
		
		/*
		 * Single Messages
		 */
		switch (parsedTokens.get(base).getToken()) {
				
			// A three-hex header starting with 7 means 11-bit CAN.
			case ADDRESS:
	    		Log.i(TAG,"ADDRESS -> Can");
	    		return parseCan(base,expected);
	    		
			case BYTE:
				// J1850 lines start with a first byte of 0x41 or 0x48 followed by 0x6B, as in "48
				// 6B 10 41 0C ...".
				if(parsedTokens.get(base).getValue() instanceof Integer
						&& (((Integer)parsedTokens.get(base).getValue()).equals(0x41) || ((Integer)parsedTokens.get(base).getValue()).equals(0x48))
						&& parsedTokens.get(base+1).getValue() instanceof Integer
						&& ((Integer)parsedTokens.get(base+1).getValue()).equals(0x6B)) {
		    		Log.i(TAG,"BYTE -> J1850");
		    		return parseJ1850(base,expected);
				}
				// The 0x18 0xDA 0xF1 header marks a 29-bit CAN reply. The size test makes sure a
				// line beginning with 0x18 has at least six tokens before the header bytes are
				// read.
				if (parsedTokens.size() > base+5 && parsedTokens.get(base).getValue() instanceof Integer
						&& ((Integer)parsedTokens.get(base).getValue()).equals(0x18)
						&& ((Integer)parsedTokens.get(base+1).getValue()).equals(0xDA)
						&& ((Integer)parsedTokens.get(base+2).getValue()).equals(0xF1)) {
		    		Log.i(TAG,"BYTE -> Can 29");
		    		return parseCan29(base,expected);
				}
				break;
			default:
				break;
		}
		
		// if all else fails, nothing matches, error.
		obdResult = new ObdResult(ObdResultPids.ERROR);
		obdResult.setPidValue("parseInterpret: cannot determine format");
		obdUpdate.updateObdResult(obdResult, inputTime);
		return (false);
	}
    
    /**
     * Decodes consecutive J1850 lines starting at base, each with three header bytes, the mode-01
     * response and one checksum byte. Returns false on the first line it cannot place, and true
     * once fewer than eight tokens remain after base.
     */
    private boolean parseJ1850(int base,ObdResult expected) {
    	Log.i(TAG,"parseJ1850");
    	// Eight tokens is the shortest line that can be decoded: seven bytes plus an NL. A helper
    	// returning -1 also ends the loop through the base >= 0 test.
    	while (base >= 0 && base+5+2 < parsedTokens.size() ) {
	    	// compute message size
	    	int i = base+2;
	    	int sizeEnd = 0;
	    	// Counts the run of BYTE tokens from base+2, since the two bytes at base were already
	    	// checked by parseInterpret. sizeEnd ends up as the index just after the last byte of
	    	// the line.
	    	while (parsedTokens.get(i).getToken() == ObdParseTokenList.BYTE) {
	    		sizeEnd = i+1;
	    		i++;
	    	}
	    	// The line must be followed by some other token, normally its NL.
	    	if (sizeEnd >= parsedTokens.size()) {
	    		return false;
	    	}
	    	
	    	int tokens = sizeEnd - base;   		
	    	
	    	// ADDR PRIO-MODE-PID-DATA-CKSUM tokens
	    	switch (tokens) {
		    	case 7:			
		    		base = singleValueResponse(base+3,false,expected);	    		
		    		break;
		    	case 8:
		    		base = dualValueResponse(base+3,false,expected);	    			    		
		    		break;
		    	case 10:
		    		base = quadValueResponse(base+3,false,expected); 		
		    		break;
		    	case 11:
		    		// A VIN row is not decoded line by line: the collapse joins all rows and
		    		// returns the index after the VIN.
		    		base = J1850multilineCollapse(base,expected);
		    		break;
		    	default:
		    		return(false);
	    	}
	    	if (base < 0) {
	    		return(false);
	    	}
    	}
    	return (true);
    }

    /**
     * Joins J1850 VIN rows into one run of data in place, then decodes it with
     * multiLineResponse(base+3). Returns -1 if any row's header differs from the first row, or its
     * counter is out of order. The first six tokens must all be bytes: two address bytes, the ECU
     * byte, 49, 02 and the row counter.
     */
    private int J1850multilineCollapse(int base,ObdResult expected) {
    	Log.i(TAG,"J1850MultiLineCollapse");
    	/*
    	 * Look at static columns, they must match the beginning of the minimum set of lines
    	 */
    	ObdParseToken addr1 = parsedTokens.get(base+0);
    	ObdParseToken addr2 = parsedTokens.get(base+1);
    	ObdParseToken ecu =  parsedTokens.get(base+2);
    	ObdParseToken pid1 = parsedTokens.get(base+3);
    	ObdParseToken pid2 = parsedTokens.get(base+4);
    	ObdParseToken row = parsedTokens.get(base+5);
    	
    	int addr1val = 0, addr2val = 0, ecuval = 0, rowval = 0;
    	
    	if (addr1.getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	addr1val = (Integer)addr1.getValue();
    	
    	if (addr2.getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	addr2val = (Integer)addr2.getValue();
    	
    	if (ecu.getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	ecuval = (Integer)ecu.getValue();
    	
    	if (pid1.getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	if (pid2.getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	
    	if (row.getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	rowval = (Integer)row.getValue();
    	/*
    	 * Found the beginning of a good sequence
    	 * Now join the columns in the good sequence
    	 * Crunch anything that isn't the sequence
    	 */
    	
    	// remove the row counter
    	parsedTokens.remove(base+5);
    	
    	// drop zero bytes that follow it
    	while (((Integer)parsedTokens.get(base+5).getValue()).intValue() == 0) {
        	// The zero bytes after the first row counter are padding, so they are dropped and the
        	// first VIN character moves to base+5.
        	parsedTokens.remove(base+5);
    	}
    	// find next sequence and do the join
    	int i = 5;
    	// Trace: after the first row is trimmed, base+5 holds "31", base+6 its CRC and base+7 the
    	// NL. At i=7 both the CRC and the NL go, and i becomes 6, the start of the next row. That
    	// row's six header tokens are checked and removed, so its data follows "31" directly.
    	while (base+i < parsedTokens.size()) {
    		if (parsedTokens.get(base+i).getToken() == ObdParseTokenList.NL) {
	        	// remove the CRC in front of the NL, then the NL itself
	    		parsedTokens.remove(base+i-1);
	    		parsedTokens.remove(base+i-1);
	    		// step back to the start of the next line
	    		i = i  - 1;
	    		Log.i(TAG,"removed CRC and NL, tokens is " + i);
	    		// use 6 to account for size, etc.
	    		if (parsedTokens.size() <= base+i+6) {
	    			Log.i(TAG,"j1850 out of tokens");
	    			for (int j = 0; j < 19 && base+3+j < parsedTokens.size(); j++) {
	    				Log.i(TAG,"j1850 mlr token: " + parsedTokens.get(base+3+j).getInput());
	    			}
		    		return multiLineResponse(base+3,expected);
	    		}
	    		else {
		        	ObdParseToken naddr1 = parsedTokens.get(base+i+0);
		        	ObdParseToken naddr2 = parsedTokens.get(base+i+1);
		        	ObdParseToken necu =  parsedTokens.get(base+i+2);
		        	ObdParseToken npid1 = parsedTokens.get(base+i+3);
		        	ObdParseToken npid2 = parsedTokens.get(base+i+4);
		        	ObdParseToken nrow = parsedTokens.get(base+i+5);
		        	
		        	if (naddr1.getToken() != ObdParseTokenList.BYTE || 
		        			addr1val != ((Integer)naddr1.getValue()).intValue()) {
		        		Log.i(TAG,"naddr1 fail " + naddr1.getInput());
		        		return -1;
		        	}
		        	
		        	if (naddr2.getToken() != ObdParseTokenList.BYTE || 
		        			addr2val != ((Integer)naddr2.getValue()).intValue()) {
		        		Log.i(TAG,"naddr2 fail");
		        		return -1;
		        	}
		        	
		        	if (necu.getToken() != ObdParseTokenList.BYTE || 
		        			ecuval != ((Integer)necu.getValue()).intValue()) {
		        		Log.i(TAG,"necu fail");
		        		return -1;
		        	}
		        	
		        	if (npid1.getToken() != ObdParseTokenList.BYTE) {
		        		Log.i(TAG,"npid1 fail");
		        		return -1;
		        	}
		        	
		        	if (npid2.getToken() != ObdParseTokenList.BYTE) {
		        		Log.i(TAG,"npid2 fail");
		        		return -1;
		        	}
		        	
		        	if (nrow.getToken() != ObdParseTokenList.BYTE) {
		        		Log.i(TAG,"nrow fail not BYTE");
		        		return -1;
		        	}
		        	
		        	// Each row counter must be one more than the last. A counter that drops back
		        	// to 1 starts a new block, so only the rows joined so far are decoded.
		        	if (rowval+1 != ((Integer)nrow.getValue()).intValue()) {
		        		if (((Integer)nrow.getValue()).intValue() == 1) {
		        			Log.i(TAG,"j1850 next row of stuff");
		        			return multiLineResponse(base+3,expected);
		        		}
		        		else {
			        		Log.i(TAG,"nrow fail number");
			        		return -1;
		        		}		        		
		        	}
		        	rowval = rowval + 1;
		        	
		        	// Removes the matched address, ECU, 49, 02 and row tokens, leaving this row's
		        	// data right after the previous row's data.
		        	for (int k = 0; k < 6; k++) {
		        		parsedTokens.remove(base+i);
		        	}      	
	    		}
    		}
    		// After the removal, base+i is this row's first data byte, so moving on one token
    		// cannot skip an NL.
    		i++;
    	}
    	
    	// The list ran out without finding the closing NL of a row.
    	return (-1);
    }
    
    /**
     * Decodes 29-bit CAN lines laid out as 18 DA F1 <source> <size> data NL. The size byte sits at
     * base+4 and the data starts at base+5. It uses the same size rules as parseCan.
     */
    private boolean parseCan29(int base, ObdResult expected) {
    	Log.i(TAG,"parseCan " + base);
    	// Bounds the loop to ten passes, which also ends it if base does not move because the size
    	// slot is not a byte.
    	int limit = 10;
    	while (base >= 0 && base+5 < parsedTokens.size() && limit-- > 0 ) {
	    	Log.i(TAG,"parseCan29 while - base is " + base);
	    	if (parsedTokens.get(base+4).getToken() == ObdParseTokenList.BYTE
	    			&& parsedTokens.get(base+4).getValue() instanceof Integer) {
		    	int size = (Integer)parsedTokens.get(base+4).getValue();
		    	// Rejects a size that would reach past the end of the token list.
		    	if (size+base >= parsedTokens.size()) {
		    		Log.i(TAG, "parseCan29 - size is greater than number of elements " + size + " " + base + " " + parsedTokens.size());
		    		return(false);
		    	}
		    	Log.i(TAG,"parseCan29 responseSize is " + size);
		    	
		    	// The size counts the 41 and PID bytes, so 3, 4 and 6 carry one, two and four data
		    	// bytes. 16 is the 0x10 first-frame marker of a reply split over several frames.
		    	switch (size) {
		    	case 3:
		    		base = singleValueResponse(base+5,true,expected);	    		
		    		break;
		    	case 4:
		    		base = dualValueResponse(base+5,true,expected);	    			    		
		    		break;
		    	case 6:
		    		base = quadValueResponse(base+5,true,expected);
		    		break;
		    	case 16:
		    		base = can29MultiLineCollapse(base,expected);
		    		break;
		    	// Unrecognised sizes decode nothing, so the reply is refused.
		    	default:
		    		return(false);
		    	}
	    	}
	    	if (base < 0) {
	    		return(false);
	    	}
    	}
    	Log.i(TAG,"parseCan29 end while");
    	return (true);
    }
    
    /**
     * Decodes 11-bit CAN lines laid out as <address> <size> data NL, e.g. "7E8 03 41 05 7B \n",
     * which gives the single decoder base+2. Each helper returns the index of the next line, so
     * the loop walks one line per pass.
     */
    private boolean parseCan(int base, ObdResult expected) {
    	Log.i(TAG,"parseCan " + base);
    	// Ten passes at most, which also ends the loop if base does not advance.
    	int limit = 10;
    	while (base >= 0 && base+2 < parsedTokens.size() && limit-- > 0 ) {
	    	Log.i(TAG,"parseCan while - base is " + base);
	    	if (parsedTokens.get(base+1).getToken() == ObdParseTokenList.BYTE
	    			&& parsedTokens.get(base+1).getValue() instanceof Integer) {
		    	int size = (Integer)parsedTokens.get(base+1).getValue();
		    	if (size+base >= parsedTokens.size()) {
		    		Log.i(TAG, "parseCan - size is greater than number of elements " + size + " " + base + " " + parsedTokens.size());
		    		return(false);
		    	}
		    	Log.i(TAG,"parseCan responseSize is " + size);
		    	
		    	switch (size) {
		    	case 3:
		    		base = singleValueResponse(base+2,true,expected);	    		
		    		break;
		    	case 4:
		    		base = dualValueResponse(base+2,true,expected);	    			    		
		    		break;
		    	case 6:
		    		base = quadValueResponse(base+2,true,expected);
		    		break;
		    	case 16:
		    		base = canMultiLineCollapse(base,expected);
		    		break;
		    	default:
		    		return(false);
		    	}
	    	}
	    	if (base < 0) {
	    		return(false);
	    	}
    	}
    	Log.i(TAG,"parseCan end while");
    	return (true);
    }

    /**
     * Joins an 11-bit CAN multi-frame reply such as "7E8 10 14 49 02 01 ..." followed by "7E8 21
     * ..." lines. The continuation addresses and frame bytes are removed so the VIN bytes follow
     * 49 02 without gaps. Returns -1 if any continuation comes from a different address.
     */
    private int canMultiLineCollapse(int base,ObdResult expected) {
    	if (parsedTokens.get(base).getToken() != ObdParseTokenList.ADDRESS ||
    			parsedTokens.get(base+1).getToken() != ObdParseTokenList.BYTE) {
    		return (-1);
    	}
    	
    	// Drops the count byte that follows 49 02 (the 01 in the example), so the VIN characters
    	// start at base+5.
    	parsedTokens.remove(base+5);
    	
    	int address = ((Integer)parsedTokens.get(base).getValue()).intValue();
    	
    	// The first-frame length at base+2 counts the removed byte, so 0x14 = 20 becomes 19: 49,
    	// 02 and 17 VIN bytes.
    	int size = ((Integer)parsedTokens.get(base+2).getValue()).intValue() - 1;
    	
    	// now scan entire sequence. Every time we see an adress it must match. If address is bad, bail
    	Log.i(TAG,"size: "+ size + " " + parsedTokens.get(base+2).getInput());
    	
    	int i = 0;
    	// base+2 on is size. base+3 on is the data, or address, or NL
    	while (i < size && base+3+i < parsedTokens.size()) {   
    		if (parsedTokens.get(base+3+i).getToken() == ObdParseTokenList.NL) {
    			Log.i(TAG,"Removing: NL");
    			parsedTokens.remove(base+3+i);  // don't increment
    		}
    		else if (parsedTokens.get(base+3+i).getToken() == ObdParseTokenList.ADDRESS) { 	
    			if ((parsedTokens.get(base+3+i).getValue() instanceof Integer) 
    					&& ((Integer)parsedTokens.get(base+3+i).getValue()).intValue() != address) {
    				Log.i(TAG,"Address doesn't match. expected: " + address + " got " + parsedTokens.get(base+3+i).getValue());
    				return(-1);
    			}
    			Log.i(TAG,"Removing: "+ parsedTokens.get(base+3+i).getInput());
    			parsedTokens.remove(base+3+i);
    			Log.i(TAG,"Removing: "+ parsedTokens.get(base+3+i).getInput());
    			parsedTokens.remove(base+3+i);
    		}
    		else {
    			Log.i(TAG,"Keeping: "+ i + " " + parsedTokens.get(base+3+i).getInput());
    			i++;
    		}
    	}
    	// Debug dump of the joined data.
    	for (i=0; i < size && base+3+i < parsedTokens.size(); i++) {		
    		Log.i(TAG,"parsedTokens["+i+"]: " + parsedTokens.get(base+3+i).getValue());
    	}
    	
    	return(multiLineResponse(base+3,expected));
    }
    
    /**
     * Joins a 29-bit CAN multi-frame reply such as "18 DA F1 10 10 14 49 02 01 ...". It works like
     * the 11-bit version but uses five-byte continuation headers and checks the source byte at
     * base+3.
     */
    private int can29MultiLineCollapse(int base,ObdResult expected) {
    	if (parsedTokens.get(base).getToken() != ObdParseTokenList.BYTE ||
    			parsedTokens.get(base+1).getToken() != ObdParseTokenList.BYTE ||
    			parsedTokens.get(base+2).getToken() != ObdParseTokenList.BYTE ||
    			parsedTokens.get(base+3).getToken() != ObdParseTokenList.BYTE ) {
    		return (-1);
    	}
    	
    	// Drops the count byte after 49 02, so VIN data begins at base+8.
    	parsedTokens.remove(base+8);
    	
    	// The fourth header byte is the replying ECU, and every continuation must repeat it.
    	int address = ((Integer)parsedTokens.get(base+3).getValue()).intValue();
    	
    	// The first-frame length minus the removed count byte, e.g. 0x14 gives 19.
    	int size = ((Integer)parsedTokens.get(base+5).getValue()).intValue() - 1;
    	
    	// now scan entire sequence. Every time we see an adress it must match. If address is bad, bail
    	Log.i(TAG,"size: "+ size + " " + parsedTokens.get(base+5).getInput());
    	
    	int i = 0;
    	// base+5 is size. base+6 on is the data, or header, or NL
    	while (i < size && base+6+i < parsedTokens.size()) {   
    		if (parsedTokens.get(base+6+i).getToken() == ObdParseTokenList.NL) {
    			Log.i(TAG,"Removing: NL");
    			parsedTokens.remove(base+6+i);  // don't increment
    			// Matches the decimal values 24 and 218, which are the 0x18 0xDA header bytes, when
    			// a whole header follows; a reply that lost its last frame ends at this NL.
    			if (base+6+i+3 < parsedTokens.size() && (parsedTokens.get(base+6+i).getToken() == ObdParseTokenList.BYTE ) &&
    					(parsedTokens.get(base+6+i).getValue() instanceof Integer) &&
    					(parsedTokens.get(base+6+i).getValue().equals(24) &&
    					(parsedTokens.get(base+6+i+1).getValue().equals(218)))) {
    				if ((parsedTokens.get(base+6+i+3).getValue() instanceof Integer) 
	    					&& ((Integer)parsedTokens.get(base+6+i+3).getValue()).intValue() != address) {
	    				Log.i(TAG,"Address doesn't match. expected: " + address + " got " + parsedTokens.get(base+6+i+3).getValue());
	    				return(-1);
	    			}
	    			Log.i(TAG,"multi29 Removing: "+ parsedTokens.get(base+6+i).getInput());
	    			// Removes 18, DA, the target byte, the source byte and the frame sequence byte
	    			// of the continuation line.
	    			parsedTokens.remove(base+6+i);
	    			Log.i(TAG,"multi29 Removing: "+ parsedTokens.get(base+6+i).getInput());
	    			parsedTokens.remove(base+6+i);
	    			Log.i(TAG,"multi29 Removing dest: "+ parsedTokens.get(base+6+i).getInput());
	    			parsedTokens.remove(base+6+i);
	    			Log.i(TAG,"multi29 Removing src: "+ parsedTokens.get(base+6+i).getInput());
	    			parsedTokens.remove(base+6+i);
	    			Log.i(TAG,"multi29 Removing size: "+ parsedTokens.get(base+6+i).getInput());
	    			parsedTokens.remove(base+6+i);
	    			
    			}
    		}
    		else {
    			Log.i(TAG,"Keeping: "+ i + " " + parsedTokens.get(base+6+i).getInput());
    			i++;
    		}
    	}
    	for (i=0; i < size && base+6+i < parsedTokens.size(); i++) {		
    		Log.i(TAG,"parsedTokens["+i+"]: " + parsedTokens.get(base+6+i).getValue());
    	}
    	
    	return(multiLineResponse(base+6,expected));
    }
    
    /*
     * Parse four-byte response for PIDs 0x00, 0x01, 0x20 and 0x40
     */
    private int quadValueResponse(int base, boolean isCan, ObdResult expected) {
    	ObdResult or = null;
    	
    	/*
    	 * This is the counter for array index, not the number of legal elements consumed
    	 */
    	int base2 = 7;
    	
    	// CAN puts the NL right after the four data bytes, at base+6, while J1850 has a checksum
    	// first, which puts the NL at base+7.
    	if ((parsedTokens.size() > base+6 && parsedTokens.get(base+6).getToken() == ObdParseTokenList.NL) || 
    			parsedTokens.size() > base+7 && parsedTokens.get(base+7).getToken() == ObdParseTokenList.NL) {
			ObdParseToken sr = parsedTokens.get(base+0);
			ObdParseToken prid = parsedTokens.get(base+1);
			ObdParseToken vala = parsedTokens.get(base+2);
			ObdParseToken valb = parsedTokens.get(base+3);
			ObdParseToken valc = parsedTokens.get(base+4);
			ObdParseToken vald = parsedTokens.get(base+5);
			ObdParseToken nltok = parsedTokens.get(base+6);
	
			if (sr.getToken() ==  ObdParseTokenList.BYTE && sr.getValue().equals(0x41)) {
				if(prid.getToken() ==  ObdParseTokenList.BYTE) {
					// conditionally set the PID we are really interested in
					switch ((Integer)prid.getValue()) {
						// Only these PIDs carry four bytes; any other PID makes the line fail.
						case 0x00:
							or = new ObdResult(ObdResultPids.PID_SUPPORT0);
							Log.i(TAG,"01 00 pid recognized.");
							break;
						case 0x01:
							or = new ObdResult(ObdResultPids.PID_MILSTAT);
							break;
						case 0x20:
							or = new ObdResult(ObdResultPids.PID_SUPPORT1);
							break;
						case 0x40:
							or = new ObdResult(ObdResultPids.PID_SUPPORT2);
							break;
						default:
							return(-1);
					}
						
				}
				if (or != null && vala.getValue() instanceof Integer && valb.getValue() instanceof Integer 
						&& valc.getValue() instanceof Integer && vald.getValue() instanceof Integer) {
					// The bytes are read as longs so the combined value cannot go negative. For
					// example, BE 1F A8 13 gives 0xBE1FA813 = 3189745683.
					long a = ((Integer)vala.getValue()).intValue();
					long b = ((Integer)valb.getValue()).intValue();
					long c = ((Integer)valc.getValue()).intValue();
					long d = ((Integer)vald.getValue()).intValue();
					
					Long value = a;
					value = (value * 256) + b;
					value = (value * 256) + c;
					value = (value * 256) + d;
										
					or.setPidValue(value);
						
					// CAN needs the NL right after the data. J1850 only checks the token after the
					// checksum when more tokens follow, then steps past it.
					if (isCan == true) {
						if (nltok.getToken() != ObdParseTokenList.NL) {
							return (-1);
						}
					}
					else {
						if (parsedTokens.size() > base+base2+1) {
							if (parsedTokens.get(base+base2).getToken() != ObdParseTokenList.NL) {
								return (-1);
							}
							base2++; // for the NL
						}
					}
				}
				else {
					return (-1);
				}
			}
			else {
				return (-1);
			}
		}
		else {
			Log.i(TAG,"didn't find NL, found" + parsedTokens.get(base+6).getInput() + "/" + parsedTokens.get(base+7).getInput());
			return (-1);
		}
    	
    	Log.i(TAG,  "quad result value " + or.getResultPid() + " " + or.getPidValue());
		// Reported only after every check passes, so a failed line sends nothing to the listener.
		obdUpdate.updateObdResult(or, inputTime);
    	
    	Log.i(TAG,"quad returning base + offset: " + base + " + " + base2);
    	// The result is the start of the next line, or the trailing NL when this was the last
    	// line.
    	return(base+base2);
    }
    
    /*
     * Parse two-byte response: RPM, MAF, fuel status, commanded equivalence ratio
     */
    private int dualValueResponse(int base,boolean isCan, ObdResult expected) {
    	   	
    	/*
    	 * CAN requires a NL right after the data. J1850 has one more token before it.
    	 */
    	int base2 = 0;
    	// At least five tokens are needed from base: 41, PID, two data bytes, and the NL or
    	// checksum.
    	if (parsedTokens.size() >= base+5) {
			ObdParseToken sr = parsedTokens.get(base+0);
			ObdParseToken prid = parsedTokens.get(base+1);
			ObdParseToken vala = parsedTokens.get(base+2);
			ObdParseToken valb = parsedTokens.get(base+3);
			ObdParseToken nltok = parsedTokens.get(base+4);
	
			if (sr.getToken() ==  ObdParseTokenList.BYTE && sr.getValue().equals(0x41))  {
				if(prid.getToken() ==  ObdParseTokenList.BYTE) {
					ObdResult or = null;
					// conditionally set the PID we are really interested in
					if (prid.getValue().equals(ObdResultPids.PID_RPM.getPidIndex())) {
						Log.i(TAG,"RPM: "+vala.getInput()+" "+valb.getInput());
						or = new ObdResult(ObdResultPids.PID_RPM);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_MAF.getPidIndex())) {
						Log.i(TAG,"MAF: "+vala.getInput()+" "+valb.getInput());
						or = new ObdResult(ObdResultPids.PID_MAF);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_FUELSTATUS.getPidIndex())) {
						Log.i(TAG,"fuel status: "+vala.getInput()+" "+valb.getInput());
						or = new ObdResult(ObdResultPids.PID_FUELSTATUS);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_CMD_EQUIV_RATIO.getPidIndex())) {
						Log.i(TAG,"cmd equiv ratio: "+vala.getInput()+" "+valb.getInput());
						or = new ObdResult(ObdResultPids.PID_CMD_EQUIV_RATIO);
					}
					
					// must get the two return data bytes
					if(or != null && vala.getValue() instanceof Integer && valb.getValue() instanceof Integer) {	
						Integer valueA = (Integer)vala.getValue();
		 				Integer valueB = (Integer)valb.getValue();
	
						// The bytes are combined big-endian and stay raw, e.g. RPM bytes 1A F8
						// give 26 * 256 + 248 = 6904.
						long value = valueA.longValue();
						value = (value * 256) + valueB;
						
	
						or.setPidValue(value);
						
						if (isCan == true) {
							if (nltok.getToken() != ObdParseTokenList.NL) {
								return (-1);
							}
						}
						else {
							// For J1850, base+5 is the token after the checksum; it must be NL
							// when more tokens follow, and is then skipped.
							if (parsedTokens.size() > base+base2+5+1) {
								if (parsedTokens.get(base+base2+5).getToken() != ObdParseTokenList.NL) {
									return (-1);
								}
								base2++;
							}
						}
							
						obdUpdate.updateObdResult(or, inputTime);
						
						Log.i(TAG,"double returning base + offset: " + base + " + " + (5+base2));
						// The result is the index of the next line, which the caller's loop uses
						// as its new base.
						return(base+5+base2);
					}
					return (-1);
				// has to contain the PID
				} else {
					return (-1);
				}
				// has to start with 41
			} else {
				return (-1);
			}
		} else {
			return (-1);
		}
    }
    
    /*
     * Parse one-byte response: coolant temp, vehicle speed, intake temp, fuel trims,
     * manifold and ambient air pressure, ambient temp, throttle positions
     */
    private int singleValueResponse(int base, boolean isCan, ObdResult expected) {
    	
    	int base2 = 0;
    	// Four tokens are needed from base: 41, PID, one data byte, and the NL or checksum.
    	if (parsedTokens.size() >= base+4) {
			ObdParseToken sr = parsedTokens.get(base+0);
			ObdParseToken prid = parsedTokens.get(base+1);
			ObdParseToken vala = parsedTokens.get(base+2);
			ObdParseToken nltok = parsedTokens.get(base+3);
			
			Log.i(TAG,"singleValueResponse" + sr.getToken() + prid.getToken() + vala.getToken());
			if (sr.getToken() == ObdParseTokenList.BYTE && sr.getValue().equals(0x41))  {
				if(prid.getToken() ==  ObdParseTokenList.BYTE) {

					ObdResult or = null;
					// conditionally set the PID we are really interested in
					if (prid.getValue().equals(ObdResultPids.PID_COOLANT_TEMP.getPidIndex())) {
						Log.i(TAG,"Coolant Temp: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_COOLANT_TEMP);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_VEH_SPEED.getPidIndex())) {
						Log.i(TAG,"Veh Speed: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_VEH_SPEED);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_INTAKE_TEMP.getPidIndex())) {
						Log.i(TAG,"Intake Temp: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_INTAKE_TEMP);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_FUEL_TRIMB1.getPidIndex())) {
						Log.i(TAG,"Fuel Trim B1: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_FUEL_TRIMB1);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_FUEL_TRIMB2.getPidIndex())) {
						Log.i(TAG,"Fuel Trim B2: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_FUEL_TRIMB2);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_MANI_AIR_PRESS.getPidIndex())) {
						Log.i(TAG,"Veh Speed: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_MANI_AIR_PRESS);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_AMBIENT.getPidIndex())) {
						Log.i(TAG,"Ambient air temp: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_AMBIENT);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_THROTTLE.getPidIndex())) {
						Log.i(TAG,"Fuel Trim Bank 1: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_THROTTLE);
					}
					
					else if (prid.getValue().equals(ObdResultPids.PID_AMB_AIR_PRESS.getPidIndex())) {
						Log.i(TAG,"Ambient air pressure: "+vala.getInput() + " "+nltok.getInput());
						or = new ObdResult(ObdResultPids.PID_AMB_AIR_PRESS);
					}
					else if (prid.getValue().equals(ObdResultPids.PID_REL_THROTTLE.getPidIndex())) {
						Log.i(TAG,"Fuel Trim Bank 1: "+vala.getInput());
						or = new ObdResult(ObdResultPids.PID_REL_THROTTLE);
					}
					// intentional else, or ignore these
					else {
						Log.i(TAG,"single value response got error: " + prid.getValue());
					}
					
					// An unmatched PID leaves or null, so the method returns -1 after logging.
					if(or != null && vala.getValue() instanceof Integer) {	
						/*
						 * simple pids <= 0xFF
						 */
						Integer valueA = (Integer)vala.getValue();
						long value = valueA.longValue();
						or.setPidValue(value);
						
						// Only this decoder stores its result in the obdResult field.
						this.obdResult = or;
						
						if (isCan == true) {
							if (nltok.getToken() != ObdParseTokenList.NL) {
								return (-1);
							}
						}
						else {
							// For J1850, base+4 is the token after the checksum, checked and
							// skipped only when another line follows.
							if (parsedTokens.size() > base+base2+4+1) {
								if (parsedTokens.get(base+base2+4).getToken() != ObdParseTokenList.NL) {
									return (-1);
								}
								base2++;
							}
						}
							
						obdUpdate.updateObdResult(or, inputTime);
						
						Log.i(TAG,"single returning base + offset: " + base + " + " + (4+base2));
						// Returns the index of the next line, e.g. 2 + 4 = 6 for "7E8 03 41 05 7B
						// \n" decoded from base 2.
						return(base+4+base2);
					}
					return (-1);
				// has to contain the PID
				} else {
					return (-1);
				}
				// has to start with 41
			} else {
				return (-1);
			}
		} else {
			return (-1);
		}
    }
    
    /**
     * Decodes a joined mode 09 PID 02 run (49 02 then 17 data tokens) into a masked VIN string,
     * and returns base+19 or -1.
     */
    private int multiLineResponse(int base, ObdResult expected) {
    	
    	Log.i(TAG,"multiLineRespone");
    	
    	// first say we are an error until shown otherwise
    	ObdResult or = new ObdResult(ObdResultPids.ERROR);
    	// The field is preset to an ERROR result naming the first token, so a failed match leaves
    	// that description behind.
    	or.setPidValue("tok 0:" + parsedTokens.get(base+0).getToken().name() + " " + parsedTokens.get(base+0).getValue().toString());
    	this.obdResult = or;
    	
    	ObdParseToken sr = parsedTokens.get(base+0);
    	ObdParseToken prid = parsedTokens.get(base+1);
    	
		// mode 09 PID 02: VIN
		if (sr.getToken() == ObdParseTokenList.BYTE && sr.getValue().equals(0x49)
				&& prid.getToken() == ObdParseTokenList.BYTE && prid.getValue().equals(0x2)
				&& parsedTokens.size() >= base+19) {
			or = new ObdResult(ObdResultPids.PID_VIN);

			String vin = "";
			 // 17 bytes of vin
			 for (int i = 0; i < 17; i++) {
				 // Each Integer token becomes the character with that code; non-Integer tokens are
				 // skipped, so the string can be shorter than 17.
				 if (parsedTokens.get(base+2+i).getValue() instanceof Integer) {
					 int iVin = ((Integer)parsedTokens.get(base+2+i).getValue()).intValue();
					 vin = vin + Character.toString((char)iVin);
				 }
			 }
			 // mask the trailing characters of the vin
			 if (vin.charAt(2) == '9')
         	vin = vin.substring(0,14) + "QQQ";
       else
         	vin = vin.substring(0,11) + "QQQQQQ";
			 
       // First char 1-5: set position 8 to 0
       if ("12345".indexOf(vin.charAt(0)) >= 0) {
      	 // Trace: "2XYZ12345AB678901" has 'Y' as its third character, so it keeps 11 characters
      	 // plus six Q. Its leading '2' then sets index 8 to '0', giving "2XYZ12340ABQQQQQQ".
      	 StringBuilder oldVin = new StringBuilder(vin);
      	 oldVin.setCharAt(8,'0');
      	 vin = oldVin.toString();
       }
			 
								
			or.setPidValue(vin);
			obdUpdate.updateObdResult(or, inputTime);
			
			Log.i(TAG,"VIN returning base + offset: " + base + " + " + 19 + ". Vin is: " + vin);
			// Skips the 49 02 pair and the 17 VIN tokens.
			return(base+19);
    	} else {
    		return (-1);
    	}  			    			
    }
    
    /**
     * Classifies one whitespace-free token. The order of tests matters: prefixes come first, then
     * an ADDRESS test that takes "7xx" before the general three-hex SIZE test, then bytes, error
     * codes, sequence numbers and keywords.
     */
    ObdParseToken getToken(String tokenArg) {
    	ObdParseToken parseToken = null;
    			
    	if (tokenArg.startsWith("SEARCHING")) {
    		parseToken = new ObdParseToken(ObdParseTokenList.SEARCHING);
    		parseToken.setValue(new String(tokenArg));
    		parseToken.setInput(new String(tokenArg));
    	}
    	else if (tokenArg.startsWith("ELM")) {
    		parseToken = new ObdParseToken(ObdParseTokenList.OK);
    		parseToken.setValue(new String(tokenArg));
    		parseToken.setInput(new String(tokenArg));
    	}
    	else if (tokenArg.matches("7[0-9A-Fa-f]{2}")) {
    		parseToken = new ObdParseToken(ObdParseTokenList.ADDRESS);
    		parseToken.setValue(new Integer(Integer.parseInt(tokenArg,16)));
    		parseToken.setInput(new String(tokenArg));
    	}
    	else if (tokenArg.matches("[0-9A-Fa-f]{3}")) {
    		parseToken = new ObdParseToken(ObdParseTokenList.SIZE);
    		parseToken.setValue(new Integer(Integer.parseInt(tokenArg,16)));
    		parseToken.setInput(new String(tokenArg));
    	}
    	else if (tokenArg.matches("[0-9A-Fa-f]{2}")) {
    		parseToken = new ObdParseToken(ObdParseTokenList.BYTE);
    		parseToken.setValue(new Integer(Integer.parseInt(tokenArg,16)));
    		parseToken.setInput(new String(tokenArg));
    	}
    	else if (tokenArg.matches("ERR[0-9A-Fa-f]{2}")) {
    		parseToken = new ObdParseToken(ObdParseTokenList.ERRORW_CODE);
    		// Only the two hex digits after "ERR" are parsed, so "ERR94" gives 0x94 = 148.
    		parseToken.setValue(new Integer(Integer.parseInt(tokenArg.substring("ERR".length(), "ERR".length()+2),16)));
    		parseToken.setInput(new String(tokenArg));
    	}
    	else if (tokenArg.matches("[0-9]:"))
    	{
    		// specify as significant token rather than ignore
    		parseToken = new ObdParseToken(ObdParseTokenList.SEQNO);
    		// The digit before the colon is parsed as decimal.
    		parseToken.setValue(new Integer(Integer.parseInt(tokenArg.substring(0,tokenArg.indexOf(':')))));
    		parseToken.setInput(new String(tokenArg));
    	}
    	// fixed keywords
    	else if (parseMap.containsKey(tokenArg)) {
    		// A keyword hit stores the token text itself as the value.
    		parseToken = new ObdParseToken(parseMap.get(tokenArg));
    		parseToken.setValue(new String(tokenArg));
    		parseToken.setInput(new String(tokenArg));
    	}
    	// else parser error
    	else  {
    		// Anything unmatched, including an empty string, becomes PARSEERROR rather than being
    		// dropped, so token positions stay aligned with the text.
    		parseToken = new ObdParseToken(ObdParseTokenList.PARSEERROR);
    		parseToken.setValue(new String(tokenArg));
    		parseToken.setInput(new String(tokenArg));
    	}
    
    	return(parseToken);
    }
    	
}
