/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.files.model;

/** Answer of the create, delete, rename and copy calls: only their errors. */
public class CreateDelete extends ResponseBase {
}
