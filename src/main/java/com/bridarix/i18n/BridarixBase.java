/*
 * Lists the program's message areas, each with a fixed numeric value, and maps that value to the
 * base name of the resource bundle that holds that area's messages.
 */
package com.bridarix.i18n;

public enum BridarixBase {
    API(1),
    SECURITY(2),
    LOADER(3),
    ENGINE(4),
    SERVER(5),
    SQLI(6),
    CMC(7),
    QUERY(8),
    PUBLIC_APIS(9),
    VISUALIZATION(10),
    MLENGINE(11);
	
	private final int value;
	
	BridarixBase(int idx) {
		value = idx;
	}

	public int value() {
		return value;
	}

	protected String getResourceName() {
    	switch(value()) {
    	case 1: case 2: case 3: case 5: case 6: case 8: case 9:
    		return "resources/server_messages";
    	case 4:
    		return "resources/engine_messages";
    	case 10:
    		return "resources/visualization_messages";
    	// Values 7 and 11 (CMC, MLENGINE) reach this branch and throw.
    	default:
    		throw new IllegalArgumentException("Unregistered resource bundle.");
    	}
    }
}
