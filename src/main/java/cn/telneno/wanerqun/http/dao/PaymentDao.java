/*
 * Sends a purchase receipt to the server's /money/pay endpoint and passes the outcome back through
 * a Handler the caller supplies. finishPaymentAsync stores the caller's ids and installs an inner
 * Handler that parses returnStr when it receives message 1. It then builds a signed request and
 * starts it with doRequestAsync. getPaymentDto reads state written by that inner handler, so it is
 * meaningful only after the end handler has received its message, whose obj is this DAO.
 */
package cn.telneno.wanerqun.http.dao;

import android.os.Handler;
import android.os.Message;

import cn.telneno.common.activity.BaseActivity;
import cn.telneno.common.http.BaseHttpDao;
import cn.telneno.common.util.MD5;
import cn.telneno.wanerqun.http.dto.PaymentDto;

import org.json.JSONObject;

/**
 * 结束支付的接口
 *
 */
public class PaymentDao extends BaseHttpDao {

	private PaymentDto paymentDto = null;
	private String userId = null;
	private String productId = "";
	
	public PaymentDao(BaseActivity parent,int layoutId,int promptId){
		super(parent, layoutId, promptId);
	}
	
	/**
	 * 异步方式访问结束支付
	 * @param userId
	 * @param productId
	 * @param receiptData
	 * @param endHandler
	 */
	public void finishPaymentAsync(String userId,String productId,String receiptData,Handler endHandler){
		// The progress view shown here is hidden again only in the case 1 branch below, after the
		// end handler has been notified.
		showHttpView();
		
		this.userId = userId;
		this.productId = productId;
		this.endHandler = endHandler;
		this.showFlag = true;
		requestId = 1;
		final String _useraId = userId;
		final String _productId = productId;
		final String _receiptData = receiptData;
		//需要重写handleMessage
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 1:
						try {
							JSONObject json = new JSONObject(returnStr);
							String status = json.getString("status");
							if("ok".equals(status)){
							
								JSONObject jsonResult = json.getJSONObject("result");
								paymentDto = new PaymentDto();
								paymentDto.success = jsonResult.getString("success");
								paymentDto.gold = jsonResult.getString("gold");
								paymentDto.vipLevel = jsonResult.getString("vipLevel");
								
							}else{
								// paymentDto ends up null both for a status other than "ok" and
								// for any parse failure, so callers tell success from failure by
								// checking getPaymentDto() for null.
								paymentDto = null;
							}
						} catch (Exception e) {
							paymentDto = null;
						}

						//异步调用完成以后，调用结束处理函数。
						if(PaymentDao.this.endHandler!=null){
							PaymentDao.this.endHandler.obtainMessage(1, PaymentDao.this).sendToTarget();
						}
						
						hideHttpView();
						break;
					default:
						break;
				}
			}
		};
		
		//产生访问的URL。
		url = HTTP_BASE_URL+"/money/pay";
		
		// The signed string joins userid, productid and receipt in that fixed key order, appends
		// the salt, and is hashed as UTF-8. Changing the order or the key names changes the token.
		String token = MD5.getMD532Low("userid="+_useraId+"&productid="+_productId+"&receipt="+_receiptData+"&salt=YOUR_PAYMENT_SALT", "utf-8");
		
		//添加请求的参数
		addParam("userid", _useraId);
		addParam("productid", _productId);
		addParam("receipt",_receiptData);
		addParam("token",token);
											
		reqType=1;									
		//执行访问操作
		doRequestAsync();

	}
	
	public PaymentDto getPaymentDto() {
		return paymentDto;
	}

	public String getUserId() {
		return userId;
	}
	
	public String getProductId(){
		return productId;
	}
}
