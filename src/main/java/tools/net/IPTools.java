/*
 * Converts between a dotted IPv4 string and its value packed big-endian into the low 32 bits of a
 * long.
 */
package tools.net;

public class IPTools {  
  public static final long converse_ip_to_int(String ip){							
	String[] ary=ip.split("\\.");
	long ipint=0;
	for(int i=0;i<ary.length;i++){
	  ipint |= ((Long.parseLong(ary[i])) & 0xFF)<<((3-i)*8);
	}
	return  ipint;
  }
  
  public final static String converse_int_to_ip(long ipint){
	StringBuffer sb=new StringBuffer();
	for(int i=0; i<4;i++){
	  if(i>0){sb.append('.');}
	  sb.append((int)((ipint>>>((3-i)*8))&0xFF)) ;
	}
	return sb.toString();
  }
}
