/*
 * Holds the credentials, top-level type and one walk record that QQHealthUtil.uploadHealthData
 * turns into its upload JSON; mHealthWalk must be non-null there.
 */
package com.valdatec.watch.app.qqhealth;

public class HealthBean {
	
	public String oauth_consumer_key;
	public String access_token;
	public String openid;
	public int type=1;
	public HealthWalkBean mHealthWalk;
	public String pf="qzone";
	
	public HealthBean(String accessToken,String consumerkey,String openID,int type,HealthWalkBean healthWalk){
		this.access_token=accessToken;
		this.oauth_consumer_key=consumerkey;
		this.openid=openID;
		this.type=type;
		this.mHealthWalk=healthWalk;
	}
	
	/**
	 * Leaves type at its default of 1.
	 */
	public HealthBean(String accessToken,String consumerkey,String openID,HealthWalkBean healthWalk){
		this.access_token=accessToken;
		this.oauth_consumer_key=consumerkey;
		this.openid=openID;
		this.mHealthWalk=healthWalk;
	}
	
}
