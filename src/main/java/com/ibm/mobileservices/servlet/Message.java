package com.ibm.mobileservices.servlet;

import com.ibm.mobileservices.isync.CSuProtocol;
import com.ibm.mobileservices.isync.debug.Debug;
import com.ibm.mobileservices.isync.debug.ServletDebug;
import com.ibm.mobileservices.util.ProtocolDumper;
import com.ibm.mobileservices.util.ProtocolIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

// ==========================================================================
//
public class Message
{
  private byte[] completeMessage;
  private Vector packets;
  int packetNumber;
  private Vector packetDescriptors; // List of descriptors of type MessagePacketDescriptor.
  
  private int adjustedPacketSize; // Size of packet that is adjusted to make room for streaming protocol.
  private int maxPacketSize;  // Max size of a packet.
  private int format; // Format of packet sequence to client.
  private int cmdNumber;
  private Log log;
  private ByteArrayOutputStream msgBout;
  private DataOutputStream msgDout;
  public static final int PACKET_END_CMD_SIZE = 7;  // When sending the last row, need to make sure there is enough room for 'end txn' command.
  public static final int ROW_PACKET_END_CMD_SIZE = 10;  // When sending packet full of row data, need to make sure there is enough room for 'packet end' command.
  
  // Timer vars
  private long firstPacketTime;
  private long timeForLastPacket = -1;

  // ==========================================================================
  //
  public Message(int MaxPacketSize, DataOutput dout, ByteArrayOutputStream baOut, int cmdN, Log log)
    throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 8 )
      traceln("init", "new Message "+MaxPacketSize+" dout "+dout+" baout "+baOut+" cmd# "+cmdN);
    
    firstPacketTime = System.currentTimeMillis();
    completeMessage = null;
    packetDescriptors = new java.util.Vector();
    maxPacketSize = MaxPacketSize;
    
    // Packet sequence format.
    this.format = CSuProtocol.FS_JAVA;

    // Simply assume you can always split up your message into packets.
    packetNumber = 0;
    packets = new Vector();

    cmdNumber = cmdN;
    this.log = log;
    msgBout = baOut;
    // dout must really be a DataOutputStream that writes into baOut. The size checks read baOut
    // while writes go through dout.
    msgDout = (DataOutputStream)dout;
    
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
    {
      traceln("init", "*-- Message Constructor: Contents of Dout/Baout --*");
      dump( baOut.toByteArray() );
      traceln("init", "*-----------*");
    }
  }

  // ==========================================================================
  //
  public Message(byte[] msg, int MaxPacketSize, int protocolToUse)
    throws IOException
  {
    completeMessage = msg;
    packetDescriptors = new Vector();
    maxPacketSize = MaxPacketSize;
    format = protocolToUse;
    
    // Subtract PACKET_END_CMD_SIZE to make sure enough room in the event we must use packet protocol.
    adjustedPacketSize = maxPacketSize - PACKET_END_CMD_SIZE;

    // A non-positive packet size means the message is not split up.
    if ( maxPacketSize > 0 )
    {
      int msgIdx = 0;
      int packetSize = 0;
      
      // Each pass claims the next whole-command slice from msgIdx, so the descriptors cover msg
      // end to end, in order and without gaps.
      for (int pNum = 0; msgIdx < msg.length; pNum++)
      {
        // Find the biggest packet we can get with END_PACKET and cmd ending
        // at packet boundary.
        packetSize = findBoundary(msg, msgIdx, adjustedPacketSize);
        
        // A size of 0 means not even one command fits after the header, so the loop could never
        // advance. Throwing here is what stops an endless loop.
        if ( packetSize > 0 )
        {
          packetDescriptors.add(new MessagePacketDescriptor(pNum, msgIdx, packetSize));
          
          // Move to next start position.
          msgIdx += packetSize;
        }
        else
        {
          throw new IOException("Row too large to transfer in a single packet");
        }
      }
    }
    else
    {
      // With no packet limit, a single descriptor spans the whole message.
      packetDescriptors.add(new MessagePacketDescriptor(0, 0, completeMessage.length));
    }
  }
  
  // ==========================================================================
  //
  public byte[] getCompleteMessage()
    throws IOException
  {
    // Message was split into packets. Now we must re-create message and
    // remove the END_PACKET byte sequences.
    
    // Create an output stream to assemble the entire message back into a byte[].
    ByteArrayOutputStream wholeBA = new ByteArrayOutputStream();
    DataOutputStream wholeDout = new DataOutputStream(wholeBA);

    firstPacketTime = 0;

    byte[] packetData = null;
    
    for (int pktNo=0 ; pktNo < packetDescriptors.size() ; pktNo++)
    {
      packetData = getData(pktNo);
      
      if ( packetData != null )
      {
        // Compute where packet ends.
        int endOfPacket = getEndPacketOffset(packetData);

        // The first packet keeps its 6 byte header, so the rebuilt message starts with the same
        // header the original had.
        if ( pktNo == 0 )
        {
          // First packet. Wholesale take it.
          wholeDout.write(packetData, 0, endOfPacket);
        }
        else
        {
          // Later packets drop their own header and their trailer, so their commands join the
          // message directly.
          addPacketToMessage(pktNo, packetData, endOfPacket, wholeDout);
        }
        
        if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 10 )
        {
          traceln("getCompleteMessage", "RESUME: *-- Msg.addPacket: whole packet for 0 - "+pktNo);
          dump( wholeBA.toByteArray() );
          traceln("getCompleteMessage", "RESUME: *-----------*");
        }
      }
      else
      {
        if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 10 )
          traceln("getCompleteMessage", "RESUME: getData returned null on pkt "+pktNo);
        // A missing packet ends the rebuild early. Whatever was gathered so far is still
        // terminated and returned.
        break;
      }
    }

    // Terminate the message with PROTOCOL_END (0x78).
    wholeDout.writeByte(CSuProtocol.CMD_PROTOCOL_END);
    // The PROTOCOL_END byte written just above is the only terminator the rebuilt message gets.
    // Packets other than the last contribute none.
    byte[] whole = wholeBA.toByteArray();
    
    wholeDout.close();
    
    return whole;
  }
  
  // ==========================================================================
  //
  private void addPacketToMessage(
                             int pktNo,
                             byte[] packetData,
                             int endOfPacket,
                             DataOutputStream wholeDout)
    throws IOException
  {
    // For all others, skip the 6 byte packet header.
    int startOffset = CSuProtocol.PROTOCOL_HEADER_SIZE;
    
    byte theCmd = packetData[startOffset];
    
    if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 3 )
      traceln("addPacketToMessage", "RESUME: pktNo "+pktNo+" sz "+packetData.length+" addPacket starts @ "+startOffset+
                                    " on cmd "+Debug.getCmdString(theCmd)+" ends@ "+endOfPacket);
    wholeDout.write(packetData, startOffset, (endOfPacket-startOffset));

    if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 3 )
      traceln("addPacketToMessage", "RESUME: *-- Msg.addPacketToMessage: packet # "+pktNo+" from "+startOffset+" to "+endOfPacket+" len "+(endOfPacket - startOffset));
    
    if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 10 )
    {
      dump( packetData );
      traceln("addPacketToMessage", "RESUME: *-----------*");
    }
      
  }
  
  // ==========================================================================
  //
  private int getEndPacketOffset(byte[] msg)
  {
    // Computes offset of END_PACKET or PROTOCOL_END
    
    int len = (msg.length - 1);  // len is index of byte to look at.

    // The last packet ends with PROTOCOL_END, so all of its bytes but that terminator are kept;
    // the rebuilt message gets its own.
    byte cmd = msg[len];
    if ( cmd == CSuProtocol.CMD_PROTOCOL_END )
    {
      if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 7 )
        traceln("getEndPacketOffset", "RESUME: found PROTOCOL_END return "+len);
      return len;
    }
    else
    {
      // Walk back from the last byte to the 0xF4 END_PACKET marker.
      while ( len > 0 )
      {
        // Every other packet ends with an 0xF4 trailer that is followed by the packet number. The
        // returned index points at the 0xF4 itself, so the trailer is excluded. If no 0xF4 is
        // found, the result is 0.
        if ( msg[len] == CSuProtocol.CMD_END_PACKET )
        {
          if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 7 )
            traceln("getEndPacketOffset", "RESUME: found END_PACKET");
          break;
        }
        else
        {
          if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 7 )
            traceln("getEndPacketOffset", "RESUME: skipping @len "+len+" "+Integer.toHexString(msg[len] & 0xFF));
          len--;
        }
      }
    }

    if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 7 )
      traceln("getEndPacketOffset", "RESUME: getEndPacketOffset returns "+len);

    return len;
  }
  
  // ==========================================================================
  //
  public byte[] splitIntoPackets(byte[] msg)
    throws IOException
  {
    // This method takes the byte[] passed to it and builds the collection of packet descriptors
    // to represent the contents of the message based on the packet size provided for this message
    // when the message object was instantiated.
    
    firstPacketTime = System.currentTimeMillis();

    packetDescriptors.removeAllElements();  // Get rid of any previous "packets" left over.
    packetNumber = 0;
    
    // The incoming message is re-encoded command by command. Packet limits are enforced by
    // checkStreamSize inside each move call.
    ByteArrayInputStream bin = new ByteArrayInputStream(msg);
    DataInputStream din = new DataInputStream(bin);
    byte cmd;

    msgBout = new ByteArrayOutputStream();
    msgDout = new DataOutputStream(msgBout);
    // The 6 byte header (an int marker plus two bytes) is copied unchanged and is not counted as a
    // command.
    int marker = din.readInt();
    msgDout.writeInt(marker);
    
    cmd = din.readByte();
    msgDout.writeByte(cmd);
    cmd = din.readByte();
    msgDout.writeByte(cmd);

    byte[] data = new byte[1024];
    
    // Repack message into packets.
    
    while ((cmd = din.readByte()) != CSuProtocol.CMD_PROTOCOL_END)
    {
      if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 7 )
        traceln("splitIntoPackets", "RESUME: splitIntoPackets: "+Debug.getCmdString(cmd));

      // Positive ids are bare one byte commands. Everything else has a 2 byte length and a
      // payload.
      if (cmd > 0)
      {
        move(cmd);
      }
      else
      {
        short len = din.readShort();
        if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 7 )
          traceln("splitIntoPackets", ": len "+len+" avail "+din.available());
        
        // The buffer grows to at least the length announced by the command, with 64 bytes of
        // slack.
        if (len > data.length)
          data = new byte[len + 64];

        din.read(data, 0, len);

        move(cmd, data, len);
      }
    }
    
    // The PROTOCOL_END read from the input is not copied: flush(0, null) adds 0x69 and the
    // PROTOCOL_END before storing the final packet.
    flush(0, null);
    // Only the first packet is returned. The rest are fetched later through getData.
    return getData(0);
  }

  // ==========================================================================
  //
  public void move(byte cmd)
    throws IOException
  {
    if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 3 )
      traceln("move byte", "RESUME: (cmd): "+Debug.getCmdString(cmd));
    
    checkStreamSize(1);
    msgDout.writeByte(cmd);
    cmdNumber++;
  }

  // ==========================================================================
  //
  public void move(byte cmd, byte[] data, int length)
    throws IOException
  {
    if ( ServletDebug.RESUME_DEBUG  &&  ServletDebug.RESUME_LEVEL > 3 )
      traceln("move byte, [], len", "RESUME: (data): "+length+": "+Debug.getCmdString(cmd));
    
    checkStreamSize(3 + length);
    msgDout.writeByte(cmd);
    msgDout.writeShort(length);
    msgDout.write(data, 0, length);
    cmdNumber++;
  }  

  // ==========================================================================
  //
  public byte[] getPacketData(int packetNumber)
    throws IOException
  {
    ByteArrayOutputStream baOut = new ByteArrayOutputStream(maxPacketSize);
    DataOutputStream dout = new DataOutputStream(baOut);
    
    writePacket(packetNumber, dout);
    
    return baOut.toByteArray();
  }

  // ==========================================================================
  //
  public void writePacket(int packetNumber, DataOutput dout)
    throws IOException
  {
    if ( packetNumber < packetDescriptors.size() )
    {
      MessagePacketDescriptor packetDesc = (MessagePacketDescriptor)packetDescriptors.get(packetNumber);
      dout.write(completeMessage, packetDesc.getOffset(), packetDesc.getSize());
    }
    
    // Check if the last packet being sent... if not, then include the header
    // portion.
    if ( packetNumber < packetDescriptors.size()-1 )
    {
      // Need to include packet header bytes. These always start with a 0xF4 marker,
      // followed by packet number.
      dout.writeByte(CSuProtocol.CMD_END_PACKET);
      // A packet that is not the last gets the trailer that getEndPacketOffset searches for.
      ProtocolIO.writeBytes(packetNumber+1, format, dout);
    }
  }
  
  // ==========================================================================
  //
  private int findBoundary(byte[] message, int initialOffset, int maxPacketSize)
    throws IOException
  {
    // Find message boundary within first maxByte characters of message

    // If the amount of data from the offset where packets left off to the
    // end of the message byte[] is < than maxPacketSize, then include it.
    int sizeOfRemainingMsg = (message.length - initialOffset);

    // The tail fits, so it is taken whole. This is the only path that ends the loop in the
    // constructor.
    if ( sizeOfRemainingMsg <= maxPacketSize )
      return sizeOfRemainingMsg;
    
    ByteArrayInputStream bain = new ByteArrayInputStream(message, initialOffset, maxPacketSize);
    DataInputStream din = new DataInputStream(bain);
    byte[] arg = new byte[64];

    int offset = 0;
    int lastOffset = 0;
    
    // Only the first slice starts with the 6 byte header (an int marker plus two bytes), which is
    // not a command and must not be parsed as one.
    if ( initialOffset == 0 )
    {
      din.readInt();  // Top packet only: skip the 6 byte header.
      offset += 4;
      din.readByte();
      offset++;
      din.readByte();
      offset++;
    }

    byte commandId;

    while (offset <= maxPacketSize)
    {
      // lastOffset always marks the start of a command that has not yet been proven to fit.
      // Returning it cuts the packet on a command boundary.
      lastOffset = offset;
      // Commands that end exactly at the limit fill the packet.
      if (offset == maxPacketSize)
        break;
      commandId = din.readByte();
      offset++;
      
      // A negative command id carries a 2 byte length and that many argument bytes. A positive id
      // is a single byte on its own.
      if (commandId < 0)
      {
        if ((offset + 2) > maxPacketSize)
        {
          break;
        }

        short argLen = din.readShort();

        offset += 2;

        // The scratch buffer only grows. It is used only to step over argument bytes.
        if (arg.length < argLen)
          arg = new byte[argLen];

        // A command whose argument would run past the limit is left for the next packet.
        if ((offset + argLen) > maxPacketSize)
        {
          break;
        }

        din.read(arg, 0, argLen);

        offset += argLen;
      }
    }
    
    // The offset and or arg-len for next buffer-cmd puts us beyond end of packet. So, back off
    // by one command.
        
    return lastOffset;
  }

  // ==========================================================================
  //
  public void writeCmd(byte b)
    throws IOException
  {
    checkStreamSize(1);
    msgDout.writeByte(b);
    cmdNumber++;
  }

  // ==========================================================================
  //
  public void writeCmd(byte cmd, short b)
    throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
      traceln("writeCmd cmd, b", Debug.getCmdString(cmd)+" short "+b+")");
    
    // Layout is the command byte, a length of 2, then the short value: 5 bytes in all.
    checkStreamSize(5);
    msgDout.writeByte(cmd);
    msgDout.writeShort(2);
    msgDout.writeShort(b);
    cmdNumber++;
    
    if ( ServletDebug.PROTO_DEBUG  &&  msgBout.size() > maxPacketSize )
    {
      traceln("writeCmd byte short", "Bigger than "+maxPacketSize);
      Thread.dumpStack();
    }
  }

  // ==========================================================================
  //
  public void writeCmd(byte cmd, int b) throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
      traceln("writeCmd byte/int", Debug.getCmdString(cmd)+" int "+b+")" );
    
    // Layout is the command byte, a length of 4, then the int value: 7 bytes in all.
    checkStreamSize(7);
    msgDout.writeByte(cmd);
    msgDout.writeShort(4);
    msgDout.writeInt(b);
    cmdNumber++;
  }

  // ==========================================================================
  //
  public void writeCmd(byte cmd, String str) throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
      traceln("writeCmd byte/String", Debug.getCmdString(cmd)+" String "+str+")" );
    
    // writeUTF adds a 2 byte length and encodes in modified UTF-8.
    checkStreamSize( 3 + utfLength(str) );
    msgDout.writeByte(cmd);
    msgDout.writeUTF(str);
    cmdNumber++;
    
    if ( ServletDebug.PROTO_DEBUG  &&  msgBout.size() > maxPacketSize )
    {
      log.log("Bigger than "+maxPacketSize);
      Thread.dumpStack();
    }
  }
  
  // ==========================================================================
  //
  public void writeError(byte cmd, int httpres, String msg) throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 10 )
      traceln("writeError", Debug.getCmdString(cmd)+" httpres "+httpres+" String "+msg+")" );
    
    checkStreamSize( 7 + utfLength(msg) );
    // Unlike the other commands, there is no length short after the command byte. The int status
    // comes first, then the UTF text.
    msgDout.writeByte(cmd);
    msgDout.writeInt(httpres);
    msgDout.writeUTF(msg);
    cmdNumber++;
    
    if ( ServletDebug.PROTO_DEBUG  &&  msgBout.size() > maxPacketSize )
    {
      log.log("Bigger than "+maxPacketSize);
      Thread.dumpStack();
    }
  }


  // ==========================================================================
  //
  public void write(byte cmd, byte[] data)
    throws IOException
  {
    write(cmd, data, data.length);
  }



  // ==========================================================================
  //
  public void write(byte cmd, byte[] data, int len)
    throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 10 )
      traceln("write byte, [] int", Debug.getCmdString(cmd)+" data len "+len);

    checkStreamSize(3 + len);
    msgDout.writeByte(cmd);
    // The length is written as a short, so len must stay within 65535 to be read back correctly.
    msgDout.writeShort(len);
    msgDout.write(data, 0, len);
    cmdNumber++;
  }

  // ==========================================================================
  //
  public synchronized void flush(int rc, Exception e)
    throws IOException
  {
    if ( ServletDebug.PROTO_DEBUG  &&  msgBout.size() > maxPacketSize )
      traceln("flush", " <<<<<<<<<<<<<<<<<<< rc "+rc+" e "+e);

    // A clean finish is the single byte 0x69. Any nonzero rc or any exception is sent instead as
    // command 0xF1, followed by rc and a text message.
    if ((rc == 0) && (e == null))
    {
      msgDout.writeByte(105);  // 0x69
    }
    else
    {
      String msg;

      switch (rc)
      {
        case 0:
          msg = "RTN_SUCCEEDED";
          break;

        case -1:
          msg = "RTN_FAILED";
          break;

        case -2:
          msg = "RTN_CANCELED";
          break;

        default:
          msg = String.valueOf(rc);
          break;
      }

      if (e != null)
        msg += (": " + e.getMessage());

      if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
        traceln("flush", " rc "+rc+" msg "+msg);

      // There is room for the 0xF1 byte, the int rc, the UTF length and the text.
      checkStreamSize(7 + utfLength(msg));
      msgDout.writeByte(CSuProtocol.CMD_ERROR);
      msgDout.writeInt(rc);
      msgDout.writeUTF(msg);
      cmdNumber++;
    }

    msgDout.writeByte(CSuProtocol.CMD_PROTOCOL_END);

    msgDout.flush();

    byte[] data = msgBout.toByteArray();

    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
    {
      traceln("flush", "*-- Contents of Packet sent --*");
      dump( data );
      traceln("flush", "*-----------*");
    }

    // The last packet keeps packetNumber without an increment and has no 0xF4 trailer. It ends
    // with PROTOCOL_END instead.
    packetDescriptors.add(new MessagePacketDescriptor(packetNumber, cmdNumber, data));

    // The stream is emptied so the bytes are not stored twice, but no new header is written.
    // Further writes would start a packet without one.
    msgBout.reset();
    
    this.notify();
  }

  // ==========================================================================
  //
  public boolean writeRow(byte cmd,
                            DataOutputStream rowsDout,
                            ByteArrayOutputStream rowsBout,
                            byte[] rowData,
                            int rowLen)
     throws IOException
  {
    boolean flushed = false;
    
    // First check if we are about to exceed allowable packet size. If we are, then packet end and put the rows
    // out to the client.
    if ( checkRowStreamSize(cmd, rowsBout, rowLen) )
    {
      // Flush what is in rowsBout.
      byte[] data = rowsBout.toByteArray();
      int len = data.length;
      rowsBout.reset();

      msgDout.writeByte(cmd);
      msgDout.writeShort(len);
      msgDout.write(data, 0, len);
      cmdNumber++;
      
      int msglen = msgBout.size();
      if ( ServletDebug.PROTO_DEBUG  &&  msglen > maxPacketSize )
        log.log("Bigger than "+maxPacketSize);
        
      startNewPacket();
      flushed = true;
    }
    
    // Write row data to rows byte array.
    rowsDout.writeShort(rowLen);
    rowsDout.write(rowData, 0, rowLen);

    return flushed;
  }
  
  // ==========================================================================
  //
  public boolean writeRow(byte cmd,
                            DataOutputStream rowsDout,
                            ByteArrayOutputStream rowsBout,
                            ByteArrayOutputStream newRowBout)
     throws IOException
  {
    boolean flushed = false;
    
    // First check if we are about to exceed allowable packet size. If we are, then packet end and put the rows
    // out to the client.
    if ( checkRowStreamSize(cmd, rowsBout, newRowBout) )
    {
      // Flush what is in rowsBout.
      byte[] data = rowsBout.toByteArray();
      int len = data.length;
      rowsBout.reset();

      msgDout.writeByte(cmd);
      msgDout.writeShort(len);
      msgDout.write(data, 0, len);
      cmdNumber++;
      
      int msglen = msgBout.size();
      if ( ServletDebug.PROTO_DEBUG  &&  msglen > maxPacketSize )
        log.log("Bigger than "+maxPacketSize);
        
      startNewPacket();
      flushed = true;
    }
    
    // Write row data to rowsBout byte array.
    byte[] data = newRowBout.toByteArray();
    int len = data.length;
    rowsDout.writeShort(len);
    rowsDout.write(data, 0, len);
    // The caller's row buffer is emptied here, so it can be reused for the next row.
    newRowBout.reset();

    return flushed;
  }
  
  // ==========================================================================
  //
  public int flushRow(byte cmd,
                      DataOutputStream rowsDout,
                      ByteArrayOutputStream rowsBout)
     throws IOException
  {
    // Flush what is in rowsBout.
    byte[] data = rowsBout.toByteArray();
    int len = data.length;
    msgDout.writeByte(cmd);
    msgDout.writeShort(len);
    msgDout.write(data, 0, len);
    cmdNumber++;
    
    // Reset the rows ByteArrayOutputStream.
    rowsBout.reset();

    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 5 )
      traceln("flushRow", "len="+len);

    // Return size of flushed out rows.
    return len;
  }
  
  // ==========================================================================
  //
  private boolean checkRowStreamSize(
                            byte cmd,
                            ByteArrayOutputStream rowsBout,
                            ByteArrayOutputStream newRowBout)
     throws IOException
  {
    // First find out if we exceeded size of packet.
    int msgSize = msgBout.size();
    
    // Capture current size of rows bout.
    int rowsSize = rowsBout.size();
    int newRowSize = newRowBout.size();
    
    // There are 10 bytes for the command byte, its length and the packet end, plus a 20 byte
    // margin. Reaching the threshold already triggers the flush.
    if ( (msgSize + rowsSize +newRowSize+10) >= (maxPacketSize-20) )
    {
      return true;
    }

    return false;
  }

  // ==========================================================================
  //
  private boolean checkRowStreamSize(
                            byte cmd,
                            ByteArrayOutputStream rowsBout,
                            int newRowSize)
     throws IOException
  {
    // First find out if we exceeded size of packet.
    int msgSize = msgBout.size();
    
    // Capture current size of rows bout.
    int rowsSize = rowsBout.size();
    
    if ( (msgSize + rowsSize +newRowSize+10) >= (maxPacketSize-20) )
    {
      return true;
    }

    return false;
  }

  // ==========================================================================
  //
  // The number of bytes writeUTF takes for the text of s.
  private static int utfLength(String s)
  {
    int n = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      n += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
    }
    return n;
  }

  // ==========================================================================
  //
  private boolean checkStreamSize(int len)
    throws IOException
  {
    // Subtract from total packet size what has been processed so far for this message.
    // There must be room for at least the end packet byte and offset number.
    int msgSize = msgBout.size();
    // Room is kept for len, 7 bytes for the packet trailer, and a further 20 byte margin. For
    // example, with maxPacketSize 1000, a stream holding 965 bytes and a 10 byte write gives 982,
    // which reaches 980, so a new packet is started before the write.
    if ( (msgSize + len + 7) >= (maxPacketSize-20) )
    {
      startNewPacket();
      return true;
    }

    return false;
  }

  // ==========================================================================
  //
  private synchronized void startNewPacket()
    throws IOException
  {
    // Wrap up what is in the byte array.
    msgDout.writeByte(CSuProtocol.CMD_END_PACKET);
    ProtocolIO.writeBytes(packetNumber+1, format, msgDout);
    msgDout.flush();
    byte[] data = msgBout.toByteArray();

    // Add array to vector.
    if ( ServletDebug.PROTO_DEBUG  )
      traceln("startNewPacket", "CREATE a New Packet msgSize "+(data.length)+"# "+packetNumber);
    
    // The stored packet gets the current number. The increment here is what numbers the next
    // trailer and descriptor.
    packetDescriptors.add(new MessagePacketDescriptor(packetNumber++, cmdNumber, data));

    msgBout.reset();
    
    if ( ServletDebug.PROTO_DEBUG )
    {
      traceln("startNewPacket", "now have # descs "+packetDescriptors.size());
    }

    // Initialize new stream with the packet header.
    msgDout.writeInt(CSuProtocol.PROTOCOL_MAGIC);
    msgDout.writeByte(CSuProtocol.PROTOCOL_VERSION);
    msgDout.writeByte(CSuProtocol.FS_JAVA);
    
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
    {
      traceln("startNewPacket", "*-- Contents of Packet sent --*");
      dump( data );
      traceln("startNewPacket", "*-----------*");

      traceln("startNewPacket", "this.notify()");
    }

    // This wakes a thread waiting on this Message for a finished packet. The method is
    // synchronized because notify requires holding the monitor.
    this.notify();
    
    if ( ServletDebug.PROTO_DEBUG )
    {
      traceln("startNewPacket", "this.notify() DONE");
    }
  }
  
  // ==========================================================================
  //
  public int getCurrentSize()
  {
    return msgBout.size();
  }
  
  // ==========================================================================
  //
  public byte[] getData(int packetNo)
  {
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 5 )
      traceln("getData", packetNo+" # packetDescriptors "+packetDescriptors.size());

    // Asking past the last packet gives null rather than an exception. getCompleteMessage relies
    // on this to stop.
    if ( packetNo >= packetDescriptors.size() )
    {
      if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 5 )
        traceln("getData", " return null 1");
      
      return null;
    }

    MessagePacketDescriptor packetDesc = (MessagePacketDescriptor)packetDescriptors.get(packetNo);
    
    if ( packetDesc == null )
      return null;

    long timeNow = System.currentTimeMillis();

    if ( ServletDebug.PERF_DEBUG  &&  ServletDebug.PERF_LEVEL > 5 )
    {
      // The gap since the previous packet is only tracked while performance tracing is on.
      if ( timeForLastPacket > 0 )
        traceln("getData", "\ttime since last Packet "+(timeNow - timeForLastPacket));
      timeForLastPacket = timeNow;
      
      traceln("getData", "\tTotal time since first packet created "+(timeNow - firstPacketTime));
    }
    
    if ( ServletDebug.PROTO_DEBUG  &&  ServletDebug.PROTO_LEVEL > 3 )
    {
      traceln("getData", " Message.getPacket return pkt # "+packetNo);
    }

    return packetDesc.getData();
  }
  
  // ==========================================================================
  //
  public boolean hasPacket(int pNo)
  {
    return (pNo < packetDescriptors.size());
  }
  
  // ==========================================================================
  //
  public int getNumPD()
  {
    return packetDescriptors.size();
  }
  
  // ==========================================================================
  //
  public Vector getDescs()
  {
    return packetDescriptors;
  }

  // Trace
  private Method tracelnMethod;
  private String[] traceArgs;
  private boolean checkedForServletTraceClass = false;
  
  // ==========================================================================
  //
  protected final void traceln(String method, String msg)
  {
    // The reflective lookup runs once per Message, even if it fails. After a failure, tracing
    // falls back to log.
    if ( !checkedForServletTraceClass )
    {
      findClassToTraceToDsyLogs();
      checkedForServletTraceClass = true;
    }
    
    if ( tracelnMethod != null )
    {
      if ( traceArgs == null )
      {
        traceArgs = new String[3];
      }
      
      traceArgs[0] = ".Message";
      traceArgs[1] = method;
      traceArgs[2] = msg;

      try
      {
       // traceln is invoked as a static method, with the three strings as its arguments.
       tracelnMethod.invoke(null, traceArgs);
      }
      catch (InvocationTargetException ite)
      {
        // Tracing failures are ignored.
      }
      catch (Throwable t)
      {
        // Tracing failures are ignored.
      }
    }
    else
    {
      log.log("JavaCommonISync."+method+": "+msg);
    }
  }

  // ==========================================================================
  //
  private void findClassToTraceToDsyLogs()
  {
    System.out.println("findClassToTraceToDsyLogs");
    try
    {
      // Look up the servlet Trace class by reflection, if it is available.
      String className = "com.ibm.mobileservices.servlet.Trace";
      Class traceClass = Class.forName(className);
      
      Class stringRef = Class.forName("java.lang.String");

      Class[] classArgs = new Class[3];
      classArgs[0] = stringRef;
      classArgs[1] = stringRef;
      classArgs[2] = stringRef;
      
      tracelnMethod = traceClass.getMethod("traceln", classArgs);
    }
    catch (Exception e)
    {
      // tracelnMethod stays null, so tracing falls back to the log.
    }
  }

  // ==========================================================================
  //
  private void dump(byte[] ba)
  {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    
    PrintStream ps = new PrintStream(bas);
    
    ProtocolDumper.dump(ba, ps);

    log.traceln("dump", new String( bas.toByteArray() ));
    
    ps.close();
  }
}
