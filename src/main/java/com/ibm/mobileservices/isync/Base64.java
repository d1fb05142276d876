package com.ibm.mobileservices.isync;

import java.io.UnsupportedEncodingException;

/**
 * Base64 for the User and Authorization headers of the sync protocol.
 */
class Base64
{
    static String base64_Encode(String s, String encoding) throws UnsupportedEncodingException
    {
        // The encoding names the charset that turns the string into bytes; an unknown name throws
        // UnsupportedEncodingException.
        return base64_Encode(s.getBytes(encoding));
    }

    static String base64_Encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
