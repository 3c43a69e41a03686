/*
 * Supplies a new JVM serial platform each time it is called.
 */
package com.syrafen.bravolia

fun getPlatform(): Platform =  JVMPlatform()
