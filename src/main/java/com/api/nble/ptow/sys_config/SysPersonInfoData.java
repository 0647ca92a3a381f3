/*
 * Collects optional profile fields and encodes only the ones that were set, each behind its tag.
 * Numeric fields start at -1 and are written only when not negative; strings are written only when
 * non-null. A fresh object therefore writes no entries, and any unset field is simply left out.
 * Each numeric entry is a tag, a length byte of 1 or 2, then the value; the two strings go through
 * writeShort after their tag.
 */
package com.api.nble.ptow.sys_config;

import com.api.nble.util.BytesWriteHelper;

public class SysPersonInfoData {
	private String userName = null;
	private short age_year = -1;
	private byte sex = -1; //0 男 1 女
	private short height = -1;
	private short weight = -1;
	private short step_length = -1;
	private short running_length = -1;
	private String city = null;

	/*** 
	 * 
	 * @param userName
	 *            atuh userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/***
	 * 
	 * @param age_year
	 *            年龄
	 */
	public void setAge_year(short age_year) {
		this.age_year = age_year;
	}

	/***
	 * 
	 * @param sex
	 *            true 写入 0，false 写入 1
	 */
	public void setSex(boolean sex) {
		// Mapping the boolean to 0 or 1 means sex can no longer be the unset value -1 once this
		// setter has run.
		if (sex) {
			this.sex = 0;
		} else {
			this.sex = 1;
		}

	}

	/***
	 * 
	 * @param height
	 *            身高
	 */
	public void setHeight(short height) {
		this.height = height;
	}

	/***
	 * 
	 * @param weight
	 *            体重
	 */
	public void setWeight(short weight) {
		this.weight = weight;
	}

	/***
	 * 
	 * @param step_length
	 *            计步的步长
	 */
	public void setStep_length(short step_length) {
		this.step_length = step_length;
	}

	/***
	 * 
	 * @param running_length
	 *            跑步目标长度
	 */
	public void setRunning_length(short running_length) {
		this.running_length = running_length;
	}

	/***
	 * 
	 * @param city
	 *            城市
	 */
	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public String toString() {
		return "SysPersonInfoData{age_year=" + age_year + ", userName='" + userName + "', sex=" + sex + ", height=" + height + ", weight=" + weight + ", step_length=" + step_length + ", running_length=" + running_length + ", city='" + city + "'}";
	}

	public byte[] getData() {
		BytesWriteHelper writeHelper = new BytesWriteHelper();
		if (userName != null) {
			writeHelper.write((byte) 0x64);
			writeHelper.writeShort(userName);
		}
		// A negative value passed to a setter also counts as unset: setAge_year((short) -5) leaves
		// out the age entry, the same as never calling the setter.
		if (age_year > -1) {
			writeHelper.write((byte) 0x65);
			writeHelper.write((byte) 2);
			writeHelper.write(age_year);
		}
		if (sex > -1) {
			writeHelper.write((byte) 0x66);
			writeHelper.write((byte) 1);
			writeHelper.write(sex);
		}
		if (height > -1) {
			writeHelper.write((byte) 0x67);
			writeHelper.write((byte) 2);
			writeHelper.write(height);
		}

		if (weight > -1) {
			writeHelper.write((byte) 0x68);
			writeHelper.write((byte) 2);
			writeHelper.write(weight);
		}
		if (step_length > -1) {
			writeHelper.write((byte) 0x6E);
			writeHelper.write((byte) 2);
			writeHelper.write(step_length);
		}

		if (running_length > -1) {
			writeHelper.write((byte) 0x6F);
			writeHelper.write((byte) 2);
			writeHelper.write(running_length);
		}

		if (city != null) {
			writeHelper.write((byte) 0x78);
			writeHelper.writeShort(city);
		}
		// Entries come out in fixed tag order, not in the order the setters were called. For
		// example, with only height 170 and a city set, the result is the height entry followed by
		// the city entry.
		return writeHelper.toBytes();
	}

}
