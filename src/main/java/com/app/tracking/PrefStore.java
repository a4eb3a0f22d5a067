package com.app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file. The context is static, so the context from the most
 * recently constructed instance is used by all instances.
 */
public class PrefStore {
	private final String prefName = "com.makeshop.powerapp.pref2";
    static Context context;
	/**
	 *
	 * @param ctx context
	 */
	public PrefStore(Context ctx){
		context = ctx;
	}
    /**
     *
     * @param key 저장하고 싶은 변수 키
     * @param value String 변수 값
     */
    public void save(String key, String value) {
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(key, value);
        // commit() writes synchronously and blocks the calling thread until the value is on disk.
        ed.commit();
    }
    
    /**
     *
     * @param key 접근하고 싶은 변수 키
     * @return String type 변수 값
     */
    public String load(String key, String defaultValue) {    
    	SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String val = defaultValue;
        try{
        	val = pref.getString(key, defaultValue);
        }catch(Exception e){
        	val = defaultValue;
        }
        return val;
    }
}
