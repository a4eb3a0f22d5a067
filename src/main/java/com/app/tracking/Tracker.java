package com.app.tracking;

import android.content.Context;

/**
 * <div description>
 *
 * PowerApp Tracker <br>
 * PowerApp Log Tracking 정보를 전송하기 위한 클래스. <br>
 *
 * </div>
 */
public class Tracker {

	/**
	 * 파워앱 추적 클래스는 싱글톤 형태로 이루어져 있음.
	 */
	private static Tracker instance = new Tracker();

	/**
	 * <div description>
	 *
	 * 파워앱 로그추적 클래스 인스턴스 반환
	 * @return
	 */
	public static Tracker getInstance() {
		return instance;
	}

	/**
	 * task queue 사용을 위한 스레드 실행자
	 */
	private TaskExecutor executor;

	/**
	 *
	 * 로그 출력을 위한 플래그.
	 *
	 */
	private boolean loggingEnabled;

	/**
	 * <div description>
	 *
	 * 파워앱 로그 추적을 위한 기본 생성자 <br>
	 *
	 *
	 * </div>
	 */
	private Tracker() {}

	// enables or disables log output
	public void setLoggingEnabled(boolean log) {
		loggingEnabled = log;
		TrackingUtil.logEnabled = loggingEnabled;
	}

	/**
	 * @description
	 *
	 * 로그 추적 초기화 및 광고 아이디 설정 <br>
	 * 
	 * @param ctx
	 * @param asyncTask <code>false</code>시 전달된 값을 저장하고 구글 광고 아이디를 별도 스레드에서 갱신,<br>
	 * <code>true</code>시 광고 아이디를 별도 스레드에서 갱신<br>
	 */
	public void initAdTracking(final Context ctx, final boolean asyncTask, final String adID, final String commonUUID, final String shop_id, final String aesKey, final String uniqueID) {
		// init runs on every call, replacing the executor each time.
		executor = TaskExecutor.getInstance();
		executor.init();
		
		// With asyncTask false, the passed adID and commonUUID are stored. With true, they are
		// ignored: AdId comes from the Play services lookup and CommonUUID stays unset.
		if(!asyncTask) {
			TrackingUtil.log("updateAdId2 Start");
			AdIdStore.startAdIdUpdate(adID, commonUUID, shop_id, aesKey, uniqueID, ctx);
		}else {
			AdIdStore.updateAdIdInBackground(ctx, shop_id, aesKey, uniqueID);
		}
	}

	/**
	 * 주문 이벤트 추적을 위한 메소드. 직전에 전송한 주문번호와 같으면 전송하지 않습니다.
	 *
	 *
	 * @param ctx
	 * @param asyncTask
	 * @param price
	 * @param productCode 주문 상품의 상품코드
	 * @param orderNum 매출을 발생시킨 주문의 주문번호
	 * @param rkey 유입키
	 * @param notiOpenTime 푸시 알림을 받은 시간
	 * @param variable 전송하고 싶은 임의의 값
	 * @param addr
	 */
	public void trackOrder(final Context ctx, final boolean asyncTask, final String price, final String productCode, final String orderNum,
			final String rkey, final String notiOpenTime, final String variable, final String addr) {
	
		final String now_time = TrackingUtil.currentTime();
		executor = TaskExecutor.getInstance();

		// Only the immediately previous order number is remembered, and only in memory. It resets
		// on process restart, and the sequence A, B, A sends A twice.
		if(!TrackingUtil.getLastId().equals(orderNum)){
			// Arguments are positional and must match sendEvent's order; productCode goes to pcode
			// and orderNum to ordernum.
			TrackingUtil.sendEvent(ctx, executor, "", "", now_time, productCode, price, "", notiOpenTime, rkey, orderNum, variable,"", addr, AdIdStore.getGoogleAdId());
			TrackingUtil.setLastId(orderNum);
		}
	}

	/**
	 * AppLaunch 시간 저장
	 * trackSessionEnd메소드가 execute되면 appsTime-앱실행시간은 AppLaunch발생시간으로 삽입
	 * @param ctx
	 * @param asyncTask
	 * @param host
	 */
	public void startSession(final Context ctx, final boolean asyncTask, String host){
		final String now_time = TrackingUtil.currentTime();
		executor = TaskExecutor.getInstance();
		executor.init();
		// Sets the host used by every later request, so a session must start before anything is
		// sent.
		TrackingUtil.host = host;

		PrefStore pref = new PrefStore(ctx);
		// Read back by trackSessionEnd as appstime. Stored in preferences, so it survives process
		// restarts.
		pref.save("APP_LAUNCH_TIME", now_time);
	}

	/**
	 * AppClose이벤트 발생
	 * @param ctx
	 * @param asyncTask
	 * @param rkey
	 * @param delay
	 */
	public void trackSessionEnd(final Context ctx, final boolean asyncTask, final String rkey, final String delay){
		final String now_time = TrackingUtil.currentTime();
		executor = TaskExecutor.getInstance();


		PrefStore pref = new PrefStore(ctx);
		String launch_time = pref.load("APP_LAUNCH_TIME", "");

		// If no session was started, launch_time is "" and appstime is sent empty.
		TrackingUtil.sendEvent(ctx, executor, launch_time, now_time, "", "", "", "", "", rkey, "", "", delay, "", AdIdStore.getGoogleAdId());
	}

	/**
	 *
	 * 설치 이벤트 추적을 위한 메소드. <br>
	 *
	 * @param ctx
	 * @param delay
	 */
	public void trackEvent(Context ctx, final String delay) {
		final String now_time = TrackingUtil.currentTime();
		executor = TaskExecutor.getInstance();
		// By position, now_time fills notiopentime and delay fills rkey.
		TrackingUtil.sendEvent(ctx, executor, "", "", "", "", "", "", now_time, delay, "", "","", "", AdIdStore.getGoogleAdId());
	}

	/**
	 *
	 * 외부 유입 이벤트 추적을 위한 메소드. <br>
	 *
	 *
	 * @param ctx
	 * @param rkey
	 * @param trans_url 파워앱 서버에서 외부 URL로 Redirect하고 싶은 URL.
	 */
	public void trackTransfer(final Context ctx, final String rkey, final String trans_url) {
		executor = TaskExecutor.getInstance();
		// trans_url is Base64-encoded in sendTransfer, so it must not be null.
		TrackingUtil.sendTransfer(executor, trans_url, rkey, AdIdStore.getGoogleAdId());
	}
}
