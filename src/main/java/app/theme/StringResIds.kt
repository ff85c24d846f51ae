/*
 * Holds the Android string resource ids for label0 through label62 as plain Int fields, 63 in all,
 * so callers reach them through one object rather than through the generated R class. Each field
 * is read from R.string when the object is first used, and every name referenced here must exist
 * as a string resource or the build fails.
 */
package app.theme

import app.R

/**
 * The string resources StringLookup hands out for the StringKeys ids: labelN is the string
 * resource named labelN, whose text is its own name.
 */
object StringResIds {
    /**
     * Each field's numeric suffix matches the suffix of the R.string name it reads. A new entry
     * therefore needs both a field here and a string resource with that same name.
     */
    val label0: Int = R.string.label0
    val label1: Int = R.string.label1
    val label2: Int = R.string.label2
    val label3: Int = R.string.label3
    val label4: Int = R.string.label4
    val label5: Int = R.string.label5
    val label6: Int = R.string.label6
    val label7: Int = R.string.label7
    val label8: Int = R.string.label8
    val label9: Int = R.string.label9
    val label10: Int = R.string.label10
    val label11: Int = R.string.label11
    val label12: Int = R.string.label12
    val label13: Int = R.string.label13
    val label14: Int = R.string.label14
    val label15: Int = R.string.label15
    val label16: Int = R.string.label16
    val label17: Int = R.string.label17
    val label18: Int = R.string.label18
    val label19: Int = R.string.label19
    val label20: Int = R.string.label20
    val label21: Int = R.string.label21
    val label22: Int = R.string.label22
    val label23: Int = R.string.label23
    val label24: Int = R.string.label24
    val label25: Int = R.string.label25
    val label26: Int = R.string.label26
    val label27: Int = R.string.label27
    val label28: Int = R.string.label28
    val label29: Int = R.string.label29
    val label30: Int = R.string.label30
    val label31: Int = R.string.label31
    val label32: Int = R.string.label32
    val label33: Int = R.string.label33
    val label34: Int = R.string.label34
    val label35: Int = R.string.label35
    val label36: Int = R.string.label36
    val label37: Int = R.string.label37
    val label38: Int = R.string.label38
    val label39: Int = R.string.label39
    val label40: Int = R.string.label40
    val label41: Int = R.string.label41
    val label42: Int = R.string.label42
    val label43: Int = R.string.label43
    val label44: Int = R.string.label44
    val label45: Int = R.string.label45
    val label46: Int = R.string.label46
    val label47: Int = R.string.label47
    val label48: Int = R.string.label48
    val label49: Int = R.string.label49
    val label50: Int = R.string.label50
    val label51: Int = R.string.label51
    val label52: Int = R.string.label52
    val label53: Int = R.string.label53
    val label54: Int = R.string.label54
    val label55: Int = R.string.label55
    val label56: Int = R.string.label56
    val label57: Int = R.string.label57
    val label58: Int = R.string.label58
    val label59: Int = R.string.label59
    val label60: Int = R.string.label60
    val label61: Int = R.string.label61
    /**
     * label62 is the last field here. R assigns the resource ids, and they may change between
     * builds, so keep a reference to the field and do not store the number it holds.
     */
    val label62: Int = R.string.label62
}
