/*
 * Holds a name and a code as a serializable value; the name can be changed later, the code only
 * set through the two-argument constructor.
 */
package com.telnevio.cwt.gis;

import java.io.Serializable;

/**
 * 地点（行政区域或天气城市）：名称和编码
 */
public class Place implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String mName = null;
	protected String mCode = null;

	public Place() {
	}

	public Place(String name, String code) {
		mName = name;
		mCode = code;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getCode() {
		return mCode;
	}

	/**
	 * Returns the name alone, so a list showing Place objects shows their names; null when
	 * unnamed.
	 */
	@Override
	public String toString() {
		return mName;
	}
}
