/*
 * Tells a caller of TopoAlgorithm.point whether tracking started, changed tile set, or neither.
 */
package com.dornero.mkg;

enum TopoAlgTransition {
	NONE,
	INIT,
	TILE
}
