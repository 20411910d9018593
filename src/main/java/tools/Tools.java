/*
 * Static helpers with no shared state: date formatting and parsing, fixed-width padding and
 * truncation, literal replace, split and trim, conversions between numbers, hex or binary text and
 * big-endian byte arrays, length-prefix headers, file copy and byte comparison, and input and JSON
 * value checks. Each Norm overload funnels into one of the two String-based Norm methods, which
 * call isDoubleByteChar on every character to measure display width. The file helpers pass their
 * streams to Archive.closeFileObject in finally blocks, so that call runs on every exit path.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import tools.sql.Archive;

public class Tools {
	public static String normalizeDate(Date dateobj,String dateformat){
		// A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe,
		// is shared between callers.
		SimpleDateFormat formatter = new SimpleDateFormat(dateformat);  
	    return formatter.format(dateobj);
	}
	
	public static Date parseDateString(String datestr,String dateformat) throws Exception{
		SimpleDateFormat formatter = new SimpleDateFormat(dateformat);  
	    // parse reads from the start of datestr and throws ParseException when no date can be read
	    // there.
	    return formatter.parse(datestr);
	}
	
	public static String Norm(int sourceint,int length,char c){
		return Norm(Integer.toString(sourceint), length, c);
	}
	
	public static String Norm(int sourceint,int length,char c,String encoding){
		return Norm(Integer.toString(sourceint), length, c, encoding);
	}
	
	public static String Norm(long sourcelong,int length,char c){
		return Norm(Long.toString(sourcelong), length, c);
	}
	
	public static String Norm(long sourcelong,int length,char c,String encoding){
		return Norm(Long.toString(sourcelong), length, c, encoding);
	}

	public static String Norm(String source,int length,char c){
		return Norm(source, length, c, null);
	}
	
	/**
	 * Fits source into exactly |length| display columns, where a char above 255 counts as two and
	 * any other as one. A negative length left-justifies by appending fill, and a positive one
	 * right-justifies by prepending it. Zero returns source untouched, even null. Example:
	 * Norm("42", 5, '0') gives "00042" and Norm("abcdef", -3, ' ') gives "abc".
	 */
	public static String Norm(String source,int length,char c,String encoding){
		if(length==0)
			return source;
		if(source==null)
			source = "";
		boolean leftJustify = length<0;
		length = Math.abs(length);
		boolean isFillDouble = isDoubleByteChar(c);
		StringBuilder sb = new StringBuilder();
		char chrch;
		int currentlength = 0;
		// Truncation stops at the first char that does not fit, so a two-column char at the edge
		// is dropped. Example: length 3 and "a中中" keep "a中", because the second 中 would make 5
		// columns.
		for(int i=0;i<source.length();i++){
			chrch = source.charAt(i);
			if(isDoubleByteChar(chrch)){
				if((currentlength+2)>length)
					break;
				sb.append(chrch);
				currentlength+=2;
			}else{
				if((currentlength+1)>length)
					break;
				sb.append(chrch);
				currentlength++;
			}
		}
		
		// currentlength never passes length, so this branch means an exact fit.
		if(currentlength>=length)
			return sb.toString();
		else{
			int filllength = length-currentlength;
			// filllength is only an upper bound on iterations. With a two-column fill char the
			// loop ends once a single column remains, so an odd remainder leaves the result one
			// column short: 3 free columns get one fill char.
			for(int i=0;i<filllength;i++){
				if(isFillDouble){
					if((currentlength+2)>length)
						break;
					if (leftJustify){
						sb.append(c);
					}else{
						// Right-justified fill is inserted at the front each time, ahead of the
						// text.
						sb.insert(0, c);
					}
					currentlength+=2;
				}else{
					if((currentlength+1)>length)
						break;
					if (leftJustify){
						sb.append(c);
					}else{
						sb.insert(0, c);
					}
					currentlength++;
				}
			}
			return sb.toString();
		}
		
	}
	
	public static String Norm(String source,int length,String s){
		return Norm(source, length, s, null);
	}	
	
	/**
	 * Same truncation as the char version, but the fill is the pattern s repeated from its first
	 * char. Example: Norm("7", 5, "ab") builds "abab" for the 4 free columns and prepends it,
	 * giving "abab7".
	 */
	public static String Norm(String source,int length,String s,String encoding ){
		if(length==0)
			return source;
		if(source==null)
			source = "";
		boolean leftJustify = length<0;
		length = Math.abs(length);
		StringBuilder sb = new StringBuilder();
		char chrch;
		int currentlength = 0;
		for(int i=0;i<source.length();i++){
			chrch = source.charAt(i);
			if(isDoubleByteChar(chrch)){
				if((currentlength+2)>length)
					break;
				sb.append(chrch);
				currentlength+=2;
			}else{
				if((currentlength+1)>length)
					break;
				sb.append(chrch);
				currentlength++;
			}
		}
		
		if(currentlength>=length)
			return sb.toString();
		else{
			int remainlength = length-currentlength;
			StringBuilder sbfill = new StringBuilder();
			char chfill;
			// repeat the fill pattern until the remaining width is used up
			for(int k=0,filllength=0;filllength<remainlength;){
				chfill = s.charAt(k++);
				if(isDoubleByteChar(chfill)){
					// A two-column pattern char that would overflow ends the fill, so the padded
					// width can end one column short.
					if((filllength+2)>remainlength)
						break;
					sbfill.append(chfill);
					filllength+=2;
				}else{
					if((filllength+1)>remainlength)
						break;
					sbfill.append(chfill);
					filllength++;
				}
				if(k>=s.length())
					k = 0;
			}
			// The whole fill block is added at once, so the pattern reads in order on either side
			// of the text.
			if(leftJustify)
				sb.append(sbfill.toString());
			else
				sb.insert(0, sbfill.toString());
			return sb.toString();
		}
		
	}
	
	public static String toUniCode(String req) throws Exception {
		StringBuilder res = new StringBuilder();
		if(req==null)
			return null;
		char[] tmp = req.toCharArray();
		for(int i=0;i<tmp.length;i++){
			if( (tmp[i]<=255 && tmp[i]>=16)){
				res.append(tmp[i]);
			}else{
				// A char's hex form has at most four digits, so Norm only pads here and never
				// truncates.
				res.append("\\u"+ Tools.Norm(Integer.toHexString(tmp[i]), 4, '0'));
			}
		}	
		return res.toString();
	}			
	
	public static boolean isNumber(String req){
		try{
			// Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity", a trailing f
			// or d, and surrounding whitespace. Null throws inside the try and yields false.
			Double.parseDouble(req);
			return true;
		}catch(Exception ex){
			return false;
		}//end of try...catch... 
	}	
	
	public static boolean isInt(String req) {
		return isInt(req, 10);
	}	
	
	public static boolean isInt(String req, int radix) {
		try	{
			// The check uses the range of long, so "9999999999" counts as an integer even though
			// it overflows int. A leading sign is accepted.
			Long.parseLong(req, radix);
			return true;
		}catch(Exception ex){
			return false;
		}//end of try...catch...
	}	
	
	public static String replace(String orgstr,String srhstr,String newstr){
		if(orgstr==null || srhstr==null || newstr==null)
			return null;
		if(srhstr.length()==0) // an empty search string matches nothing
			return orgstr;
		StringBuffer sb = new StringBuffer(orgstr);
		int index = 0;
		while(true){
			index = sb.indexOf(srhstr, index);
			if(index==-1)
				break;
			sb.replace(index, index+srhstr.length(),newstr);
			// Moving past the inserted text stops newstr from being searched again. Example:
			// replacing "a" with "aa" in "aa" gives "aaaa" and the loop ends.
			index+= newstr.length();
		}
		return sb.toString();
	}
	
	public static String replace(String orgstr,char srcchar,String newstr) throws Exception{
		if(orgstr==null || newstr==null)
			throw new NullPointerException("orgstr or newstr is null!");
		StringBuffer sb = new StringBuffer(orgstr);
		// Scanning from the end means an insertion never shifts positions still to be visited, and
		// chars inside newstr are never rescanned.
		for(int i=sb.length()-1;i>=0;i--){
			if(sb.charAt(i)==srcchar){
				sb.deleteCharAt(i);
				sb.insert(i, newstr);
			}
		}
		return sb.toString();
	}	
	

	public static int byteToint(byte para){
		// Masking drops the sign extension, so (byte)-1 gives 255.
		return (0xFF & para);
	}
	
	public static byte[] short2bytes(short para){
		return number2bytes(para, 2);
	}
	
	public static byte[] int2bytes(int para){
		return number2bytes(para, 4);
	}
	
	public static byte[] long2bytes(long para){
		return number2bytes(para, 8);
	}

	/**
	 * Writes the low bytelen bytes of para in big-endian order. Example: int2bytes(0x01020304)
	 * gives {1,2,3,4}, and short2bytes((short)-2) gives {0xFF,0xFE}. Higher bytes are dropped.
	 */
	public static byte[] number2bytes(long para,int bytelen){
		int i;
		byte[] result = new byte[bytelen];
		for(i=0;i<bytelen;i++){
			result[bytelen-1-i] = (byte) (((para>>>(i*8))) & 0xffL);
		}
		return result;
	}
	
	
    public static String initPara(String para){
    	return initPara(para,false);
    }	
	
    /**
     * With forcenull, a null, empty or whitespace-only value becomes null. Without it, null
     * becomes "". In both cases the value is otherwise trimmed with String.trim.
     */
    public static String initPara(String str,boolean forcenull){
    	if(forcenull){
    		if(str==null)
    			return null;
    		str = str.trim();
    		if(str.length()==0)	
			    return null;
    		else
    		    return str;
    	}else{
    		if(str==null)
			    return "";
		    else
		        return str.trim();
    	}
    }
    
	public static boolean FileCompare(File filename1,File filename2) throws Exception{
		FileInputStream fin1 = null;
		FileInputStream fin2 = null;
		try{
			if(filename1==null ||filename2==null ||
					!filename1.exists() || !filename2.exists()){
				return false;
			}//end of if
			
			// A length check first avoids reading files that cannot match.
			if(filename1.length()!=filename2.length())
				return false;
				
			fin1 = new FileInputStream(filename1);
			fin2 = new FileInputStream(filename2);
			int i = 0;
			final int COMPARE_LEN = 1024;
			byte[] buffer1 = new byte[COMPARE_LEN];
			byte[] buffer2 = new byte[COMPARE_LEN];
			do{
				i = fin1.read(buffer1, 0, COMPARE_LEN);
				// The sizes are already equal, so reaching the end of the first stream means every
				// block matched.
				if(i==-1)
					break;//equal,end
				fin2.read(buffer2, 0, COMPARE_LEN);
				if(!Arrays.equals(buffer1, buffer2))
					return false;
			}while(true);
		}catch(Exception e){
			// The exception is rethrown unchanged; the finally block still runs the close calls
			// first.
			throw e;
		}finally{
			Archive.closeFileObject(fin1);
			Archive.closeFileObject(fin2);
		}//end of try..finally..
		return true;
	}
    
    /**
     * Each pair of hex chars becomes one byte. Short.parseShort lets "FF" parse as 255 before the
     * cast turns it into -1. Example: "0A1f" gives {10,31}. Null or empty input returns null, and
     * an odd length or non-hex text throws NumberFormatException.
     */
    public static byte[] StringToByte(String para) throws Exception{
    	if(para==null || para.length()==0)
    		return null;
    	else if(para.length()%2!=0)
    		throw new NumberFormatException("Specified data must equals 0 when mod by 2!(" + para + ")");
    	final int lenconst = para.length()/2;
    	byte[] result = new byte[lenconst];
    	for(int i = 0;i<lenconst;i++){
    		result[i] = (byte) Short.parseShort(para.substring(i*2,i*2+2), 16);
    	}
    	return result;
    }
    
	/**
	 * Digit lookup indexed by the masked value; with radix 16 or lower only the first radix
	 * entries are reached, in uppercase.
	 */
	private final static char[] digits = {
		'0' , '1' , '2' , '3' , '4' , '5' ,
		'6' , '7' , '8' , '9' , 'A' , 'B' ,
		'C' , 'D' , 'E' , 'F' , 'G' , 'H' ,
		'I' , 'J' , 'K' , 'L' , 'M' , 'N' ,
		'O' , 'P' , 'Q' , 'R' , 'S' , 'T' ,
		'U' , 'V' , 'W' , 'X' , 'Y' , 'Z' };
    
    public static String ByteToHexString(byte[] para){
    	return ByteToString(para,16);
    }
    
    public static String ByteToBinaryString(byte[] para){
    	return ByteToString(para,2);
    }
   
    /**
     * Renders every byte at a fixed width: radix 16 gives 2 digits, radix 8 gives 3 (8/3 rounded
     * up) and radix 2 gives 8. Example: 0xA5 becomes "A5", "245" or "10100101". Any other radix,
     * or a null array, returns null.
     */
    public static String ByteToString(byte[]para,int radix){
    	if(para==null)
    		return null;
        int shift=4;
    	if (radix == 16){
    		shift = 4;
        } else if(radix == 8) {
        	shift = 3;
        } else if(radix == 2) {
            shift = 1;
        } else {
            return null;
        }
    	int Para;
    	StringBuilder temp = new StringBuilder();
    	for ( int i = 0,j = para.length; i < j; i++ ){
    		Para = para[i];
    		// Masking keeps the value in 0 to 255 so that >>> never brings in sign bits.
    		Para = Para&0xff;
    		char []buf = new char[32];// < max length
    		int charPos = 32;
    		int mask = radix - 1;
    		int shiftcount = 8/shift;
    		if(8%shift!=0)
    			shiftcount++;
    		// Digits are written from the end of buf backwards, lowest digit first, so leading
    		// zeros are kept.
    		for(int k=0;k<shiftcount;k++){
    			charPos--;
    			buf[charPos] = digits[Para&mask];
    			Para = (Para>>>shift);
    		}
    		temp.append(new String(buf, charPos, (32 - charPos)));
    	}
    	return temp.toString();
    }
    
    /**
     * Trim modes read by trim(byte, String, char).
     */
    public final static byte TrimType_Left = 0;
    public final static byte TrimType_Right = 1;
    public final static byte TrimType_Both = 2;
    
    /**
     * Refuses a null argument, a missing source or an existing destination before opening
     * anything. The copy then runs in 1 MB chunks. Any failure is rethrown as a plain Exception
     * whose message holds both canonical paths and the original exception's text.
     */
    public static void FileCopy(File Sourcefile,File Destination) throws Exception{
		if(Sourcefile==null || Destination == null){
			throw new Exception("Source or destination is null!");
		}else if(!Sourcefile.exists()){
			throw new Exception("Source file not exists! [" + Sourcefile.getCanonicalPath() +"]");
		}else if(Destination.exists()){
			throw new Exception("Destination file already exists! [" + Destination.getCanonicalPath() +"]");
		}else{
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try{
				fis = new FileInputStream(Sourcefile);
				fos = new FileOutputStream(Destination);
				
				final int BufferLength = 1024*1024;
				byte[] tempread = new byte[BufferLength];
				int realread = 0;
				// Only realread bytes are written, so a short final read copies no stale buffer
				// content.
				while((realread = fis.read(tempread))!=-1){
					fos.write(tempread, 0, realread);
				}
			}catch(Exception ex){
				throw new Exception("Source=[" + Sourcefile.getCanonicalPath() +"] to dest=[" + Destination.getCanonicalPath() + "] exception==>" + ex);
			}finally{
				Archive.closeFileObject(fis);
				Archive.closeFileObject(fos);
			}//end of try..finally..
		}//end of if...else...
    }
    
    /**
     * 指一個字,判断它是否是中文字或全形符號,如果是回傳 true,否則回傳 false
     * 
     * @param    argChar        指定要進行判斷的字元
     * @return  true,為中文字元;false,不為中文字元
     */
    public static boolean isDoubleByteChar (char argChar) {
    	// The width rule Norm uses: any char outside 0 to 255 counts as two columns, whatever the
    	// encoding.
    	if(argChar<=255 && argChar>=0)
    		return false;
    	else
    		return true;	
    }
    
    /**
     * 指定一個字,判斷它是否是中文字元或全形符號,如果是回傳 true,否則回傳 false
     * 
     * @param    argChar        指定要進行判斷的字元
     * @param    usingEncoding  此字元所使用的編碼系統
     * @return  true,為中文;false,非中文字元
     */
    
    //  純文字方式
    public static boolean isDoubleByteChar (char argChar, String usingEncoding)
    				throws Exception {
    	String tempstr = String.valueOf(argChar);
    	// An unknown encoding name throws UnsupportedEncodingException. In UTF-8 even é (U+00E9)
    	// encodes to two bytes and counts as double here.
    	byte[] tempb = tempstr.getBytes(usingEncoding);
    	if (tempb.length > 1)
    		return (true);
    	return (false);
    }
    
	/**
	 * This overload trims only the left side.
	 */
	public static String trim(String data,char TrimChar) throws NullPointerException{
		return trim(Tools.TrimType_Left,data,TrimChar);
	}
    
	/**
	 * Removes runs of TrimChar from the chosen side or sides. Example: Both with '0' turns "00120"
	 * into "12". A TrimType outside the three constants returns the data unchanged, and null data
	 * throws NullPointerException.
	 */
	public static String trim(byte TrimType,String data,char TrimChar) throws NullPointerException{
		if(data==null)
			throw new NullPointerException();
		else if(data.length()==0)
			return "";
		else{
			StringBuffer temp = new StringBuffer(data);
			if(TrimType==Tools.TrimType_Left || TrimType==Tools.TrimType_Both){
				while(temp.length()>0 && temp.charAt(0)==TrimChar){
					temp.deleteCharAt(0);
				}//end of while
			}//end of if
			
			// The length check matters because the left trim may already have emptied the buffer.
			if((TrimType==Tools.TrimType_Right || TrimType==Tools.TrimType_Both) && temp.length()>0){
				int index = temp.length()-1;
				while(temp.length()>0 && temp.charAt(index)==TrimChar){
					temp.deleteCharAt(index);
					index = temp.length()-1;
				}//end of while
			}//end of if
			return temp.toString();
		}//end of if..else...
	}
	
    /**
     * Splits on splitstr as literal text, not as a regex. A trailing separator keeps a trailing
     * empty element: "a,b," gives ["a", "b", ""]. Null or empty data gives an empty array, and an
     * empty splitstr gives the data as the only element.
     */
    public static String[] split(String data,String splitstr){
    	if(data==null || data.length()==0)
    		return new String[]{};
    	if(splitstr.length()==0)
    		return new String[]{data};
    	java.util.ArrayList<String> matchlist = new ArrayList<String>();
    	int indexh = 0;
    	int indext = 0;
    	int len = splitstr.length();
    	int datalen = data.length();
    	while(true){
    		// indexOf matches the separator as literal text. Adjacent separators give empty
    		// elements: "a,,b" with "," gives ["a", "", "b"].
    		indext = data.indexOf(splitstr,indexh);
    		if(indext == -1){
    			matchlist.add(data.substring(indexh));
    			break;
    		}
    		matchlist.add(data.substring(indexh,indext));
    		indexh = indext + len;
    		if(indexh==datalen){
    			matchlist.add("");
    			break;
    		}
    	}
    	String[] result = new String[matchlist.size()];
    	matchlist.subList(0, result.length).toArray(result);
    	return result;
    }
    
    /**
     * Null fails only when nullable is false. A positive length caps the char count, and zero or a
     * negative length skips that check. rule is a regex that String.matches applies to the whole
     * value, and null skips it. The length check runs before the format check, and each exception
     * message names pname.
     */
    public static void check_input_data(String pname,String pvalue,String rule,
			boolean nullable,int length) throws NullPointerException,IllegalArgumentException{
		if(pvalue==null){
			if(!nullable){
				throw new NullPointerException("參數(" + pname + ")值未設定!");
			}else
				return;
		}else{
			if(length>0 && pvalue.length()>length)
				throw new IllegalArgumentException("參數(" + pname + ")長度超過 " + length + "!");
			else if(rule!=null && !pvalue.matches(rule))
				throw new IllegalArgumentException("參數(" + pname + ")格式錯誤!");
		}//end of if..else...
		return;
	} 	
		
		/**
		 * Builds a big-endian length header of length bytes. With containhead the header's own
		 * size is counted too. Example: 300 data bytes, length 2 and containhead give 302 =
		 * 0x012E, so the header is {0x01,0x2E}.
		 */
		public static byte[] generate_headbytes(byte[] data,int length,boolean containhead) throws IllegalArgumentException{
			if(length<=0)
				throw new IllegalArgumentException("Length can not be less or equals than zero.");
				
			int totallength;
			if(containhead){
				totallength = data.length + length;
			}else{
				totallength = data.length;
			}//end of if..else...
			
			// Example: length 2 gives 65535, the largest total the header can hold.
			int maxpresentlength = (int)Math.pow(256, length)-1;
			if(maxpresentlength<totallength)
				throw new IllegalArgumentException("Length(" + length + ") can not present the data length(" + totallength + ").");
			
			byte[] headbytes = new byte[length];
			for(int i=0;i<headbytes.length;i++){
				headbytes[headbytes.length-i-1] = (byte)(i<4 ? totallength>>>8*i & 0xFF : 0); // an int has 4 bytes
			}//end of for
			return headbytes;
		}
		
		/**
		 * Inverse of generate_headbytes: reads the bytes as a big-endian number, so {0x01,0x2E}
		 * gives 302. Masking with 0xff keeps bytes of 0x80 and above from sign-extending.
		 */
		public static int converse_headbytes(byte[] headbytes){
			int totallen = 0;
			for(int i=0;i<headbytes.length;i++){
				totallen |= (headbytes[i]&0xff)<<(8*(headbytes.length-i-1));
			}//end of for
			return totallen;
		}
		
		/**
		 * Returns true for an absent key or JSONObject.NULL. An empty string follows
		 * is_empty_as_null, and a non-empty string gives false. Any other value type, such as a
		 * number or nested object, throws IllegalArgumentException.
		 */
		public static boolean isJOSNStringValueNull(JSONObject json,String key,boolean is_empty_as_null) throws Exception{
			if(!json.has(key)){
				return true;
			}else{
				Object object = json.opt(key);
				if(object==JSONObject.NULL){
					return true;
				}else if(object instanceof String){
					String str = (String)object;
					if(str.length()==0){
						if(is_empty_as_null)
							return true;
						else
							return false;
					}else
						return false;
				}else{
					throw new IllegalArgumentException(new StringBuilder("The type of value of key(").append(key).append(") is not String.").toString());
				}//end of if..else...
			}//end of if...else...
		}
		
		/**
		 * Inserts c after every wordcount chars except at the very end. Example: "12345678" with 4
		 * and '-' gives "1234-5678", and "123456789" gives "1234-5678-9". A wordcount of zero or
		 * less never matches count, so the data comes back unchanged.
		 */
		public static String addSplit(String data,int wordcount,char c){
			StringBuilder sb = new StringBuilder();
			for(int i=0,count=0;i<data.length();i++){
				sb.append(data.charAt(i));
				count++;
				if(count==wordcount && i<data.length()-1){
					sb.append(c);
					count=0;
				}//end of if
			}
			
			return sb.toString();
		}
		
	    /**
	     * <p>Checks if a CharSequence is empty ("") or null.</p>
	     *
	     * <pre>
	     * Tools.isEmpty(null)      = true
	     * Tools.isEmpty("")        = true
	     * Tools.isEmpty(" ")       = false
	     * Tools.isEmpty("bob")     = false
	     * Tools.isEmpty("  bob  ") = false
	     * </pre>
	     *
	     * @param cs  the CharSequence to check, may be null
	     * @return {@code true} if the CharSequence is empty or null
	     */
	    public static boolean isEmpty(final CharSequence cs) {
	        return cs == null || cs.length() == 0;
	    }		
	
	    /**
	     * <p>Checks if a CharSequence is not empty ("") and not null.</p>
	     *
	     * <pre>
	     * Tools.isNotEmpty(null)      = false
	     * Tools.isNotEmpty("")        = false
	     * Tools.isNotEmpty(" ")       = true
	     * Tools.isNotEmpty("bob")     = true
	     * Tools.isNotEmpty("  bob  ") = true
	     * </pre>
	     *
	     * @param cs  the CharSequence to check, may be null
	     * @return {@code true} if the CharSequence is not empty and not null
	     */
	    public static boolean isNotEmpty(final CharSequence cs) {
	        return !isEmpty(cs);
	    }
	    
	    /**
	     * <p>Checks if a CharSequence is whitespace, empty ("") or null.</p>
	     *
	     * <pre>
	     * Tools.isBlank(null)      = true
	     * Tools.isBlank("")        = true
	     * Tools.isBlank(" ")       = true
	     * Tools.isBlank("bob")     = false
	     * Tools.isBlank("  bob  ") = false
	     * </pre>
	     *
	     * @param cs  the CharSequence to check, may be null
	     * @return {@code true} if the CharSequence is null, empty or whitespace
	     */
	    public static boolean isBlank(final CharSequence cs) {
	        int strLen;
	        if (cs == null || (strLen = cs.length()) == 0) {
	            return true;
	        }
	        for (int i = 0; i < strLen; i++) {
	            if (!Character.isWhitespace(cs.charAt(i))) {
	                return false;
	            }
	        }
	        return true;
	    }    
	    
	    /**
	     * <p>Checks if a CharSequence is not empty (""), not null and not whitespace only.</p>
	     *
	     * <pre>
	     * Tools.isNotBlank(null)      = false
	     * Tools.isNotBlank("")        = false
	     * Tools.isNotBlank(" ")       = false
	     * Tools.isNotBlank("bob")     = true
	     * Tools.isNotBlank("  bob  ") = true
	     * </pre>
	     *
	     * @param cs  the CharSequence to check, may be null
	     * @return {@code true} if the CharSequence is
	     *  not empty and not null and not whitespace
	     */
	    public static boolean isNotBlank(final CharSequence cs) {
	        return !isBlank(cs);
	    }   
	    
	    /**
	     * Splits the decimal digits by count only. Eight digits become 1234/56/78 style, and
	     * fourteen become 1234/56/78 90:12:34 style. Any other length, including values with a
	     * minus sign, is returned as plain digits.
	     */
	    public static String TimeFormat(long time){
	        String str_time = String.valueOf(time);
	        if(str_time.length()==8){
	        	return new StringBuilder(str_time.substring(0,4)).append("/").append(str_time.substring(4,6)).append("/").append(str_time.substring(6)).toString();
	        }else if(str_time.length()==14){
	        	return new StringBuilder(str_time.substring(0,4)).append("/").append(str_time.substring(4,6)).append("/").append(str_time.substring(6,8))
	        			.append(" ").append(str_time.substring(8,10)).append(":").append(str_time.substring(10,12)).append(":").append(str_time.substring(12)).toString();
	        }else
	        	return str_time;
	    }	    
}
