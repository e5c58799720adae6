// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.example.set;

import java.io.Serializable;

/**
 * Assigns each row of an example set to one of a number of parts.
 */
public class Partition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int[] elements;
	private final int numberOfPartitions;

	/** Row i belongs to part elements[i]. */
	public Partition(int[] elements, int numberOfPartitions) {
		this.elements = elements.clone();
		this.numberOfPartitions = numberOfPartitions;
	}

	/** The rows of the part, in order. */
	public int[] getRows(int part) {
		int size = 0;
		for (int element : elements) {
			size += element == part ? 1 : 0;
		}
		int[] rows = new int[size];
		for (int i = 0, j = 0; i < elements.length; i++) {
			if (elements[i] == part) {
				rows[j++] = i;
			}
		}
		return rows;
	}
}
