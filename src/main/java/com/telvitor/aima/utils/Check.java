/*
 * Answers two reachability questions: whether the device's active network is a usable Wi-Fi or
 * mobile connection, and whether a given URL answers a default GET request with HTTP status 200.
 */
package com.telvitor.aima.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class Check 
{
	// 判断是否有网络连接
	public static boolean checkNetwork(Context context)
	{
		boolean isHaveNetwork = true;
		ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cwjManager.getActiveNetworkInfo();
		// No active network, or one reported as unavailable, counts as offline.
		if (networkInfo == null || !networkInfo.isAvailable()) 
		{
			isHaveNetwork = false;
		} 
		else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI&& networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
		{
			isHaveNetwork = false;
		}
		return isHaveNetwork;
	}
	
	/**
	 * 判断某连接是否有效
	 * @param strUrl 连接地址
	 * @return 是否有效
	 */
	public static boolean checkHttpURL(String strUrl)
	{
		boolean bFlag = false; // 是否有效
		
    	try
    	{
    		if(strUrl != null && strUrl.length() > 0)
    		{
    			URL netUrl = new URL(strUrl);
    			if(netUrl != null)
    			{
    				HttpURLConnection connection = (HttpURLConnection) netUrl.openConnection();
    				if(connection != null)
    				{
    					// Connect and read may each wait up to 60 seconds, so this call can block
    					// for about two minutes and belongs off the UI thread.
    					connection.setConnectTimeout(60*1000);
    					connection.setReadTimeout(60*1000);
    					int iState;
    					try
    					{
    						iState = connection.getResponseCode();
    					}
    					finally
    					{
    						// Disconnecting in finally releases the connection even when reading
    						// the status code throws.
    						connection.disconnect();
    					}
    					// Only exactly 200 is valid; redirects, 204 and error codes return false,
    					// as does any exception caught below, including a malformed URL.
    					if(iState == 200)
    					{
    						bFlag = true;
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
		
		return bFlag;
	}

}
