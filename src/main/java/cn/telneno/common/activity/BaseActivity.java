/*
 * Provides a base Activity that records screen size and density when it is created. It sizes and
 * places views from per-device rectangles looked up through UIDefineMgr and multiplied by the
 * scale field. It also reads asset files: text assets are read whole, XORed with MIX_KEY and then
 * gunzipped, while image assets are only XORed. The font helpers measure the pixel height of a
 * text size and search for the size that fits a given height. The layout helpers depend on
 * deviceType and scale, which onCreate here does not assign, so subclasses must set them before
 * calling those helpers.
 */
package cn.telneno.common.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telneno.common.util.Rectangle;
import cn.telneno.common.util.UIDefineMgr;
import cn.telneno.common.view.BaseView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BaseActivity extends Activity {
	/**
	 * The UTF-8 bytes of this string form the repeating XOR pad that both asset loaders apply.
	 */
	public static final String MIX_KEY="#&$*#&##(%&$($";		//混淆密钥
	public static final int DEV_TYPE_1=1;
	public static final int DEV_TYPE_2=2;
	public static final int DEV_TYPE_3=3;
	protected ApplicationInfo appInfo;
	protected float ratio;										//应用分辨率与手机分辨率的比率
	public int screenWidth;										//手机屏幕宽度
	public int screenHeight;									//手机屏幕高度
	public int appWidth;										//应用界面宽度
	public int appHeight;										//应用界面高度
	public int appLeftMargin;									//应用界面相对屏幕的左边距
	public int appTopMargin;									//应用界面相对屏幕的上边距
	protected int deviceType;									//设备类型
	protected int deviceStandHeight=0;							//设备基本高度
	/**
	 * Every rectangle value in setUIComponentSize and setUIComponent is multiplied by this factor,
	 * and nothing in this class assigns it.
	 */
	public float scale;
	public float density;
	protected BaseView curShowView=null;						//当前显示的视图
	
    public void doHttp(int type,Handler endHandler, boolean showFlag){
    }
    
    public void changeView(int fromeViewId,int toViewId){
    }
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appInfo=getApplicationInfo();
		screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		// The status bar height is subtracted so that screenHeight is the area left for the app.
		screenHeight=getWindowManager().getDefaultDisplay().getHeight()-getStatsuBarHeight();
		DisplayMetrics metrics= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		Log.d("debug", "ratio:"+ratio+", appWidth:"+appWidth+", appHeight:"+appHeight);
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	protected void onPause() {
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
	}
	
	public int getDrawableId(String identifier){
		// For example, identifier "bg" with deviceType 2 looks up "bg_dev2", and getIdentifier
		// returns 0 when no drawable has that name.
		String name=identifier+"_dev"+deviceType;
		int id = this.getResources().getIdentifier(name,"drawable",appInfo.packageName);
		return id;
	}
	/**
	 * 设置控件的尺寸
	 * @param view 要设置尺寸的控件
	 */
	public void setUIComponentSize(View view,String id,String page){	
		UIDefineMgr uiMgr=UIDefineMgr.getInstance(this);
		// Rectangles are keyed by "device_" plus deviceType, then page, then id, so the same page
		// and id can have a different size on each device type.
		Rectangle rectangle=uiMgr.getUIComponent("device_"+deviceType, page, id);
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		// The product is truncated by the int cast: width 101 with scale 1.5 gives 151.5, which
		// becomes 151.
		layout.width=(int)(rectangle.width*scale);
		layout.height=(int)(rectangle.height*scale);
		view.setLayoutParams(layout);
	}
	
	public void setUIComponent(View view,String id,String page){	
		UIDefineMgr uiMgr=UIDefineMgr.getInstance(this);
		Rectangle rectangle=uiMgr.getUIComponent("device_"+deviceType, page, id);
		// The cast needs the view's current params to be RelativeLayout.LayoutParams, so the view
		// must already sit in a RelativeLayout; otherwise a ClassCastException is thrown.
		RelativeLayout.LayoutParams marginLayout = (RelativeLayout.LayoutParams) view.getLayoutParams();  
		// A value of -1 marks an edge as unset. Each edge that is set pins the view to that side
		// of the parent, with the scaled value as its margin.
		if(rectangle.left!=-1){
			marginLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			marginLayout.leftMargin = (int)(rectangle.left*scale); 
		}
		if(rectangle.top!=-1){
			marginLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			marginLayout.topMargin=(int)(rectangle.top*scale);
		}
		if(rectangle.right!=-1){
			marginLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			marginLayout.rightMargin=(int)(rectangle.right*scale);
		}
		if(rectangle.bottom!=-1){
			marginLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			marginLayout.bottomMargin=(int)(rectangle.bottom*scale);
		}
		marginLayout.width=(int)(rectangle.width*scale);
		marginLayout.height=(int)(rectangle.height*scale);
		view.setLayoutParams(marginLayout);
	}
	
    private int getStatsuBarHeight(){
        int result = 0;
        //获取状态栏高度的资源id
        int resourceId=getResources().getIdentifier("status_bar_height", "dimen","android");
        // If the platform has no such dimension, the lookup gives 0 and the height stays 0.
        if(resourceId>0){
            result=getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 生成一个装载layout
     * @param id 布局的标识id
     * @param layoutId RelativeLayout标识id
     * @return 布局中的RelativeLayout
     */
    public RelativeLayout loadLayout(int id,int layoutId){
		// The layout is inflated with no parent, so the returned RelativeLayout is searched inside
		// the new tree, and the result is null if layoutId is not in it.
		View contentView=getLayoutInflater().inflate(id, null);		
	    RelativeLayout rlLayout=(RelativeLayout)contentView.findViewById(layoutId);
	    return rlLayout;
    }
    
    public void setCurShowView(BaseView view){
    	this.curShowView=view;
    }
    
    /**
     * 根据文件名从asset文件夹中读取资源
     * @param strName 文件名
     * @return bitmap
     */
    public Bitmap getBitmapFromAsset(String strName) {  
        // Failures while opening or decoding are printed and not thrown, so the caller gets null.
        Bitmap bitmap = null;  
        InputStream is = null;    
        try {      
            is = this.getAssets().open(strName);   
            bitmap = BitmapFactory.decodeStream(is);  
        } catch (Exception e) {   
            e.printStackTrace();  
        } finally {   
            if(is!=null){
                try{           
                    is.close();     
                }catch (Exception e){}                    
            } 
        }  
        return bitmap;  
    }  
    
    public byte[] getDataFromAsset(String strName){
        InputStream is = null;//输入流,用来读取文件
        byte[] buffer = new byte[2048];
        byte[] data=null;
        try{
            is = getAssets().open(strName);
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            int bufferSize;
            // Reading stops when read returns 0 or -1, and each chunk of up to 2048 bytes is
            // appended to the buffer.
            while ((bufferSize=is.read(buffer)) > 0){
                bos.write(buffer,0,bufferSize);
            }    
            // If the asset cannot be opened or read, data stays null.
            data=bos.toByteArray(); 
        }catch(Exception ex){
        	ex.printStackTrace();
        }finally{
            if(is!=null){
                try{           
                    is.close();     
                }catch (Exception e){}                    
            } 
        }
        return data;
    }
    
    /**
     * Closing gos in the finally block writes the gzip trailer into bos, so the returned bytes are
     * a complete gzip stream; the input stream is left open for the caller.
     */
    public ByteArrayOutputStream compressData(InputStream is){
    	byte[] buffer = new byte[2048];
        ByteArrayOutputStream bos=null;
        GZIPOutputStream gos=null;
    	try{
    		int bufferSize;
    		bos=new ByteArrayOutputStream();
    		gos=new GZIPOutputStream(bos);
            while ((bufferSize=is.read(buffer)) > 0){
            	gos.write(buffer,0,bufferSize);
            }  
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
      
    	finally{
            if(gos!=null){
                try{           
                	gos.close();     
                }catch (Exception e){}                    
            }   
    	}
    	return bos;
    }
    
    /**
     * bos is created before anything can throw, so the result is never null, and on a read error
     * it holds the bytes inflated so far. Closing gis also closes the stream passed in.
     */
    public ByteArrayOutputStream unCompressDate(InputStream is){
    	GZIPInputStream gis=null;
    	ByteArrayOutputStream bos=null;
    	byte[] buffer = new byte[2048];
    	try{
    		int bufferSize;
    		bos=new ByteArrayOutputStream();
    		gis=new GZIPInputStream(is);
            while ((bufferSize=gis.read(buffer)) > 0){
            	bos.write(buffer,0,bufferSize);
            }  
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
      
    	finally{
            if(gis!=null){
                try{           
                	gis.close();     
                }catch (Exception e){}                    
            }   
    	}
    	return bos;       
    }
    
    /**
     * 数据混淆
     * @param data 原始数据
     * @param key 混淆密钥
     * @return 混淆后的字节流
     */
    public byte[] mixData(byte[] data,String key){
    	byte[] dataCur=new byte[data.length];
        int keyIdx=0;
        try{
        	byte[] keyBuf = key.getBytes("UTF-8");
            for(int i=0;i<data.length;i++){
                dataCur[i]=(byte)(data[i]^keyBuf[keyIdx]);
                keyIdx++;
                if(keyIdx>=keyBuf.length){
                    keyIdx=0;
                }
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return dataCur;
    }
    /**
     * 反混淆
     * @param data 混淆后的数据
     * @param key 混淆密钥
     * @return 反混淆后的字节流
     */
    public byte[] unMixData(byte[] data,String key){
    	// data.length is read outside the try, so null data throws a NullPointerException to the
    	// caller and is not caught here.
    	byte[] dataCur=new byte[data.length];
        int keyIdx=0;
        try{
        	byte[] keyBuf = key.getBytes("UTF-8");
            for(int i=0;i<data.length;i++){
                dataCur[i]=(byte)(data[i]^keyBuf[keyIdx]);
                keyIdx++;
                if(keyIdx>=keyBuf.length){
                    keyIdx=0;
                }
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return dataCur;
    }
    
    /**
     * 从asset文件夹中加载文本资源文件
     * @param strName 文件名
     * @return 解密、解压后的字节流
     */
    public byte[] loadTextFileFromAssets(String strName){
    	byte[] data=null;
    	try{
    		 // The steps run in reverse of how the asset must have been written (gzip, then XOR).
    		 // If the read gives null, unMixData throws, the catch prints it, and null is
    		 // returned.
    		 data=getDataFromAsset(strName);
    		 data=unMixData(data,BaseActivity.MIX_KEY);
    		 ByteArrayInputStream bis=new ByteArrayInputStream(data);
    		 ByteArrayOutputStream bos=unCompressDate(bis);
    		 data=bos.toByteArray();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return data;
    }
  //根据文件名从asset文件夹中加载图片资源
    public byte[] loadImageFileFomeAssets(String strName){
    	byte[] data=null;
		data=getDataFromAsset(strName);
		// The null check keeps unMixData from throwing when the asset could not be read, so the
		// caller simply gets null.
		if(data!=null)
			data=unMixData(data,BaseActivity.MIX_KEY);
		return data;
    }
    
    public int getFontHeight(float fontSize) {    
    	int sdkVersion= Build.VERSION.SDK_INT;		//获取系统的版本号
    	Paint.FontMetrics fm;
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // From Ice Cream Sandwich on, a TextView's paint is used, and setTextSize treats the size
        // as scaled pixels. Earlier versions use a plain Paint, where the size is raw pixels.
        if (sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {		//ICS
        	TextView tv=new TextView(this);
        	tv.setTextSize(fontSize);
        	Paint paint=tv.getPaint();
        	fm = paint.getFontMetrics();
		}else {						//before ICS
			Paint paint=new Paint();
			paint.setTextSize(fontSize);
			fm = paint.getFontMetrics();
		}                
        // The height is the rounded-up span from ascent to descent plus 2. For example, ascent
        // -18.6 and descent 5.2 span 23.8, which rounds up to 24, giving 26.
        return 2+(int)Math.ceil(fm.descent -fm.ascent);  
    }
    
    public int getFontSizeByHeight(int height){  	
    	// The search starts at 20 and moves in steps of 2, so the result is always even.
    	int fontSize=20,maxSize=0;  
    	// Going up, the search returns the largest size whose height is still below the target.
    	// For example, if 22 measures 28 and 24 measures 31 against a target of 30, it returns 22.
    	if(getFontHeight(fontSize)<height){  
    		int  i=fontSize+2;  
    		for(;getFontHeight(i)<height;i+=2){}  
    		maxSize=i-2;  
    	}else{  
    		// Going down, the search stops at the first size whose height falls below the target
    		// and returns that size.
    		int  i=fontSize-2;  
    		for(;getFontHeight(i)>=height;i-=2){}  
    			maxSize=i;  
    	}   	
    	return maxSize;  
    }  
       
}
