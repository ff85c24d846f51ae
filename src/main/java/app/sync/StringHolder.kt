/*
 * Holds one mutable top-level string property that any code can read or reassign.
 */
package app.sync

var value: String = "kcfempoliefkhjhfgpfcobedfmeihhhn"
