/*
 * Shared billing constants: payment URLs for each subscription period, service-list and
 * member-validation endpoints, and project ID and credentials.
 */
package com.eltania.tsquare.purchasing;

public interface WapConstants {
	/**
	 * The four payment URLs differ only in the sv_id query value.
	 */
	public final static String WAP_1DAY_URL = "http://wap.billing.example/cgicenter/subscription/payment.ashx?ach_sta_id=30&pj_id=1&sv_id=5";
	public final static String WAP_1WEEK_URL = "http://wap.billing.example/cgicenter/subscription/payment.ashx?ach_sta_id=30&pj_id=1&sv_id=1";
	public final static String WAP_1MONTH_URL = "http://wap.billing.example/cgicenter/subscription/payment.ashx?ach_sta_id=30&pj_id=1&sv_id=2";
	public final static String WAP_3MONTHS_URL = "http://wap.billing.example/cgicenter/subscription/payment.ashx?ach_sta_id=30&pj_id=1&sv_id=3";
	
	/**
	 * These end with a question mark, so callers append query parameters directly.
	 */
	public final static String SERVICE_LIST_URL = "http://wap.billing.example/cgicenter/subscription/list_service.ashx?";
	public final static String VALIDATION_MEMBER_URL = "http://wap.billing.example/cgicenter/subscription/validatemember.ashx?";
	
	/**
	 * Matches the pj_id value in the payment URLs.
	 */
	public final static String PROJECT_ID = "1";
	public final static String USER_NAME = "example_user";
	public final static String PASSWORD = "YOUR_PASSWORD";
}
