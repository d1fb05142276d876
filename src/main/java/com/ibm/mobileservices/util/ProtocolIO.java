package com.ibm.mobileservices.util;

import com.ibm.mobileservices.isync.CSuProtocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Platform-dependent string and integer encoding helpers used by the
 * sync protocol.
 *
 */
public class ProtocolIO {
	
	/**
	 * Returns the String read from the input stream, based on the platform (device name)
	 */
	public static String readString(DataInput din, int device_name) throws IOException
	{
		String res = null;
		
		if (device_name == CSuProtocol.FS_JAVA) {
			// modified UTF-8
			res = din.readUTF();
		} else if (device_name == CSuProtocol.FS_PALM) {
			// length-prefixed, zero-terminated bytes
			short len = din.readShort();
			if (len < 1) {
				throw new IOException("invalid string length " + len);
			}
			// The declared length counts the zero terminator, so a length of 6 holds at most 5
			// string bytes.
			byte[] strBytes = new byte[len - 1];
			byte b = din.readByte();
			// Reads until the zero byte rather than for the declared length, and rejects strings
			// longer than declared; a shorter string leaves trailing zero bytes in the array.
			for ( int i = 0;  b != (byte )0;  i++ ) {
				if (i >= strBytes.length) {
					throw new IOException("string exceeds declared length " + len);
				}
				strBytes[i] = b;
				b = din.readByte();
			}
			res = new String(strBytes);
		}
		
		// Device codes other than 10 and 1 read nothing and give null.
		return res;
	}
	
	/**
	 * Writes the given String to the output stream, based on the platform (device name)
	 */
	public static void writeString(String val, int device_name, DataOutput dout) throws IOException
	{
		if (device_name == CSuProtocol.FS_JAVA) {
			dout.writeUTF(val);
		} else if (device_name == CSuProtocol.FS_PALM) {
			// The length counts the bytes in the default charset plus the terminator.
			byte[] strBytes = val.getBytes();
			int len = strBytes.length + 1;  // Add 1 for adding a zero byte at the end
			dout.writeShort(len);
			for ( int i = 0;  i < strBytes.length;  i++ ) {
				dout.writeByte(strBytes[i]);
			}
			dout.writeByte((byte )0);
		}
	}
	
	/**
	 * Write an integer to the output stream as a length of 4 followed by
	 * its four bytes, most significant first; device_name is ignored.
	 */
	public static void writeBytes(int i, int device_name, DataOutput dout) throws IOException
	{
		dout.writeShort(4);
		dout.writeByte((byte )(0xFF & (i >> 24)));
		dout.writeByte((byte )(0xFF & (i >> 16)));
		dout.writeByte((byte )(0xFF & (i >> 8)));
		dout.writeByte((byte )(0xFF & i));
	}
	
	/**
	 * Converts four bytes, most significant first, to an integer;
	 * device_name is ignored.
	 */
	public static int convertToInt(byte intAsBytes[], int device_name)
	{
		// Each byte is masked after shifting because Java bytes are signed; e.g. bytes FF 00 00 01
		// give 0xFF000001, not a sign-extended value. The array must hold at least four bytes.
		int part3 = (intAsBytes[0] << 24) & 0xFF000000;
		int part2 = (intAsBytes[1] << 16) & 0x00FF0000;
		int part1 = (intAsBytes[2] << 8)  & 0x0000FF00;
		int part0 = (intAsBytes[3])       & 0x000000FF;
		return part3 | part2 | part1 | part0;
	}
}
