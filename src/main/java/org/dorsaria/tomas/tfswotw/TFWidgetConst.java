/*
 * Selection codes stored per widget; onUpdate treats 0 as unset.
 */
package org.dorsaria.tomas.tfswotw;

public class TFWidgetConst {
	static final int TFW_ASHLEY = 1;
	static final int TFW_JAMES = 2;
}
