/*
 * Drives a UHF tag reader over a serial port using a framed binary protocol. Most command methods
 * build a request frame whose byte 0 counts the bytes after it, append a CRC-16 with getCRC and
 * write it with SendCMD. They then wait in GetCMDData for one matching reply frame, or in
 * GetInventoryData for a run of partial inventory frames that ends in a final one. The streams,
 * maxScanTime and the reply buffer recvBuff are static, so every instance shares one open port and
 * one reply area, and OpenReader must succeed before any command is sent. Replies carry a status
 * byte at index 3, which most methods return, and those methods return 0x30 when no reply is
 * matched.
 */
package com.milerio.uhf;

import android.os.SystemClock;
import android.util.Log;

import com.milerio.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-instance state is the reopen settings and the two tag collections; the port streams,
 * maxScanTime and the reply buffer are static, so two instances talk through the same port and
 * overwrite the same reply bytes.
 */
public class ReaderBase {
    /**
     * Set by OpenReader and nulled by CloseReader; CloseReader tests mInStream alone to decide
     * whether a port is open.
     */
    private static InputStream mInStream = null;
    private static OutputStream mOutStream = null;
    private static SerialPort mSerialPort = null;
    /**
     * Set only by GetReaderInformation, as the reader's scan-time byte times 100. GetInventoryData
     * waits this plus 2000 ms, so before that call the inventory limit is 2000 ms.
     */
    private static int maxScanTime = 0;  //milliseconds
    
	/**
	 * Port settings kept from the last successful OpenReader so that SetBaudRate can reopen the
	 * same device at another rate with the same flags.
	 */
	private int flags = 0;
	private String path = "";
	private int BaudRate = 57600;
	
    /**
     * Reply buffer shared by all command methods: GetCMDData copies each matched frame here from
     * index 0, so byte 0 is its length, byte 2 its command and byte 3 its status. Every command
     * call overwrites it.
     */
    private static byte[] recvBuff = new byte[4096];
    /**
     * One-element out parameter for reply lengths, zeroed by SendCMD before each send.
     */
    private static int[] recvLength = new int[1];
	
    /**
     * One decoded tag: EPC and TID or BID as lowercase hex strings, len the EPC byte count, rssi
     * as 0..255, and nType, which Inventory_TIDBID and Read_TIDBID turn into bit 0x80 of a
     * record's length byte.
     */
    private class ReadTag {
    	String epc;
    	String tid;
    	int nType;
    	int len;
    	int rssi;
    }	
	/**
	 * Tags from the latest TID/BID decode in first-seen order. Each decoding method clears it
	 * first, and the TIDBID loops read it right after each call.
	 */
	private List<ReadTag> mepclist = new ArrayList<ReadTag>();
	/**
	 * Maps an EPC hex string to its position in mepclist, so a tag seen twice in one inventory
	 * keeps only its first record.
	 */
	private Map<String,Integer> IndexMap = new LinkedHashMap<String, Integer>();
	
    /**
     * Computes a reflected CRC-16 (start 0xFFFF, polynomial 0x8408, no final XOR) over
     * data[0..Len-1] and stores it low byte first at data[Len] and data[Len+1]. The array needs
     * Len+2 bytes; any exception is swallowed and the CRC bytes are then left unwritten.
     */
    private void getCRC(byte[] data, int Len)
    {
        try
        {
            int i, j; 
            int current_crc_value = 0xFFFF;
            for (i = 0; i < Len; i++)
            {
                // Each byte is folded into the low eight bits and shifted out one bit at a time,
                // XORing in 0x8408 whenever the bit leaving is 1.
                current_crc_value = current_crc_value ^ (data[i] & 0xFF);
                for (j = 0; j < 8; j++)
                {
                    if ((current_crc_value & 0x01) != 0)
                        current_crc_value = (current_crc_value >> 1) ^ 0x8408;
                    else
                        current_crc_value = (current_crc_value >> 1);
                }
            }
            // i equals Len after the loop, so the CRC goes right after the covered bytes. Callers
            // pass regVal[0]-1: in a 5-byte frame with byte 0 = 4, three bytes are covered and the
            // CRC fills indexes 3 and 4.
            data[i++] = (byte)(current_crc_value & 0xFF);
            data[i] = (byte)((current_crc_value >> 8) & 0xFF);
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Returns 0 when the port opened and 0x30 otherwise. A port that is already open is closed
     * first. The path, rate and flag that SetBaudRate reuses are stored only on success.
     */
    public int OpenReader(String port,int baud, int flag)
    {
        // Closing first releases any streams already open; CloseReader's 0x30 when nothing is open
        // is ignored here.
        CloseReader();
        try
        {
        	// Construction failures are caught silently; success is judged only by the mSerialPort
        	// test below.
        	mSerialPort=new SerialPort(new File(port),baud,flag); 
        }
        catch(SecurityException ex)
        {
        }
        catch(IOException ex)
        {
        }
        catch(InvalidParameterException ex)
        {
        }
        if(mSerialPort!=null)
        {
            path = port;
            BaudRate =baud;
            flags = flag;

            // Both streams come from the same port object and are stored in the static fields, so
            // every instance uses them.
            mInStream=mSerialPort.getInputStream();
            mOutStream=mSerialPort.getOutputStream(); 
            return 0;
        }
        return 0x30;
    }
    
    /**
     * Returns 0 after closing everything, 0x30 when no port is open, and 0x30 when a close throws,
     * in which case the fields keep their references.
     */
    public int CloseReader()
    {
        if(mInStream!=null)
        {
            try {
                mInStream.close();
				mOutStream.close();
                mSerialPort.close();
                // The fields are nulled only after all three closes succeed, so after a failure a
                // later CloseReader tries the whole set again.
                mSerialPort=null;
                mInStream=null;
                mOutStream=null;
            } catch (IOException e) {
                e.printStackTrace();
                return 0x30;
            }

            return 0;
        }
        return 0x30;
    }
        
    /**
     * Runs getCRC over the whole received frame, its two CRC bytes included; for an intact frame
     * the CRC of data plus CRC is zero, which the test checks. A frame longer than 254 bytes
     * overflows checkBuff, and the caught exception gives false.
     */
    private boolean CheckCRC(byte[] data, int Len)
    {
        try
        {
            byte[] checkBuff = new byte[256];
            System.arraycopy(data, 0, checkBuff, 0,  Len);
            getCRC(checkBuff, Len);
            if ((checkBuff[Len + 1] == 0) && (checkBuff[Len] == 0))
                return true;
            else
                return false;
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    /**
     * Formats src[first..last) as two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives
     * "0aff". A null or empty array gives null, and an empty range gives "".
     */
    public static String bytesToHexString(byte[] src, int first, int last){ 
        StringBuilder stringBuilder = new StringBuilder("");
        int i, value;
        String hv;
        if (src == null || src.length <= 0) { 
            return null; 
        } 
        for (i = first; i < last; i++) { 
        	value = src[i] & 0xFF; 
            hv = Integer.toHexString(value);
            if(hv.length()==1)
            	stringBuilder.append(0);
            stringBuilder.append(hv); 
        } 
        return stringBuilder.toString(); 
    } 
    
    /**
     * Parses pairs of hex digits after upper-casing, so the lowercase output of bytesToHexString
     * converts back: "0aff" gives {0x0A, (byte)0xFF}. A trailing odd digit is ignored, and null or
     * "" gives null.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        byte[] bytes = null;
        if (hexString != null && !hexString.equals("")) {
            hexString = hexString.toUpperCase();
            bytes = new byte[hexString.length() / 2];
            char[] hexChars = hexString.toCharArray();
            int i = 0;
            while (i < bytes.length)
            {
                int j = i * 2;
                bytes[i] = (byte)(charToByte(hexChars[j]) << 4 | charToByte(hexChars[j + 1]));
                i += 1;
            }
        }
        return bytes;
    }
    /**
     * Returns the digit's value 0..15 by its position in the table, or -1 for any other character.
     */
    private static byte charToByte(char c)
    {
    	String sChar="0123456789ABCDEF";
        return (byte)sChar.indexOf(c);
    }
    
    /**
     * Writes one prepared frame as it stands and logs it in hex; returns 0, or 0x30 if the streams
     * throw. It parses no reply, so each caller follows it with GetCMDData, GetInventoryData or
     * GetPageData.
     */
    private int SendCMD(byte[] Cmd)
    {
    	recvLength[0] = 0;
        try 
        {
        	mInStream.read();	
			mOutStream.write(Cmd);
            Log.d("Send", bytesToHexString(Cmd,0,Cmd.length));
		} catch (IOException e) 
		{
			e.printStackTrace();
			return 0x30;
		}
        return 0;
    }

    /**
     * Polls the port every 5 ms until a CRC-valid frame arrives whose byte 0 is at least 4 and
     * whose byte 2 equals iCMD. It copies that frame to outData and returns 0, or returns 0x30
     * once dwMilliSeconds have passed or on any exception, for example when outData is too small.
     * Only the length and command bytes are matched, not the address byte.
     */
    private int GetCMDData(byte[] outData, int[] outLength,int iCMD,long dwMilliSeconds)
    {
        int nIndex = 0;
        int rLength = 0;

        long dwStartTime,dwCurrentTime,dwElapsedTime;

        byte[] Recv = new byte[2560];
        // Holds the unparsed tail of earlier reads, so a frame split across two reads is joined
        // again.
        byte[] buff = new byte[20000];  //rev buff
        int nCount=0;
        try
        {
        	dwStartTime=System.currentTimeMillis();
	        do
	        {
	        	dwCurrentTime=System.currentTimeMillis();
	            dwElapsedTime=dwCurrentTime-dwStartTime;
	            // The deadline is checked before each read, so bytes that arrive after it are
	            // never parsed.
	            if(dwElapsedTime>=dwMilliSeconds)
	            {
	                return 0x30;
	            }
	    
	            nCount=0;
	            try
	            {
	                SystemClock.sleep(5); 
	                // A read returns whatever bytes are available, so a reply can arrive split
	                // over several passes of this loop.
	                nCount =mInStream.read(Recv);
                    if(nCount>0)
                    {
                    	Log.d("Send",bytesToHexString(Recv,0,nCount));
                    }
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();			
	            }
	            
	            if((nCount>0))
	            {
	            	byte Len=0,Cmd=0;
	                // tmp is the carried tail followed by the new bytes, and scanning restarts at
	                // its index 0 on each pass.
	                byte[] tmp = new byte[nCount + rLength];
	                System.arraycopy(buff, 0, tmp, 0, rLength);    //copy last half cmd
	                System.arraycopy(Recv, 0, tmp, rLength, nCount);

	                // More than 4 bytes must remain so that tmp[nIndex+2] exists; the shortest
	                // frame accepted (byte 0 = 4) is 5 bytes.
	                for(nIndex = 0; (tmp.length - nIndex) > 4; )
	                {
	                    // A byte below 4 cannot start a frame here, so the scan moves on one byte.
	                    if ((tmp[nIndex] & 0xFF) >= 4)
	                    {
	                        Cmd = tmp[nIndex + 2];
	                        if ((Cmd & 0xff) == iCMD)
	                        {
	                            Len = tmp[nIndex];  //cmd total length
	                            // A frame is byte 0 + 1 bytes long, so byte 0 = 0x11 needs 18
	                            // bytes from nIndex.
	                            if (tmp.length >= (nIndex + (Len & 0xff) + 1))    //cmd is full
	                            {
	                                byte[] rtndata = new byte[(Len & 0xff) + 1];
	                                System.arraycopy(tmp, nIndex , rtndata, 0,  rtndata.length);

	                                // A CRC failure treats the match as noise and resumes one byte
	                                // later, so a real frame starting inside it can still be
	                                // found.
	                                if (CheckCRC(rtndata, rtndata.length))
	                                {
	                                    System.arraycopy(rtndata, 0, outData, 0,  rtndata.length);   //send to caller
	                                    outLength[0] = rtndata.length + 1;
	                                    return 0;
	                                }
	                                else
	                                {
	                                    nIndex += 1;
	                                }
	                            }
	                            else
	                            {
	                                // The frame starting at nIndex is incomplete. Scanning
	                                // stops here and keeps it, from its length byte on, for the
	                                // next read.
	                                break;
	                            }
	                        }
	                        else
	                        {
	                            nIndex += 1;
	                        }
	                    }
	                    else
	                    {
	                        nIndex += 1;
	                    }
	                }
	                
	                // Whatever remains from nIndex on becomes the carry: with 10 unmatched bytes
	                // the loop stops at nIndex 6, and bytes 6..9 are kept for the next read.
	                if (tmp.length > nIndex)  //cat last
	                {
	                    rLength = tmp.length - nIndex;
	                    System.arraycopy(tmp, nIndex, buff, 0,  rLength);
	                }
	                else
	                {
	                    rLength = 0;
	                }
	            }

	        } while (true);
        }
        catch(Exception ex)
        {
            ex.toString();
            return 0x30;
        }
    }

    /**
     * Collects tag data for one inventory command. CRC-valid frames with matching address and
     * command and status 0x03 or 0x04 append their tag bytes, and parsing continues. Status 0x01
     * or 0x02 ends the run with 0 if any tags were gathered, or 1 if none were. Any other status
     * is returned as is. Tag bytes go into outData at outLength[0], and tag counts are summed into
     * outTagNum. The deadline is maxScanTime + 2000 ms, after which the method returns 0x30.
     */
    private int GetInventoryData(byte adr,int CMD,byte[] outData, int[] outTagNum,int[] outLength)
    {
    	int i;
        outTagNum[0] = 0;
        outLength[0] = 0;
       
        int nLength = 0;
        int nLastrLen = 0;
        byte tmpData=0;
        byte[] Recv = new byte[4096];
        byte[] Buff = new byte[20000];
        long dwStartTime=System.currentTimeMillis(),dwCurrentTime;
        int nCount=0;
        
        try
        {
           do
           {
           	
           		dwCurrentTime=System.currentTimeMillis();
           		long dwElapsedTime = dwCurrentTime-dwStartTime;
                if(dwElapsedTime>=maxScanTime+2000)
                {
                    return 0x30;
                }
                    
                nCount=0;
                try
                {
                	SystemClock.sleep(5);//delay 5 millisecond
                    nCount =mInStream.read(Recv);
                    if(nCount>0)
                    {
                        Log.d("Recv",bytesToHexString(Recv,0,nCount));
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

           		
                if((nCount>0))
                {
                    // As in GetCMDData, the carried bytes come first, so a frame cut by the
                    // previous read is completed here.
                    byte[] tmp = new byte[nCount + nLastrLen];
                    System.arraycopy(Buff, 0, tmp, 0, nLastrLen);    //copy last half cmd
                    System.arraycopy(Recv, 0, tmp,nLastrLen, nCount);

                    // More than 5 bytes must remain so that the length, address and command bytes
                    // can all be read.
                    for(i = 0; (tmp.length - i) > 5; )
                    {
                        // An address of 0xFF is compared as 0 against reply frames; once changed
                        // it stays 0 for the rest of the call.
                        if (adr == (byte)0xff)
                            adr = 0;

                        // Bytes below 5 are not taken as a frame start.
                        if ((tmp[i] & 0xFF) >= 5)  //Len
                        {
                            // Unlike GetCMDData, both the address byte and the command byte must
                            // match.
                            if ((tmp[i + 1] == adr) && (tmp[i + 2] & 0xFF) == CMD)    //CMD
                            {
                                // Length check as in GetCMDData: byte 0 + 1 bytes must be present
                                // from i.
                                if (tmp.length >= (i + (tmp[i] & 0xFF) + 1))    //cmd is full
                                {
                                    byte[] rtndata = new byte[(tmp[i] & 0xFF) + 1];
                                    System.arraycopy(tmp, i, rtndata, 0, rtndata.length);

                                    if (CheckCRC(rtndata, rtndata.length))
                                    {
                                        // i jumps past the whole accepted frame, so the next frame
                                        // in the same read is parsed in this pass.
                                        i = i + (rtndata[0] & 0xFF) + 1;

                                        tmpData = (byte)(rtndata[3] & 0xFF);
                                        if ( tmpData == 0x03 || tmpData == 0x04)
                                        {
                                            if((rtndata[5] & 0xFF)>0)
                                            {
                                                // Tag bytes run from index 6 to the byte before the
                                                // CRC. Header bytes 0..5 and the two CRC bytes take
                                                // 8 of the byte0 + 1 bytes, so byte 0 = 0x15 gives
                                                // 14 tag bytes at 6..19.
                                                nLength = (rtndata[0] & 0xFF) - 7;
                                                System.arraycopy(rtndata, 6, outData, outLength[0], nLength);
                                                // outTagNum grows by the frame's tag count.
                                                outTagNum[0] = outTagNum[0] + (rtndata[5] & 0xFF);
                                                outLength[0] = outLength[0] + nLength;
                                            }
                                            // A partial frame never ends the call, even with no
                                            // tags, so the loop goes on waiting for the final
                                            // frame or the deadline.
                                            continue;
                                        }
                                        else if (tmpData == 0x01 || tmpData == 0x02)   //返回时最后一条数据
                                        {
                                            if((rtndata[5] & 0xFF)>0)
                                            {
                                                nLength = (rtndata[0] & 0xFF) - 7;
                                                System.arraycopy(rtndata, 6, outData, outLength[0], nLength);
                                                outTagNum[0] = outTagNum[0] + (rtndata[5] & 0xFF);
                                                outLength[0] = outLength[0] + nLength;
                                                if (outTagNum[0] > 0)
                                                    return 0;
                                                else
                                                    return 1;
                                            }
                                            else
                                            {
                                                // A final frame with no tags still returns 0 when
                                                // earlier partial frames carried tags.
                                                if (outTagNum[0] > 0)
                                                    return 0;
                                                else
                                                    return 1;
                                            }
                                        }
                                        else   ///其它错误
                                        {
                                            // Any other status byte becomes the result; outData
                                            // and the counts keep what earlier frames added.
                                            return tmpData & 0xFF;
                                        }
                                    }
                                    else
                                    {
                                        i+=1;
                                    }
                                }
                                else
                                {
                                    break;  //is not full
                                }
                            }
                            else
                            {
                                i +=1;
                            }
                        }
                        else
                        {
                            i +=1;
                        }

                    }

                    // Unparsed bytes are carried as in GetCMDData, so a frame left incomplete by
                    // the break resumes after the next read.
                    if (tmp.length > i)  //cat last
                    {
                        nLastrLen = tmp.length - i;
                        System.arraycopy(tmp, i, Buff, 0, nLastrLen);
                    }
                    else
                    {
                        nLastrLen = 0;
                    }

                }

           } while (true);
        }
        catch(Exception ex)
        {
            ex.toString();
            return 0x30;
        }
    }
    
    /**
     * Sends command 0x21 with no data and unpacks the fixed-position reply into the one-element
     * out arrays, with VersionInfo taking two bytes. Returns 0 on a reply, otherwise 48 (0x30)
     * with the arrays untouched. It also sets maxScanTime, which bounds every later inventory.
     */
    public int GetReaderInformation(byte[] adr,byte[] VersionInfo,byte[] ReaderType,byte[] TrType,byte[] band,
            byte[] dmaxfre,byte[] dminfre,byte[] powerdBm,byte[] ScanTime,byte[] Ant,byte[] BeepEn,byte[] OutputRep,byte[] CheckAnt)
	{
    	int iReturn=48;
		byte[] regVal = new byte[5];
		regVal[0] = (byte)0x04;
		regVal[1] = adr[0];
		regVal[2] = (byte)0x21;			
		// regVal[0] - 1 = 3 bytes are covered, which puts the CRC at indexes 3 and 4.
		getCRC(regVal,regVal[0] - 1);
		
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x21,500);
		if(iRet==0)
		{
			adr[0]=recvBuff[1];
			VersionInfo[0]=recvBuff[4];
			VersionInfo[1]=recvBuff[5];
			ReaderType[0]=recvBuff[6];
			TrType[0]=recvBuff[7];
			// dmaxfre and dminfre receive the raw bytes with the band bits still in them;
			// SetRegion packs the same layout.
			dmaxfre[0]=recvBuff[8];
			dminfre[0]=recvBuff[9];
			// band is split over the two top bits of each frequency byte
			band[0]=(byte)((((recvBuff[8] & 0xFF) >> 6) << 2) | ((recvBuff[9] & 0xFF) >> 6));
			
			powerdBm[0]=recvBuff[10];
			ScanTime[0]=recvBuff[11];
			// The scan-time byte counts units of 100 ms: 10 gives maxScanTime 1000, so inventories
			// then wait up to 3000 ms.
			maxScanTime=ScanTime[0] & 255;
			maxScanTime=maxScanTime*100;
			
			Ant[0]=recvBuff[12];
			BeepEn[0]=recvBuff[13];
			OutputRep[0]=recvBuff[14];
			CheckAnt[0]=recvBuff[15];
			iReturn=0;		
		}
		return iReturn;
	}

    /**
     * Sends command 0x76 with subcommand 0x83 and four bytes from m; returns the reply status, or
     * 48 when no reply arrives within 300 ms.
     */
    private int StartRead(byte adr,byte[] m)
    {
    	byte regVal[]=new byte[10];
    	int iReturn=48;
		regVal[0]=9;
		regVal[1]=adr;
		regVal[2]=0x76;
		regVal[3]=(byte)0x83;
		System.arraycopy(m,0,regVal,4,4);
		getCRC(regVal,regVal[0]-1);
		
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x76,300);
		if(iRet==0)
		{
			iReturn=(recvBuff[3] & 255);
		}
    	return iReturn;
    }
    
    /**
     * Same command as StartRead with subcommand 0x80 and no data; the reply window is 200 ms.
     */
    private int StopRead(byte adr)
    {
    	byte regVal[]=new byte[6];
    	int iReturn=0x30;
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x76;
		regVal[3]=(byte)0x80;
		getCRC(regVal,regVal[0] - 1);
		
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x76,200);
		if(iRet==0)
		{
			iReturn=(recvBuff[3] & 255);
		}
    	return iReturn;
    }
    
    /**
     * Starts an inventory with command 0x01 and returns GetInventoryData's result and out values.
     * With LenTID 0 the AdrTID and LenTID bytes are left out of the frame.
     */
    public int Inventory_G2(byte adr,byte QValue,byte Session,byte AdrTID,byte LenTID,
            byte Target,byte InAnt,byte Scantime,byte[] EPCList, int[] CardsNum, int[] EPCLength)
    {
    	byte regVal[]=null;
    	if(LenTID==0)
    	{
    		// Short form: bytes 0..7 with byte 0 = 9 and the CRC at 8 and 9.
    		regVal=new byte[10];
    		regVal[0]=9;
    		regVal[1]=adr;
    		regVal[2]=0x01;
    		regVal[3]=QValue;
    		regVal[4]=Session;
    		regVal[5]=Target;
    		regVal[6]=InAnt;
    		regVal[7]=Scantime;
    	}
    	else
    	{
    		// The long form inserts AdrTID and LenTID after Session, moving Target, InAnt and
    		// Scantime down two places; the CRC goes at 10 and 11.
    		regVal=new byte[12];
    		regVal[0]=11;
    		regVal[1]=adr;
    		regVal[2]=0x01;
    		regVal[3]=QValue;
    		regVal[4]=Session;
    		regVal[5]=AdrTID;
    		regVal[6]=LenTID;
    		regVal[7]=Target;
    		regVal[8]=InAnt;
    		regVal[9]=Scantime;
    	}
    	getCRC(regVal,regVal[0]-1);

    	SendCMD(regVal);
    	return GetInventoryData(adr,0x01,EPCList,CardsNum,EPCLength);
    }
    
    /**
     * Inventory command 0x1A filtered by a mask. MaskLen is in bits, and MaskLen and MaskAdr each
     * go out as two high-then-low bytes. The total tag byte count is dropped, because a fresh
     * array is passed for it.
     */
    public int Inventory_Mask_G2(byte adr,byte Target,int MaskLen,int MaskAdr,byte[] MaskData,byte[] EPCList,int[] CardNum)
    {
    	// Mask bytes are MaskLen/8 rounded up: 12 bits need 2 bytes, giving a 12-byte frame with
    	// byte 0 = 11, the mask at 8..9 and the CRC at 10..11.
    	int ml=0;
    	if(MaskLen%8==0)
    		ml=MaskLen/8;
    	else
    		ml=MaskLen/8+1;
    	byte regVal[]=new byte[9+ml+1];
    	
		regVal[0]=(byte)(9+ml);
        regVal[1]=adr;
        regVal[2]=0x1A;
        regVal[3]=Target;
        // High byte, then low byte: MaskLen 300 goes out as 0x01, 0x2C.
        regVal[4]=(byte)(MaskLen / 256);
        regVal[5]=(byte)(MaskLen & 255);
        regVal[6]=(byte)(MaskAdr / 256);
        regVal[7]=(byte)(MaskAdr & 255);
        System.arraycopy(MaskData, 0, regVal, 8, ml);
        
        getCRC(regVal,regVal[0]-1);
        SendCMD(regVal);
        
        return GetInventoryData(adr,0x1A,EPCList,CardNum,new int[2]);
    }
    
    /**
     * Command 0x9B with up to 15 mask words of 2 bytes each; a larger count returns 0xFF before
     * anything is sent. On a reply it returns the status byte. The outputs are filled only when
     * byte 5 is positive, the status is 0, 1 or 2, and byte 2 is 0x9B; otherwise epcNum[0] becomes
     * 0.
     */
    private int DetectTagByMask(byte adr,byte Target,byte MaskAdr,byte MaskLen,
    		byte[] MaskData,byte[] epc,byte[] epclen,byte[] rssi,int[] epcNum)
    {
    	int ml=0;
    	
    	if(MaskLen>15)
    	{
    		return 0xFF;
    	}
    	
    	ml=MaskLen*2;
    	
    	// The frame is 8 + 2*MaskLen bytes: MaskLen 2 gives 12 bytes with byte 0 = 11 and the mask
    	// words at 6..9.
    	byte[] regVal=new byte[8+ml];
    	regVal[0]=(byte)(7+ml);
    	regVal[1]=adr;
    	regVal[2]=(byte)0x9B;
    	regVal[3]=Target;
    	regVal[4]=MaskAdr;
    	regVal[5]=MaskLen;

    	if(MaskLen>0)
    	{
    		System.arraycopy(MaskData,0,regVal, 6, ml);
    	}
    	getCRC(regVal,regVal[0]-1);
    	
    	SendCMD(regVal);
    	if(GetCMDData(recvBuff,recvLength,0x9B,250)==0)
    	{
    		if((recvBuff[5]>0) && ((recvBuff[3] == 0) || (recvBuff[3] == 1) || (recvBuff[3] == 2)) && ((recvBuff[2] & 255) == 0x9B))
    		{
    			epclen[0]=recvBuff[4];
    			epcNum[0]=recvBuff[6];
    			System.arraycopy(recvBuff,7, epc, 0, (epcNum[0] & 255));
    			// recvBuff[0] is the frame's last index, and the CRC occupies that index and the
    			// one before, so index recvBuff[0]-2 is the last data byte; byte 0 = 0x12 reads
    			// index 16.
    			rssi[0] = recvBuff[recvBuff[0]-2];
    		}
    		else
    		{
    			epcNum[0]=0;
    		}
    		return recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
    
    /**
     * Command 0x25 with one data byte; returns the reply status, or 0x30 without a reply in 400
     * ms. maxScanTime is not updated here, only by GetReaderInformation.
     */
    public int SetInventoryScanTime(byte adr,byte ScanTime)
    {
    	byte regVal[]=new byte[6];
    	int iReturn=0x30;
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x25;
		regVal[3]=ScanTime;
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x25,400);
		if(iRet==0)
		{
			iReturn=recvBuff[3] & 255;
		}
    	return iReturn;
    }
    
    /**
     * Command 0x2F with one power byte; returns the reply status, or 0x30 after 400 ms without a
     * reply.
     */
    public int SetRfPower(byte adr,byte power)
    {
    	byte regVal[]=new byte[6];
    	int iReturn=0x30;
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x2F;
		regVal[3]=power;
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x2F,400);
		if(iRet==0)
		{
			iReturn=recvBuff[3]& 255;
		}
    	return iReturn;
    } 
   
    /**
     * Command 0x24 addressed to adr and carrying newadr. GetCMDData matches the reply by command
     * only, so a reply header carrying a different address is still accepted.
     */
    public int SetAddress(byte adr,byte newadr)
    {
    	byte regVal[]=new byte[6];
    	int iReturn=0x30;
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x24;
		regVal[3]=newadr;
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x24,400);
		if(iRet==0)
		{
			iReturn=recvBuff[3]& 255;		
		}
    	return iReturn;    	
    }
    
    /**
     * Packs band into the top two bits of both frequency bytes, the inverse of
     * GetReaderInformation; only the low 6 bits of maxfre and minfre are kept. For example, band
     * 0x0A with maxfre 0x31 and minfre 0x00 sends 0xB1 and 0x80, and reading 0xB1, 0x80 back gives
     * (2<<2)|2 = 0x0A.
     */
    public int SetRegion(byte adr,byte band,byte maxfre,byte minfre)
    {
    	byte regVal[]=new byte[7];
    	int iReturn=0x30;
		regVal[0]=6;
		regVal[1]=adr;
		regVal[2]=0x22;
		regVal[3]=(byte)((band & 0xC) << 4 | (maxfre & 0x3f));
		regVal[4]=(byte)((band & 0x3) << 6 | (minfre & 0x3f));
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x22,400);
		if(iRet==0)
		{
			iReturn=recvBuff[3]& 255;
		}
    	return iReturn;    	
    }
    
    /**
     * After any reply to command 0x28, even one with a nonzero status, the port is closed and
     * reopened with the stored path and flags at the rate matching buad. Codes other than 0, 1, 2,
     * 5 and 6 leave BaudRate at its previous value. The result is the reply status from recvBuff,
     * which the reopen does not touch; OpenReader's own result is ignored.
     */
    public int SetBaudRate(byte adr,byte buad)
    {
    	byte regVal[]=new byte[6];
    	int iReturn=0x30;
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x28;
		regVal[3]=buad;
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x28,400);
		if(iRet==0)
		{
			CloseReader();
			switch (buad)
            {
                case 0:
                    BaudRate = 9600;
                    break;
                case 1:
                    BaudRate = 19200;
                    break;
                case 2:
                    BaudRate = 38400;
                    break;
                case 5:
                    BaudRate = 57600;
                    break;
                case 6:
                    BaudRate = 115200;
                    break;
            }
			OpenReader(path, BaudRate, flags);
			iReturn=recvBuff[3]& 255;
		}
    	return iReturn;    	
    }
    
    /**
     * Command 0x3F with one antenna byte; returns the reply status, or 0x30 after 400 ms.
     */
    public int SetAntennaMultiplexing(byte adr,byte ant)
    {
    	byte regVal[]=new byte[6];
    	int iReturn=0x30;
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x3F;
		regVal[3]=ant;
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		int iRet=GetCMDData(recvBuff,recvLength,0x3F,400);
		if(iRet==0)
		{
			iReturn=recvBuff[3]& 255;
		}
    	return iReturn;    	
    }
  
    /**
     * DRMMode is both input and output: its first byte is sent, and on status 0 it is replaced by
     * reply byte 4.
     */
    public int ConfigDRM(byte adr,byte[] DRMMode)
    {
    	byte regVal[]=new byte[6];
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=(byte)0x90;
		regVal[3]=DRMMode[0];
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		if(GetCMDData(recvBuff,recvLength,0x90,400)==0)
		{	
			if(recvBuff[3]==(byte)0x00)
			{
				DRMMode[0]=recvBuff[4];
			}
			return recvBuff[3]& 255;
		}
		else
		{
			return 0x30;
		}
    }

    /**
     * Command 0x40 with one mode byte; returns the reply status, or 0x30.
     */
    public int SetBeepNotification(byte adr,byte mode)
    {
    	byte regVal[]=new byte[6];
		regVal[0]=5;
		regVal[1]=adr;
		regVal[2]=0x40;
		regVal[3]=mode;
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		if(GetCMDData(recvBuff,recvLength,0x40,400)==0)
		{
			return recvBuff[3] & 255;
		}
		else
		{
			return 0x30;
		}
    }
    
    /**
     * Command 0x02 carrying Enum, the EPC (Enum*2 bytes from index 4), Mem, WordAddr, Num, four
     * password bytes and the CRC: 13 + 2*Enum bytes, e.g. 25 for Enum 6. Status 0 copies Num*2
     * bytes from reply byte 4 into Data; status 0xFC puts reply byte 4 in ErrorCode; other
     * statuses leave both unchanged. The reply window is 3000 ms.
     */
    public int ReadData_G2(byte adr,byte Enum,byte[] EPC,byte Mem,byte WordAddr, byte Num,byte[] psd, byte[] Data, byte[] ErrorCode)
    {
    	byte regVal[]=new byte[13+Enum*2];
		regVal[0]=(byte)(12+Enum*2);
		regVal[1]=adr;
		regVal[2]=0x02;
		regVal[3]=Enum;
		
		System.arraycopy(EPC, 0, regVal, 4, Enum*2);
		regVal[4+Enum*2] = Mem;
		regVal[5+Enum*2] = WordAddr;
		regVal[6+Enum*2] = Num;
		System.arraycopy(psd, 0, regVal, 7+Enum*2,4);

		getCRC(regVal,regVal[0]-1);
		
		SendCMD(regVal);
		if(GetCMDData(recvBuff,recvLength,0x02,3000)==0)
		{
			if(recvBuff[3]==0x00)
			{
				ErrorCode[0]=0;
				System.arraycopy(recvBuff, 4, Data, 0, Num*2);
			}
			else if((recvBuff[3]&255)==0xFC)
			{
				ErrorCode[0]=recvBuff[4];
			}
			return recvBuff[3]&255;    			
		}
		else
		{
			return 0x30;
		}
    }
    
    /**
     * As ReadData_G2 but with a 2-byte start address, StartAddr[0] first, so the frame is one byte
     * longer: 14 + 2*ENum.
     */
    public int ExtReadData_G2(byte adr,byte ENum,byte[] EPC,byte MemBank,byte[] StartAddr,byte Wnum, byte[] Pwd, byte[] Data, byte[] Err)
	{		
		// Layout: the EPC at 4..3+2*ENum, then MemBank, the two address bytes, Wnum, four password
		// bytes and the CRC; ENum 6 makes 26 bytes with byte 0 = 25.
		byte[] regVal=new byte[14+ENum*2];
		regVal[0]=(byte)(13+ENum*2);
		regVal[1]=adr;
		regVal[2]=0x15;
		regVal[3]=ENum;
		System.arraycopy(EPC, 0, regVal, 4, ENum*2);
		regVal[4+ENum*2]=MemBank;
		regVal[5+ENum*2]=StartAddr[0];
		regVal[6+ENum*2]=StartAddr[1];
		regVal[7+ENum*2]=Wnum;
		System.arraycopy(Pwd, 0, regVal, 8+ENum*2, 4);
		getCRC(regVal,regVal[0]-1);
		
		SendCMD(regVal);
		if(GetCMDData(recvBuff,recvLength,0x15,3000)==0)
		{
			// Reply handling matches ReadData_G2: Wnum*2 data bytes on status 0, reply byte 4 into
			// Err on 0xFC.
			if(recvBuff[3]==0x00)
			{
				Err[0]=(byte)0;
				System.arraycopy(recvBuff, 4, Data, 0, Wnum*2);
			}
			else if((recvBuff[3]&255)==0xFC)
			{
				Err[0]=recvBuff[4];
			}
			return recvBuff[3]&255;    			
		}
		else
		{
			return 0x30;
		}			
	}
    
    /**
     * Command 0x03. Unlike the read, the Data words come right after ENum and WNum, and the EPC
     * comes after Mem and WordPtr. The size is 13 + 2*(WNum+ENum): 2 words with a 6-word EPC give
     * 29 bytes and byte 0 = 28. Returns the status or 0x30, and sets ErrCode only for status 0 or
     * 0xFC.
     */
    public int WriteData_G2(byte adr,byte ENum,byte WNum,byte[] Data,byte Mem,byte WordPtr,byte[] EPC,byte[] Psd, byte[] ErrCode)
    {
    	byte regVal[]=new byte[13+(WNum+ENum)*2];
    	int iReturn=0x30;
		regVal[0]=(byte)(12+(WNum + ENum)*2);
		regVal[1]=adr;
		regVal[2]=0x03;
		regVal[3]=ENum;
		regVal[4]=WNum;		
		System.arraycopy(Data, 0, regVal, 5,(WNum)*2);
		
		regVal[5+WNum*2] = Mem;
		regVal[6+WNum*2] = WordPtr;
		System.arraycopy(EPC, 0, regVal, 7+WNum*2,ENum*2);
		System.arraycopy(Psd, 0, regVal, 7+WNum*2+ENum*2, 4);
		
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		
		int iRet=GetCMDData(recvBuff,recvLength,0x03,3000);
		if(iRet==0)
		{
			if(recvBuff[3]==0x00)
			{
				ErrCode[0]=(byte)0;
			}
			else if((recvBuff[3]&255)==0xFC)
			{
				ErrCode[0]=recvBuff[4];
			}
			iReturn=recvBuff[3] & 255;				
		}	
    	return iReturn;
    }
    
    /**
     * As WriteData_G2, but the start address takes two bytes, which moves the EPC and password one
     * byte later; the size is 14 + 2*(WNum+ENum).
     */
    public int ExtWriteData_G2(byte adr,byte ENum, byte WNum, byte[] Data,byte MemBank, byte[] StartAddr, byte[] EPC, byte[] Pwd, byte[] Err)
    {
    	byte[] regVal=new byte[14+(WNum+ENum)*2];
    	int iReturn=0x30;
		regVal[0]=(byte)(13+(WNum + ENum)*2);
		regVal[1]=adr;
		regVal[2]=0x16;
		regVal[3]=ENum;
		regVal[4]=WNum;		
		System.arraycopy(Data, 0, regVal, 5,(WNum)*2);
		
		regVal[5+WNum*2] = MemBank;
		regVal[6+WNum*2] = StartAddr[0];
		regVal[7+WNum*2] = StartAddr[1];
		System.arraycopy(EPC, 0, regVal, 8+WNum*2,ENum*2);
		System.arraycopy(Pwd, 0, regVal, 8+WNum*2+ENum*2, 4);
		
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		
		int iRet=GetCMDData(recvBuff,recvLength,0x16,3000);
		if(iRet==0)
		{
			if(recvBuff[3]==0x00)
			{
				Err[0]=(byte)0;
			}
			else if((recvBuff[3]&255)==0xFC)
			{
				Err[0]=recvBuff[4];
			}
			iReturn=recvBuff[3] & 255;				
		}	
    	return iReturn;
    }
    
    /**
     * Command 0x04 with the password placed before the EPC words: Enum, four password bytes,
     * 2*Enum EPC bytes and the CRC, 10 + 2*Enum bytes in all. The reply window is 2000 ms.
     */
    public int WriteEPC_G2(byte adr, byte Enum, byte[] Psd, byte[] EPC, byte[] ErrCode)
    {
    	byte regVal[]=new byte[10+Enum*2];
    	int iReturn=0x30;
		regVal[0]=(byte)(9+Enum*2);
		regVal[1]=adr;
		regVal[2]=0x04;
		regVal[3]=Enum;
		System.arraycopy(Psd, 0, regVal, 4, 4);    	
		System.arraycopy(EPC,0, regVal, 4+4,Enum*2);

		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);    		
		
		int iRet=GetCMDData(recvBuff,recvLength,0x04,2000);
		if(iRet==0)
		{
			if(recvBuff[3]==0x00)
			{
				ErrCode[0]=0;
			}
			else if((recvBuff[3]&255)==0xFC)
			{
				ErrCode[0]=recvBuff[4];
			}
			iReturn=recvBuff[3]&255;				
		}		
    	
    	return iReturn;
    }
    
    /**
     * Command 0x06 with the EPC, then LockObject and locktype, then the password: 12 + 2*Enum
     * bytes with a 1000 ms window. ErrCode is handled as in WriteData_G2.
     */
    public int Lock_G2(byte adr,byte Enum,byte[] EPC,byte LockObject,byte locktype, byte[] Psd, byte[] ErrCode)
    {
    	byte regVal[]=new byte[12+Enum*2];
    	int iReturn=0x30;
		regVal[0]=(byte)(11+Enum*2);
    	regVal[1]=adr;
    	regVal[2]=0x06;
    	regVal[3]=Enum;

    	System.arraycopy(EPC, 0, regVal, 4,Enum*2);
    	regVal[4+Enum*2]=LockObject;
    	regVal[5+Enum*2]=locktype;
    	System.arraycopy(Psd, 0, regVal, 6+Enum*2, 4);

    	getCRC(regVal,regVal[0]-1);
    	SendCMD(regVal);
    	
    	int iRet=GetCMDData(recvBuff,recvLength,0x06,1000);
    	if(iRet==0)
		{
    		if (recvBuff[3] == 0x00)
            {
    			ErrCode[0]=0;
            }
            else if( (recvBuff[3]&255) == 0xFC)
            {
            	ErrCode[0]=recvBuff[4];
            }
			iReturn=(recvBuff[3]&255);    		
		}
    	
    	return iReturn;
    }
    
    /**
     * Command 0x05 with the EPC and password only; byte 0 is written as 10 + 2*Enum - 1, so the
     * CRC lands in the last two of the 10 + 2*Enum bytes.
     */
    public int Kill_G2(byte adr,byte Enum,byte[] EPC,byte[] Psd, byte[] ErrCode)
    {
    	byte regVal[]=new byte[10+Enum*2];
    	int iReturn=0x30;
		regVal[0]=(byte)(10+Enum*2-1);
    	regVal[1]=adr;
    	regVal[2]=0x05;
    	regVal[3]=Enum;

    	System.arraycopy(EPC, 0, regVal, 4,Enum*2);

    	System.arraycopy(Psd, 0, regVal, 4+Enum*2, 4);

    	getCRC(regVal,regVal[0]-1);
    	SendCMD(regVal);
    	
    	int iRet=GetCMDData(recvBuff,recvLength,0x05,1000);
    	if(iRet==0)
		{
    		if (recvBuff[3] == 0x00)
            {
    			ErrCode[0]=0;
            }
            else if( (recvBuff[3]&255) == 0xFC)
            {
            	ErrCode[0]=recvBuff[4];
            }
			iReturn=(recvBuff[3]&255);    		
		}
    	
    	return iReturn;
    }
    
   /**
    * Fixed 18-byte frame for command 0x19: byte 0 = 17, thirteen parameter bytes at 3..15 with
    * AdrTID and Psd taken from their first 2 and 4 bytes, and the CRC at 16 and 17. The reply is
    * gathered by GetInventoryData.
    */
   public int Inventory_Mix(byte adr,byte Target,byte InAnt,byte Scantime,byte[] AdrTID,
			byte LenTID,byte[] Psd,byte TIDFlag,byte FastFlag,byte QValue, byte[] EPCList, int[] CardsNum, int[] EPCLength)
	{
		byte[] regVal = new byte[18];
		regVal[0] = (byte)(0x11);//总字节数
		regVal[1] = adr;
		regVal[2] = (byte)0x19;
		regVal[3] = Target;
		regVal[4] = InAnt;
		regVal[5] = Scantime;

		regVal[6] = AdrTID[0];
		regVal[7] = AdrTID[1];
		regVal[8] = LenTID;
		regVal[9] = Psd[0];
		regVal[10] = Psd[1];
		regVal[11] = Psd[2];
		regVal[12] = Psd[3];
		regVal[13] = TIDFlag;
		regVal[14] = FastFlag;
		regVal[15] = QValue;
		
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		
		return GetInventoryData(adr,0x19,EPCList,CardsNum,EPCLength);				
	}
	
	/**
	 * Command 0x9C with five parameter bytes in a 10-byte frame; the result and outputs come
	 * straight from GetInventoryData.
	 */
	public int Inventory_Mix_BID(byte adr,byte Target,byte InAnt,byte Scantime,byte QValue,
			   byte Session, byte[] EPCList, int[] CardsNum, int[] EPCLength)
	{
		byte[] regVal=new byte[10];
	    regVal[0]=(byte)(9);
	    regVal[1]=adr;
	    regVal[2]=(byte)0x9c;
	    regVal[3]=Target;
	    regVal[4]=InAnt;
	    regVal[5]=Scantime;
	    regVal[6]=QValue;
	    regVal[7]=Session;

	    getCRC(regVal,regVal[0]-1);
	    SendCMD(regVal);
	    
	    return GetInventoryData(adr,0x9c,EPCList,CardsNum,EPCLength);
	}
	
	/**
	 * The shortest inventory frame, 7 bytes: Target and InAnt at 3 and 4, and the CRC at 5 and 6.
	 */
	public int FastRead_Mix_BID(byte adr, byte Target, byte InAnt, byte[] EPCList, int[] CardsNum, int[] EPCLength)
	{
		byte[] regVal=new byte[7];
		regVal[0]=(byte)(6);
		regVal[1]=adr;
		regVal[2]=(byte)0x9d;
		regVal[3]=Target;
		regVal[4]=InAnt;
		
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		
		return GetInventoryData(adr,0x9d,EPCList,CardsNum,EPCLength);
	}
	
	/**
	 * Runs inventory command 0x97 into a private buffer and splits each record into an EPC and a
	 * trailing 12-byte TID. It keeps the first record per EPC in mepclist and writes the kept tags
	 * to EPCList as [EPC+TID length][EPC][TID][RSSI]. Returns 0 with tags, 1 when the inventory
	 * returned 0 but no record was kept, and -1 otherwise, so the inventory's own status is not
	 * passed on.
	 */
	public int Inventory_FastTID_G2(byte adr,byte Target,byte InAnt,byte Scantime,byte QValue,
            byte Session, byte[] EPCList, int[] CardsNum, int[] EPCLength)
	{
		byte regVal[]=new byte[10];
		regVal[0]=(byte)(9);
		regVal[1]=adr;
		regVal[2]=(byte)0x97;
		regVal[3]=Target;
		regVal[4]=InAnt;
		regVal[5]=Scantime;
		regVal[6]=QValue;
		regVal[7]=Session;
		
		getCRC(regVal,regVal[0]-1);
		SendCMD(regVal);
		
		// The raw inventory stream goes into this private 20000-byte buffer; the caller's EPCList
		// receives only the rebuilt records.
		byte[] Data = new byte[20000];
		int[] DataLength = new int[1];
		int[] CardsNum1 = new int[1];
		CardsNum1[0] = 0;
		int readEPCTIDReturn= GetInventoryData(adr,0x97,Data,CardsNum1,DataLength);

		int lengthBID=0;
		int indexBID=0;
		int RSSI;
		// Clearing here makes mepclist describe only this call, which Inventory_TIDBID relies on
		// when it reads mepclist afterwards.
		IndexMap.clear();
		mepclist.clear();
		
		if(CardsNum1[0]>0)
        {
        	for(int j=0;j<CardsNum1[0];j++)
        	{
        		byte[] btIDBuf = new byte[100];
				byte[] btTIDBuf = new byte[12];
				byte[] btTmp = new byte[16+96];
				
				// Records are a length byte, that many bytes, then one RSSI byte, so the next
				// record starts length + 2 bytes on: length 24 moves indexBID from 0 to 26.
				lengthBID =Data[indexBID] & 255;
				System.arraycopy(Data,indexBID+1,btTmp, 0, lengthBID);
				RSSI = Data[indexBID + lengthBID+1] & 255;
				indexBID=indexBID+lengthBID+2;
				
				// Records shorter than the 12-byte TID are skipped, after the index has already
				// moved past them.
				if(lengthBID<12)
					continue;
				
				// A length of 24 gives a 12-byte EPC followed by a 12-byte TID.
				int epcl=lengthBID-12;
				System.arraycopy(btTmp,0, btIDBuf, 0,epcl);
				System.arraycopy(btTmp,epcl,btTIDBuf,0,12);
				
				String epc=bytesToHexString(btIDBuf,0,epcl);
				String BID=bytesToHexString(btTIDBuf,0,12);
				
				Integer Index=IndexMap.get(epc);
				// Only the first record of a repeated EPC is kept; its TID and RSSI win over those
				// of later records.
				if(Index==null)
				{
					IndexMap.put(epc,IndexMap.size());
					ReadTag m_tag=new ReadTag();	
					m_tag.epc=epc;
					m_tag.tid=BID;	
					m_tag.len=epcl;
					m_tag.rssi=RSSI;
					m_tag.nType=0;
					mepclist.add(m_tag);
				}
        	}
        	
        }
		// Outputs are reset here, so when no tag is kept CardsNum and EPCLength end at 0.
		CardsNum[0]=0;
		EPCLength[0]=0;
		if(mepclist.size()>0)
		{
			for(int i=0;i<mepclist.size();i++)
			{
				ReadTag m_tag=mepclist. get(i);
				String epc=m_tag.epc;
				String tid=m_tag.tid;
				int rssi=m_tag.rssi;
				
				CardsNum[0]=CardsNum[0]+1;

				// Record size is the EPC and TID byte counts plus the length and RSSI bytes: 12 +
				// 12 + 2 = 26, with byte 0 = 24.
				int epctidLen=epc.length()/2+tid.length()/2+2;
				byte[] epctid=new byte[epctidLen];
				epctid[0]=(byte)(epc.length()/2+tid.length()/2);

				// hexStringToBytes upper-cases first, so the lowercase strings stored above
				// convert back to the same bytes.
				System.arraycopy(hexStringToBytes(epc), 0, epctid, 1, epc.length()/2);
				System.arraycopy(hexStringToBytes(tid), 0,epctid, epc.length()/2+1, tid.length()/2);
				epctid[epctid.length-1]=(byte)rssi;
				
				// EPCList must hold the sum of all record sizes, because records are packed back
				// to back.
				System.arraycopy(epctid, 0, EPCList, EPCLength[0],epctid.length);
			    EPCLength[0]=EPCLength[0]+epctid.length;
			}
			return 0;
		}
		else if(readEPCTIDReturn==0)
			return 0x01;
		else
			return -1;
	}
	
	/**
	 * Same decoding as Inventory_FastTID_G2, but for command 0x96: the trailing ID is 2 bytes,
	 * records need at least 2 bytes, and kept tags get nType 1.
	 */
	public int Inventory_FastBID_G2(byte adr,byte Target,byte InAnt,byte Scantime,byte QValue,
			byte Session, byte[] EPCList, int[] CardsNum, int[] EPCLength)
	{
		byte regVal[]=new byte[10];
		regVal[0]=(byte)(9);
		regVal[1]=adr;
		regVal[2]=(byte)0x96;
		regVal[3]=Target;
		regVal[4]=InAnt;
		regVal[5]=Scantime;
		regVal[6]=QValue;
		regVal[7]=Session;
		
		getCRC(regVal,regVal[0]-1);
		
		SendCMD(regVal);
		byte[] Data = new byte[20000];
		int[] DataLength = new int[1];
		int[] CardsNum1 = new int[1];
		CardsNum1[0] = 0;
		int readEPCTIDReturn= GetInventoryData(adr,0x96,Data,CardsNum1,DataLength);
		
		int lengthBID=0;
		int indexBID=0;
		int RSSI;
		IndexMap.clear();
		mepclist.clear();
		
		if(CardsNum1[0]>0)
        {
        	for(int j=0;j<CardsNum1[0];j++)
        	{
        		int epcl;
        		byte[] btIDBuf = new byte[100];
				byte[] btTIDBuf = new byte[12];
				byte[] btTmp = new byte[16+96];

				lengthBID =Data[indexBID] & 255;
				System.arraycopy(Data,indexBID+1,btTmp, 0, lengthBID);
				RSSI = Data[indexBID + lengthBID+1] & 255;
				indexBID=indexBID+lengthBID+2;
				
				if(lengthBID<2)
					continue;
				
				// A length of 14 gives a 12-byte EPC and a 2-byte BID; the output record is then
				// 16 bytes with byte 0 = 14.
				epcl=lengthBID-2;
				System.arraycopy(btTmp,0, btIDBuf, 0,epcl);
				System.arraycopy(btTmp,epcl,btTIDBuf,0,2);
				
				String epc=bytesToHexString(btIDBuf,0,epcl);
				String BID=bytesToHexString(btTIDBuf,0,2);
				
				Integer Index=IndexMap.get(epc);
				if(Index==null)
				{
					IndexMap.put(epc,IndexMap.size());
					ReadTag m_tag=new ReadTag();	
					m_tag.epc=epc;
					m_tag.tid=BID;	
					m_tag.len=epcl;
					m_tag.rssi=RSSI;
					m_tag.nType=1;
					mepclist.add(m_tag);
				}
        	}
        	
        }
		
		CardsNum[0]=0;
		EPCLength[0]=0;
		
		if(mepclist.size()>0)
		{
			for(int i=0;i<mepclist.size();i++)
			{
				ReadTag m_tag=mepclist.get(i);
				String epc=m_tag.epc;
				String tid=m_tag.tid;
				int rssi=m_tag.rssi;
				
				CardsNum[0]=CardsNum[0]+1;
				int epctidLen=epc.length()/2+tid.length()/2+2;
				byte[] epctid=new byte[epctidLen];
				epctid[0]=(byte)(epc.length()/2+tid.length()/2);
				System.arraycopy(hexStringToBytes(epc), 0, epctid, 1, epc.length()/2);
				System.arraycopy(hexStringToBytes(tid), 0,epctid, epc.length()/2+1, tid.length()/2);
				epctid[epctid.length-1]=(byte)rssi;
				
				System.arraycopy(epctid, 0, EPCList, EPCLength[0],epctid.length);
				EPCLength[0]=EPCLength[0]+epctid.length;
			}
			return 0;
		}
		else if(readEPCTIDReturn==0)
			return 0x01;
		else
			return -1;
	}
	
	/**
	 * Runs a plain Inventory_G2 with no TID bytes requested. For every record it then sends
	 * ReadData_G2 for 6 words (12 bytes) at word 0 of memory 2 with a zero password, trying up to
	 * 5 times, and drops tags whose read never returns 0. Output records and return codes follow
	 * Inventory_FastTID_G2, except that an inventory with no tags returns 0 and leaves CardsNum
	 * and EPCLength unchanged.
	 */
	public int ReadEPCTID_G2(byte adr,byte QValue,byte Session,byte Target,byte InAnt,
            byte Scantime, byte[] EPCList, int[] CardsNum, int[] EPCLength)
	{
        byte[] Data = new byte[20000];
        int[] DataLength = new int[1];
        int[] CardsNum1 = new int[1];
        CardsNum1[0] = 0;

        String EPCstr;
        int RSSI;
        int returnFlag;

        int readEPCTIDReturn=Inventory_G2(adr, QValue, Session, (byte)0, (byte)0,
                                          Target,  InAnt,  Scantime, Data,  CardsNum1, DataLength );
        
        IndexMap.clear();
        mepclist.clear();
        
        if(CardsNum1[0]>0)
        {
            int IDLen=0;
            int indcard=0;
            for (int IDi = 0; IDi < CardsNum1[0]; IDi++)
            {
            	int epcl;

                byte[] btIDBuf = new byte[100];
                byte[] btTIDBuf = new byte[12];
                byte[] btRssiBuf = new byte[1];
                byte[] btTmp=new byte[12+96];

                // Here the whole record is taken as the EPC; IDLen/2 is its word count for
                // ReadData_G2, so 12 bytes give 6 words.
                IDLen = Data[indcard] & 0xFF;
                System.arraycopy(Data,indcard+1,btTmp, 0, IDLen);
                RSSI = Data[indcard + IDLen+1] & 0xFF;
                indcard=indcard+IDLen+2;
                System.arraycopy(btTmp,0, btIDBuf, 0,IDLen);
                returnFlag=-1;
                // returnFlag starts at -1, so at least one read is tried and the loop stops at the
                // first 0. Each try can wait up to 3000 ms, so five failed tries can hold one tag
                // for about 15 s.
                for(int j=0;j<5 && returnFlag!=0;j++)
                {
                	// btRssiBuf receives ReadData_G2's error byte; the RSSI kept for the tag is
                	// the one from the inventory record.
                	returnFlag = ReadData_G2(adr, (byte)(IDLen / 2), btIDBuf, (byte)(0x02 & 255), (byte)(0 & 255), (byte)(6 & 255), new byte[]{0,0,0,0},btTIDBuf,btRssiBuf);
                }
                
                if (returnFlag == 0)
                {
                	epcl=IDLen;
                    EPCstr=bytesToHexString(btIDBuf,0,IDLen);
                    String TIDstr=bytesToHexString(btTIDBuf,0,12);
                    Integer Index=IndexMap.get(EPCstr);
                    if(Index==null)
                    {
                    	IndexMap.put(EPCstr,IndexMap.size());
                    	ReadTag m_tag=new ReadTag();	
                    	m_tag.epc=EPCstr;
                    	m_tag.tid=TIDstr;	
                    	m_tag.len=epcl;
                    	m_tag.rssi=RSSI;
                    	m_tag.nType=0;
                    	mepclist.add(m_tag);
                    }

                }
            }
            CardsNum[0]=0;
            EPCLength[0]=0;
            if(mepclist.size()>0)
    		{
    			for(int i=0;i<mepclist.size();i++)
    			{
    				ReadTag m_tag=mepclist.get(i);
    				String epc=m_tag.epc;
    				String tid=m_tag.tid;
    				int rssi=m_tag.rssi;
    				
    				CardsNum[0]=CardsNum[0]+1;
    				int epctidLen=epc.length()/2+tid.length()/2+2;
    				byte[] epctid=new byte[epctidLen];
    				epctid[0]=(byte)(epc.length()/2+tid.length()/2);
    				System.arraycopy(hexStringToBytes(epc), 0, epctid, 1, epc.length()/2);
    				System.arraycopy(hexStringToBytes(tid), 0,epctid, epc.length()/2+1, tid.length()/2);
    				epctid[epctid.length-1]=(byte)rssi;
    				System.arraycopy(epctid, 0, EPCList, EPCLength[0],epctid.length);
    				EPCLength[0]=EPCLength[0]+epctid.length;
    			}
    			return 0;
    		}
            else if(readEPCTIDReturn==0)
            	return 0x01;
            else
            	return -1;
        }
       	// Reached only when the inventory reported no tags; 0 is returned, and the caller's counts
       	// are left as they were.
       	return 0;
	}
	
	/**
	 * Inventory command 0x96 with an optional mask. When MaskLen rounds up to at least one byte,
	 * the frame carries MaskMem, the two MaskAdr bytes, MaskLen and the mask ahead of Scantime,
	 * QValue and Session. With MaskLen 0 it is the same 10-byte frame that Inventory_FastBID_G2
	 * sends. Decoding matches Inventory_FastBID_G2, except that kept tags get nType 0.
	 */
	public int Inventory_FastBID_Mask(byte adr,byte Target,byte InAnt,byte Scantime,byte QValue,byte Session,byte MaskMem,byte[] MaskAdr,byte MaskLen,
            byte[] MaskData, byte[] EPCList,int[] CardsNum, int[] EPCLength)
	{
		int ml=0;
		// MaskLen is in bits: 16 gives ml 2, a 16-byte frame with byte 0 = 15, the mask at 9..10,
		// Scantime, QValue and Session at 11..13, and the CRC at 14..15.
		if(MaskLen%8==0)
			ml=MaskLen/8;
		else
			ml=MaskLen/8+1;
		byte regVal[];
		if(ml>0)
		{
			regVal=new byte[14+ml];
			regVal[0]=(byte)(13+ml);
			regVal[1]=adr;
			regVal[2]=(byte)0x96;
			regVal[3]=Target;
			regVal[4]=InAnt;
			regVal[5]=MaskMem;
			regVal[6]=MaskAdr[0];
			regVal[7]=MaskAdr[1];
			regVal[8]=MaskLen;
			System.arraycopy(MaskData, 0, regVal,9,ml);
			regVal[9+ml]=Scantime;
			regVal[9+ml+1]=QValue;
			regVal[9+ml+2]=Session;
		}
		else
		{
			regVal=new byte[10];
			regVal[0]=(byte)(9);
			regVal[1]=adr;
			regVal[2]=(byte)0x96;
			regVal[3]=Target;
			regVal[4]=InAnt;
			regVal[5]=Scantime;
			regVal[6]=QValue;
			regVal[7]=Session;
		}
		getCRC(regVal,regVal[0]-1);
		
		SendCMD(regVal);
        
		byte[] Data = new byte[20000];
		int[] DataLength = new int[1];
		int[] CardsNum1 = new int[1];
		CardsNum1[0] = 0;
		int readEPCTIDReturn= GetInventoryData(adr,0x96,Data,CardsNum1,DataLength);
		
		int lengthBID=0;
		int indexBID=0;
		int RSSI;
		IndexMap.clear();
		mepclist.clear();
		
		if(CardsNum1[0]>0)
        {
        	for(int j=0;j<CardsNum1[0];j++)
        	{
        		int epcl;
        		byte[] btIDBuf = new byte[100];
				byte[] btTIDBuf = new byte[12];
				byte[] btTmp = new byte[16+96];

				lengthBID =Data[indexBID] & 255;
				System.arraycopy(Data,indexBID+1,btTmp, 0, lengthBID);
				RSSI = Data[indexBID + lengthBID+1] & 255;
				indexBID=indexBID+lengthBID+2;
				
				if(lengthBID<2)
					continue;
				
				epcl=lengthBID-2;
				System.arraycopy(btTmp,0, btIDBuf, 0,epcl);
				System.arraycopy(btTmp,epcl,btTIDBuf,0,2);
				
				String epc=bytesToHexString(btIDBuf,0,epcl);
				String BID=bytesToHexString(btTIDBuf,0,2);
				
				Integer Index=IndexMap.get(epc);
				if(Index==null)
				{
					IndexMap.put(epc,IndexMap.size());
					ReadTag m_tag=new ReadTag();	
					m_tag.epc=epc;
					m_tag.tid=BID;	
					m_tag.len=epcl;
					m_tag.rssi=RSSI;
					m_tag.nType=0;
					mepclist.add(m_tag);
				}
        	}
        	
        }
		
		CardsNum[0]=0;
		EPCLength[0]=0;
		if(mepclist.size()>0)
		{
			for(int i=0;i<mepclist.size();i++)
			{
				ReadTag m_tag=mepclist. get(i);
				String epc=m_tag.epc;
				String tid=m_tag.tid;
				int rssi=m_tag.rssi;
				
				CardsNum[0]=CardsNum[0]+1;
				int epctidLen=epc.length()/2+tid.length()/2+2;
				byte[] epctid=new byte[epctidLen];
			    epctid[0]=(byte)(epc.length()/2+tid.length()/2);
				System.arraycopy(hexStringToBytes(epc), 0, epctid, 1, epc.length()/2);
				System.arraycopy(hexStringToBytes(tid), 0,epctid, epc.length()/2+1, tid.length()/2);
				epctid[epctid.length-1]=(byte)rssi;
				
				System.arraycopy(epctid, 0, EPCList, EPCLength[0],epctid.length);
				EPCLength[0]=EPCLength[0]+epctid.length;
			}
			return 0;
		}
		else if(readEPCTIDReturn==0)
			return 0x01;
		else
			return -1;
	}
	
	/**
	 * Repeats Inventory_FastTID_G2 and then Inventory_FastBID_Mask until TotalTime ms have passed,
	 * with at least one round. It merges the tags each call leaves in mepclist into one list keyed
	 * by the pair of EPC and ID. The merged tags are written to EPCList in Inventory_FastTID_G2's
	 * record layout, with bit 0x80 of the length byte set for nType 1. Returns 0 with tags and 1
	 * without.
	 */
	public int Inventory_TIDBID(byte adr,byte Target,byte InAnt,byte Scantime,byte QValue,int TotalTime,byte MaskMem,byte[] MaskAdr,byte MaskLen,
            byte[] MaskData, byte[] EPCList,int[] CardsNum, int[] EPCLength)
	{
        byte[] Data = new byte[20000];
        int[] DataLength = new int[1];
        int[] CardsNum1 = new int[1];
        EPCLength[0]=0;
        CardsNum[0]=0;
        int returnFlag=-1;
        long dwCurrentTime=System.currentTimeMillis();
        
        // Per-call results are read through the shared mepclist field; Data only gives the called
        // methods somewhere to write their own records.
        mepclist.clear();
        // templist holds the ReadTag objects themselves, so they stay valid after the next call
        // clears mepclist.
        List<ReadTag> templist = new ArrayList<ReadTag>();
        int temp=0;
        do
        {
            // Session is passed as the fixed value 10 to both calls in this loop.
            returnFlag = Inventory_FastTID_G2(adr, Target, InAnt, Scantime, QValue, (byte)10, Data, CardsNum1, DataLength);
            if (returnFlag == 0)
            {
                if (mepclist.size() > 0)
                {
                    for (int i = 0; i < mepclist.size(); i++)
                    {
                        temp=0;
                        ReadTag m_tag = mepclist.get(i);
                        for (int j = 0; j < templist.size(); j++)
                        {
                            ReadTag m_tag1 = templist.get(j);
                            // Entries merge only when both EPC and ID match. A TID is 24 hex
                            // characters and a BID 4, so a tag found by both calls is listed once
                            // for each.
                            if (m_tag.epc.equals(m_tag1.epc) && m_tag.tid.equals(m_tag1.tid))
                            {
                                temp=1;
                                break;
                            }
                        }
                        if(temp==0)
                            templist.add(m_tag);
                    }
                }
            }

            CardsNum1[0] = 0;
            DataLength[0] = 0;

            returnFlag = Inventory_FastBID_Mask(adr, Target, InAnt, Scantime, QValue, (byte)10, MaskMem, MaskAdr, MaskLen,
                                                MaskData, Data, CardsNum1, DataLength);
            if (returnFlag == 0)
            {
                if (mepclist.size() > 0)
                {
                    for (int i = 0; i < mepclist.size(); i++)
                    {
                    	temp=0;
                        ReadTag m_tag = mepclist.get(i);
                        for (int j = 0; j < templist.size(); j++)
                        {
                            ReadTag m_tag1 = templist.get(j);
                            if (m_tag.epc.equals(m_tag1.epc) && m_tag.tid.equals(m_tag1.tid))
                            {
                            	temp=1;
                                break;
                            }
                        }
                        if(temp==0)
                            templist.add(m_tag);
                    }
                }
            }
        }while(System.currentTimeMillis() - dwCurrentTime < TotalTime);
        
        CardsNum[0]=0;
        EPCLength[0]=0;
        if(templist.size()>0)
        {
        	for(int i=0;i<templist.size();i++)
			{
				ReadTag m_tag=templist.get(i);
				String epc=m_tag.epc;
				String tid=m_tag.tid;
				int rssi=m_tag.rssi;
				
				CardsNum[0]=CardsNum[0]+1;
				int epctidLen=epc.length()/2+tid.length()/2+2;
				byte[] epctid=new byte[epctidLen];
				epctid[0]=(byte)(epc.length()/2+tid.length()/2);
				// nType 1 is flagged in the top bit: a record with byte 0 = 14 would then carry
				// 0x8E.
				if(m_tag.nType==1)
					epctid[0]=(byte)(0x80 | epctid[0]);
				System.arraycopy(hexStringToBytes(epc), 0, epctid, 1, epc.length()/2);
				System.arraycopy(hexStringToBytes(tid), 0,epctid, epc.length()/2+1, tid.length()/2);
				epctid[epctid.length-1]=(byte)rssi;
				
				System.arraycopy(epctid, 0, EPCList, EPCLength[0],epctid.length);
				EPCLength[0]=EPCLength[0]+epctid.length;		
			}
        }
		else
       	 return 0x01;
		
		return 0;
	}
	
	/**
	 * Same loop and output as Inventory_TIDBID, but each round starts with ReadEPCTID_G2, which
	 * reads 12 bytes per tag with separate read commands, before the masked inventory.
	 */
	public int Read_TIDBID(byte adr,byte Target,byte InAnt,byte Scantime,byte QValue,int TotalTime,byte MaskMem,byte[] MaskAdr,byte MaskLen,
            byte[] MaskData, byte[] EPCList,int[] CardsNum, int[] EPCLength)
	{
        byte[] Data = new byte[20000];
        int[] DataLength = new int[1];
        int[] CardsNum1 = new int[1];
        EPCLength[0]=0;
        CardsNum[0]=0;
        int returnFlag=-1;
        long dwCurrentTime=System.currentTimeMillis();
        
        mepclist.clear();
        List<ReadTag> templist = new ArrayList<ReadTag>();
        int temp=0;
        do
        {
            // ReadEPCTID_G2 returns 0 with an empty mepclist when no tag answered, so the merge
            // below then adds nothing.
            returnFlag = ReadEPCTID_G2(adr, QValue, (byte)10, Target, InAnt, Scantime, Data, CardsNum1, DataLength);
         
            if (returnFlag == 0)
            {
                if (mepclist.size() > 0)
                {
                    for (int i = 0; i < mepclist.size(); i++)
                    {
                        temp=0;
                        ReadTag m_tag = mepclist.get(i);
                        for (int j = 0; j < templist.size(); j++)
                        {
                            ReadTag m_tag1 = templist.get(j);
                            if (m_tag.epc.equals(m_tag1.epc) && m_tag.tid.equals(m_tag1.tid))
                            {
                                temp=1;
                                break;
                            }
                        }
                        if(temp==0)
                            templist.add(m_tag);
                    }
                }
            }

            CardsNum1[0] = 0;
            DataLength[0] = 0;

            returnFlag = Inventory_FastBID_Mask(adr, Target, InAnt, Scantime, QValue, (byte)10, MaskMem, MaskAdr, MaskLen,
                                                MaskData, Data, CardsNum1, DataLength);
            if (returnFlag == 0)
            {
                if (mepclist.size() > 0)
                {
                    for (int i = 0; i < mepclist.size(); i++)
                    {
                    	temp=0;
                        ReadTag m_tag = mepclist.get(i);
                        for (int j = 0; j < templist.size(); j++)
                        {
                            ReadTag m_tag1 = templist.get(j);
                            if (m_tag.epc.equals(m_tag1.epc) && m_tag.tid.equals(m_tag1.tid))
                            {
                            	temp=1;
                                break;
                            }
                        }
                        if(temp==0)
                            templist.add(m_tag);
                    }
                }
            }
        }while(System.currentTimeMillis() - dwCurrentTime < TotalTime);
        
        CardsNum[0]=0;
        EPCLength[0]=0;
        if(templist.size()>0)
        {
        	for(int i=0;i<templist.size();i++)
			{
				ReadTag m_tag=templist.get(i);
				String epc=m_tag.epc;
				String tid=m_tag.tid;
				int rssi=m_tag.rssi;
				
				CardsNum[0]=CardsNum[0]+1;
				int epctidLen=epc.length()/2+tid.length()/2+2;
				byte[] epctid=new byte[epctidLen];
				epctid[0]=(byte)(epc.length()/2+tid.length()/2);
				if(m_tag.nType==1)
					epctid[0]=(byte)(0x80 | epctid[0]);
				System.arraycopy(hexStringToBytes(epc), 0, epctid, 1, epc.length()/2);
				System.arraycopy(hexStringToBytes(tid), 0,epctid, epc.length()/2+1, tid.length()/2);
				epctid[epctid.length-1]=(byte)rssi;
				
				System.arraycopy(epctid, 0, EPCList, EPCLength[0],epctid.length);
				EPCLength[0]=EPCLength[0]+epctid.length;		
			}
        }
		else
       	 return 0x01;
		
		return 0;
	}
   
    /**
     * Command 0x91 with four frequency bytes and an antenna byte; on status 0, reply byte 4 goes
     * to by_returnloss[0]. Returns the status, or 0x30 after 600 ms.
     */
    private int MeasureReturnLoss(byte adr,byte[] frequency,byte ant,byte[] by_returnloss)
    {
        byte[] Cmd=new byte[10];
    	Cmd[0]=(byte)0x09;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x91;
        System.arraycopy(frequency,0,Cmd,3,4);
        Cmd[7]=ant;
        getCRC(Cmd,Cmd[0]-1);
        
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x91,600)==0)
    	{
    		if(recvBuff[3]==0x00)
    		{
    			by_returnloss[0]=recvBuff[4];
    		}
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
    
    /**
     * Command 0x66 with one byte; returns the status, or 0x30 after 500 ms.
     */
    private int SetCheckAnt(byte adr,byte ant)
    {
        byte[] Cmd=new byte[6];
    	Cmd[0]=(byte)0x05;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x66;
        Cmd[3]=ant;
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x66,500)==0)
    	{
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
    
    /**
     * tries_error_time works like ConfigDRM's argument: its first byte is sent, and on status 0 it
     * is replaced by reply byte 4.
     */
    public int CarrierTimeOperation(byte adr,byte[] tries_error_time)
    {
        byte[] Cmd=new byte[6];
    	Cmd[0]=(byte)0x05;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x84;
        Cmd[3]=tries_error_time[0];
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x84,500)==0)
    	{
    		if(recvBuff[3]==0x00)
    		{
    			tries_error_time[0]=recvBuff[4];
    		}
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
    
    /**
     * Command 0x30 with one enable byte; returns the reply status, or 0x30 when no reply arrives
     * within 500 ms.
     */
    public int RFOperation(byte adr,byte bEnable)
    {
        byte[] Cmd=new byte[6];
    	Cmd[0]=(byte)0x05;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x30;
        Cmd[3]=bEnable;
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x30,500)==0)
    	{
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
   
    /**
     * Body for command 0x9A: Enum, MaskAdr, MaskLen and a fixed 0x01 at 3..6. The loop zeroes
     * 7..10, MaskData then overwrites index 10, and the CRC goes at 11 and 12.
     */
    private int SelectCMD(byte adr,byte Enum,byte MaskAdr,byte MaskLen,byte MaskData)
    {
        byte[] Cmd=new byte[13];
    	Cmd[0]=(byte)0x0C;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x9A;
        Cmd[3]=Enum;
        Cmd[4]=MaskAdr;
        Cmd[5]=MaskLen;
        Cmd[6]=(byte)(0x01);
        for (int i = 0 ;i < 4;i++)
        {
        	Cmd[7 + i] = (byte)0;
        }
        Cmd[10]=MaskData;
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x9A,500)==0)
    	{
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return  0x30;
    	}
    }
 
    /**
     * As SelectCMD, but with command 0x98 and byte 4 fixed at 0x01.
     */
    private int SelectCMDByAnt(byte adr,byte Enum,byte MaskAdr,byte MaskLen,byte MaskData)
    {
        byte[] Cmd=new byte[13];
    	Cmd[0]=(byte)0x0C;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x98;
        Cmd[3]=Enum;
        Cmd[4]=(byte)0x01;
        Cmd[5]=MaskLen;
        Cmd[6]=(byte)(0x01);
        for (int i = 0 ;i < 4;i++)
        {
        	Cmd[7 + i] = (byte)0;
        }
        Cmd[10]=MaskData;
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x98,500)==0)
    	{
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return  0x30;
    	}
    }
    
    /**
     * Command 0x75 carrying the first five bytes of data1 at indexes 3..7; data1 needs at least 5
     * bytes.
     */
    private int SetReadParameter(byte adr,byte[] data1)
    {
        byte[] Cmd=new byte[10];
    	Cmd[0]=(byte)0x09;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x75;
        Cmd[3]=data1[0];
        Cmd[4]=data1[1];
        Cmd[5]=data1[2];
        Cmd[6]=data1[3];
        Cmd[7]=data1[4];
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x75,500)==0)
    	{
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
   
    /**
     * Command 0x77 with no data. After any reply, six bytes from reply byte 4 are copied into
     * data1 whatever the status, so data1 needs room for 6.
     */
    private int GetReadParameter(byte adr, byte[] data1)
    {
        byte[] Cmd= new byte[5];
    	Cmd[0]=(byte)0x04;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x77;
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x77,300)==0)
    	{
            System.arraycopy(recvBuff,4, data1, 0, 6);
            return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
    
    /**
     * Command 0x99 with two fixed bytes after the command; returns the status, or 0x30 after 300
     * ms.
     */
    private int ResetReader(byte adr)
    {
        byte[] Cmd=new byte[7];

    	Cmd[0]=(byte)0x06;
        Cmd[1]=adr;
        Cmd[2]=(byte)0x99;
        Cmd[3]=(byte)0x52;
        Cmd[4]=(byte)0x25;
        getCRC(Cmd,Cmd[0]-1);
        SendCMD(Cmd);
        if(GetCMDData(recvBuff,recvLength,0x99,300)==0)
    	{
    		return  recvBuff[3] & 255;
    	}
    	else
    	{
    		return 0x30;
    	}
    }
    
    /**
     * Polls every 20 ms for up to 2000 ms. The first read that returns bytes decides the result: 0
     * if its first byte is 0x06, otherwise 1. The timeout and any exception give 0x30.
     */
    private int GetPageData(byte[] data,int[] pagelen)
	{
		byte[] buffer=new byte[2560];
		long dwStartTime=System.currentTimeMillis(),dwCurrentTime=System.currentTimeMillis(),dwElapsedTime;
		long times = 2000;
		int rLength = 0;
		try
		{
			do
			{
				dwCurrentTime = System.currentTimeMillis();
				dwElapsedTime = dwCurrentTime - dwStartTime;
				if(dwElapsedTime >= times)
					return 0x30;
				try
				{
					SystemClock.sleep(20);
					rLength = mInStream.read(buffer);
				} catch (IOException e) 
                {
					e.printStackTrace();
					rLength = 0;
				}
				if((rLength > 0))
				{
					if(buffer[0]==0x06)
						return 0;
					else
						return 0x01;
				}
 
			}while(true);
		}
		catch(Exception ex)
		{
			ex.toString();
			return 0x30;
		}
	}    
  
    /**
     * Writes exactly 261 bytes of vOutDat as they stand, with no length or CRC added here, so
     * vOutDat must hold at least 261 bytes and already be complete. The result comes from
     * GetPageData.
     */
    private int SendPage(byte[] vOutDat)
	{
		byte[] Cmd = new byte[261];
		System.arraycopy(vOutDat,0, Cmd, 0, 261);
		SendCMD(Cmd);
		return GetPageData(recvBuff, recvLength);
	}
}
