/*
 * Prints a WBXML document as a trace through the ISync tracer: each byte appears as two hex digits
 * on one line, with its decoded meaning on the line beneath, indented by nesting depth. Bytes come
 * either from a byte array (binaryDump set, read from din) or from text of whitespace-separated
 * hex tokens (tok), and getTok hides which source is used. dump reads the header and the optional
 * string table, then recurses through elements in dumpBody. All state is static, including
 * buffers, indent, code page and stream, so one dump runs at a time, and jcISync must be set
 * before any output.
 */
package com.ibm.mobileservices.util;

import com.ibm.mobileservices.isync.JavaCommonISync;
import com.ibm.mobileservices.isync.MDSPSymbols;
import com.ibm.mobileservices.isync.debug.MDSPSymDebug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class WBXMLProtoDump {
	static DataInputStream din;

	static StringTokenizer tok;

	static PrintStream ps;

	static String tokBuf = "";

	static String decodeBuf = "";

	static int indent;

	static boolean binaryDump;

	static boolean cntTextBytes;

	static int cp;

	static JavaCommonISync jcISync;

	public static void dumpBinaryBA(byte[] data, int codepage, JavaCommonISync jc)
			throws IOException {
		// indent, jcISync and cp are reset on every call, so each dump starts at column zero with
		// the caller's code page.
		indent = 0;
		jcISync = jc;
		cp = codepage;
		if (data == null || jcISync == null) {
			return;
		}
		ByteArrayInputStream bain = new ByteArrayInputStream(data);
		din = new DataInputStream(bain);
		try {
			// binaryDump makes getTok read signed bytes from din instead of parsing hex text
			// tokens.
			binaryDump = true;
			dump();
		} catch (Exception e) {
			// What was decoded before the failure is printed, so the next dump starts clean.
			flushBufs();
			jcISync.traceln("dumpBinaryBA", "failed " + e.toString());
		}
	}

	private static void dumpBinaryFile(int avail, String filename)
			throws IOException {
		FileInputStream fis = new FileInputStream(filename);
		byte[] data = new byte[avail];
		fis.read(data, 0, data.length);
		ByteArrayInputStream bain = new ByteArrayInputStream(data);
		din = new DataInputStream(bain);
		ps = new PrintStream(System.out);
		dump();
		try {
			fis.close();
		} catch (IOException ioe) {
			// ignore
		}
	}

	private static void cntTraceFile(int avail, String filename)
			throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		char[] data = new char[avail];
		reader.read(data, 0, data.length);
		String fileData = new String(data);
		ps = new PrintStream(System.out);
		int cnt;
		// Each whitespace-separated token in a hex trace stands for one byte, so the token count
		// is the byte total.
		tok = new StringTokenizer(fileData, " \n\r\t");
		traceln("\n============================== BEGIN  TRACE ==========================");
		cnt = 0;
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();
			traceln(" tok is " + s);
			cnt++;
		}
		traceln("\n# of bytes : " + cnt);
		traceln("\n============================== END OF TRACE ==========================");
		
		try {
			reader.close();
		} catch (IOException ioe) {
		}
	}
	private static void dumpTraceFile(int avail, String filename)
			throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		char[] data = new char[avail];
		reader.read(data, 0, data.length);
		String fileData = new String(data);
		ps = new PrintStream(System.out);
		tok = new StringTokenizer(fileData, " \n\r\t");
		try {
			// dump runs again on the same tokenizer so several traces joined in one file print one
			// after another; the loop ends only when an IOException is thrown, normally from
			// getTok at the end of the tokens.
			while (true) {
				traceln("\n============================== BEGIN  TRACE ==========================");
				dump();
				traceln("\n============================== END OF TRACE ==========================");
			}
		}catch(IOException ioe) {
			// end of data - ignore
		}
		try {
			reader.close();
		} catch (IOException ioe) {
		}
	}

	public static void dump() throws IOException {
		dumpHeader();
		flushBufs();

	}
	private static void dumpHeader() throws IOException {
		// doc.header
		// version, filler byte, then lang and string table size as multibyte ints
		int wbxmlver = getTok();
		// The version byte is appended as the minor number, e.g. 0x03 prints "XMLVER 1.3".
		writeDecodeBuf("XMLVER 1." + wbxmlver);
		getTok();
		writeDecodeBuf("filler");

		int lang = getWbInt32();
		writeDecodeBuf("lang: " + lang);

		int strTabSize = getWbInt32();
		writeDecodeBuf("strtabSz:" + strTabSize);

		if (strTabSize > 0) {
			// TODO tokens for String table
			dumpStringTable(strTabSize);
		} else {
			flushBufs();
		}

		// process all elements
		dumpBody(0, 9999);
	}

	private static void dumpStringTable(int strTabSize) throws IOException {
		flushBufs();
		traceln("STRING TABLE length " + strTabSize);
		incrIndent();
		// Each string-table byte is shown as a character, with zero bytes shown as \0 where
		// strings end.
		while (strTabSize-- > 0) {
			readChar();
		}

		flushBufs();
		decrIndent();
	}

	private static void dumpBody(int level, int tag) throws IOException {
		boolean hasAttrs = false;
		boolean hasEntities = false;
	
		int tok;
		if(tag == 9999){
			tag = getTok();
		}
	
		// Bit 0x80 says attributes follow, bit 0x40 says content follows, and the low six bits are
		// the tag id; e.g. 0xC5 has both, with id 5.
		hasAttrs = ( (tag & 0x80) != 0 );
		hasEntities = ( (tag & 0x40) != 0);
	
		int savetag = tag;
		tag = tag & 0x3F;	
		String tagStr = lookupTag(tag);
		writeDecodeBuf(tagStr);
	
		// process attributes
		if (hasAttrs) {
			flushBufs();  // display values bytes before attr table
			incrIndent();
		} 
		// Attributes are name/value token pairs read until END, and each value goes through
		// readValue.
		while (hasAttrs && ((tok = getTok()) != MDSPSymbols.END)) {	
			String attrStr = MDSPSymDebug.mdspGetAttribute(tok);
			writeDecodeBuf(attrStr);
			int value = getTok();
			readValue(value);	
		}
		
		if (hasAttrs) {
			writeDecodeBuf("aEND");
		} 
		flushBufs();
		if (hasEntities) {
			incrIndent();
		}
		
		// get the children
		while (hasEntities && ((tok = getTok()) != MDSPSymbols.END)) {
			// The byte cast makes the comparison work whether getTok returned a sign-extended
			// value or one from 0 to 255 parsed from text.
			if ((byte) tok == MDSPSymbols.OPAQUE_CDATA) {
				// CDATA
				dumpCDATA();
			} else if (((byte) tok == MDSPSymbols.STR_I)) {
				// S_I
				readInlineString();
			} else {
				// another element
				dumpBody(level + 1, tok);
			}
		}
		
		if (hasEntities) { 
			writeDecodeBuf("eEND");
			decrIndent();
			flushBufs();
		}
		
		// The attribute indent is removed only after the children, so the children of an element
		// with attributes sit two levels deeper.
		if (hasAttrs) {
			decrIndent();
		}
	}

	private static void dumpCDATA() throws IOException {
	
		writeDecodeBuf("CDATA");
		// The length is a WBXML multi-byte integer; the "len" label is written only after its
		// bytes are read.
		int length = getWbInt32();
		writeDecodeBuf("len");
		flushBufs();
		
		char c;
		traceln("CDATA length: " + length);
		while (length-- > 0) {
			c = (char)getTok();
			// Bytes outside 32..127 print as a dot unless Character classes them as a letter or
			// digit.
			if ( (c < 32 || c > 127) && !Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c)) {
				writeDecodeBuf(". "); 
			} else {
				writeDecodeBuf(c);
			}
		}
	
		flushBufs();
	}

	private static void readValue(int value) throws IOException {
		if (value == MDSPSymbols.STR_I) {
			// inline string
			readInlineString();
		} else {
			String valStr = MDSPSymDebug.mdspGetValue(value);
			writeDecodeBuf(valStr);
		}
	}
	
	private static void readInlineString() throws IOException {
		writeDecodeBuf("STR_I");
		char c;
		// TODO handle toks for DOM Parser string
		if (cp != 1013) { // 1013: two bytes per character
			while ((c = (char) getTok()) != '\0') {
				writeDecodeBuf(c);
			}
			writeDecodeBuf("\\0");
		} else {
			char c1 = '\0';
			char c2 = '\0';
			do {
				c1 = (char) getTok();
				c2 = (char) getTok();
				// One zero byte in a pair is a valid half, e.g. 0x00 0x41; only two zeros together
				// end the string.
				if (c1 != '\0' || c2 != '\0') {
					writeDecodeBuf(c1);
					writeDecodeBuf(c2);
				}
			} while (c1 != '\0' || c2 != '\0');
			writeDecodeBuf("\\0");
			writeDecodeBuf("\\0");
		}
	}
	
	private static String lookupTag(int tag) {
		return MDSPSymDebug.mdspIDtoString(MDSPSymbols.WBXMLSYMMAP_TAG, tag);
	}
	
	private static void readChar() throws IOException {
		char c;
		c = (char)getTok();
		if(c=='\0') {
			writeDecodeBuf("\\0");
		}
		else {
			writeDecodeBuf(c);
		}
		
	}

	private static int getTok() throws IOException {
		int t;
		byte b;
		String intStr;

		if (binaryDump) {
			// signed byte from the stream
			b = din.readByte();
			// cast to an int with sign bit extension
			t = (int) b;
			// extract last byte and get hex
			intStr = Integer.toHexString(t & 0x000000FF);
			// Padding to two digits gives every byte three columns in tokBuf, e.g. 0x5 becomes "05
			// ".
			if (intStr.length() < 2) {
				intStr = "0" + intStr;
			}
			writeTokBuf(intStr);
		} else {
			if (tok == null) {
				throw new IOException("no more data");
			}
			if (tok.hasMoreTokens()) {
				intStr = tok.nextToken();
				writeTokBuf(intStr);
				// In text mode each token is parsed as base-16 and yields a value from 0 to 255
				// rather than a signed byte.
				t = Integer.parseInt(intStr, 16);
			} else {
				throw new IOException("no more data");
			}
		}
		return t;
	}

	private static int getWbInt32() throws IOException {
		int ret = 0;
		int i;
		int intToks = 0;
		do {
			i = getTok();
			intToks++;
			// Each byte adds its low seven bits, and a set high bit means more bytes follow; e.g.
			// 0x81 0x20 gives (1<<7)|0x20 = 160.
			if ((i & 0x80) != 0) {
				// multibyte
				ret = (ret << 7) | (i & 0x7F);
			} else {
				// no more to read, end of int
				ret = (ret << 7) | i;
			}
		} while ((i & 0x80) != 0);
		return ret;

	}

	private static void writeDecodeBuf(String s) {
		if(s==null){
			s = "NUL";
		}
		decodeBuf = decodeBuf + s + " ";
		// Padding by length minus two keeps the hex line level with the label when it covers one
		// byte: "CDATA " is six columns, and one hex token plus three spaces is also six.
		padTokBuf(s.length() - 2);
		checkForFlush();
	}

	private static void writeDecodeBuf(char c) {
		if(c=='\0'){
			writeDecodeBuf(null);
			return;
		}
		// One character plus two spaces takes three columns, the same as one hex token, so tokBuf
		// needs no padding.
		decodeBuf = decodeBuf + c + "  ";
		checkForFlush();
	}

	private static void writeTokBuf(String s) {
		tokBuf = tokBuf + s + " ";
	}

	private static void padTokBuf(int i) {
		while (i-- > 0) {
			tokBuf = tokBuf + " ";
		}
	}

	private static void checkForFlush() {
		// Both lines wrap once either buffer grows past 60 characters.
		if (tokBuf.length() > 60 || decodeBuf.length() > 60) {
			flushBufs();
		}
	}

	private static void flushBufs() {
		String indent = getIndentStr();
		// The hex line prints above the decoded line at the same indent, and then both buffers are
		// emptied.
		traceln(indent + tokBuf);
		traceln(indent + decodeBuf);
		tokBuf = "";
		decodeBuf = "";
	}
	private static void incrIndent() {
		indent++;
	}
	
	private static void decrIndent() {
		indent--;
	}
	
	private static String getIndentStr() {
		if (indent == 0) {
			return "";
		}
		String indentStr = "";
		for (int i = 0; i < indent; i++) {
			indentStr = indentStr + "  ";
		}
		return indentStr;
	}

	private static void traceln(String msg) {
		// All output goes to the jcISync tracer under the "WBXML" tag; ps is not written here.
		jcISync.traceln("WBXML", msg);
	}

}
