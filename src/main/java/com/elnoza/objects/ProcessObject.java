/*
 * Wraps a process's XML text as a file object: its UTF-8 bytes become the buffered file content,
 * while the original string is kept for toString and the getter.
 */
package com.elnoza.objects;

import com.rapidminer.operator.nio.file.BufferedFileObject;
import com.rapidminer.repository.RepositoryLocation;

import java.nio.charset.Charset;

/**
 * Holds the XML of a process as a file object.
 * 
 */
public class ProcessObject extends BufferedFileObject {

	private static final long serialVersionUID = 829735312981281L;
	private String processXML;

	public ProcessObject(RepositoryLocation location, String processXML) {
		// An explicit UTF-8 charset keeps the bytes independent of the platform default; a null
		// processXML throws here.
		super(processXML.getBytes(Charset.forName("utf-8")));
		this.processXML = processXML;
	}

	@Override
	public String toString() {
		return processXML;
	}

	public String getProcessXML() {
		return processXML;
	}

}
