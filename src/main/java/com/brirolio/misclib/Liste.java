/*
 * Pairs a display title with any object carried along with the list row.
 */
package com.brirolio.misclib;

public class Liste {
	public String titre;
	public Object obj;

	public Liste(String titre, Object obj) {
		this.titre = titre;
		this.obj = obj;
	}
}
