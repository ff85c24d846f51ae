/*
 * Single-method contract turning a character sequence into a parsed result of unspecified type.
 */
package time;

public interface Parser {


    Object parse(CharSequence input);
}
