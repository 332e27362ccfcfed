package com.interactivemesh.j3d.interchange.ext3d;

/**
 * Stage of an import; it can be attached to an XImportException through setStage.
 */
enum ImportStage {
	FILE, FORMAT, PARSE;
}

// end enum ImportStage
