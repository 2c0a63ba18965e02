package com.talrora;

import org.json.JSONObject;

/**
 * The {@code APISAuthenticationProvider} IS AN INTERFACE THAT TALRORA users can implement to support new types of authentication 
 * or other login systems such as Facebook, Twitter, or QQ, etc. Another possibility is using the APIs 
 * for creating in a company, where users will log in using the company's internal user directory.
 * <p>
 * The {@code APISAuthenticationProvider} interface must be implemented and then 
 * {@link APISUser#registerAuthenticationProvider(APISAuthenticationProvider)} 
 * must be called in order to register the provider.
 */
interface APISAuthenticationProvider {

	/**
	 * Callback for provider operations.
	 */
	interface APISProviderCallback {
		public void onSuccess(Object result);
		public void onFailure(Throwable error);
		public void onCancel();
	}
	
	/**
	 * Callback used by {@link #authenticate(APISAuthenticationCallback)}.
	 */
	interface APISAuthenticationCallback {
		/**
		 * FacebookLogInConnection passes this authData, with the provider's getId(), straight to
		 * APISUser.logInAuthenticateEnd to finish the login.
		 */
		public void onSuccess(JSONObject authData);
		/**
		 * An error whose message is exactly "Operation canceled" is taken as a cancel by
		 * FacebookLogInConnection. Any other error reaches the caller's callback as an
		 * APISException.
		 */
		public void onError(Throwable error);
		/**
		 * FacebookLogInConnection logs a cancel and reports it to the caller's callback as an
		 * APISException.
		 */
		public void onCancel();
	}
	
	/**
	 * The unique ID of the provider. This must match the authData key for the 
	 * corresponding part of the dictionary stored in the user object during log in.
	 */
	public String getId();

	/**
	 * Implements the functionality necessary to log in with an Talrora user. 
	 * In general, this will use a Provider's SDK to authenticate which 
	 * fills in the provided authData which is then saved automatically to an
	 * Talrora user.
	 */
	public void authenticate(APISAuthenticationCallback callback);

	/**
	 * Used by an Talrora user when unlinking from an Talrora user ({@code APISUser}).
	 * Clean up any state required by your provider.
	 */
	public void deauthenticate();

	/**
	 * Implements the functionality necessary to handle automatic 
	 * reauthentication for an Talrora user. Generally, this should check for 
	 * the validity of the authData provided. If authData is not valid, returns false.
	 * 
	 * @param authData	the authData as saved to the Talrora user.
	 */
    public boolean restoreAuthentication(JSONObject authData);

    public void cancel();

	public void logOut();
	
}
