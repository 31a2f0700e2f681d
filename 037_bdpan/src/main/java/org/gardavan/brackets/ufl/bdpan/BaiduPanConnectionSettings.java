/*
 * OAuth2 settings type for the pan connection that adds no fields; the second constructor builds
 * from existing OAuth2 settings through the superclass.
 */
package org.gardavan.brackets.ufl.bdpan;

import org.gardavan.footstone.auth.oauth2.OAuth2AuthSettings;

public class BaiduPanConnectionSettings extends OAuth2AuthSettings {

	private static final long serialVersionUID = 1L;

	public BaiduPanConnectionSettings() {
		super();
	}

	public BaiduPanConnectionSettings(OAuth2AuthSettings oAuth2AuthSettings) {
		super(oAuth2AuthSettings);
	}

}
