package com.interactivemesh.j3d;

/**
 * Three-valued option; IGNORE is distinct from OFF, so callers must test with the helpers, not by
 * negating isON.
 */
public enum OptionState {
	IGNORE, OFF, ON;
    
    
    /** true if option value is ON */
	public static boolean isON(OptionState option) { return (option == ON); }
    /** true if option value is OFF */
	public static boolean isOFF(OptionState option) { return (option == OFF); }
    /** true if option value is IGNORE */
	public static boolean isIGNORE(OptionState option) { return (option == IGNORE); }

} // end enum OptionState
