/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.valdelin.model.wf;

import com.valrinex.sdk.nodecommand.local.NodeJson;

/**
 * A rule on the paths of a watch folder's files: a glob or a regular expression that includes
 * or excludes the files it matches.
 */
public class Filter {

    /** The kind of pattern. */
    public enum Type {
        GLOB, REGEX
    }

    /** What a match does. */
    public enum Rule {
        INCLUDE, EXCLUDE
    }

    private Type type = Type.GLOB;
    private Rule rule = Rule.EXCLUDE;
    private String pattern = "";

    public Type getType() {
        return type;
    }

    public void setType(Type pType) {
        type = pType;
    }

    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule pRule) {
        rule = pRule;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pPattern) {
        pattern = pPattern;
    }

    @Override
    public boolean equals(Object pOther) {
        return NodeJson.same(this, pOther);
    }

    @Override
    public int hashCode() {
        return NodeJson.hash(this);
    }

    @Override
    public String toString() {
        return "Filter [" + rule + " " + type + " " + pattern + "]";
    }
}
