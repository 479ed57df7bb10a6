/*
 * Stand-in for the outside utility library, which no registry serves: only the members that this
 * project calls, written from its callers.
 */
package com.micromuse.omnibus.utility;

/**
 * The identity of a program: its package and component names, set by a subclass.
 */
public class Identity {
	protected String _productPackage;
	protected String _productComponentName;
}
