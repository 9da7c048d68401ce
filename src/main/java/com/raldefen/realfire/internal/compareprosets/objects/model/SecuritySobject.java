package com.raldefen.realfire.internal.compareprosets.objects.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An object whose field security can be compared.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SecuritySobject {
	private String name;
	private String label;

	public String getUILabel() {
		return label + " (" + name + ")";
	}
}
