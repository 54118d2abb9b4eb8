/*
 * Keeps the app's records in a local SQLite database and pushes events to registered client
 * devices over HTTP. Activity events written by SaveAct are also sent to every client with state 1
 * through pushAll, while addClient and delClient message a single client through pushOne. pushOne
 * signs an alphabetically ordered parameter list with an MD5 digest and posts it on a new thread,
 * so callers neither wait for nor learn the outcome. The Context and the device id are static and
 * shared by all instances, and DeviceID stays null until GetDeviceID has been called.
 */
package com.dortedex.diapertx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ICDB extends SQLiteOpenHelper {
	private final static String DATABASE_NAME = "Diaper.db";
	private final static int DATABASE_VERSION = 2;
	/**
	 * Overwritten by each constructor; GetDeviceID reads the most recent one.
	 */
	private static Context context;
	/**
	 * pushOne uses the _a key pair for client types a and g and the _i pair for types i and b.
	 */
	private final static String apiKey_a="YOUR_ANDROID_API_KEY";
	private final static String secKey_a="YOUR_ANDROID_SECRET_KEY";
	private final static String apiKey_i="YOUR_IOS_API_KEY";
	private final static String secKey_i="YOUR_IOS_SECRET_KEY";
	/**
	 * The system property diapertx.pushUrl overrides this base; pushOne appends push/single_device
	 * to it.
	 */
	private final static String baiduUrl=System.getProperty("diapertx.pushUrl", "http://api.tuisong.baidu.com/rest/3.0/");
	private static String DeviceID=null;

	/**
	 * Parallel to table: TABLE_NAME[i] is created with the columns in table[i], and the rest of
	 * the class refers to tables by these indices.
	 */
	private final static String[] TABLE_NAME={"act_data","raw_data","log_data","client_data"};
	/**
	 * pushAll reads client_data by column position (1 phoneType, 4 state, 6 clientId), so
	 * reordering these columns breaks it.
	 */
	private final static String[] table={" (_id INTEGER primary key autoincrement, time TEXT, diaper TEXT, urine TEXT, act INTEGER)",
		" (_id INTEGER primary key autoincrement, time TEXT, t1 TEXT, t2 TEXT, tmax TEXT, tavg TEXT)",
		" (_id INTEGER primary key autoincrement, time TEXT, log TEXT)",
		" (_id INTEGER primary key autoincrement, phoneType INTEGER, time TEXT, title TEXT, state INTEGER, onoff INTEGER, clientId TEXT)"
	};
	
	public ICDB(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
		context=c;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for(int i=0;i<table.length;i++){
			db.execSQL("CREATE TABLE " + TABLE_NAME[i] + table[i]);
		}
	}
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for(int i=0;i<table.length;i++){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[i]);
		}
		onCreate(db);
	}
	
	/**
	 * The row is inserted before the JSON is filled, so if filling fails the row stays but nothing
	 * is pushed; jsonObject is modified in place and then sent to every client with state 1.
	 */
	public synchronized void SaveAct(long time,int count,int act,String memo,JSONObject jsonObject){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("urine", count);
		cv.put("act", act);
		cv.put("diaper", memo);
		db.insert(TABLE_NAME[0], null, cv);
		
		try {
			jsonObject.put("Act", act);
			jsonObject.put("masterID", DeviceID);
			jsonObject.put("time", time);
			jsonObject.put("urine", count);
			jsonObject.put("memo", memo);
		} catch (Exception e) {
			return;
		}
		pushAll(jsonObject.toString());
	}
	
	/**
	 * Empties act_data, not log_data.
	 */
	public void clearLog() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME[0], null, null);
	}
	
	/**
	 * Temperatures are stored as text from String.format with two decimals in the default locale;
	 * tmax and tavg stay null.
	 */
	public synchronized void SaveT(long time,double t1,double t2){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("t1", String.format("%.2f",t1));
		cv.put("t2", String.format("%.2f",t2));
		db.insert(TABLE_NAME[1], null, cv);
	}

	public void clearT() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME[1], null, null);
	}

	/**
	 * Returns every row of the named table with the newest time first; the caller owns the cursor
	 * and must close it.
	 */
	public Cursor dump(String table){
		SQLiteDatabase db = this.getWritableDatabase();
		return db.query(table, null, null, null, null, null, "time DESC");
	}
	
	public Cursor getLog(){
		SQLiteDatabase db = this.getWritableDatabase();
		return db.rawQuery("SELECT * FROM " + TABLE_NAME[0] + " WHERE act<21 ORDER BY time DESC",null);
	}
	
	/**
	 * Counts act 1 and act 5 rows by half hour of the day at index 2*hour, plus 1 from minute 30
	 * on, so 14:45 lands in 29. Index 48 holds the largest bucket but starts at 1, so it is at
	 * least 1 even with no rows. A read error keeps the counts gathered so far.
	 */
	public int[] draw(){
		int[] count=new int[49];
		count[48]=1;//Max
		
		for(int i=0;i<48;i++){
			count[i]=0;
		}
		Cursor c=getWritableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME[0] + " WHERE act=1 or act=5", null);
		try{
			Calendar dt=Calendar.getInstance();
			for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
				long t=c.getLong(1);
				dt.setTimeInMillis(t);
				int h=dt.get(Calendar.HOUR_OF_DAY)*2;
				if(dt.get(Calendar.MINUTE)>=30)h+=1;
				count[h]++;
			}
			c.close();
			for(int i=0;i<48;i++){
				if(count[i]>count[48])count[48]=count[i];
			}
		}catch(Exception e){}
		return count;
	}
	
	public void addClient(String clientId,JSONObject jsonObject){
		// Input must be at least 20 characters: a type character, the id, a colon and the title.
		// throw null raises a NullPointerException for null, short or unknown-type input.
		if(clientId==null || clientId.length()<20)throw null;
		
		// Without a colon x is -1 and substring(1, -1) throws.
		int x=clientId.indexOf(":");
		String title=clientId.substring(x+1);
		String Id=  clientId.substring(1,x);
		// The type is stored as its character code, e.g. 97 for a.
		int phoneType=clientId.charAt(0);
		switch(phoneType){
		case 'a':break;
		case 'i':break;
		case 'b':break;
		case 'g':break;
		default:throw null;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("phoneType", phoneType);
		cv.put("time", 0);
		cv.put("title", title);
		cv.put("state", 1);
		cv.put("onoff", 1);
		cv.put("clientId", Id);
		String[] arg={Id};
		// The client is updated by clientId first and inserted only when no row matched, so
		// re-adding it resets time, state and onoff instead of duplicating it; a failed insert
		// throws.
		if(db.update(TABLE_NAME[3], cv, "clientId=?", arg)<1){
			if(db.insert(TABLE_NAME[3], null, cv)<0){
				throw null;
			}
		}
		
		try {
			jsonObject.put("Act", 0);
			jsonObject.put("masterID", DeviceID);
		} catch (Exception e) {
			return;
		}
		pushOne(phoneType,Id,jsonObject.toString());
	}
	
	/**
	 * phoneType comes from the caller because the row is already deleted when the Act 90 message
	 * is pushed to that client.
	 */
	public void delClient(int phoneType,String Id){
		SQLiteDatabase db = this.getWritableDatabase();
		String[] arg={Id};
		db.delete(TABLE_NAME[3], "clientId=?", arg);
		
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("Act", 90);
			jsonObject.put("masterID", DeviceID);
		} catch (Exception e) {}
		pushOne(phoneType,Id,jsonObject.toString());
	}
	
	/**
	 * These setters change only rows with a matching clientId and do nothing when none exists.
	 */
	public void setClientTitle(String Id,String title){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		String[] arg={Id};
		db.update(TABLE_NAME[3], cv, "clientId=?", arg);
	}
	
	public void setClientState(String Id,int state){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		String[] arg={Id};
		db.update(TABLE_NAME[3], cv, "clientId=?", arg);
	}
	
	public void setClientOnOff(String Id,int onoff){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("onoff", onoff);
		String[] arg={Id};
		db.update(TABLE_NAME[3], cv, "clientId=?", arg);
	}
	
	/**
	 * Only clients with state 1 are listed, and onoff is not checked. Ids come back quoted in
	 * List.toString form, e.g. ["x", "y"], or as null when none match.
	 */
	public String getClientId(int phoneType){
		List<String> items = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c=db.query(TABLE_NAME[3], 
			new String[]{"clientId"}, 
			"state=1 AND phoneType=" + phoneType, 
			null,
			null,
			null,
			null);
		try 
		{
			for(c.moveToFirst();!c.isAfterLast();c.moveToNext())
			{
				items.add("\"" + c.getString(0) + "\"");
			}
		} 
		catch (Exception e) 
		{}
		c.close();
		String sItems=null;
		if(!items.isEmpty()){
			sItems=items.toString();
		}
		return sItems;
	}
	
	/**
	 * ANDROID_ID is read once and cached in the static field for every instance.
	 */
	public String GetDeviceID(){  
		if(DeviceID==null){
			DeviceID=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
        return DeviceID;  
    } 
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first, e.g. 0x0A gives 0a and 0xF3
	 * gives f3.
	 */
	private String HexEncode(byte[] toencode){
		StringBuilder sb= new StringBuilder(toencode.length * 2);
		for (byte b : toencode) {
			sb.append(Integer.toHexString((b & 0xF0) >>> 4));
			sb.append(Integer.toHexString(b & 0x0F));
		}
		return sb.toString().toLowerCase(Locale.US);
	}
	
	/**
	 * Returns an empty string if MD5 is unavailable.
	 */
	public String MD5Encode(byte[] toencode){
		String ret="";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(toencode);
			ret=HexEncode(md5.digest());
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Joins the pairs as name=value with no separator in list order, puts method before them and
	 * secKey after, URL-encodes the whole text as UTF-8 and returns its MD5 hex, so any change in
	 * parameter order changes the sign.
	 */
	private String genSign(String method,String secKey,List<NameValuePair> postParams){
		String encText="";
		for (int i = 0; i < postParams.size(); i++)
		{
			encText = encText + postParams.get(i).getName() + "=" + postParams.get(i).getValue();
		}
		String sign="";
		try {
			encText=URLEncoder.encode(method+encText+secKey,"UTF-8");
			sign=MD5Encode(encText.getBytes());
		} catch (Exception e) {}
		return sign;
	}
	
	private void pushOne(int phoneType,String ID,String event){
		String msg="";
		String api=baiduUrl + "push/single_device";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String apiKey="";
		String secKey ="";
		JSONObject jsonObject=new JSONObject();
		// Types a and g send a title and a description; i and b send aps and a description plus
		// msg_type 1. Any other type leaves apiKey, secKey and msg empty.
		switch(phoneType){
		case 'a':
		case 'g':
			try {
				apiKey=apiKey_a;
				secKey = secKey_a;
				jsonObject.put("title", "");
				jsonObject.put("description",event);
				msg=jsonObject.toString();
			} catch (Exception e) {}
			break;
		case 'i':
		case 'b':
			try {
				apiKey=apiKey_i;
				secKey = secKey_i;
				jsonObject.put("aps", "{\"alert\":\"\"}");
				jsonObject.put("description",event);
				msg=jsonObject.toString();
				params.add(new BasicNameValuePair("msg_type", "1"));
			} catch (Exception e) {}
			break;
		}
		// Inserting at index 0 in reverse puts apikey, channel_id and msg first, so together with
		// msg_type and timestamp the names end up in alphabetical order.
		params.add(0,new BasicNameValuePair("msg", msg));
		params.add(0,new BasicNameValuePair("channel_id", ID));
		params.add(0,new BasicNameValuePair("apikey", apiKey));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
		// sign is appended after signing, so it is not part of the signed text.
		String sign = genSign("POST" + api, secKey, params);
		params.add(new BasicNameValuePair("sign", sign));
		// The post runs on its own thread, so this method returns before the request completes.
		new Thread(new httpPostRunnable(api,params)).start();
    }
	
	public void pushAll(String event){
		Cursor c=this.dump(TABLE_NAME[3]);
		try {
			// Any error stops the loop silently, and only state is checked, not onoff.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				int state=c.getInt(4);
				if(state==1){
					int phoneType=c.getInt(1);
					String Id=c.getString(6);
					pushOne(phoneType,Id,event);
				}
			}
		} catch (Exception e) {}
		c.close();
	}
	
	/**
	 * Posts the signed form once, reads the response body and discards it, and swallows any
	 * failure.
	 */
	class httpPostRunnable implements Runnable {
		String api=null;
		List<NameValuePair> params;
		public httpPostRunnable(String api,List<NameValuePair> params) {
			this.api=api;
			this.params=params;
		}

		@Override
		public void run() {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpPost httpRequest = new HttpPost(api);
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				httpRequest.setHeader("User-Agent", "BCCS_SDK/3.0");
				httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				EntityUtils.toString(client.execute(httpRequest).getEntity());
			} catch (Exception e) {}
			// One client per push: its connections are closed once the push is done.
			client.getConnectionManager().shutdown();
		}
	}
}
