/*
 * Describes one validity option of a purchasable product as a serializable bean. It records how
 * long access lasts (type, days and hours), whether a free trial applies and for how many days,
 * how the option recurs, and its prices. Every value is stored exactly as set, with no checks or
 * conversions between fields.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class ValidityVariant implements Serializable{
	
	private String id;
	private String label;
	private String validityType;
	/**
	 * Days and hours stay 0 until they are set, because they are primitive ints. The same holds
	 * for trialDays and recurInterval.
	 */
	private int validityDays;
	private int validityHours;
	/**
	 * Defaults to false. trialDays is only a stored number and is not tied to this flag here.
	 */
	private boolean freeTrial;
	private int trialDays;
	private int recurInterval;
	/**
	 * Money amounts are kept as strings, so any formatting, currency or tax split is whatever the
	 * caller supplied. Nothing here parses or computes them.
	 */
	private String mrp;
	/**
	 * Public, so it can be read or written directly as well as through setDiscount and
	 * getDiscount.
	 */
	public String discount;
	private String price;
	private String priceWithoutTax;
	private String setupFee;
	private String recurPeriod;
	private String courseCreditLabel;
	private String subscriptionType;
	
	public ValidityVariant(){
		
	}
	
	public void setSubscriptionType(String subscriptionType){
		this.subscriptionType = subscriptionType;
	}
	
	public String getSubscriptionType(){
		return this.subscriptionType;
	}
	
	public void setId(String id){
		this.id = id;
	}
	public void setLabel(String label){
		this.label = label;
	}
	public void setValidityDays(int days){
		this.validityDays = days;
	}
	
	public void setValidityHours(int hours){
		this.validityHours = hours;
	}
	public void setFreeTrial(boolean isFreeTrial){
		this.freeTrial = isFreeTrial;
	}
	public void setTrialDays(int days){
		this.trialDays = days;
	}
	public void setRecurInterval(int interval){
		this.recurInterval = interval;
	}
	public void setMrp(String mrp){
		this.mrp = mrp;
	}

	public void setDiscount(String discount){
		this.discount = discount;
	}

	public void setPrice(String price){
		this.price = price;
	}

	public void setPriceWithoutTax(String priceWithoutTax){
		this.priceWithoutTax = priceWithoutTax;
	}

	public void setSetupFee(String setupFee){
		this.setupFee = setupFee;
	}

	public void setRecurPeriod(String recurPeriod){
		this.recurPeriod = recurPeriod;
	}
	
	public void setValidityType(String validityType){
		this.validityType = validityType;
	}
	
	public String getId(){
		return this.id;
	}
	public String getLabel(){
		return this.label;
	}
	public int getValidityDays(){
		return this.validityDays;
	}
	public boolean isFreeTrial(){
		return this.freeTrial;
	}
	public int getValidityHours(){
		return this.validityHours;
	}


	public int getTrialDays(){
		return this.trialDays;
	}
	public int getRecurInterval(){
		return this.recurInterval;
	}
	public String getMrp(){
		return this.mrp;
	}

	public String getDiscount(){
		return this.discount;
	}

	public String getPrice(){
		return this.price;
	}

	public String getPriceWithoutTax(){
		return this.priceWithoutTax;
	}

	public String getSetupFee(){
		return this.setupFee;
	}

	public String getRecurPeriod(){
		return this.recurPeriod;
	}
	
	public String getValidityType(){
		return this.validityType;
	}
	
	public String getCourseCreditLabel() {
		return courseCreditLabel;
	}
	
	public void setCourseCreditLabel(String courseCreditLabel) {
		this.courseCreditLabel = courseCreditLabel;
	}
	
	
}
