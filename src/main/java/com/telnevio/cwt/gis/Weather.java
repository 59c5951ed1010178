/*
 * Serializable value holder for one weather report: a place, a date, an ID and three text
 * descriptions (general, temperature and wind). Fields are filled through the full constructor or
 * one setter at a time; with the no-argument constructor they all start null.
 */
package com.telnevio.cwt.gis;

import java.io.Serializable;
import java.util.Date;

public class Weather implements Serializable {
  
	/**
	 * A fixed ID keeps existing serialized forms readable while it stays unchanged. Serialization
	 * also needs a non-null mPlace to be serializable, or it throws NotSerializableException.
	 */
	private static final long serialVersionUID = 6785986104028216434L;
	protected Place mPlace = null;
	protected Date mDate = null;
	protected String mID = null;
	protected String mDes = null;
	protected String mTemperatureDes = null;
	protected String mWindDes = null;

	public Weather() {
	}

	public Weather(Place place, Date date, String strID, String strDes, String strTemperatureDes, String strWindDes) {
		mPlace = place;
		mDate = date;
		mDes = strDes;
		mID = strID;
		mTemperatureDes = strTemperatureDes;
		mWindDes=strWindDes;
	}

	public Place getPlace() {
		return mPlace;
	}

	public void setPlace(Place place) {
		mPlace = place;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public String getDes() {
		return mDes;
	}

	public void setDes(String strDes) {
		mDes = strDes;
	}

	public String getID() {
		return mID;
	}

	public void setID(String strID) {
		mID = strID;
	}

	public String getTemperatureDes() {
		return mTemperatureDes;
	}

	public void setTemperatureDes(String strTemperatureDes) {
		mTemperatureDes = strTemperatureDes;
	}

	public String getWindDes() {
		return mWindDes;
	}

	public void setWindDes(String strWindDes) {
		mWindDes = strWindDes;
	}
}
