package com.ibm.mobileservices.isync;

//***********************************************************************
//* Filename:        BuildDate.java (source code)
//***********************************************************************
//* DESCRIPTION
//*	This file contains the iSync build time information.
//*
//***********************************************************************

public
interface BuildDate
{
	/**
	 * buildDate is the build time string, in the form
	 * mm/dd/yyyy hh:mm AM/PM.
	 */
 	public final static String buildDate = "05/03/2004 07:13 AM";
}
