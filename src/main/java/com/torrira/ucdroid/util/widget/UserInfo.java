/*
 * Holds the user's identity and tokens for a web page and renders each one as a JavaScript
 * literal. Setters turn empty strings into null, and each Js getter yields either the bare word
 * null or a single-quoted string.
 */
package com.torrira.ucdroid.util.widget;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;

/**
 * UserInfo class
 * - 웹 페이지에 전달하는 사용자 정보
 *
 */
public class UserInfo
{

	private UCode ucode;
	private String nickName;
	private String mail;
	private String accessToken;
	private String pushNotificationToken;

	private String emptyToNull(String originString)
	{
		if ((originString == null) || (originString.length() == 0))
		{
			return null;
		}
		return originString;
	}

	// Javascript 문자열 리터럴 안에 넣을 수 있도록 escape 처리
	private static String escapeJs(String value)
	{
		// Backslashes must be doubled before quotes are escaped; in the other order, the backslash
		// added for each quote would itself be doubled. Example: O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public String getPushNotificationToken()
	{
		return this.pushNotificationToken;
	}

	String getPushNotificationTokenJs()
	{
		// Because setters store empty strings as null, an empty token renders as null, not as ''.
		return (this.pushNotificationToken == null) ? "null" : "'" + escapeJs(this.pushNotificationToken) + "'";
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	String getAccessTokenJs()
	{
		return this.accessToken == null ? "null" : "'" + escapeJs(this.accessToken) + "'";
	}

	public String getMail()
	{
		return this.mail;
	}

	String getMailJs()
	{
		return this.mail == null ? "null" : "'" + escapeJs(this.mail) + "'";
	}

	public String getNickName()
	{
		return this.nickName;
	}

	String getNickNameJs()
	{
		return this.nickName == null ? "null" : "'" + escapeJs(this.nickName) + "'";
	}

	public UCode getUcode()
	{
		return this.ucode;
	}

	String getUcodeJs()
	{
		// The UCode text is quoted without escapeJs, unlike the other fields.
		return (this.ucode == null) ? "null" : "'" + this.ucode.toString() + "'";
	}

	public String getUcodeLowerCase()
	{
		return (this.ucode != null) ? this.ucode.toString().toLowerCase() : null;
	}

	public boolean hasPushNotificationToken()
	{
		return this.pushNotificationToken != null;
	}

	public void setPushNotificationToken(String pushNotificationToken)
	{
		// 빈 스트링의 경우 널로 처리함
		this.pushNotificationToken = emptyToNull(pushNotificationToken);
	}

	// Set Access Token
	public void setAccessToken(String accessToken)
	{
		// 빈 스트링의 경우 널로 처리함.
		this.accessToken = emptyToNull(accessToken);
	}

	public void setMail(String mail)
	{
		this.mail = emptyToNull(mail);
	}

	public void setNickName(String nickName)
	{
		this.nickName = emptyToNull(nickName);
	}

	public void setUcode(UCode ucode)
	{
		this.ucode = ucode;
	}

	public void setUcodeFromString(String ucodeString)
	{
		// A malformed string leaves ucode null instead of keeping a previous value.
		try
		{
			this.ucode = new UCode(ucodeString);
		} catch (UCodeException e)
		{
			// 형식이 맞지 않는 UCode 는 null 로 처리함.
			this.ucode = null;
		}
	}

}
