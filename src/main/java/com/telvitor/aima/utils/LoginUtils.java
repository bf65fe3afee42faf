/*
 * Persists the logged-in user's profile and credentials in the private 'user' preferences file and
 * rebuilds a User from it. setUser with null writes zeros and empty strings, which acts as a
 * logout because getUser then yields a user whose id is 0.
 */
package com.telvitor.aima.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvitor.aima.entity.User;

public class LoginUtils {
	public static void setUser(Context context,User user)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		// The user id is stored under the key 'id', which getUser reads back; null string fields
		// are written as empty strings.
		editor.putInt("id", user==null?0:user.getUser_id());
		editor.putInt("sex", user==null?0:user.getSex());
		editor.putInt("height", user==null?0:user.getHeight());
		editor.putFloat("weight", user==null?0:user.getWeight());
		editor.putString("mobile", user==null||user.getMobile()==null?"":user.getMobile());
		editor.putString("sign_key", user==null||user.getSign_key()==null?"":user.getSign_key());
		editor.putString("member_name", user==null||user.getMember_name()==null?"":user.getMember_name());
		editor.putString("birthday", user==null||user.getBirthday()==null?"":user.getBirthday());
		editor.putString("password", user==null||user.getPassword()==null?"":user.getPassword());
		// commit writes synchronously, so a getUser call right after this sees the new values.
		editor.commit();
	}
	
	public static User getUser(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// A fresh User is always returned, never null; callers detect that no one is stored by an
		// id of 0.
		User user=new User();
		user.setUser_id(sharedPreferences.getInt("id", 0));
		user.setHeight(sharedPreferences.getInt("height", 0));
		user.setSex(sharedPreferences.getInt("sex", 0));
		user.setWeight(sharedPreferences.getFloat("weight", 0));
		user.setMobile(sharedPreferences.getString("mobile",""));
		user.setSign_key(sharedPreferences.getString("sign_key",""));
		user.setMember_name(sharedPreferences.getString("member_name", ""));
		user.setBirthday(sharedPreferences.getString("birthday",""));
		user.setPassword(sharedPreferences.getString("password",""));
		return user;
	}
}
