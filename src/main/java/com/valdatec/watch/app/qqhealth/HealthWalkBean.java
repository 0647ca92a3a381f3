/*
 * Holds one walk or run entry; uploadHealthData copies each field into the single element of the
 * uploaded data array.
 */
package com.valdatec.watch.app.qqhealth;

public class HealthWalkBean {
	
	public int time;
	public int distance;
	public int steps;
	public int duration;
	public int calories;
	public int type=1;
	
	/**
	 * Keeps type at 1, which equals QQHealthUtil.HEALTH_TYPE_WALK.
	 */
	public  HealthWalkBean(
			 int time,
			 int distance,
			 int steps,
			 int duration,
			 int calories
			){
		this.time=time;
		this.distance=distance;
		this.steps=steps;
		this.duration=duration;
		this.calories=calories;
	}
	
	public  HealthWalkBean(
			 int time,
			 int distance,
			 int steps,
			 int duration,
			 int calories,
			 int type
			){
		this.time=time;
		this.distance=distance;
		this.steps=steps;
		this.duration=duration;
		this.calories=calories;
		this.type=type;
	}
	
}
