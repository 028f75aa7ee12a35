/*
 * Marker annotation that makes the processor generate a source named after the class plus
 * "Service".
 */
package me.vallano.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps it in class files, but not visible through runtime reflection.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface UtilServiceClass{}
