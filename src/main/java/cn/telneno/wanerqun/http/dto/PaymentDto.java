/*
 * Holds the three string fields parsed from a payment reply's result.
 */
package cn.telneno.wanerqun.http.dto;

public class PaymentDto {
	
	public String success = null;
	public String vipLevel = null;
	public String gold = null;
	
	public PaymentDto(){
		
	}
	
}
