/*
 * Plain holder of six user and authentication strings.
 */
package com.torrazo.auth;

/**
 * Its fields are package-private, so AuthenticationTask reads them directly.
 */
public class AuthDTO
{
	String id;
	String name;
	String email;
	String photoUrl;
	String authToken;
	String bannedCookie;

	public AuthDTO(String id, String name, String email, String photoUrl
			, String authToken, String bannedCookie)
	{
		this.id = id;
		this.name = name;
		this.email = email;
		this.photoUrl = photoUrl;
		this.authToken = authToken;
		this.bannedCookie = bannedCookie;
	}
}
