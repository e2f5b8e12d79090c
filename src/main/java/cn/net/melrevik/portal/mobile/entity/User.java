/*
 * The logged-in user, held by YLApplication. Constants returns its userId and role as the current
 * user's id and role.
 */
package cn.net.melrevik.portal.mobile.entity;

/**
 * 登录用户信息
 */
public class User {

	/**
	 * Numeric id, separate from the string userId that Constants returns.
	 */
	private int id;
	private String userId;
	private String userName;
	private String token;
	/**
	 * Returned as the current role by Constants.getCustomUserRole.
	 */
	private String role;
	private String primaryRole;
	private String style;
	private String account;
	private String password;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getPrimaryRole() {
		return primaryRole;
	}

	public void setPrimaryRole(String primaryRole) {
		this.primaryRole = primaryRole;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
