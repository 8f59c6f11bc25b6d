/*
 * Static argument checks built on commons-lang3 Validate, whose messages name the checked field.
 * Null and blank checks throw NullPointerException or IllegalArgumentException from Validate.
 * Comparison checks throw IllegalArgumentException. The null and empty checks also pass the value
 * to validate(), which runs Validateable.validate() on it and wraps any failure in a
 * ValidationException.
 */
package com.valrinex.common.utils;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;

public class Validator {

	public static void notNull(final String pName, final Object pValue) {
		Validate.notNull(pValue, "%s not specified", pName);
		// The null check comes first, so validate() only ever sees a non-null value here and
		// cannot report its generic "value not specified".
		validate(pValue);
	}

	public static void notNull(final String pName,
			final Object pValue,
			final Object[] pAcceptedValues) {
		Validate.notNull(pValue, "%s not specified. Accepted values %s", pName, Arrays.toString(pAcceptedValues));
		validate(pValue);
	}

	public static void notNull(final String pName,
			final Object pValue,
			final Class<?> pAcceptedSubclasses) {
		// Lists the names from the class's JsonSubTypes annotation, for example "[cat, dog]", so
		// the message shows the allowed type names. The list is built even when the value turns
		// out to be non-null.
		final StringBuilder sb = new StringBuilder();
		final JsonSubTypes subTypes = pAcceptedSubclasses.getAnnotation(JsonSubTypes.class);
		if (subTypes != null && subTypes.value() != null) {
			for (final JsonSubTypes.Type type : subTypes.value()) {
				if (sb.length()>0) {
					sb.append(", ");
				}
				sb.append(type.name());
			}
		}
		Validate.notNull(pValue, "%s not specified. Accepted types [%s]", pName, sb);
		validate(pValue);
	}

	public static void notBlank(final String pName, final String pValue) {
		// The value is not passed to validate(), so only its blankness is checked.
		Validate.notBlank(pValue, "%s must not be blank", pName);
	}

	public static void notEmpty(final String pName, final Object[] pValue) {
		Validate.notEmpty(pValue, "%s must not be empty", pName);
		// Each element goes through validate(), so a null element fails with "value not specified"
		// even though the array itself is not empty.
		for (final Object val : pValue) {
			validate(val);
		}
	}

	/**
	 * Both bounds are inclusive: inRange("port", 0, 1, 10) fails, and inRange("port", 10, 1, 10)
	 * passes.
	 */
	public static <T> void inRange(final String pName, final Comparable<T> pValue, T pStart, T pEnd) {
		Validate.inclusiveBetween(pStart, pEnd, pValue, "%s [%s] must be in range [%s, %s]", pName, pValue, pStart, pEnd);
	}

	public static <T> void less(final String pName, final Comparable<T> pValue, T pLimit) {
		// The check calls compareTo on pValue, so a null value throws NullPointerException before
		// any message is built.
		Validate.isTrue(pValue.compareTo(pLimit) < 0, "%s [%s] must be < %s", pName, pValue, pLimit);
	}

	public static <T> void less(final String pName, final Comparable<T> pValue, final String pName2, T pValue2) {
		Validate.isTrue(pValue.compareTo(pValue2) < 0, "%s [%s] must be < %s [%s]", pName, pValue, pName2, pValue2);
	}

	public static <T> void lessOrEqual(final String pName, final Comparable<T> pValue, T pLimit) {
		Validate.isTrue(pValue.compareTo(pLimit) <= 0, "%s [%s] must be <= %s", pName, pValue, pLimit);
	}

	public static <T> void lessOrEqual(final String pName, final Comparable<T> pValue, final String pName2, T pValue2) {
		Validate.isTrue(pValue.compareTo(pValue2) <= 0, "%s [%s] must be <= %s [%s]", pName, pValue, pName2, pValue2);
	}

	public static <T> void more(final String pName, final Comparable<T> pValue, T pLimit) {
		Validate.isTrue(pValue.compareTo(pLimit) > 0, "%s [%s] must be > %s", pName, pValue, pLimit);
	}

	public static <T> void moreOrEqual(final String pName, final Comparable<T> pValue, T pLimit) {
		Validate.isTrue(pValue.compareTo(pLimit) >= 0, "%s [%s] must be >= %s", pName, pValue, pLimit);
	}

	public static void valid(Object pValue)
			throws ValidationException {
		validate(pValue);
	}

	public static void validate(Object pValue)
			throws ValidationException {
		validate("value", pValue);
	}

	public static void validate(String pName, Object pValue)
			throws ValidationException {
		// Null is a ValidationException here, not the NullPointerException that the notNull
		// methods throw.
		if (pValue == null) {
			throw new ValidationException(pName + " not specified");
		}
		if (pValue instanceof Validateable) {
			try {
				((Validateable)pValue).validate();
			} catch (Exception ex) {
				// Any exception from the object's own validate() is wrapped, so the thrown message
				// gains a snake-case prefix from the object's class name.
				throw new ValidationException(pValue, ex);
			}
		}
	}
}
