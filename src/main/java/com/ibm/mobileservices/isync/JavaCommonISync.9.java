package com.ibm.mobileservices.isync;

import com.ibm.mobileservices.isync.db2j.FileSubscription;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.isync.java.ISSSet;
import com.ibm.mobileservices.isync.midp.TableMetaData;
import com.ibm.mobileservices.servlet.Log;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public abstract class JavaCommonISync 
{
  // Used for trace
  protected Log log                = null; 
  protected int progress = 0;
  private boolean automationEvents     = false;
  protected Vector allSubSets = new Vector();
  
  // Code page for ID
  protected int intCodePage = 2252;
  
  // Code page for string conversions
  protected String cp_CodePage =  "Cp1252";
  
  // Used to track the current message number
  private int msgNO;

  // Device type - used for tracing only
  protected String deviceName;

  // Re-usable byte array for readInline;
  private byte[] inlineBA;
  
  /**
   * Finds the file subscription named fileName among all subscription sets and copies len bytes
   * from the stream into its destination file. Returns 0 on success and -1 on any failure; in
   * every path, len bytes are taken from the stream unless reading itself fails.
   */
  private int readFile(DataInputStream din, String fileName, int len) throws IOException
  {
    DataInputStream l_din = din;
    final String func = "readFile";
    int ret = 0;
    
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
    {
      traceln(func, fileName+" len "+len+" msgNO "+msgNO);
    }
        
    FileSubscription fileSub = null;
    String subSetName = null;
    
    String subName = null;
    // Only the inner loop is left by break, so if the name occurs in more than one set, the match
    // from the last set wins.
    for (int ss = 0; ss < allSubSets.size(); ss++)
    {
      ISSSet subSet = (ISSSet)allSubSets.elementAt(ss);
      Vector subs = subSet.getSubscriptions();
      if (subs != null)
      {
        for (int s = 0; s < subs.size(); s++)
        {
          ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
          if (sub != null && sub instanceof FileSubscription)
          {
            String fsName = sub.getName();
            if (fsName != null && fsName.equals(fileName)) 
            {
               fileSub = (FileSubscription)sub;
               if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
                  traceln(func, "fileSub previously had #bytes "+fileSub.getBytesRead());
               subSetName = subSet.getName();
               subName = fsName;
               break;
            }
          }
        }
      }
    }       

    if (fileSub != null)
    {    
      FileOutputStream fos = null;
      boolean openedOk = false;
      try
      {
        String destFileName = fileSub.getDestFileName();
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          traceln(func, "DEST FILE "+destFileName);
        
        // Annoyingly, some files will have directory paths of
        // "\\". Plus ... if the directory doesn't exist, we'll
        // have to create it.
        String path = null;
        int ind;
        if ((ind = destFileName.indexOf("\\")) > 0)
             path = destFileName.substring(0, ind);
        if ((ind = destFileName.lastIndexOf("/")) > 0)
             path = destFileName.substring(0, ind);

        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
            traceln(func, " > > PATH is "+path);
            
        String perSubPath = fileSub.getSubscriptionDir();
        String targetDir = getTargetDir();
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
        {
          traceln(func, "perSubPath "+perSubPath+" targetDir "+targetDir);
        }        
        String fullPath = "";
        if (targetDir != null)
           fullPath = targetDir+"/";
           
        // If a perSubPath was provided, check that it isn't absolute and
        // append it to the path.
        int err = 0;
        if (perSubPath != null)          
        {
          // charAt(0) throws on an empty per-subscription directory, so a non-null value must have
          // at least one character.
          char c = perSubPath.charAt(0);
          if ((c == '/') || (c == '~')) // something like . is OK
          {
             // Absolute per-subscription paths are rejected.
             err = 426;
          }
          
          fullPath += perSubPath + "/";
        }        
        
        String baseDir = fullPath;
        if (!fullPath.equals(""))
        {
           destFileName = fullPath + destFileName;
        }
        // The check runs after the target and per-subscription directories are prefixed, so a name
        // like "../x" that climbs out of the base directory is caught here. When the base is
        // empty, the current directory is the base.
        boolean outside = !isWithinDir(baseDir, destFileName);
        if (path != null)
           fullPath += path;
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
           traceln(func, "path "+path+"  fullPath "+fullPath);
        
        if (outside || ((fullPath != null) && (!fullPath.equals(""))))
        {
           File f = new File(fullPath);
           // An absolute per-subscription path, a destination outside the base, or a directory
           // that cannot be created all end the same way: the payload is drained and -1 is
           // returned.
           if (err != 0 || outside || ((!f.isDirectory() && (f.mkdirs() == false))))
           {
              if (outside)
                traceln(func, "Destination outside target directory "+destFileName);
              traceln(func, "Could not create path for "+destFileName);
              // Drain the stream or how else do we 
              // stay in sync?
              
              // Consume all the bytes
              try
              {
                // The file bytes are inline in the protocol stream, so all len of them must be
                // consumed even when they are not stored, or the next message would be read from
                // the middle of the file.
                while (len-- > 0)
                {
                  l_din.readByte();
                }
              }
              catch (IOException ioe)
              {
                notifyListener(
                     1013,
                     subSetName,      
                     fileSub,      
                     1,
                     ioe,   
                     progress
                    );
                
                traceln(func, "Failed to read file stream "+
                        ioe.toString());
              }
              
              if (err != 0)
              {
                traceln(func, "Absolute path in per-subscription target "+perSubPath);
                notifyListener(
                  err,
                  subSetName,      
                  fileSub,      
                  5,
                  null,   
                  progress
                 ); 
              }

              return -1;
           }
        }        
          
        // Message 1 starts the file over; every later message for the same file is appended to
        // what is already written.
        boolean append = (msgNO == 1) ? false : true;
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          traceln(func, fileName+" APPEND MODE "+append);
          
        fos = new FileOutputStream(destFileName, append);
        openedOk =true;
      }
      catch (IOException ioe)
      {
        traceln(func, "readFile "+fileName+" failed "+ioe.toString());

        notifyListener(
             1013,
             subSetName,      
             fileSub,      
             1,
             ioe,   
             progress
            );
        
        ret = -1;
      }
   
      int saveLen = len;
      
      long start = System.currentTimeMillis();
      try
      {
        byte buf[] = new byte[16384];   
        // Reading continues even when the output file could not be opened (fos is null), which
        // keeps the stream in step; the data is simply not written.
        while (len > 0)
        {
          // Reads in chunks of at most 16384 bytes, so a file of 40000 bytes takes reads of 16384,
          // 16384 and 7232.
          int tlen = (len > buf.length) ? buf.length : len;
          if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          {
             traceln(func, "read "+tlen);
          }
          
          l_din.readFully(buf, 0, tlen);
          
          if (fos != null)
            fos.write(buf, 0, tlen);  
          
          len -= tlen;
          if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 7)
          {
            traceln(func, "remaining "+len);
          }
        }
        
        // Record the number of bytes received for this file.
        fileSub.setBytesRead(saveLen);
      }
      catch (IOException ioe)
      {
        traceln(func, "readFile "+fileName+" failed "+ioe.toString());
        notifyListener(
             1013,
             subSetName,      
             fileSub,      
             1,
             ioe,   
             progress
            );
      }
           
      if (automationEvents)
      {
        String msg = "file="+fileName+";length="+saveLen;
          notifyListener(8012, subSetName, fileSub, 
             1, msg, progress);
      }
      
      long end = System.currentTimeMillis();
      fileSub.setIOTime(end - start);
     
      if (fos == null)
      {
        return -1;
      }

      fos.close();

    }
    else
    {
      // Without a matching subscription the bytes are still drained, so the rest of the message
      // can be parsed.
      traceln(func, " Cannot locate FileSubscription for "+fileName);
      try
      {
        // Consume all the bytes
        
        while (len-- > 0)
        {
          l_din.readByte();
        }
      }
      catch (IOException ioe)
      {
        traceln(func, "Failed to read file stream "+
                ioe.toString());
        return -1;
      }
      return -1;
    }
    
    return ret;
  }
  
  private static boolean isWithinDir(String baseDir, String fileName) throws IOException
  {
    // Canonical paths resolve "..", "." and symbolic links, so a name that only looks nested but
    // points outside fails the prefix test.
    File base = new File(baseDir.equals("") ? "." : baseDir).getCanonicalFile();
    String basePath = base.getPath();
    // The trailing separator keeps a sibling such as "/data2" from matching the base "/data".
    if (!basePath.endsWith(File.separator))
      basePath += File.separator;
    String targetPath = new File(fileName).getCanonicalFile().getPath();
    return targetPath.startsWith(basePath);
  }
  
  protected abstract void postError(String msg) throws IOException; 
  private int getWbInt32(DataInputStream din) throws IOException
  {
    return getWbInt32(din, null);
  }
  
  protected int getWbInt32(DataInputStream din, byte[] cntRead) throws IOException
  {
    int  ret = 0;
    byte b = 0;
    byte numRead = 0;
    
    // A lone leading 0x80 byte stands for the value 128.
    byte ab = din.readByte();
    // The only single-byte case not read as a varint: a lone 0x80 byte means 128, matching
    // writeWbInt32, which writes 128 as the single byte 0x80 instead of the two bytes 0x81 0x00.
    if (numRead == 0 && ((ab & 0xFF) == 0x80))
    {
      numRead++;
      ret = 0x80;
    }
    else
    {
      // Big-endian base-128: each byte with the high bit set contributes its low 7 bits and
      // another byte follows; the first byte without it ends the value. Example: 0x81 0x01 gives
      // (1 << 7) | 1 = 129.
      do
      {
        b = ab;
        numRead++;
        if ((b & 0x80) != 0)
            ret = (ret << 7) | (b & 0x7F);
        else
            ret = (ret << 7) | b;
            
        if ((b & 0x80) != 0)
            ab = din.readByte();
            
      } while ((b & 0x80) != 0);      
    }

    if (cntRead != null)
        cntRead[0] = numRead;
        
    return ret;
  }
  
  
  byte[] fLengthBuffer = new byte[5];
  protected void writeWbInt32(int length, DataOutputStream dout)
        throws IOException
  {
    int SIZE_WIDTH = 7;
    int SIZE_MASK = (1 << SIZE_WIDTH) - 1;
    int FLAG_MASK = 1 << SIZE_WIDTH;

    int numBytes = 0;

    // The special case keeps 128 in one byte so it reads back through the lone-0x80 rule in
    // getWbInt32; encoding it normally would give 0x81 0x00.
    if (length != 0x80)
    {
      // Bytes are gathered least significant first, and every byte except the first one gathered
      // gets the continuation flag. Because the loop below writes them in reverse, only the last
      // byte sent lacks the flag. Example: 300 gathers 0x2C then 0x82 and is sent as 0x82 0x2C.
      do
      {
        int value = length & SIZE_MASK;
        if (numBytes != 0)
          value |= FLAG_MASK;

        fLengthBuffer[numBytes++] = (byte) value;
        // The shift keeps the sign, so a negative length never reaches zero and the loop does not
        // end; callers must pass a non-negative length, which fits the five-byte buffer.
        length = length >> SIZE_WIDTH;
      } while (length != 0);
    }
    else
    {
      fLengthBuffer[numBytes++] = (byte)-128;
    }
    
    for (int i = numBytes-1; i>=0; i--)
    {
      dout.writeByte(fLengthBuffer[i]);
    }
      
  }

  /**
   * Reads a zero-terminated string; with tossOnFloor set it only skips the string and returns
   * null.
   */
  private String readInlineString(DataInputStream din, boolean tossOnFloor)
    throws IOException
  {
    String func = "readInlineString";
    
    if (tossOnFloor == false && inlineBA == null) 
    {
       inlineBA = new byte[4096];
    }
  
    int i = 0;
    int charSize = 1;
    boolean multibyte = false;
    // With code page 1013 or 1014, each character is two bytes and the string ends at a pair of
    // zero bytes; otherwise it ends at a single zero byte.
    if ((intCodePage == 1013) || (intCodePage == 1014))
    {
       multibyte = true;
       charSize = 2;
    }
        
    byte b1 = 0, b2 = 0;
    do
    {
      b1 = din.readByte();
      
      if (multibyte)
         b2 = din.readByte();
               
      // Only copy up to the array size; we'll need to be able to ignore the following 
      // if it's not wanted.
      if (!tossOnFloor)
      {
         // Characters past the 4096-byte buffer are read but dropped, so a long string is cut
         // short while the stream stays aligned after its terminator.
         if ((i+charSize < inlineBA.length) && ((b1 != 0) || (b2 != 0)))
         {
           inlineBA[i++] = b1;
           if (multibyte)
              inlineBA[i++] = b2;
         }
      }
    } while ((b1 != 0) || (b2 != 0));
    
    // tossed
    if (tossOnFloor)
    {
      
      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 3)
      {
        traceln(func, "toss string");
      }
      
      return null;
    }
    
    if (i > inlineBA.length)
        i = inlineBA.length;

    String retVal =  new String(inlineBA, 0, i, cp_CodePage);
    
    if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
    {
      traceln(func, "readInlineString "+retVal);
    }
    
    return retVal;

  }

   // Add the parsed table info to the subscription associated with the provided unique ID
   private void addTableInfo(Vector subSets, TableMetaData tab, String adapterEntryID)
   {
      final String func = "addTableInfo";

      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
      {
         traceln(func, tab.getTableName()+"  adapterEntryID: "+adapterEntryID);
      }
     
      int[] ret = new int[1];
      
      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
      {
        traceln(func, " calls findsubbyid");
      }
      
      // The subscription is looked up by its adapter entry ID; if none matches, the table metadata
      // is dropped and only traced.
      ISyncSubscription curSub = findSubByID(adapterEntryID, subSets, ret);
      
      if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
      {
        traceln(func, "findsubbyid done "+curSub);
      }
      
      if (curSub != null)
      {
        curSub.addTableMetaData(tab);
        if (ServletDebug.PROTO_DEBUG && ServletDebug.PROTO_LEVEL > 5)
          traceln(func, "Added table to "+curSub.getName());
      }
      else
      {
        traceln(func, "Did NOT add table to any subscription");
      }
   }
  
   
   /* tracing support */

   private boolean checkedForServletTraceClass = false;
   
   public void traceln(String msg)
   {
     // For device "10", tracing goes through the two-argument traceln, which may use the servlet
     // Trace class; deviceName must not be null here.
     if (deviceName.equals("10"))
     {
       traceln("traceln", msg);
     }
     else
     {
       if (log != null) log.log(msg);
       else
       System.out.println(msg);
     }
   }
   
   /**
    * Writes the full stack trace of e through traceln; a null e is ignored.
    */
   protected void traceException (String method, Throwable e) {
       if (e != null) {
           StringWriter sw = new StringWriter(8092);
           PrintWriter ps = new PrintWriter(sw);
           e.printStackTrace(ps);
           traceln(method, sw.getBuffer().toString());
           ps.close();
       }
   }
   
   private Method tracelnMethod;
   private String[] traceArgs;
 
   public void traceln(String method, String msg)
   {

     // The reflective lookup is tried only once; if it fails, every later call falls back to the
     // log.
     if (!checkedForServletTraceClass)
     {
       findClassToTraceToDsyLogs();
       checkedForServletTraceClass = true;
     }

     if (tracelnMethod != null)
     {
       // The argument array is reused between calls, so concurrent traceln calls can overwrite
       // each other's arguments.
       if (traceArgs == null)
            traceArgs = new String[3];
        
       traceArgs[0] = ".JavaCommonISync";
       traceArgs[1] = method;
       traceArgs[2] = msg;
 
       try 
       {
          // A null target is passed, so traceln on the Trace class is expected to be static.
          tracelnMethod.invoke (null, traceArgs);
       } 
       catch (InvocationTargetException ite) 
       {
          // Ie we couldn't invoke the tracing code
          System.out.println(" ITE: Failed to invoke "+ite.toString());
       }
       catch (Throwable t)
       {
          System.out.println(" T: Failed to invoke "+t.toString());
       }
       
     }
     else
     {
       
      if (log != null)
            log.log("JavaCommonISync." + method + ": " + msg);
     }
   }

   // Uses the Class.forName/Method call stuff because the Trace
   // class may not be available to the classloader.
   private  void findClassToTraceToDsyLogs ()
   {
      try 
      {
         String className = "com.ibm.mobileservices.servlet.Trace";
         Class traceClass = Class.forName(className);
         Class stringRef = Class.forName ("java.lang.String");
         
         Class[] classArgs = new Class[3];
         classArgs[0] = stringRef;
         classArgs[1] = stringRef;
         classArgs[2] = stringRef;
         
         tracelnMethod = traceClass.getMethod("traceln", classArgs);
      } 
      catch (Exception e) 
      {
        // We didn't get access.. deal with it.
      }
      
   }
   
  public void dumpSubSets(Vector  subscriptionSets, String msg)
  {
    final String func = "dss";

    traceln(func, "dumpSubSets: "+msg);
    if (subscriptionSets != null && !subscriptionSets.isEmpty())
    {
      for (int ss = 0; ss < subscriptionSets.size(); ss++)
      {
        ISyncSubscriptionSet subSet = (ISyncSubscriptionSet)subscriptionSets.elementAt(ss);
        try
        {
          traceln(func, subSetToString(subSet));
        }
        catch (ISyncException never)
        {
          // Ignored
        }

        // Dump the subscriptions of this set
        Vector subs = ((ISSSet)subSet).getSubscriptions();
        if (subs != null)
        {
           for (int s = 0; s < subs.size(); s++)
           {
             ISyncSubscription sub = (ISyncSubscription)subs.elementAt(s);
             if (sub != null)
             {
               traceln(func, "\t"+sub.toString());
             }
           }         
        }
      }
    }
    else
    {
       traceln(func, "\tNo SubSets");
    }
 }
 
  private static String subSetToString(ISyncSubscriptionSet subSet)
    throws ISyncException
  {

    String ret = "subSet: "+subSet.getName()+" mode: "+((ISSSet)subSet).getSyncMode();
    String id = subSet.getId();
    if (id != null)
      ret += " id: "+id;

    String op = ((ISSSet)subSet).operation;
    if (op != null)
      ret += " op="+op;

    return ret;
  }

}
