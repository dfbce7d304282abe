package de.seldelia.domain.values.datasync;

import java.io.Serializable;

/**
 * Key and value of a meta info of a task or a resource.
 */
public class DatasyncMetainfoValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
