package com.ibm.mobileservices.isync;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * MD5 for the Digest authorization of the sync protocol.
 */
class CL
{
    /**
     * Writes the MD5 of in[off..off+len) into out[outOff..outOff+16); ctx is not used.
     */
    static void md5(Object ctx, byte[] in, int off, int len, byte[] out, int outOff) throws IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(in, off, len);
            // The digest length must fit, so out needs 16 free bytes from outOff; digest also
            // resets md.
            md.digest(out, outOff, 16);
        }
        catch (GeneralSecurityException e)
        {
            // Both a missing MD5 algorithm and too little room in out surface as IOException with
            // only the message.
            throw new IOException(e.getMessage());
        }
    }
}
