// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.connection.gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One setting of a connection as its dialog edits it. A setting whose injector is named takes its
 * value from that injector rather than from the user.
 */
public class ConnectionParameterModel {

	private final String name;
	private final boolean editable;
	private final boolean encrypted;
	private final StringProperty value = new SimpleStringProperty();
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);
	private final StringProperty injectorName = new SimpleStringProperty();

	public ConnectionParameterModel(String name, String value, boolean editable, boolean encrypted) {
		this.name = name;
		this.value.set(value);
		this.editable = editable;
		this.encrypted = encrypted;
	}

	public String getName() {
		return name;
	}

	public boolean isEditable() {
		return editable;
	}

	/** Whether the value is secret, as a password is. */
	public boolean isEncrypted() {
		return encrypted;
	}

	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	public StringProperty injectorNameProperty() {
		return injectorName;
	}

	public boolean isInjected() {
		return injectorName.get() != null;
	}
}
