/*
 * Holds six text fields taken by position from a String array: company name, short name, product
 * name, website, email and caption, in that order.
 */
package com.lorvidex.vcom.library.common;

public class CompanyInfo {
	private String companyName;
	private String shortCompanyName;
	private String productName;
	private String website;
	private String email;
	private String caption;
	
	public String getCompanyName() {
		return companyName;
	}
	public String getShortCompanyName() {
		return shortCompanyName;
	}
	public String getProductName() {
		return productName;
	}
	public String getWebsite() {
		return website;
	}
	public String getEmail() {
		return email;
	}
	public String getCaption() {
		return caption;
	}
	
	/**
	 * As an instance method it needs an existing object; it builds a new one through the
	 * constructor and leaves this one unchanged.
	 */
	public CompanyInfo getInstance(String[] fields) {
		
		CompanyInfo ci = new CompanyInfo(fields);
		
		ci.companyName 		= fields[0];
		ci.shortCompanyName = fields[1];
		ci.productName 		= fields[2];
		ci.website 			= fields[3];
		ci.email 			= fields[4];
		ci.caption 			= fields[5];
		
		return ci;
	}
	
	// ctor
	public CompanyInfo(String[] fields) {
		// fields needs at least six elements, since a shorter array throws
		// ArrayIndexOutOfBoundsException; any extra elements are ignored.
		this.companyName 		= fields[0];
		this.shortCompanyName 	= fields[1];
		this.productName 		= fields[2];
		this.website 			= fields[3];
		this.email 				= fields[4];
		this.caption 			= fields[5];
	}
}
