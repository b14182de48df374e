/*
 * Holds the url, username and password of one css.etcd.<name> block; with no defaults, any value
 * left unset stays null.
 */
package com.zaldavan.springframework.core.etcd;

/**
 * css.etcd.<name>.* 的etcd配置
 */
public class CssEtcdProperties {

	private String url;

	private String username;

	private String password;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
