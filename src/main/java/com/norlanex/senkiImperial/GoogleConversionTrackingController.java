/*
 * Forwards conversion and remarketing events to the AdWords conversion-tracking library using a
 * stored Context. Only inAppPurchaseReport uses the tracking ID saved by Init; the other report
 * methods take their ID as a parameter. Remarketing calls pack their custom values into a fresh
 * map on each call.
 */
package com.norlanex.senkiImperial;

import android.content.Context;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;

import java.util.HashMap;
import java.util.Map;

public class GoogleConversionTrackingController {
	private Context context = null;
	private String trackingId = "";
	
	public GoogleConversionTrackingController(Context context) {
		setContext(context);
	}
	
	public void Init(String trackingId)
	{
		setTrackingId(trackingId);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}
	
	/**
	 * Uses the trackingId argument, which shadows the field, so the value stored by Init has no
	 * effect here.
	 */
	public void conversionReport(String trackingId,String label,String value,Boolean isRepeat){
		AdWordsConversionReporter.reportWithConversionId(getContext(),trackingId,label,value,isRepeat);
	}
	
	public void inAppPurchaseReport(String productId,String value,Boolean isRepeat){
		// The product ID is passed in the label position, under the ID stored by Init; before Init
		// that ID is the empty string.
		AdWordsConversionReporter.reportWithConversionId(getContext(),getTrackingId(),productId,value,isRepeat);
	}
	
	public void remarketingReport(String trackingId,String label,String name){
	    // The keys label and screenName become the remarketing parameters; a new map per call
	    // keeps earlier calls' values out.
	    Map<String, Object> trackData = new HashMap<String, Object>();
	    trackData.put("label",label);
	    trackData.put("screenName",name);

	    AdWordsRemarketingReporter.reportWithConversionId(
	        getContext(),
	        trackingId,
	        trackData
	    );
	}
	
	public void remarketingReportCustom(String trackingId,String label,String value,String version){
	    Map<String, Object> trackData = new HashMap<String, Object>();
	    trackData.put("label",label);
	    trackData.put("value",value);
	    trackData.put("version",version);

	    AdWordsRemarketingReporter.reportWithConversionId(
	        getContext(),
	        trackingId,
	        trackData
	    );
	}
		
}
