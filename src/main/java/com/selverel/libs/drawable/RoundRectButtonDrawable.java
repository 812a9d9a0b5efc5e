/*
 * Only sets the inherited baseColor and toColor fields: an opaque dark grey and an opaque
 * blue-grey.
 */
package com.selverel.libs.drawable;

/**
 * A dark rounded button background that lights up while pressed.
 */
public class RoundRectButtonDrawable extends ButtonDrawable {

	public RoundRectButtonDrawable() {
		baseColor = 0xFF404040;
		toColor = 0xFF6A7FC0;
	}
}
