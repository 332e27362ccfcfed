/*
 * Unchecked exception used for import failures. It can carry the ImportStage at which the failure
 * happened.
 */
package com.interactivemesh.j3d.interchange.ext3d;

public final class XImportException extends RuntimeException {
	XImportException() { super(); }
	XImportException(String msg) { super(msg); }
	XImportException(String msg, Throwable cause) { super(msg, cause); }
	XImportException(Throwable cause) { super(cause); }

	final ImportStage getStage() { return stage; }
    /**
     * Returns this so the stage can be attached in the same expression that throws the exception.
     */
    final XImportException setStage(ImportStage stage) { this.stage = stage; return this; }

	
    private ImportStage stage = null;

} // end class XImportException
