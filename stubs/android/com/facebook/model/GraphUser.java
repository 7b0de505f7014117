// Stand-in for the Facebook SDK 3 GraphUser: a user's Graph fields held in a map ("id",
// "first_name", "last_name", "birthday" as MM/dd/yyyy, "email", "gender", ...).
package com.facebook.model;

import java.util.Map;

public class GraphUser {
	private final Map<String, Object> fields;

	public GraphUser(Map<String, Object> fields) {
		this.fields = fields;
	}

	public String getId() {
		return (String) fields.get("id");
	}

	public String getFirstName() {
		return (String) fields.get("first_name");
	}

	public String getLastName() {
		return (String) fields.get("last_name");
	}

	public String getBirthday() {
		return (String) fields.get("birthday");
	}

	public Object getProperty(String name) {
		return fields.get(name);
	}

	public Map<String, Object> asMap() {
		return fields;
	}
}
